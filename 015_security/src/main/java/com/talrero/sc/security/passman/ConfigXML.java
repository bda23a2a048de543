package com.talrero.sc.security.passman;

import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.security.passman.impl.PassMan;
import com.talrero.sc.security.passman.impl.PassManConfig;
import com.talrero.sc.xml.DocHelper;
import com.talrero.sc.xml.XPathHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Translation between manager configurations and XML-based files.
 */
public class ConfigXML {
  //////  Fields                                      /////////////////////////
  //-----------------------------------------------------------------------------
  private static final String  BUNDLE_NAME = ResourceHelper.getBundleName(PassMan.class);

  /**
   * Messages for exceptions raised here are resolved from PassMan's bundle through PassMan's class
   * loader.
   */
  private static final ClassLoader LOADER = ResourceHelper.getClassLoader(PassMan.class);

  //==============================================================================
  //////  Methods, Static                                             /////////

  //------------------------------------------------------------------------------
  /**
 * Private Constructor - no one can access
 */
  private ConfigXML() {
  }

  // -------------------------------------------------------------------------
  /**
   * Create a PassManConfig from a specified XML file. Note that this
   * file must contain at least the DataStore name, MasterPassword name,
   * and at least one encryptor.
   * 
   * @param inFileName
   *          The file to be used.
   * @return A properly filled config, or an empty one if no file name is given.
   *         Note that this config MIGHT NOT be valid,
   *         as further checking by the manager is required.
   * @exception IOException
   *              Thrown if anything goes wrong
   */
  public static PassManConfig configFromXMLFile(String inFileName) 
  throws IOException {
    // no file name: hand back an empty config
    if (inFileName == null || inFileName.length() == 0) { 
      // A null or empty name returns an empty config without touching the file system.
      return new PassManConfig();
    }
    // open the XML file with the given name and parse it
    FileInputStream fis = new FileInputStream(inFileName);
 
	Node node;
	try {
	  node = DocHelper.parse(fis);
	} finally {
	  fis.close();
	}
	
    // File input and byte-array input both go through configFromXMLDocument, so both are read the
    // same way.
    return configFromXMLDocument(node);
  }

  //--        ------        methods: other public   ------- 
  //-----------------------------------------------------------------------------
  /**
   * Create a PassManConfig from a byte array which represents an XML document.
   * 
   * @param  inXMLByteArray an byte array of XML data for the Password Manager Configuration
   * @return the PassManConfig read from the document
   */
  public static PassManConfig configFromXMLByteArray(byte[] inXMLByteArray) {
	// This is the inverse of configToXMLByteArray.
	Node doc = DocHelper.parse(inXMLByteArray);

	return configFromXMLDocument(doc);
  }
  
  //  -------------------------------------------------------------------------  
  /**
   * Go through a specified XML DOM Document and convert to a PassWordManager 
   * Configuration of type PassManConfig suitable for configuring the 
   * PassWordManager.
   * 
   * @param inDoc the Document to be converted.  The Document Root should be a 
   *              Config Element for a PassWordManager Configuration.
   * @return      the PassWordManager configuration, as a PassManConfig.  This
   *              config may well be invalid, and further checking should be 
   *              done through the PassWordManager to make sure that it will
   *              function with it.
   * @throws      PasswordManagerException if anything goes wrong.
   * 
   */
  public static PassManConfig configFromXMLDocument(Node inDoc) throws
      PasswordManagerException {
    // create the Configuration
    PassManConfig passManConfig = new PassManConfig();
    // we'll use exceptions for error handling
    try {
      // there might be nothing there. only bother reading fields if we
      // have anything at all
      if (inDoc != null) {
    	// get an XPathHelper
   	    XPathHelper helper = new XPathHelper(inDoc);
        // get the simple fields
     	String configName = helper.get("//configName/text()",String.class);
     	// The paths start with "//", so each element is matched anywhere in the document, not only
     	// under the root.
     	String defaultEncCode = helper.get("//encConfig/defaultEncCode/text()",String.class);
       	String sanityEncCode = helper.get("//encConfig/sanityEncCode/text()",String.class);
        // set the simple fields
        passManConfig.setConfigName(configName);
        passManConfig.setDefaultEncryptorCode(defaultEncCode);
        passManConfig.setSanityEncryptorCode(sanityEncCode);
        // deal with the DataStore
        Element dse = (Element) helper.get("//dsConfig/ClassPropertyConfig",Node.class);
		// Any failure while reading dsConfig, mpwConfig or encryptors, including a missing
		// element, is caught below and rethrown wrapped in PasswordManagerException.
		passManConfig.setDataStore(dse.getAttribute("className"),getMapFromElement(dse));
		// and now for the masterPassword
		Element mpwe = (Element) helper.get("//mpwConfig/ClassPropertyConfig",Node.class);
		passManConfig.setMasterPassword(mpwe.getAttribute("className"),getMapFromElement(mpwe));
		// we'll need the encryption packet
		Element encConfig = (Element) helper.get("//encConfig/encryptors",Node.class);
		// each element child describes one encryptor
		NodeList encryptors = encConfig.getChildNodes();
		
		// Only element children count, so whitespace text between encryptors is skipped.
		// Encryptors are added in document order.
		for (int i = 0; i < encryptors.getLength(); i++) {
			Node node = encryptors.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element)node;
				// Under DOM rules, an absent className attribute reads as "", not null.
				passManConfig.addEncryptor(e.getAttribute("className"),getMapFromElement(e));
			}
		}
      }
    } catch (PasswordManagerException pme) {
      // we've already got our little issue
      throw pme;
    } catch (Throwable t) {
      // pack the Throwable
      throw new PasswordManagerException("pmExcept.wrappedConfigFromDoc",
          BUNDLE_NAME, new Object[] {inDoc.getBaseURI()}, t, LOADER);
    }
    // return the result
    return passManConfig;
  }

  //-----------------------------------------------------------------------------
  /**
   * Export a PassManConfig to an XML file.
   * 
   * @param pmc
   *          the PassManConfig to export
   * @param inFileName
   *          the name of the file to write
   * @throws TransformerException if the document cannot be written
   */
  public static void configToXMLFile(PassManConfig pmc, String inFileName)
  throws ParserConfigurationException, TransformerException,
  TransformerConfigurationException {
    // convert the config to a Document, then export to disk
    Document doc = configToXMLDocument(pmc);
    // now export the doc into a file
    Transformer t = TransformerFactory.newInstance().newTransformer();
    // The transformer copies the document as is, with no output properties set.
    DOMSource source = new DOMSource(doc);
    StreamResult result = new StreamResult(new File(inFileName));
    // do the transform
    t.transform(source, result);
  }

  //  -------------------------------------------------------------------------
  /**
   * Convert a PassManConfig to a byte[] representing an XML document.
   * <p>
   * This method is the logical inverse of configFromXMLByteArray();
   * 
   * @param  pmc of type PassManConfig to be converted
   * @return a byte[] representation of the XML doc
   */
  public static byte[] configToXMLByteArray(PassManConfig pmc) {
	// fish out the doc from the pmc
  	Document doc = configToXMLDocument(pmc);
	// The bytes produced here can be read back with configFromXMLByteArray.
	DocHelper dh = new DocHelper();
    // and export to bytes
    return dh.docToBytes(doc);
  }
  
 //  -------------------------------------------------------------------------
 /**
   * Convert a PassWordManager Configuration of type PassManConfig to an XML
   * Document.
   * 
   * @param pmc
   *          the PassManConfig to convert
   * @return the Document version of the given Config. 
   */
  public static Document configToXMLDocument(PassManConfig pmc) {
	Document doc = new DocHelper().newDocument();
  	// This layout must match the paths read in configFromXMLDocument: Config/configName, dsConfig
  	// and mpwConfig each wrapping a ClassPropertyConfig, and encConfig holding defaultEncCode,
  	// sanityEncCode and encryptors.
  	Element root = doc.createElement("Config");
  	doc.appendChild(root);  	
  	root.appendChild(createSimpleField(doc,"configName",pmc.getConfigName()));
  	root.appendChild(createCPCField(doc,"dsConfig",pmc.getDataStoreClass(),pmc.getDataStoreParams()));
  	root.appendChild(createCPCField(doc,"mpwConfig",pmc.getMasterPasswordClass(),pmc.getMasterPasswordParams()));
  	Element encConfig = doc.createElement("encConfig");
  	root.appendChild(encConfig);
  	encConfig.appendChild(createSimpleField(doc,"defaultEncCode",pmc.getDefaultEncryptorCode()));
  	encConfig.appendChild(createSimpleField(doc,"sanityEncCode",pmc.getSanityEncryptorCode()));
  	Element encsConfig = doc.createElement("encryptors");
  	encConfig.appendChild(encsConfig);
  	String[] names = pmc.listEncryptorClassNames();
  	for (int i = 0; i < names.length; i++) {
  		// Each encryptor becomes one ClassPropertyConfig directly under encryptors, which is where
  		// the reader collects element children.
  		encsConfig.appendChild(createCPCElement(doc,names[i],pmc.getEncryptorParams(names[i])));
  	}
  	
  	return doc;
  }
  	
  private static Element createSimpleField(Document doc, String name, String value) {
  	Element result = doc.createElement(name);
  	result.appendChild(doc.createTextNode(value));
  	return result;
  }

  private static Element createCPCField(Document doc, String fieldName, String className, Map<String, String> map) {
  	Element result = doc.createElement(fieldName);
  	Element cpc = createCPCElement(doc,className,map);
  	result.appendChild(cpc);
  	return result;
  }

  private static Element createCPCElement(Document doc, String className, Map<String, String> map) {
  	Element cpc = doc.createElement("ClassPropertyConfig");
  	cpc.setAttribute("className",className);
  	// An empty map writes no params element. getMapFromElement reads a missing params as an empty
  	// map, so a round trip keeps the map empty.
  	if (map.size() > 0) {
  		Element params = doc.createElement("params");
  		cpc.appendChild(params);
  		for(Iterator<String> keys=map.keySet().iterator(); keys.hasNext(); ) {
  			String key=keys.next();
  			String value = map.get(key);
  			Element param = doc.createElement("param");
  			param.setAttribute("name",key);
  			param.setAttribute("value",value);
  			params.appendChild(param);
  		}
  	}
  	
  	return cpc;
  }
  
  /**
   * The relative path "params" looks only at children of the given element. With duplicate param
   * names the last one wins, and missing attributes read as "".
   */
  private static Map<String,String> getMapFromElement(Element mape) {
  	Map<String,String> map = new HashMap<String,String>();
    XPathHelper helper = new XPathHelper(mape);
  	Node params = helper.get("params",Node.class);
  	if (params == null) {
  		return map;
  	}
  	NodeList nodes = params.getChildNodes();
  	for (int i = 0; i < nodes.getLength(); i++) {
  		Node node = nodes.item(i);
  		if (node.getNodeType() == Node.ELEMENT_NODE) {
  			Element e = (Element)node;
  			map.put(e.getAttribute("name"),e.getAttribute("value"));
  		}
  	}
  	return map;
  }
}
