package com.talrero.sc.auditing.config;

import com.talrero.sc.l10n.ResourceHelper;
import com.talrero.sc.auditing.api.config.WmAuditConfigException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The base class for auditing configuration file nodes.
 * <p/>
 * @see com.talrero.sc.auditing.api.config.WmAuditConfigException
 */
public abstract class ConfigurableNode
	{

    /**
     * Both constructors must assign the two final resource fields. This form is for nodes built in
     * code rather than from a document.
     */
    protected ConfigurableNode()
        {
    	BUNDLE_NAME = ResourceHelper.getBundleName(this);
    	CLASS_LOADER = ResourceHelper.getClassLoader(this);
    	_pjl = new PackageJournalLogger();
        }

	/**
	 * The document is only checked for null and is not kept; a null document fails with key 4101.
	 */
	protected ConfigurableNode(Document doc)
		throws WmAuditConfigException
		{
    	BUNDLE_NAME = ResourceHelper.getBundleName(this);
    	CLASS_LOADER = ResourceHelper.getClassLoader(this);
    	_pjl = new PackageJournalLogger();
	    
		if (doc == null)
			{
			throw new WmAuditConfigException("4101", getClass());	 //$NON-NLS-1$
			}
		return;
		}

	abstract public void validate() throws WmAuditConfigException;

	abstract public Element getElement();

	public Node getNode()
		{
		return getElement();
		}

	public Document getDocument()
		{
		// Subclasses such as WmAltOutputConfig build a new element on each getElement call, so
		// this may return a different document each time. Returns null when there is no element.
		Node node = getNode();
		return (node == null) ? null : node.getOwnerDocument();
		}

	// Get a document builder and build document off of it
	protected Element buildConfigElement(String inRootTag)
		throws ParserConfigurationException
		{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(true);
		factory.setIgnoringComments(true);
		factory.setNamespaceAware(true);
		// Note: we do NOT want validation to be on, you're asking for errors,
		// because if your cfg file is wrong, then we get enough fatal errors
		// that we don't need to worry about that! :-)
		DocumentBuilder docBuilder = factory.newDocumentBuilder();
		docBuilder.setErrorHandler(null);
		// The parser settings above matter only for parsing; newDocument gives an empty document,
		// so the returned element is the sole root of a fresh document.
		Document doc = docBuilder.newDocument();

		Element returnElem = doc.createElement(inRootTag);
		doc.appendChild(returnElem);
		return returnElem;
		}

	/**
	 * Returns the first descendant of this node's element with the given tag name.
	 */
	protected Element getChildElement(String tagName)
		{
		Element el = getElement();
		// getElementsByTagName searches all descendants in document order, so the match may be
		// nested below a direct child. Throws NullPointerException if getElement returns null.
		NodeList nl = el.getElementsByTagName(tagName);
		if ( nl != null && nl.getLength()>0 )
			return (Element) nl.item(0);
		return null;
		}

	/**
	 * Returns the first descendant of the given element with the given tag name.
	 */
	protected Element getChildElement(Element tag, String tagName)
		{
		if ( tag != null )
			{
			NodeList nl = tag.getElementsByTagName(tagName);
			if ( nl != null && nl.getLength()>0 )
				return (Element) nl.item(0);
			}
		return null;
		}

	/**
	 * Returns the n-th descendant of the given element with the given tag name.
	 */
	protected Element getChildElement(Element tag, String tagName, int n)
		{
		if ( tag != null )
			{
			NodeList nl = tag.getElementsByTagName(tagName);
			if ( nl != null && nl.getLength()>0 )
				return (Element) nl.item(n);
			}
		return null;
		}

	/**
	 * Returns the first descendant with the given tag name whose parent is the given node.
	 */
	protected Element getChildElementWithParent(Element tag, String tagName, Node parent)
		{
		if ( tag != null )
			{
			NodeList nl = tag.getElementsByTagName(tagName);
			if ( nl != null )
				{
				for ( int i=0; i<nl.getLength(); i++ )
					{
					Node n = nl.item(i);
					// Passing tag itself as parent limits the match to direct children of tag.
					if ( n.getParentNode().equals(parent) )
						{
						return (Element) nl.item(i);
						}
					}
				}
			}
		return null;
		}
	
	/**
	 * Returns the first node in the list with the given name.
	 */
	protected Element getChildElement(NodeList nl, String tagName)
		{
		if ( nl != null )
			{
			for ( int i=0; i<nl.getLength(); i++ )
				{
				Node n = nl.item(i);
				if ( n.getNodeName().equals(tagName) )
					return (Element) n;
				}
			}
		return null;
		}

	/**
	 * Returns the n-th node in the list.
	 */
	protected Element getChildElement(NodeList nl, int n)
		{
		if ( nl != null )
			{
			for ( int i=0; i<nl.getLength(); i++ )
				{
				Node nn = nl.item(i);
				// Returns null when n is out of range; a non-element at position n causes a
				// ClassCastException.
				if ( i == n )
					return (Element) nn;
				}
			}
		return null;
		}

	protected void removeChild(Node parent, Node child)
			throws WmAuditConfigException
		{
		// Each missing argument has its own error key. A DOMException, for example when child is
		// not under parent, is wrapped with key 4104.
		if	(parent == null)
			{
			throw new WmAuditConfigException("4102", getClass()); //$NON-NLS-1$
			}
		if	(child == null)
			{
			throw new WmAuditConfigException("4103", getClass()); //$NON-NLS-1$
			}
		try
			{
			parent.removeChild(child);
			}
		catch	(DOMException exc)
			{
			throw new WmAuditConfigException("4104", exc, getClass()); //$NON-NLS-1$
			}
		}

	/**
	 * Checks to see if the passed-in string represents a valid boolean String,
	 * for configuration values, which must be one of:
	 * <PRE>
	 *    true | yes | on | false | no | off
	 * </PRE>
	 *
	 * @param val
	 *            a String value to check.
	 * @return true if val represents a valid boolen value, false otherwise.
	 */
	protected boolean isValidBoolValue(String val)
		{
		// Matching ignores case. stringToBool maps any unknown text to false, so use this check
		// first to reject a value like "maybe" instead of reading it as false.
		boolean result = false;
		if	(val != null)
			{
			if	(val.equalsIgnoreCase("true") == true || //$NON-NLS-1$
				 val.equalsIgnoreCase("yes") == true || //$NON-NLS-1$
				 val.equalsIgnoreCase("on") == true || //$NON-NLS-1$
				 val.equalsIgnoreCase("false") == true || //$NON-NLS-1$
				 val.equalsIgnoreCase("no") == true || //$NON-NLS-1$
				 val.equalsIgnoreCase("off") == true) //$NON-NLS-1$
				{
				result = true;
				}
			}
		return result;
		}

	/**
	 * Adds the passed-in attribute in the passed-in node (or replaces its value
	 * if it is already defined).
	 */
	protected static void addAttribute(Element inNode, String inAttrName,
										String inAttrValue)
		{
		// Reusing an existing attribute node replaces its value rather than adding a second
		// attribute.
		Attr attr = inNode.getAttributeNode(inAttrName);
		if	(attr == null)
			{
			attr = inNode.getOwnerDocument().createAttribute(inAttrName);
			inNode.setAttributeNode(attr);
			}
		attr.setTextContent(inAttrValue);
		}

	/**
	 * Add (or replace the text content of) the named child, under the passed-in
	 * node.
	 */
	protected void addChild(Element inNode, String inTagName, String inTagContent)
		{
		// Looks at any depth, so an existing nested element of the same name is updated instead of
		// adding a direct child. addChildWithParent considers direct children only.
		Element tag = getChildElement(inNode, inTagName);
		if	(tag == null)
			{
			tag = inNode.getOwnerDocument().createElement(inTagName);
			inNode.appendChild(tag);
			}
		tag.setTextContent(inTagContent);
		}

	/**
	 * Add (or replace the text content of) the named child, under the passed-in
	 * node.
	 */
	protected void addChildWithParent(Element inNode, String inTagName,
										String inTagContent)
		{
		Element tag = getChildElementWithParent(inNode, inTagName, inNode);
		if	(tag == null)
			{
			tag = inNode.getOwnerDocument().createElement(inTagName);
			inNode.appendChild(tag);
			}
		tag.setTextContent(inTagContent);
		}

	/**
	 * Returns the text content of the specified child sub-element of the passed-in node.
	 */
	protected String extractText(Element inNode, String inElemName)
		{
		Element tag = getChildElementWithParent(inNode, inElemName, inNode);
		// A missing child gives an empty string, never null. The text is the concatenation of all
		// descendant text.
		return tag == null ? new String() : tag.getTextContent();
		}

	/**
	 * Returns the boolean value of the specified child sub-element of the passed-in node.
	 */
	protected boolean extractBoolean(Element inNode, String inElemName)
		{
		// Unlike the other extractors this searches any depth. A missing element or unrecognised
		// text gives false.
		Element tag = getChildElement(inNode, inElemName);
		boolean result = false;

		if	(tag != null)
			{
			String val = tag.getTextContent();
			result = stringToBool(val);
			}
		return result;
		}

	/**
	 * Returns the integer value of the specified child sub-element of the
	 * passed-in node, or 0 if it is missing or not a number.
	 */
	protected int extractInt(Element inNode, String inElemName, String inErrorKey)
		{
		// Parsing does not trim, so " 5" logs inErrorKey and yields 0. A missing element also
		// gives 0, so a configured 0 cannot be told apart.
		int result = 0;
		Element tag = getChildElementWithParent(inNode, inElemName, inNode);
		if	(tag != null)
			{
			String val = tag.getTextContent();
			try
				{
				result = Integer.parseInt(val);
				}
			catch	(NumberFormatException exc)
				{
				_pjl.getLogger().error(inErrorKey, val);
				}
			}
		return result;
		}

	protected long extractLong(Element inNode, String inElemName, String inErrorKey)
		{
		long val = 0;
		Element tag = getChildElementWithParent(inNode, inElemName, inNode);
		if	(tag != null)
			{
			String text = tag.getTextContent();
			try
				{
				val = Long.parseLong(text);
				}
			catch	(NumberFormatException exc)
				{
				_pjl.getLogger().error(inErrorKey, text);
				}
			}
		return val;
		}

	protected String extractStringAttr(Element inElem, String inTagName, String inAttrName)
			throws WmAuditConfigException
		{
		// Null when the direct child or its attribute is missing; an empty attribute gives "".
		String returnStr = null;
		Element targetNode = getChildElementWithParent(inElem, inTagName, inElem);
		if	(targetNode != null)
			{
			Attr attr = targetNode.getAttributeNode(inAttrName);
			if (attr != null)
				returnStr = attr.getTextContent();
			}
		return returnStr;
		}

	protected static boolean stringToBool(String val)
		{
		boolean result = false;
		if	(val != null)
			{
			if	(val.equalsIgnoreCase("true") == true || //$NON-NLS-1$
				 val.equalsIgnoreCase("yes") == true || //$NON-NLS-1$
				 val.equalsIgnoreCase("on") == true) //$NON-NLS-1$
				{
				result = true;
				}
			}
		return result;
		}
	
	protected static void initElementString(String inTag, String inValue, Element inElem,
												Document inDoc)
		{
		// Always appends, so two calls with the same tag leave two elements.
		Element tag = inDoc.createElement(inTag);
		inElem.appendChild(tag);
		tag.setTextContent(inValue);
		}

	protected PackageJournalLogger _pjl;
	
	final protected String BUNDLE_NAME;
	final protected ClassLoader CLASS_LOADER;
	}
