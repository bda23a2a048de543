package com.talrero.sc.auditing.config;

import com.talrero.sc.StringUtils;
import com.talrero.sc.auditing.api.config.WmAuditConfigException;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class contains data members and utilities for parsing auditing
 * transient.sql.errors.xml file.
 *
 */
public class TransientSqlCodes
	{
	static final String SQL_LIST = "sql-error-list"; //$NON-NLS-1$
	static final String SQL_CODE = "error"; //$NON-NLS-1$

	/**
	 * Constructor method which builds a TransientSqlCodes object from
	 * passed-in XML document node.
	 *
	 * @param node
	 * 		a properly formated XML document Node.
	 * @exception com.talrero.sc.auditing.api.config.WmAuditConfigException
	 * 		thrown if any issues or errors are encountered.
	 */
	TransientSqlCodes(Node node)
			throws WmAuditConfigException
		{
		super();

		// A null node fails with 4701 and a non-element with 4702. Every element child must be
		// named error, or the whole list is rejected with 4704 naming the tag. Text and comment
		// children are skipped.
		if	(node != null)
			{
			if	(node.getNodeType() == Node.ELEMENT_NODE)
				{
				Element ne = (Element) node;
				try
					{
					NodeList nl = ne.getChildNodes();
					for	(int i = 0; i < nl.getLength(); i++)
						{
						Node n = nl.item(i);
						if	(n.getNodeType() == Node.ELEMENT_NODE)
							{
							Element elem = (Element) n;
							String tagName = elem.getTagName();
							if	(tagName.equals(SQL_CODE) == false)
								{
								throw new WmAuditConfigException("4704", tagName, //$NON-NLS-1$
									getClass());
								}
							// The trimmed text is the key: "<error> 1205 </error>"
							// stores "1205", so isFatalCode("1205") is false. Duplicate codes
							// collapse to one entry.
							_errorCodes.put(n.getTextContent().trim(), null);
							}
						}
					}
				catch	(WmAuditConfigException exc)
					{
					// Rethrown as is, so the general catch below does not rewrap it under 4703.
					throw exc;
					}
				catch	(Exception exc)
					{
					throw new WmAuditConfigException("4703", exc, getClass()); //$NON-NLS-1$
					}
				}
			else
				{
				throw new WmAuditConfigException("4702", getClass()); //$NON-NLS-1$
				}
			}
		else
			{
			throw new WmAuditConfigException("4701", getClass()); //$NON-NLS-1$
			}
		return;
		}

	/**
	 * Returns true if the passed code is a fatal error code and false
	 * if it is transient. Note that if the code is not explicitly defined
	 * as transient (i.e. in transient.sql.errors.xml), it is presumed to be
	 * fatal.
	 */
	public boolean isFatalCode(String code)
	    {
		// An empty list makes every code fatal, and a null code is fatal as well.
		return ( _errorCodes.containsKey(code) == false );
	    }

	/**
	 * Takes over the codes of the given list, so that every holder of this object uses them.
	 */
	public void reload(TransientSqlCodes codes)
		{
		_errorCodes = codes._errorCodes;
		}

	/**
	 * Combines all relevant members of this class into a single multi-line string.
	 *
	 * @return concatenated String of the transient error codes of this object.
	 */
	public String dump()
		{
		StringBuffer buff = new StringBuffer();
		if ( _errorCodes != null && ! _errorCodes.isEmpty() )
			{
			// Order follows the HashMap and is unspecified.
			Iterator<String> keyIter = _errorCodes.keySet().iterator();
			while ( keyIter.hasNext() )
	            {
	            String keyVal = keyIter.next();
	    		buff.append("    <" + keyVal + ">"
							+ StringUtils.LINE_SEP);
	            }
			}
		else
		    {
		    buff.append( "No transient error codes defined" );
		    }
		return buff.toString();
		}

	private volatile HashMap<String, Object> _errorCodes = new HashMap<String, Object>();
	}
