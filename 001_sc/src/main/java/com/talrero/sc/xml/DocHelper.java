package com.talrero.sc.xml;

import com.talrero.sc.l10n.ResourceHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

import org.apache.log4j.helpers.LogLog;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * DOM Doc Builder helper class.  It is not thread safe; create a new one for each thread.
 */
public class DocHelper {

	private static final String BUNDLE_NAME = ResourceHelper.getBundleName(DocHelper.class);	
	private static final ClassLoader CLASS_LOADER = ResourceHelper.getClassLoader(DocHelper.class);

	private DocumentBuilder _docBuilder;
	
	/**
	 * Creates a helper with the default builder settings.
	 */
	public DocHelper() throws XmlHelperException {
		super();
		_docBuilder = getBuilder();
	}

	/**
	 * @param expandEntityRefs
	 * @param ignoreComments
	 * @param isNamespaceAware
	 * @param errHandler
	 * @throws XmlHelperException
	 */
	public DocHelper(boolean expandEntityRefs, boolean ignoreComments, boolean isNamespaceAware, ErrorHandler errHandler) throws XmlHelperException {
		super();
		_docBuilder = getBuilder(expandEntityRefs, ignoreComments, isNamespaceAware, errHandler);
	}
	
	/*
	 * Private methods to build the builders for private instances
	 */

	private static DocumentBuilder getBuilder() {
		return DocHelper.getBuilder(true, true, true, null);
	}

	private static DocumentBuilder getBuilder(boolean expandEntityRefs, boolean ignoreComments, boolean isNamespaceAware, ErrorHandler errHandler) {
		DocumentBuilder returnBuilder = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(expandEntityRefs);
			factory.setIgnoringComments(ignoreComments);
			factory.setNamespaceAware(isNamespaceAware);
			disableExternalEntities(factory);
			returnBuilder = factory.newDocumentBuilder();
			try {
				returnBuilder.reset();
			}
			catch (UnsupportedOperationException usoe) {
				String msg = String.format("DocHelper.getBuilder is unable to reset DocumentBuilder (%s); caught: %s%n", returnBuilder.getClass().getName(), usoe);
				LogLog.debug(msg);
			}
			returnBuilder.setErrorHandler(errHandler);
			return returnBuilder;
		}
		catch (ParserConfigurationException e) {
			throw new XmlHelperException(DocHelper.BUNDLE_NAME, "0210", e, DocHelper.CLASS_LOADER);
		}
	}

	/*
	 * Keeps parsed documents from pulling in external entities; parsers that
	 * do not support these features are left as they are.
	 */
	private static void disableExternalEntities(DocumentBuilderFactory factory) {
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e) {
			LogLog.debug("DocHelper.getBuilder is unable to disable external entities: " + e);
		}
	}
	
	/**
	 * Static method to build a tree structure from raw bytes using the default builder.
	 * @param data
	 * @return newly allocated Node tree
	 */
	public static Node parse(final byte[] data) {
		if ((data != null)) {
			return DocHelper.parse(new ByteArrayInputStream(data));
		} else {
			throw new XmlHelperException(DocHelper.BUNDLE_NAME, "0217", "parse", DocHelper.CLASS_LOADER);
		}
	}
	
	/**
	 * Static method to build a tree structure from a stream using the default builder.
	 * @param stream
	 * @return newly allocated Node tree
	 */
	public static Node parse(final InputStream stream) {
		DocHelper helper = new DocHelper();
		return helper.parseStream(stream);
	}
	
	/**
	 * Create a new document.
	 * @return new, empty Document
	 */
	public Document newDocument() {
		return _docBuilder.newDocument();
	}

	/**
	 * Build a document from the specified raw XML bytes.
	 * @param data
	 * @return newly allocated Document tree
	 * @throws XmlHelperException
	 */
	public Document parseDocument(byte[] data) throws XmlHelperException {
		return (Document)this.parseBytes(data);
	}
	
	/**
	 * Convert the specified doc from within this helper to bytes.
	 * @param doc
	 * @return byte array containing written out DOM
	 * @throws XmlHelperException
	 */
	public byte[] docToBytes(final Node doc)  throws XmlHelperException {
		byte[] data = null;
		try {
			DOMSource src = new DOMSource(doc);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			StreamResult res = new StreamResult(baos);
			Transformer tfmr = TransformerFactory.newInstance().newTransformer();
			try {
				tfmr.reset();
			}
			catch (UnsupportedOperationException | NullPointerException e) {
				String msg = String.format("DocHelper.docToBytes is unable to reset Transformer (%s); caught: %s%n", tfmr.getClass().getName(), e);
				LogLog.debug(msg);
			}
			tfmr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			tfmr.setOutputProperty(OutputKeys.INDENT, "yes");
			tfmr.transform(src, res);
			data = baos.toByteArray();
			baos.close();
			return data;
		} 
		catch (TransformerException tce) {			
			throw new XmlHelperException(DocHelper.BUNDLE_NAME, "0211",  tce, DocHelper.CLASS_LOADER);
		} 
		catch (IOException ioe) {			
			throw new XmlHelperException(DocHelper.BUNDLE_NAME, "0212", ioe, DocHelper.CLASS_LOADER);
		}
	}

	private Node parseBytes(final byte[] inBytes) {
		if (inBytes != null) {
			return this.parseStream(new ByteArrayInputStream(inBytes));
		} else {
			throw new XmlHelperException(DocHelper.BUNDLE_NAME, "0217", "parseBytes", DocHelper.CLASS_LOADER);
		}
	}

	private Node parseStream(final InputStream stream) {
		try {
			return this._docBuilder.parse(stream);
		}
		catch (SAXException e) {
			throw new XmlHelperException(DocHelper.BUNDLE_NAME, "0215", e.getMessage(), e, DocHelper.CLASS_LOADER);
		}
		catch (IOException e) {
			throw new XmlHelperException(DocHelper.BUNDLE_NAME, "0216", e.getMessage(), e, DocHelper.CLASS_LOADER);
		}
	}

	/**
	 * Attempts to validate a well-formed XML document against the rules specified in the supplied schema.
	 * Without an existing schema file, the document is validated against its DTD.
	 * <p>NOTE--this is a static convenience method and creates new configuration instances on each call.
	 * @param srcFile
	 * @param xsdFile
	 * @return parsed document tree
	 * @throws XmlHelperException
	 */
	static public Document validate(final java.io.File srcFile, final java.io.File xsdFile) throws XmlHelperException {

		Document parsedDoc = null;
		DocumentBuilder parser = null;

		DocumentBuilderFactory dbf = null;

		try {
			if (srcFile != null) {
				dbf = DocumentBuilderFactory.newInstance();
				disableExternalEntities(dbf);
				if ((xsdFile != null) && (xsdFile.exists())) {
					dbf.setNamespaceAware(true);
					SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
					Schema xsd = sf.newSchema(xsdFile);
					dbf.setSchema(xsd);
				} 
				else {
					dbf.setValidating(true);
				}
				parser = dbf.newDocumentBuilder();
				parser.setErrorHandler(new ErrorHandler() {
					public void warning(SAXParseException e) {
						LogLog.warn("DocHelper.validate: " + e.getMessage());
					}
					public void error(SAXParseException e) throws SAXException {
						throw e;
					}
					public void fatalError(SAXParseException e) throws SAXException {
						throw e;
					}
				});
				parsedDoc = parser.parse(srcFile);
			}
			else {
				throw new XmlHelperException(BUNDLE_NAME, "0220", CLASS_LOADER);
			}
		}
		catch (SAXException saxe) {
			throw new XmlHelperException(BUNDLE_NAME, "0218", saxe.getMessage(), saxe, CLASS_LOADER);
		}
		catch (IOException ioe) {
			throw new XmlHelperException(BUNDLE_NAME, "0219", ioe.getMessage(), ioe, CLASS_LOADER);
		}
		catch (ParserConfigurationException pce) {
			throw new XmlHelperException(BUNDLE_NAME, "0210", pce.getMessage(), pce, CLASS_LOADER);
		}
		
		return parsedDoc;
	}

}
