package com.talrero.sc.xml;

import com.talrero.sc.l10n.ResourceHelper;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>XPathHelper is a wrapper around the JAXP XPath classes.
 * It evaluates XPath queries against a DOM tree and maps the
 * resulting nodes to objects that have some meaning for developers.</p>
 *
 * <p>For a requested class that is a DOM Node type, the resulting node
 * is returned as is. For any other class, a public constructor taking
 * a Node is used if present; otherwise a public constructor taking a
 * String is called with the text content of the node. If neither exists,
 * an XmlHelperException is thrown.</p>
 *
 * <p>For example users could write the following.
 * <pre>
 * Element e = (Element)Fruit; // Fruit is already some DOM
 * String key = "/Fruit/Orange/Color";
 * String correctColor = "orange";
 * XPathHelper helper = new XPathHelper(e);
 * if(!helper.get(key, String.class).equals(correctColor)) throw new Exception();
 * </pre></p>
 *
 * <p>Besides <code>get(key, Class)</code> and <code>getList(key, Class)</code>,
 * XPathHelper provides <code>getInt()</code>, <code>getLong()</code>, <code>getFloat()</code>,
 * <code>getDouble()</code> and <code>getBoolean()</code>, which return the given default
 * if the query yields no node.</p>
 *
 */
public class XPathHelper implements NamespaceContext
{
  protected final String BUNDLE_NAME = ResourceHelper.getBundleName(this);
  protected final ClassLoader CLASS_LOADER = ResourceHelper.getClassLoader(this);
    
  private Node _root;
  private Map<String, String> _namespaces;
  /**
   * Owned by this helper; XPath objects are not thread-safe, so neither is this helper.
   */
  private XPath _xpath;
  
  /**
   * Creates an XPathHelper by parsing the given InputStream, 
   * using <code>DocHelper.parse(InputStream)</code>.
   * @param stream Contains XML data.
   */
  public XPathHelper(InputStream stream)
  {
    init(DocHelper.parse(stream));
  }
  
  /**
   * Creates an XPathHelper using the given Node as the root.
   * @param root The root of a DOM tree.
   */
  public XPathHelper(Node root)
  {
    init(root);
  }
  
  /**
   * Returns the root to which the helper was initialized.
   * @return The root passed in to the constructor;
   */
  public Node getRoot()
  {
    return _root;
  }
  
  private void init(Node root)
  {
    _root = root;
    // The "" to "" entry lets getPrefix and getPrefixes report the empty prefix for the empty URI.
    _namespaces = new HashMap<String, String>();
    
    // we add a default context-free namespace mapping
    _namespaces.put("", "");
    
    // The xml and xmlns prefixes have fixed bindings in XML Namespaces and are bound up front.
    // mapPrefixToNamespace can still overwrite them.
    _namespaces.put(XMLConstants.XML_NS_PREFIX, XMLConstants.XML_NS_URI);
    _namespaces.put(XMLConstants.XMLNS_ATTRIBUTE, XMLConstants.XMLNS_ATTRIBUTE_NS_URI);
    
    _xpath = createXPath();
    // The helper itself is the context and lookups read the live map, so prefixes mapped after
    // construction apply to later queries.
    _xpath.setNamespaceContext(this);
  }
  
  private XPath createXPath()
  {
    try
    {
      // Fails when no DOM XPath implementation is available, reported as 0202.
      XPathFactory factory = XPathFactory.newInstance(XPathConstants.DOM_OBJECT_MODEL);
      return factory.newXPath();
    }
    catch(XPathFactoryConfigurationException e)
    {
      throw new XmlHelperException(BUNDLE_NAME,"0202",e.getMessage(),e, CLASS_LOADER);
    }
  }
 
  /**
   * Adds a namespace mapping to the namespace context of
   * this XPathHelper.
   */
  public void mapPrefixToNamespace(String prefix, String namespaceURI)
  {
    // Replaces any earlier URI for the prefix. The URI must not be null, since getPrefix and
    // getPrefixes call equals on every mapped URI.
    _namespaces.put(prefix, namespaceURI);
  }

  /**
   * <p>Returns the namespace URI bound to the given prefix.</p>
   *
   * @param prefix the prefix to look up
   * @return the URI corresponding to the prefix, or null if none is mapped
   */
  @Override
  public String getNamespaceURI(String prefix)
  {
    return _namespaces.get(prefix);
  }
  
  /**
   * <p>Returns the prefix bound to the given namespace URI.</p>
   *
   * @param namespaceURI the namespace URI to look up
   * @return the prefix corresponding to the URI, or null if no prefix
   * is bound to the namespace
   */
  @Override
  public String getPrefix(String namespaceURI)
  {
    // HashMap order is unspecified, so when several prefixes share a URI, which one is returned
    // can vary.
    for(Iterator<String> i = _namespaces.keySet().iterator(); i.hasNext(); )
    {
      String prefix = i.next();  
      
      if(_namespaces.get(prefix).equals(namespaceURI))
        return prefix;
    }
    
    return null;
 
  }

  /**
   * <p>Returns a set of prefixes bound to the given namespace URI.</p>
   *
   * @param namespaceURI the namespace URI to look up
   * @return an iterator over the prefixes corresponding to the URI
   */
  @Override
  public Iterator getPrefixes(String namespaceURI)
  {
    List<String> prefixes = new LinkedList<String>();
    
    for(Iterator<String> i = _namespaces.keySet().iterator(); i.hasNext(); )
    {
      String prefix = i.next();  
      
      if(_namespaces.get(prefix).equals(namespaceURI))
        prefixes.add(prefix);      
    }
    
    return prefixes.iterator();    
  }

  /**
   * <p>Returns an object containing data from the nodes queried for by the given key.
   * If the query returns more than one Node, get(key, Class) builds only on the first Node.</p>
   * @param key The String Xpath query
   * @param cls The Class to try to create.
   * @return An Object representing the data in the first Node retuned by the key, or null if there is none
   * @exception XmlHelperException if the query does not build successfully into an XPath query.
   */
  public <T> T get(String key, Class<T> cls)
  {
    // The builder is made before the query runs, so a class lacking both a Node and a String
    // constructor fails even when no node matches.
    ResultBuilder<T> builder = new ResultBuilder<T>(cls);
    
    NodeList nodes = evaluate(key);
    
    // Nodes after the first are ignored, and no match yields null rather than an exception.
    if(nodes != null && nodes.getLength() > 0)
    {
      return builder.create(nodes.item(0));
    }
    
    return null;
  }
  
  /**
   * <p>Returns a list of objects containing data from the nodes queried for by the given key.
   * If the query returns more than one Node, getList(key, Class) builds on every Node.</p>
   * @param key The String Xpath query
   * @return A list of ListValues, each of which may yield a value or an exception.
   * @exception XmlHelperException if the key does not build successfully into an XPath query.
   */
  public <T> List<ListValue<T>> getList(String key, Class<T> cls)
  {
    ResultBuilder<T> builder = new ResultBuilder<T>(cls);
    
    NodeList nodes  = evaluate(key);
    
    if(nodes != null)
    {
      List<ListValue<T>> result = new LinkedList<ListValue<T>>();
      
      for(int i = 0; i < nodes.getLength(); i ++)
      {
        try
        {
          // A failure for one node is stored in its ListValue and the loop goes on. An invalid
          // expression still throws from evaluate.
          T t = builder.create(nodes.item(i));
          result.add(new ListValue<T>(t));
        }
        catch(XmlHelperException e)
        {
          // add exceptions to the ListValue list 
          result.add(new ListValue<T>(e));
        }
      }

      return result;
    }
    
    // This empty list is immutable, whereas a completed query returns a modifiable LinkedList,
    // which may be empty.
    return Collections.emptyList();
  }
  
  private NodeList evaluate(String key)
  {
    try
    {
      // A node-set result is requested, so expressions yielding a string, number or boolean fail
      // here as 0203.
      return (NodeList)_xpath.evaluate(key, _root, XPathConstants.NODESET);
    }
    catch (XPathExpressionException e)
    {
      throw new XmlHelperException(BUNDLE_NAME,"0203",key,e, CLASS_LOADER);
    }  
  }
  
  /*
   * Encapsulates the specifics of how a particular type
   * is constructed.
   */
  private class ResultBuilder<T>
  {
    private Class<T> cls;
    private Constructor<T> cons;
    
    private boolean consParamIsNode;
    
    ResultBuilder(Class<T> inCls)
    {
      cls = inCls; 
      
      
      // DOM node types are returned as they are, cast to the requested type, without any
      // constructor.
      if(Node.class.isAssignableFrom(cls))
      {
        cons = null;
        consParamIsNode = false;
      }
      else
      {
        // find a working constructor
        try
        {
          // first try to find a Node constructor  
          cons = cls.getConstructor(Node.class);
          // A Node constructor wins over a String constructor when a class has both.
          consParamIsNode = true;

        }
        catch(NoSuchMethodException e1)
        {

          // then a String constructor  
          try
          {
            // Integer, Long, Float, Double and Boolean each have a public String constructor, so
            // the typed getters below parse the node's text this way.
            cons = cls.getConstructor(String.class);
            consParamIsNode = false;
          }  
          catch(NoSuchMethodException e2)
          {
            // no usable constructor found
            throw new XmlHelperException(BUNDLE_NAME,"0204", new String[]{e2.getMessage()},e2, CLASS_LOADER);
          }
        }
      } 
    }
    
    T create(Node node)
    {
      Object[] args = new Object[1];
      
      if(cons == null) // Node coercion
      {
        // cls.cast throws ClassCastException when the node is not of the requested type, such as
        // an attribute requested as Element. It is not turned into XmlHelperException, so getList
        // does not capture it either.
        return cls.cast(node);
      }
      
      try
      {
        // For a String constructor, the argument is the text of the node and all its descendants.
        // For example, <n>42</n> gives new Integer("42") = 42, but " 42" fails because
        // Integer(String) does not trim.
        args[0] = consParamIsNode ? node : node.getTextContent();
        return cons.newInstance(args);
      }
      catch (InvocationTargetException e)
      {
        // The constructor's own exception is reported rather than the reflective wrapper; the
        // wrapper is kept only when it has no cause.
        Throwable t = e.getCause();
        
        if(t == null)
          t = e;
        
        // Constructor.getName returns the class name, so a failed Integer parse of "abc" reads
        // "java.lang.Integer.java.lang.Integer(abc)".
        String msg = cls.getName()+"."+cons.getName()+"("+args[0]+")";
        throw new XmlHelperException(BUNDLE_NAME,"0205",msg,t, CLASS_LOADER);
      }
      catch (Exception e) 
      {
        String msg = cls.getName()+"."+cons.getName()+"("+args[0]+")";
        throw new XmlHelperException(BUNDLE_NAME,"0205",msg,e, CLASS_LOADER);
      }
    }
  }

  /**
   * Returns the data in the Node pointed to by the given 
   * key, converted into an int.
   */
  public int getInt(String key, int dflt)
  {
    Integer i = get(key, Integer.class);
    // A missing node gives dflt, but text that is not an integer throws XmlHelperException instead
    // of returning dflt.
    return (i == null) ? dflt : i.intValue();
  }
  
  /**
   * Returns the data in the Node pointed to by the given 
   * key, converted into an long.
   */
  public long getLong(String key, long dflt)
  {
  	Long l = get(key, Long.class);
  	return (l == null) ? dflt : l.longValue();
  }  
  
  /**
   * Returns the data in the Node pointed to by the given 
   * key, converted into a float.
   */
  public float getFloat(String key, float dflt)
  {
  	Float f = get(key, Float.class);
  	return (f == null) ? dflt : f.floatValue();
  }
  
  /**
   * Returns the data in the Node pointed to by the given 
   * key, converted into an double.
   */
  public double getDouble(String key, double dflt)
  {
  	Double d = get(key, Double.class);
  	return (d == null) ? dflt : d.doubleValue();
  } 
  
  /**
   * Returns the data in the Node pointed to by the given 
   * key, converted into an boolean.
   */
  public boolean getBoolean(String key, boolean dflt)
  {
  	Boolean b = get(key, Boolean.class);
  	// Boolean(String) never fails: only "true", in any case, gives true, so text such as "yes" or
  	// "1" yields false, not dflt.
  	return (b == null) ? dflt : b.booleanValue();
  }   
  
  /**
   * Uses the <code>ClassLoader</code> specified to load
   * the class referred to by the fully qualified class name
   * in the query.
   * 
   * @param query The XPath query to the fully qualified class name.
   * @param loader The ClassLoader to use.
   * @return The class matching the fully qualified name, or null if there was no result to the query.
   * @throws ClassNotFoundException If the class could not be loaded.
   */
  public Class loadClass(String query, ClassLoader loader) throws ClassNotFoundException
  {
    String className = get(query, String.class);
    // The node text is used as it is, without trimming.
    return className == null ? null : loader.loadClass(className);
  }
}
