package com.talrero.sc.auditing.config;

import com.talrero.sc.auditing.api.config.IWmAltOutputConfig;
import com.talrero.sc.auditing.api.config.WmAuditConfigException;

import java.util.Objects;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class contains data members and utilities for parsing an XML-format auditing
 * alt output configuration and also will build the XML as well.<p>
 *
 * <DL>
 * <DT><B><I>The following table shows the relation between XML attributes
 * and this class's method names</I></B>
 * </DT>
 * </DL>
 *
 * <BLOCKQUOTE><PRE>
 * &lt;<B><I>altOutput</I></B>
 *    destination      <I>getAltDestination()</I>         <I>setAltDestination(AltDestination)</I>
 *    sourceId         <I>getSourceId()</I>               <I>setSourceId(String)</I>
 *    fieldDelimStr    <I>getFieldDelimiterString()</I>   <I>setFieldDelimiterString(String)</I>
 *    recordDelimStr   <I>getRecordDelimiterString()</I>  <I>setRecordDelimiterString(String)</I>
 *    maxWriters       <I>getMaxWriters()</I>             <I>setMaxWriters(int)</I>
 * /&gt;
 * </PRE></BLOCKQUOTE>
 *
 * <p>
 * This class also performs post-parsing, pre-application validation of the values
 * of the data-members it's parsing.  Values of data members which are invalid or
 * otherwise not allowed will result in a WmAuditConfigException being thrown.<p>
 *
 * Another major function of this class is provide factory-type methods for
 * generating an XML node representing this class and to be used elsewhere.<p>
 *
 * In particular the <I>getElement()</I> member function provides a way to generate a 
 * single element for inclusion in a larger structure.
 *
 */
public class WmAltOutputConfig
	extends ConfigurableNode
	implements IWmAltOutputConfig
	{
	public static final String ROOT_TAG = "altOutput";
	public static final String DEST_ATTR = "destination";
	public static final String SRC_ID_ATTR = "sourceId";
	public static final String FLD_DELIM_ATTR = "fieldDelimStr";
	public static final String REC_DELIM_ATTR = "recordDelimStr";
	public static final String MAX_WRITERS_ATTR = "maxWriters";

	// ------------------------------------------------------------------------

	/**
	 * Returns a new {@link IWmAltOutputConfig} instance holding a copy of the
	 * values of the other {@link IWmAltOutputConfig} instance.
	 * @throws WmAuditConfigException if the copied values are not valid
	 */
	static IWmAltOutputConfig copyToDoc(Document doc, IWmAltOutputConfig other)
		throws WmAuditConfigException
		{
		// Goes through the full constructor, so the copy is validated and a maxWriters below 1
		// becomes -1. A null destination fails with 4654.
		AltDestination otherDest = other.getAltDestination();
		String otherSourceId = other.getSourceId();
		String otherFieldDelimStr = other.getFieldDelimiterString();
		String otherRecordDelimStr = other.getRecordDelimiterString();
		int otherMax = other.getMaxWriters();
		other = new WmAltOutputConfig(doc, otherDest, otherSourceId,
										otherFieldDelimStr, otherRecordDelimStr,
										otherMax);
		return other;
		}

	static void initInElem(Element inElem, IWmAltOutputConfig inCfg)
		{
		// Appends a new altOutput child on each call. Destination and source id are always
		// written. Delimiters are written only when non-empty, and maxWriters only when not -1,
		// whereas buildElement always writes it. A null destination causes a NullPointerException.
		Element newElem = inElem.getOwnerDocument().createElement(ROOT_TAG);
		inElem.appendChild(newElem);
		Document elemDoc = newElem.getOwnerDocument();

		initElementAltDestination(inCfg.getAltDestination(), newElem, elemDoc);
		initElementSourceId(inCfg.getSourceId(), newElem, elemDoc);
		String cfgDelim = inCfg.getFieldDelimiterString();
		if	( cfgDelim != null && cfgDelim.length() > 0 )
			{
			initElementDelimeter(cfgDelim, FLD_DELIM_ATTR, newElem, elemDoc);
			}
		cfgDelim = inCfg.getRecordDelimiterString();
		if	( cfgDelim != null && cfgDelim.length() > 0 )
			{
			initElementDelimeter(cfgDelim, REC_DELIM_ATTR, newElem, elemDoc);
			}
		int cfgMax = inCfg.getMaxWriters();
		if	( cfgMax != -1 )
			{
			initElementMaxWriters(cfgMax, newElem, elemDoc);
			}
		return;
		}

	// ------------------------------------------------------------------------

	WmAltOutputConfig()
		throws WmAuditConfigException
	{
		// Leaves the destination null and maxWriters at 0 until setters run. deepCopy sets every
		// field afterwards.
		super();
	}

	/**
	 * Creates an AltOutput configuration object which can be run {@link #validate}'d.
	 */
	WmAltOutputConfig(Node node)
		throws WmAuditConfigException
		{
		super();

		// Reads the attributes from the element and validates, so a missing destination attribute
		// fails with 4653. Null input fails with 4650 and a non-element with 4651.
		if	(node != null)
			{
			if	(node.getNodeType() == Node.ELEMENT_NODE)
				{
				Element ne = (Element) node;
				altDest = extractAltDestination(ne);
				sourceId = extractSourceId(ne);
				fieldDelimStr = extractFieldDelimeter(ne);
				recordDelimStr = extractRecordDelimeter(ne);
				maxWriters = extractMaxWriters(ne);
				validate();
				}
			else
				{
				throw new WmAuditConfigException("4651", getClass()); //$NON-NLS-1$
				}
			}
		else
			{
			throw new WmAuditConfigException("4650", getClass()); //$NON-NLS-1$
			}
		return;
		}

	/**
	 * Creates an AltOutput configuration object which can be run {@link #validate}'d.
	 * @param inDoc the owning document
	 * @param inAltDest the alternative output destination
	 * @param inSourceId the source id
	 * @throws WmAuditConfigException if the destination is missing
	 */
	WmAltOutputConfig(Document inDoc, AltDestination inAltDest, String inSourceId)
		throws WmAuditConfigException
		{
		this(inDoc, inAltDest, inSourceId, null);
		return;
		}

	/**
	 * Creates an AltOutput configuration object which can be run {@link #validate}'d.
	 */
	WmAltOutputConfig(Document inDoc, AltDestination inAltDest, String inSourceId, String inDelimStr)
		throws WmAuditConfigException
		{
		// The record delimiter stays null and maxWriters is -1 (not set).
		this(inDoc, inAltDest, inSourceId, inDelimStr, null, -1);
		return;
		}

	/**
	 * Creates an AltOutput configuration object which can be run {@link #validate}'d.
	 */
	WmAltOutputConfig(Document inDoc, AltDestination inAltDest, String inSourceId,
						String inFldDelimStr, String inRecDelimStr)
		throws WmAuditConfigException
		{
		this(inDoc, inAltDest, inSourceId, inFldDelimStr, inRecDelimStr, -1);
		return;
		}

	/**
	 * Creates an AltOutput configuration object which can be run {@link #validate}'d.
	 */
	WmAltOutputConfig(Document inDoc, AltDestination inAltDest, String inSourceId,
						String inFldDelimStr, String inRecDelimStr, int inMaxWriters)
		throws WmAuditConfigException
		{
		super();

		try
			{
			// The setter rejects a null destination with 4654 before validate is reached.
			// setMaxWriters turns any value below 1 into -1: 0 or -3 become -1, while 4 stays 4.
			// Any other exception becomes 4652.
			setAltDestination(inAltDest);
			setSourceId(inSourceId);
			setFieldDelimiterString(inFldDelimStr);
			setRecordDelimiterString(inRecDelimStr);
			setMaxWriters(inMaxWriters);
			validate();
			}
		catch (WmAuditConfigException exc)
			{
			throw exc;
			}
		catch (Exception exc)
			{
			throw new WmAuditConfigException("4652", getClass()); //$NON-NLS-1$
			}
		return;
		}
	
	/**
	 * Returns the element representing the object.
	 * @return the element representing the object
	 */
	public Element getElement()
		{
		// Builds a fresh element in a new document on each call, so edits to it do not change this
		// object. It must be imported before it is added to another document.
		return buildElement();
		}

	public int hashCode()
		{
		// Null fields appear as "null" in the concatenation; a null destination throws
		// NullPointerException here.
		String target = getAltDestination().toString()
						+ getSourceId()
						+ getFieldDelimiterString()
						+ getRecordDelimiterString()
						+ String.valueOf(getMaxWriters());
		return target.hashCode();
		}

	public boolean equals(Object other)
		{
		boolean result = false;
		// Requires the same runtime class, so a subclass instance never equals this one.
		if	((other != null) && (other.getClass() == getClass()))
			{
			WmAltOutputConfig that = (WmAltOutputConfig) other;
			result = Objects.equals(String.valueOf(getAltDestination()),
								String.valueOf(that.getAltDestination()))
					&& Objects.equals(getSourceId(), that.getSourceId())
					&& Objects.equals(getFieldDelimiterString(), that.getFieldDelimiterString())
					&& Objects.equals(getRecordDelimiterString(), that.getRecordDelimiterString())
					&& (getMaxWriters() == that.getMaxWriters());
			}
		return result;
		}
	
	public void validate()
			throws WmAuditConfigException
		{
		// Only the destination is required; source id, delimiters and maxWriters may be unset.
		if	(altDest == null)
			{
			throw new WmAuditConfigException("4653", getClass()); //$NON-NLS-1$
			}
		}

	private AltDestination extractAltDestination(Element inNode)
		{
		Attr attr = inNode.getAttributeNode(DEST_ATTR);
		return (attr == null) ?
				null : AltDestination.fromString(attr.getTextContent());
		}
	
	/**
	 * Get the AltDestination that this AltOutput is configured for.
	 */
	public AltDestination getAltDestination()
		{
		return altDest;
		}
	
	/**
	 * Set the AltDestination that this AltOutput is configured for.
	 * @throws WmAuditConfigException if inDest is null
	 */
	public void setAltDestination(AltDestination inDest)
			throws WmAuditConfigException
		{
		if	(inDest == null)
			{
			throw new WmAuditConfigException("4654", getClass()); //$NON-NLS-1$
			}
		altDest = inDest;
		}

	private String extractSourceId(Element inNode)
		{
		Attr attr = inNode.getAttributeNode(SRC_ID_ATTR);
		return (attr == null) ? null : attr.getTextContent();
		}
	
	/**
	 * Get the effective sourceId for this AltOutput configuration.<br>
	 * May return null.
	 */
	public String getSourceId()
		{
		return sourceId;
		}
	
	/**
	 * Sets the effective sourceId for this AltOutput configuration.
	 */
	public void setSourceId(String inSrcId)
			throws WmAuditConfigException
		{
		sourceId = inSrcId;
		}

	private String extractFieldDelimeter(Element inNode)
		{
		Attr attr = inNode.getAttributeNode(FLD_DELIM_ATTR);
		return (attr == null) ? null : attr.getTextContent();
		}

	private String extractRecordDelimeter(Element inNode)
		{
		Attr attr = inNode.getAttributeNode(REC_DELIM_ATTR);
		return (attr == null) ? null : attr.getTextContent();
		}

	/**
	 * Gets the effective field delimiter string.<br>
	 * May be null.
	 */
	public String getFieldDelimiterString()
		{
		return fieldDelimStr;
		}
	
	/**
	 * Sets the requested effective field delimiter string.
	 */
	public void setFieldDelimiterString(String inNewDelim)
			throws WmAuditConfigException
		{
		fieldDelimStr = inNewDelim;
		}

	/**
	 * Gets the requested record delimiter string.<br>
	 * May be null.
	 */
	public String getRecordDelimiterString()
		{
		return recordDelimStr;
		}
	
	/**
	 * Sets the effective record delimiter string.
	 */
	public void setRecordDelimiterString(String inNewDelim)
			throws WmAuditConfigException
		{
		recordDelimStr = inNewDelim;
		}

	private int extractMaxWriters(Element inNode)
		{
		int rc = extractInt(inNode, MAX_WRITERS_ATTR, "???");
		// A missing or non-numeric value comes back as 0 and is mapped to -1 (not set). Other
		// values, including negatives, are kept.
		return rc == 0 ? -1 : rc;
		}

	/**
	 * Gets the requested maximum simultanous writers to the configured
	 * alternate destination.
	 */
	public int getMaxWriters()
		{
		return maxWriters;
		}
	
	/**
	 * Sets the requested maximum simultanous writers to the configured
	 * alternate destination.  Passing a number less than 1 will result
	 * in the setting being set to its "no set" value of -1.
	 */
	public void setMaxWriters(int inNewMax)
			throws WmAuditConfigException
		{
		maxWriters = (inNewMax > 0) ? inNewMax : -1;
		}

	/**
	 * Returns a deep copy of my current contents, allowing it to be
	 * updated without affecting 'this' instance.
	 */
	public WmAltOutputConfig deepCopy()
		throws WmAuditConfigException
		{
		// setAltDestination throws 4654 if this object has no destination, so copying such an
		// instance fails. validate is not called on the copy.
		WmAltOutputConfig cfg = new WmAltOutputConfig();
		cfg.setAltDestination(getAltDestination());
		cfg.setSourceId(getSourceId());
		cfg.setFieldDelimiterString(getFieldDelimiterString());
		cfg.setRecordDelimiterString(getRecordDelimiterString());
		cfg.setMaxWriters(getMaxWriters());
		return cfg;
		}
	
	private Element buildElement()
			throws WmAuditConfigException
		{
		Element returnElem = null;
		try
			{
			returnElem = buildConfigElement(ROOT_TAG);
			Document doc = returnElem.getOwnerDocument();

			// Order follows the attribute table. maxWriters is always written, as "-1" when not
			// set, while empty delimiters are left out.
			initElementAltDestination(returnElem, doc);
			initElementSourceId(returnElem, doc);
			initElementFieldDelimeter(returnElem, doc);
			initElementRecordDelimeter(returnElem, doc);
			initElementMaxWriters(returnElem, doc);
			}
		catch	(ParserConfigurationException pce)
			{
			throw new WmAuditConfigException("4655", getClass()); //$NON-NLS-1$
			}
		return returnElem;
		}

	private void initElementAltDestination(Element inElem, Document inDoc)
		{
		initElementAltDestination(altDest, inElem, inDoc);
		return;
		}

	private static void initElementAltDestination(AltDestination inDest,
													Element inElem, Document inDoc)
		{
		Attr attr = inDoc.createAttribute(DEST_ATTR);
		// Throws NullPointerException when inDest is null.
		attr.setTextContent(inDest.toString());
		inElem.setAttributeNode(attr);
		return;
		}

	private void initElementSourceId(Element inElem, Document inDoc)
		{
		initElementSourceId(sourceId, inElem, inDoc);
		return;
		}

	private static void initElementSourceId(String inSrcId, Element inElem, Document inDoc)
		{
		Attr attr = inDoc.createAttribute(SRC_ID_ATTR);
		attr.setTextContent(inSrcId);
		inElem.setAttributeNode(attr);
		return;
		}

	private void initElementFieldDelimeter(Element inElem, Document inDoc)
		{
		if	(neitherNullNorEmpty(fieldDelimStr))
			{
			initElementDelimeter(fieldDelimStr, FLD_DELIM_ATTR, inElem, inDoc);
			}
		return;
		}

	private void initElementRecordDelimeter(Element inElem, Document inDoc)
		{
		if	(neitherNullNorEmpty(recordDelimStr))
			{
			initElementDelimeter(recordDelimStr, REC_DELIM_ATTR, inElem, inDoc);
			}
		return;
		}

	private static void initElementDelimeter(String inDelim, String inAttrName,
												Element inElem, Document inDoc)
		{
		Attr attr = inDoc.createAttribute(inAttrName);
		attr.setTextContent(inDelim);
		inElem.setAttributeNode(attr);
		return;
		}
	
	private void initElementMaxWriters(Element inElem, Document inDoc)
		{
		initElementMaxWriters(maxWriters, inElem, inDoc);
		return;
		}

	private static void initElementMaxWriters(int inMax, Element inElem, Document inDoc)
		{
		Attr attr = inDoc.createAttribute(MAX_WRITERS_ATTR);
		attr.setTextContent(String.valueOf(inMax));
		inElem.setAttributeNode(attr);
		return;
		}

	/**
	 * Utility which determines whether the passed-in String param has a non-null,
	 * non-empty value. Returns true if it does; false otherwise
	 * @param inStr the String to check
	 * @return true if inStr is neither null nor empty
	 */
	static boolean neitherNullNorEmpty(String inStr)
		{
		// An empty string counts as absent, so "" delimiters are never written.
		return inStr != null && inStr.length() > 0;
		}

	private IWmAltOutputConfig.AltDestination altDest;

	private String sourceId;

	private String fieldDelimStr;

	private String recordDelimStr;

	private int maxWriters;
	}
