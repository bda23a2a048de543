package com.talrero.sc.distributedlocking.util;

import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.distributedlocking.LockManagerConfig;
import com.talrero.sc.xml.DocHelper;
import com.talrero.sc.xml.XPathHelper;
import com.talrero.sc.xml.XmlHelperException;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is intended to hide lots of XML based investigation from users and to centralize the locating and
 * encapsulating of the properties for the Lock Manager. It reads a document and finds the lock manager's property
 * set. The configuration class is instantiated from the "className" attribute of the configuration element.
 */
public class ConfigHelper
{
    /**
     * Used only to find this class's resource bundle name and class loader for localized messages.
     */
    private static final Class MY_CLASS = ConfigHelper.class;
    private static final String BUNDLE_NAME = ResourceHelper.getBundleName(MY_CLASS);

    public static final String CONFIG_CLASS_NAME_KEY = "com.talrero.sc.config.class.name";

    private static final ClassLoader LOADER = ResourceHelper.getClassLoader(MY_CLASS);


    /**
     * The element's className must name a LockManagerConfig class, or the cast on return throws
     * ClassCastException.
     */
    public static LockManagerConfig loadLockManagerConfigFromFile(String inFileName)
    {
        Node node = loadNodeFromFile(inFileName);
        XPathHelper helper = new XPathHelper(node);
        Node lfc = helper.get("//lockManagerConfig", Node.class);
        return (LockManagerConfig) loadConfig(lfc);
    }

    /**
     * A null name is rejected before any file access. Any failure opening or parsing the file is
     * reported as badConfigFileName with only the file name; the original exception is not kept.
     */
    public static Node loadNodeFromFile(String inFileName) {
        if (inFileName == null)
        {
            throw new XmlHelperException(BUNDLE_NAME, "ConfigHelper.nullConfigFileName", inFileName, LOADER);
        }
        FileInputStream fis = null;
        Node node = null;
        try {
            fis = new FileInputStream(inFileName);
            node = DocHelper.parse(fis);
            fis.close();
        }
        catch (Exception e) {
            if (fis != null) {
                try {
                    fis.close();
                }
                catch (Exception ignored) {
                }
            }
            throw new XmlHelperException(BUNDLE_NAME, "ConfigHelper.badConfigFileName", inFileName, LOADER);
        }

        return node;
    }

    /**
	 * Saves DOM to the file specified.
	 * @param doc DOM to save
	 * @param inFileName a file name
	 * @throws ParserConfigurationException 
	 * @throws TransformerException
	 * @throws TransformerConfigurationException
	 */
	public static void saveToXMLFile(Document doc, String inFileName) throws ParserConfigurationException,TransformerException, TransformerConfigurationException{
		// A transformer made without a stylesheet copies the DOM unchanged into the file,
		// replacing any existing content.
		Transformer t = TransformerFactory.newInstance().newTransformer();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(new File(inFileName));
		t.transform(source, result);
	}
    
    /**
     * @param configClassName Lock Manager class name
     * @param config whose attributes have the Lock Manager class name, not null
     * @return new lock manager configuration instance
     * @throws IllegalArgumentException if configClassName is null, no such configuration, not a Configurable
     */
    private static Configurable loadConfig(String configClassName, Node config)
    {
        // Any failure here becomes an IllegalArgumentException: a missing class, no public no-arg
        // constructor, a class that is not Configurable, or an exception from loadFromXML. The
        // message carries the class name and the exception's type and text, but not the cause
        // itself.
        Configurable returnCfg = null;
        if (configClassName == null)
        {
            LocalizedMessage msg = new LocalizedMessage("ConfigHelper.nullConfigClassName",
                    new Object[] { configClassName }, BUNDLE_NAME, LOADER);
            throw new IllegalArgumentException(msg.getMessage());
        }
        try
        {
            // Class.forName resolves the name with this class's own loader, not with LOADER.
            Class configClass = Class.forName(configClassName);
            returnCfg = (Configurable) configClass.newInstance();
            returnCfg.loadFromXML(config);
            return returnCfg;
        }
        catch (Exception e)
        {
            Object[] params = { configClassName, e.getClass().getName(), e.getMessage() };
            LocalizedMessage msg = new LocalizedMessage("ConfigHelper.invalidConfigClassName", params, BUNDLE_NAME,
                    LOADER);
            throw new IllegalArgumentException(msg.getMessage());
        }
    }

    /**
     * @param config an XML DOM, whose attributes have Lock Manager class name
     * @return new Lock Manager configuration instance
     * @throws IllegalArgumentException if no such configuration, not a Configurable
     */
    public static Configurable loadConfig(Node config)
    {
        // The node must be an Element, or the cast throws ClassCastException.
        Element conf = (Element)config;
        String className = conf.getAttribute("className");
        return loadConfig(className, config);
    }
    
    /**
     * Structural equality of two DOM nodes; neither may be null. Name and type must match first.
     */
    public static boolean compare(Node t1, Node t2)
    {
        if( !t1.getNodeName().equals(t2.getNodeName()) ){
            return false;
        }
        if( t1.getNodeType() != t2.getNodeType() ){
            return false;
        }
        if( t1.getNodeType() == Node.TEXT_NODE ) {
            String s1 = t1.getNodeValue();
            String s2 = t2.getNodeValue();
            return s1.equals( s2 );
        }
        if( t1.getNodeType() == Node.ATTRIBUTE_NODE ) {
            return t1.getNodeName().equals(t2.getNodeName()) &&
                t1.getNodeValue().equals(t2.getNodeValue());
        }
        // Other node types, such as comments, are equal once name and type match; their contents
        // are not compared.
        if( t1.getNodeType() != Node.ELEMENT_NODE ){
            return true;
        }

        Element e1 = (Element)t1;
        Element e2 = (Element)t2;
        NamedNodeMap m1 = e1.getAttributes();
        NamedNodeMap m2 = e2.getAttributes();
        if( m1.getLength() != m2.getLength() ){
            return false;
        }
        int count = 0;
        // Attributes are looked up by name, so their order in the map does not matter.
        for( int i = 0; i < m1.getLength(); i ++ ) {
            Attr a1 = (Attr)m1.item(i);
            String name = a1.getName();
            Attr a2 = (Attr)m2.getNamedItem( name );
            if( a2 == null ){
                return false;
            }
            if( !a1.getValue().equals( a2.getValue() ) ){
                return false;
            }
            count ++;
        }
        if( m2.getLength() != count ){
            return false;
        }
        NodeList nL1 = t1.getChildNodes();
        NodeList nL2 = t2.getChildNodes();
        count = 0;
        // Child order is ignored: each child of t1 only needs some equal child in t2. Whitespace
        // text nodes count as children.
        for( int i = 0; i < nL1.getLength(); i ++ ) {
            Node n = nL1.item(i);
            boolean found = findSelf( n, nL2 );
            if( !found ) {
                return false;
            }
            count ++;
        }
        // count equals t1's child count here, so this requires both elements to have the same
        // number of children.
        return !(count != nL2.getLength());
    }

    private static boolean findSelf( Node n, NodeList nL )
    {
        for( int i = 0; i < nL.getLength(); i ++ ) {
            Node n2 = nL.item(i);
            if( compare( n, n2 ) ){
                return true;
            }
        }
        return false;
    }

}
