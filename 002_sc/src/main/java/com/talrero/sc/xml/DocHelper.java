package com.talrero.sc.xml;

import com.talrero.sc.l10n.ResourceHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.logging.log4j.LogManager;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * <p>DocHelper is a small utility class that provides easy-to-use
 * XML document parsing.  Documents can either be 
 * transformed from a stream of bytes to a tree of DOM nodes or
 * vice-versa.</p>
 *
 * <p>Users must keep in mind the potentially huge memory used by these
 * tree representations.</p>
 *
 *
 */
public class DocHelper 
{
  /**
   * The bundle and loader resolve the localized messages of every XmlHelperException thrown here.
   */
  private static final String BUNDLE_NAME = ResourceHelper.getBundleName(DocHelper.class);
  private static final ClassLoader CLASS_LOADER = ResourceHelper.getClassLoader(DocHelper.class);
    
  
  /**
   * DocumentBuilder is not thread-safe, so one DocHelper instance must not parse on several
   * threads at once.
   */
  private DocumentBuilder _docBuilder;

  /**
   * Creates a new  DocHelper, which provides a single
   * DocumentBuilder instance for repeated use.
   * @throws XmlHelperException If the DocumentBuilder
   * cannot be instantiated.
   */
  public DocHelper() throws XmlHelperException
  {
    // XmlHelperException is unchecked, since getBuilder throws it without declaring it.
    _docBuilder = getBuilder();
  }
  
  /**
   * Creates a new  DocHelper, which provides a single
   * DocumentBuilder instance for repeated use.
   * @param expandEntityRefs whether entity references are expanded
   * @param ignoreComments whether comments are ignored
   * @param isNamespaceAware whether the parser is namespace aware
   * @param errHandler an ErrorHandler instance that prints errors and warnings
   * @throws XmlHelperException If the DocumentBuilder
   * cannot be instantiated.
   */
  public DocHelper(boolean expandEntityRefs, 
                   boolean ignoreComments, 
                   boolean isNamespaceAware,
                   ErrorHandler errHandler) throws XmlHelperException
  {
    _docBuilder = getBuilder(expandEntityRefs, ignoreComments, isNamespaceAware, errHandler);
  }
  
  
  /**
   * <p>Returns a DocumentBuilder instance configured with default properties, 
   * suitable for parsing and accessing XML in most cases.</p>
   *
   * <p>The builder is initialized to expand entity references,
   * ignore comments, and be namespace aware.</p>
   *
   * @return A newly created DocumentBuilder.
   * @throws XmlHelperException If the DocumentBuilder
   * cannot be instantiated.
   */
  private static DocumentBuilder getBuilder() 
  {
    // The defaults expand entity references, drop comments, are namespace aware and keep the
    // implementation's default error handler.
    return getBuilder(true, true, true, null);
  }
  
  /**
   * <p>Returns a DocumentBuilder instance with specific configuration 
   * for parsing XML.</p>
   * 
   * @param expandEntityRefs whether entity references are expanded
   * @param ignoreComments whether comments are ignored
   * @param isNamespaceAware whether the parser is namespace aware
   * @param errHandler an ErrorHandler instance that prints errors and warnings
   * @return A newly created DocumentBuilder.
   * @throws XmlHelperException If the DocumentBuilder
   * cannot be instantiated.
   */
  private static DocumentBuilder getBuilder(boolean expandEntityRefs, 
                                            boolean ignoreComments, 
                                            boolean isNamespaceAware,
                                            ErrorHandler errHandler)
  {
    DocumentBuilder returnBuilder = null;
    
    try 
    {
      // Features go on the factory before newDocumentBuilder, which takes its settings at
      // creation. A parser that does not recognize a feature makes setFeature throw
      // ParserConfigurationException, reported as 0210.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setExpandEntityReferences(expandEntityRefs);
      factory.setIgnoringComments(ignoreComments);
      factory.setNamespaceAware(isNamespaceAware);

      returnBuilder = factory.newDocumentBuilder();
      try
      {
        // Reset to default settings; not every implementation supports this
        returnBuilder.reset();
      }
      catch(UnsupportedOperationException usoe)
      {
        // A failed reset is only logged at debug level, and the builder is used as created.
        String msg = String.format("DocHelper.getBuilder is unable to reset DocumentBuilder (%s); caught: %s%n",returnBuilder.getClass().getName(), usoe);
        
        LogManager.getFormatterLogger("WEBMETHODS.DEFAULT.ScgCore").debug(msg);
      }
      
      // This is set after the reset so that the reset cannot discard it. A null handler leaves the
      // implementation's default.
      returnBuilder.setErrorHandler(errHandler);

      return returnBuilder;
    }
    catch(ParserConfigurationException e) 
    {
      throw new XmlHelperException(BUNDLE_NAME,"0210", e, CLASS_LOADER);
    }
  } 
  
  /**
   * Parses the XML data in the byte array, with a DocumentBuilder
   * configured with default settings.
   * @throws XmlHelperException The data cannot be parsed as XML.
   * @param data The XML data to parse.
   */
  public static Node parse(byte[] data) 
  {
    // Null is rejected with the method name as the message parameter. An empty array reaches the
    // parser and fails as 0215.
    if(data == null)
      throw new XmlHelperException(BUNDLE_NAME,"0217","parse", CLASS_LOADER);
    
    return parse(new ByteArrayInputStream(data));
  }
  
  /**
   * Parses the XML data in the InputStream, with a DocumentBuilder
   * configured with default settings.
   * @throws XmlHelperException The data cannot be parsed as XML.
   * @param stream The InputStream to read XML data from.
   */
  public static Node parse(InputStream stream)
  {
    // A new helper, and so a new builder, is made for each call, so concurrent static parses share
    // no parser state.
    DocHelper helper = new DocHelper();
    return helper.parseStream(stream);
  }
  
  /**
   * Returns a new XML document, using the currently set builder
   * for configuration.
   */
  public Document newDocument()
  {
    return _docBuilder.newDocument(); 
  }
  
  /**
   * Uses the currently set DocumentBuilder to parse the given data for XML.
   * @param data The bytes to XML-ize.
   * @return Returns an XML-ized instance of a byte array (in the form of a Java DOM).
   */
  public Document parseDocument(byte[] data) throws XmlHelperException
  {
    // The cast holds because DocumentBuilder.parse returns a Document.
    return (Document)parseBytes(data);
  }
 
  /**
   * Returns the data in the Node as an array of bytes.
   * 
   * @param doc The Node to output.
   * @return The XML data converted into a byte array.
   */
  public byte[] docToBytes(Node doc) throws XmlHelperException
  { 
    byte[] data = null;
    try 
    {
      DOMSource src = new DOMSource(doc);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      StreamResult res = new StreamResult(baos);
      // A fresh transformer is made for each call; transformers are not thread-safe, but none is
      // shared.
      Transformer tfmr = TransformerFactory.newInstance().newTransformer();
      
      try
      {
        // Reset to default settings; not every implementation supports this
        tfmr.reset();
      }
      catch(UnsupportedOperationException | NullPointerException e)
      {
        // A NullPointerException from reset is treated like UnsupportedOperationException: it is
        // logged and ignored.
        String msg = String.format("DocHelper.docToBytes is unable to reset Transformer (%s); caught: %s%n",tfmr.getClass().getName(), e);
        
        LogManager.getFormatterLogger("WEBMETHODS.DEFAULT.ScgCore").debug(msg);
      }
      
      // Output is UTF-8 with indentation; the default transformer also writes an XML declaration.
      tfmr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      tfmr.setOutputProperty(OutputKeys.INDENT, "yes");
      tfmr.transform(src, res); 
      
      data = baos.toByteArray();
      baos.close();
    }
    catch(TransformerException tce) 
    {
      throw new XmlHelperException(BUNDLE_NAME,"0211",tce, CLASS_LOADER);
    }
    catch(IOException ioe) 
    {
      throw new XmlHelperException(BUNDLE_NAME,"0212",ioe, CLASS_LOADER);
    }
    return data;
  }
  
  /**
   * Parses the passed in bytes as an XML doc.
   * @param inBytes The byte array to parse.
   * @return The parsed XML document.
   */
  private Node parseBytes(byte[] inBytes) 
  {
    if(inBytes == null)
      throw new XmlHelperException(BUNDLE_NAME,"0217","parseBytes", CLASS_LOADER);
      
    return parseStream(new ByteArrayInputStream(inBytes));
  }
 
  /*
   * Parses the passed in stream, wrapping exceptions.
   */
  private Node parseStream(InputStream stream)
  {
    try
    {
      return _docBuilder.parse(stream);
    }
    catch(SAXException e)
    {
      throw new XmlHelperException(BUNDLE_NAME,"0215",e.getMessage(),e, CLASS_LOADER);
    }
    catch(IOException e)
    {
      throw new XmlHelperException(BUNDLE_NAME,"0216",e.getMessage(),e, CLASS_LOADER);
    }
    
  }
  /**
   * <P>Utility method that parses the given XML file with a DocumentBuilder
   * and returns the resulting Document.<br>
   * If the schema file exists, the document is validated against that
   * XML schema; otherwise the parser is set to validating mode.</P>
   * 
   * @return the Document if the document is created
   * @throws XmlHelperException, if an XML problem occurs
   */
  public static Document validate(File xmlFile, File schemaFile) throws XmlHelperException
  {
    Document parsedDoc = null;
    DocumentBuilder parser = null;
    DocumentBuilderFactory dbf = null; 
    
    try
    {
      // This is thrown inside the try but matches none of the handlers below, so it reaches the
      // caller unchanged.
      if(xmlFile == null)
        throw new XmlHelperException(BUNDLE_NAME,"0220", CLASS_LOADER);
        
      dbf = DocumentBuilderFactory.newInstance();
      // do not resolve external entities
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      // A schema file that is given but missing falls back to validating mode, that is, against a
      // DTD the document declares.
      if(schemaFile != null && schemaFile.exists())
      {
        // Schema validation matches names by namespace, so namespace awareness is turned on for
        // this path only.
        dbf.setNamespaceAware(true);
        
        SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        // An unreadable or invalid schema raises SAXException and is reported as 0218, like a
        // document error.
        Schema xsd = sf.newSchema(schemaFile);
        
        dbf.setSchema(xsd);
      }
      else
      {
        dbf.setValidating(true);
      }
      
      parser = dbf.newDocumentBuilder();
      // A document error or fatal error is thrown, so it is reported as 0218.
      parser.setErrorHandler(new ErrorHandler()
      {
        public void warning(SAXParseException e) {}
        public void error(SAXParseException e) throws SAXException { throw e; }
        public void fatalError(SAXParseException e) throws SAXException { throw e; }
      });
      parsedDoc = parser.parse(xmlFile);
    }
    catch(org.xml.sax.SAXException saxe)
    {
      throw new XmlHelperException(BUNDLE_NAME,"0218",saxe.getMessage(),saxe, CLASS_LOADER);
    }
    catch (IOException ioe)
    {
      throw new XmlHelperException(BUNDLE_NAME,"0219",ioe.getMessage(),ioe, CLASS_LOADER); 
    }
    catch(ParserConfigurationException pce)
    {
      throw new XmlHelperException(BUNDLE_NAME,"0210",pce.getMessage(),pce, CLASS_LOADER);
    }
    
    return parsedDoc;
  }
  
}
