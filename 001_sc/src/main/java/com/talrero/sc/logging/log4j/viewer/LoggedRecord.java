package com.talrero.sc.logging.log4j.viewer;

import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class holds an engineering log message.  You can create one directly, or you can
 * load the values from a {@link Properties} set.  You can also configure the instance
 * from an XML node.
 *
 */
public class LoggedRecord {

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Private constants
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/** XML tag indicating a record (instance of this class) */
	static final String KEY_LOGGED_REC = "logged.record";

	/** XML and {@link Properties} key indicating the logger involved */
	static final String KEY_LOGGER_NAME = "logged.record.logger.name";

	/** XML and {@link Properties} key indicating the component that originated the logging */
	static final String KEY_COMP_ID = "logged.record.component.id";

	/** XML and {@link Properties} key indicating the subcomponent that originated the logging */
	static final String KEY_SUBCOMP_ID = "logged.record.subcomponent.id";

	/** XML and {@link Properties} key indicating the message identifier */
	static final String KEY_MESSAGE_KEY = "logged.record.message.key";

	/** XML and {@link Properties} key indicating the time-stamp in milliseconds */
	static final String KEY_TIME_STAMP = "logged.record.time.stamp";

	/** XML and {@link Properties} key indicating the logging level */
	static final String KEY_LOG_LEVEL = "logged.record.log.level";

	/** XML and {@link Properties} key indicating the log message content */
	static final String KEY_MESSAGE = "logged.record.message.text";


	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Private data
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/** The name associated with the logging */
	private String loggerName;

	/** The component ID, which is often an integer */
	private String componentId;

	/** the subcomponent ID, which is often an integer, but may have other text */
	private String subcomponentId;

	/** The message key.  To this point, it is kept in String format */
	private String messageKey;

	/** The time stamp in milliseconds */
	private long dateTimeStamp;

	/** The logging level at which the message is emitted */
	private String logLevel;

	/** The message that was logged */
	private String message;

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Constructors
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/*-------------------------------------------------------------------------------------------
	 * Basic constructor; the time is set to the current time
	 */
	public LoggedRecord() {
		// The time defaults to now rather than 0; all other fields are null. LogFileContents uses
		// this constructor before configureFromXml, so a record whose XML lacks a time element
		// keeps the load time.
		this(null, null, null, null, System.currentTimeMillis(), null, null);
	}

	/*-------------------------------------------------------------------------------------------
	 * Basic constructor.
	 *
	 * @param inLoggerName Name of the logger instance that logged the message
	 * @param inComponentId Originating component
	 * @param inSubcomponentId Subcomponent (refines the component ID
	 * @param inMessageKey The message key
	 * @param inTime The time the message was logged
	 * @param inLogLevel the level at which the event was logged
	 * @param inMessage the actual message that would have been logged
	 */
	public LoggedRecord(String inLoggerName,
						String inComponentId,
						String inSubcomponentId,
						String inMessageKey,
						long inTime,
						String inLogLevel,
						String inMessage) {
		// The setters are final, so calling them from the constructor cannot reach a subclass
		// override before that subclass is initialized.
		setLoggerName(inLoggerName);
		setComponentId(inComponentId);
		setSubcomponentId(inSubcomponentId);
		setMessageKey(inMessageKey);
		setTime(inTime);
		setLogLevel(inLogLevel);
		setMessage(inMessage);
	}

	/*-----------------------------------------------------------------
	 * Constructor that takes the time as a {@link String}
	 *
	 * @param inLoggerName Name of the logger instance that logged the message
	 * @param inComponentId Originating component
	 * @param inSubcomponentId Subcomponent (refines the component ID
	 * @param inMessageKey The message key
	 * @param inTime The time the message was logged
	 * @param inLogLevel the level at which the event was logged
	 * @param inMessage the actual message that would have been logged
	 */
	public LoggedRecord(String inLoggerName,
						String inComponentId,
						String inSubcomponentId,
						String inMessageKey,
						String inTime,
						String inLogLevel,
						String inMessage) {
		setLoggerName(inLoggerName);
		setComponentId(inComponentId);
		setSubcomponentId(inSubcomponentId);
		setMessageKey(inMessageKey);
		// This uses the String setter: "12345" becomes 12345L, while null or "abc" becomes the
		// current time.
		setTime(inTime);
		setLogLevel(inLogLevel);
		setMessage(inMessage);
	}
	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Public methods
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/*-------------------------------------------------------------------------------------------
	 * Getter of loggerName data member.
	 *
	 * @return The name of the logger instance
	 */
	public final String getLoggerName() {
		return loggerName;
	}

	/*-------------------------------------------------------------------------------------------
	 * Setter of loggerName data member.
	 *
	 * @param inName The name of the logger instance to report
	 */
	public final void setLoggerName(String inName) {
		loggerName = inName;
	}

	/*-------------------------------------------------------------------------------------------
	 * Getter of component ID data member
	 *
	 * @return Component ID
	 */
	public final String getComponentId() {
		return componentId;
	}

	/*-------------------------------------------------------------------------------------------
	 * Setter of component ID data member
	 *
	 * @param inId The component ID that originated the message
	 */
	public final void setComponentId(String inId) {
		componentId = inId;
	}

	/*-------------------------------------------------------------------------------------------
	 * Getter of subcomponent ID data member
	 *
	 * @return Subcomponent ID
	 */
	public final String getSubcomponentId() {
		return subcomponentId;
	}

	/*-------------------------------------------------------------------------------------------
	 * Setter of subcomponent ID data member
	 *
	 * @param inId The subcomponent ID that originated the message
	 */
	public final void setSubcomponentId(String inId) {
		subcomponentId = inId;
	}

	/*-------------------------------------------------------------------------------------------
	 * Getter of message key data member
	 *
	 * @return The message key
	 */
	public final String getMessageKey() {
		return messageKey;
	}

	/*-------------------------------------------------------------------------------------------
	 * Setter of message key data member
	 *
	 * @param inMsgKey The message key associated with this instance
	 */
	public final void setMessageKey(String inMsgKey) {
		messageKey = inMsgKey;
	}

	/*-------------------------------------------------------------------------------------------
	 * Getter of time data member
	 *
	 * @return Time the message was logged
	 */
	public final long getTime() {
		return dateTimeStamp;
	}

	/*-------------------------------------------------------------------------------------------
	 * Setter of time data member
	 *
	 * @param inTime The time the message was logged
	 */
	public final void setTime(long inTime) {
		dateTimeStamp = inTime;
	}

	/*-------------------------------------------------------------------------------------------
	 * Setter of time data member; this accepts the {@link String}-based representation of
	 * the time.  A null or unparsable value sets the current time.
	 *
	 * @param inTime The time the message was logged
	 */
	public final void setTime(String inTime) {
		// Defaulting to now first means a null input needs no separate branch. parseLong accepts
		// no surrounding spaces or decimal point, so " 12345" and "1.5" also yield the current
		// time.
		long newLongTime = System.currentTimeMillis();
		if (inTime != null) {
			try {
				newLongTime = Long.parseLong(inTime);
			} catch (NumberFormatException mfe) {
				newLongTime = System.currentTimeMillis();
			}
		}
		dateTimeStamp = newLongTime;
	}

	/*-------------------------------------------------------------------------------------------
	 * Getter of logLevel data member
	 *
	 * @return Logging level
	 */
	public final String getLogLevel() {
		return logLevel;
	}

	/*-------------------------------------------------------------------------------------------
	 * Setter of logLevel data member
	 *
	 * @param inLevel The logging level that originated this message
	 */
	public final void setLogLevel(String inLevel) {
		logLevel = inLevel;
	}

	/*-------------------------------------------------------------------------------------------
	 * Getter of message data member
	 *
	 * @return The message logged
	 */
	public final String getMessage() {
		return message;
	}

	/*-------------------------------------------------------------------------------------------
	 * Setter of message data member
	 *
	 * @param inMsg The message logged
	 */
	public final void setMessage(String inMsg) {
		message = inMsg;
	}

	/*-------------------------------------------------------------------------------------------
	 * Algorithm for saving the properties to a properties instance
	 *
	 * @return Properties equivalent to this instance, using the keys like those in this class
	 */
	public Properties asProperties() {
		Properties returnProps = new Properties();
		// Properties is a Hashtable and rejects null values. Every field must be set before this
		// is called, or it throws NullPointerException.
		returnProps.put(KEY_LOGGER_NAME, getLoggerName());
		returnProps.put(KEY_COMP_ID, getComponentId());
		returnProps.put(KEY_SUBCOMP_ID, getSubcomponentId());
		returnProps.put(KEY_MESSAGE_KEY, getMessageKey());
		// The time is written as a decimal string so that configureFromProperties can parse it
		// back.
		returnProps.put(KEY_TIME_STAMP, String.valueOf( getTime()));
		returnProps.put(KEY_LOG_LEVEL, getLogLevel());
		returnProps.put(KEY_MESSAGE, getMessage());
		return returnProps;
	}

	/*-------------------------------------------------------------------------------------------
	 * Configures the instance from the given properties
	 *
	 * @param inProps {@link Properties} instance holding the properties
	 */
	public void configureFromProperties(Properties inProps) {
		if (inProps != null) {
			// Only keys present in inProps overwrite fields; absent keys leave the current values.
			// A null inProps changes nothing.
			String tempStr = inProps.getProperty(KEY_LOGGER_NAME);
			if (tempStr != null) {
				setLoggerName(tempStr);
			}
			tempStr = inProps.getProperty(KEY_COMP_ID);
			if (tempStr != null) {
				setComponentId(tempStr);
			}
			tempStr = inProps.getProperty(KEY_SUBCOMP_ID);
			if (tempStr != null) {
				setSubcomponentId(tempStr);
			}
			tempStr = inProps.getProperty(KEY_MESSAGE_KEY);
			if (tempStr != null) {
				setMessageKey(tempStr);
			}
			tempStr = inProps.getProperty(KEY_TIME_STAMP);
			// A missing key makes the Long conversion throw, but the tempStr check below then
			// leaves the time untouched. A present but unparsable value sets the time to -1,
			// unlike setTime(String), which would use the current time.
			long longTime = -1;
			try {
				longTime = new Long( tempStr ).longValue();
			} catch (NumberFormatException nfe) {
				longTime = -1;
			}
			if (tempStr != null) {
				setTime(longTime);
			}
			tempStr = inProps.getProperty(KEY_LOG_LEVEL);
			if (tempStr != null) {
				setLogLevel(tempStr);
			}
			tempStr = inProps.getProperty(KEY_MESSAGE);
			if (tempStr != null) {
				setMessage(tempStr);
			}
		}
	}

	/*-------------------------------------------------------------------------------------------
	 * Algorithm for loading an XML node.  Note that it is assumed the node is either the node
	 * this instance creates (from an earlier call to asXml()), or it is a tag above the actual
	 * target node.
	 *
	 * @param inXml XML instance that (presumably) holds the "logged.record" node for you to get.
	 * Note that this may be the target itself, or it may be its parent.
	 */
	public void configureFromXml(Node inXml) {
		// A null node is rejected outright rather than leaving the record unchanged.
		if (inXml == null) {
			throw new IllegalArgumentException("null XML node");
		}

		String nodeName = inXml.getNodeName();
		if (KEY_LOGGED_REC.equals(nodeName)) {
			loadFromNode(inXml);
		} else {
			// Only direct children are searched, and the first logged.record child wins.
			Node targetNode = findTargetNode(inXml);
			if (targetNode == null) {
				throw new IllegalArgumentException("unknown XML node");
			}
			loadFromNode(targetNode);
		}
	}


	/*-------------------------------------------------------------------------------------------
	 * Given a node that definitely has a logged.record tag, load 'er up!
	 *
	 * @param inNode the node (definitely) with a particular tag
	 */
	private void loadFromNode(Node inNode) {
		NodeList children = inNode.getChildNodes();
		// Children whose tag matches no key, such as whitespace text, are ignored. If a key
		// appears twice, the last one wins.
		for (int ndx = 0; ndx < children.getLength(); ndx++) {
			Node nextChild = children.item(ndx);
			loadFieldFromNode(nextChild);
		}
	}

	/*-------------------------------------------------------------------------------------------
	 * Sets the field info in the instance based on the child node's tag
	 *
	 * @param inNode The node
	 */
	private void loadFieldFromNode(Node inNode) {
		if (inNode != null) {
			String nodeName = inNode.getNodeName();
			// Only the first child's value is used, so each recognized element is expected to hold
			// a single text child. Text split across several child nodes is read only up to the
			// first break.
			Node textChild = inNode.getFirstChild();
			if (textChild == null) {
				textChild = inNode.getOwnerDocument().createTextNode("");
			}

			if (KEY_LOGGER_NAME.equals( nodeName )) {
				setLoggerName(textChild.getNodeValue());
			} else if (KEY_COMP_ID.equals( nodeName )) {
				setComponentId(textChild.getNodeValue());
			} else if (KEY_SUBCOMP_ID.equals( nodeName )) {
				setSubcomponentId(textChild.getNodeValue());
			} else if (KEY_MESSAGE_KEY.equals( nodeName )) {
				setMessageKey(textChild.getNodeValue());
			} else if (KEY_TIME_STAMP.equals( nodeName )) {
				// The time goes through the String setter, so an unparsable value becomes the
				// current time. The properties path would give -1 instead.
				setTime(textChild.getNodeValue());
			} else if (KEY_LOG_LEVEL.equals( nodeName )) {
				setLogLevel(textChild.getNodeValue());
			} else if (KEY_MESSAGE.equals( nodeName )) {
				setMessage(textChild.getNodeValue());
			}
		}
	}

	/*-------------------------------------------------------------------------------------------
	 * Given a node that presumably has the KEY_LOGGED_REC tag, find the right node
	 *
	 * @param inNode a node that hopefully ha a child with the right tag
	 *
	 * @return The matching node, or null if none matches
	 */
	private Node findTargetNode(Node inNode) {
		Node returnNode = null;
		NodeList children = inNode.getChildNodes();
		for (int ndx = 0; ndx < children.getLength(); ndx++) {
			Node nextChild = children.item(ndx);
			if (KEY_LOGGED_REC.equals(nextChild.getNodeName())) {
				returnNode = nextChild;
				break;
			}
		}

		return returnNode;
	}

	/*-------------------------------------------------------------------------------------------
	 * Algorithm for converting the fields to an XML node.
	 *
	 * @return the representation of the record as an XML node
	 *
	 * @exception ParserConfigurationException DocumentBuilder is broken
	 */
	public Node asXml() throws ParserConfigurationException {
		// Each call builds a new Document. The returned node belongs to it, so callers must import
		// it before appending it to another document, as LogFileContents.asXml does.
		DocumentBuilder bldr = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document doc = bldr.newDocument();

		Node returnNode = doc.createElement(KEY_LOGGED_REC);
		Node tempNode = doc.createElement(KEY_LOGGER_NAME);
		tempNode.appendChild(doc.createTextNode( getLoggerName()));
		returnNode.appendChild(tempNode);
		tempNode = doc.createElement(KEY_COMP_ID);
		tempNode.appendChild(doc.createTextNode( getComponentId()));
		returnNode.appendChild(tempNode);
		tempNode = doc.createElement(KEY_SUBCOMP_ID);
		tempNode.appendChild(doc.createTextNode( getSubcomponentId()));
		returnNode.appendChild(tempNode);
		tempNode = doc.createElement(KEY_MESSAGE_KEY);
		tempNode.appendChild(doc.createTextNode( getMessageKey()));
		returnNode.appendChild(tempNode);
		tempNode = doc.createElement(KEY_TIME_STAMP);
		// The time is written as decimal milliseconds, which setTime(String) parses back on load.
		tempNode.appendChild(doc.createTextNode( String.valueOf( getTime())));
		returnNode.appendChild(tempNode);
		tempNode = doc.createElement(KEY_LOG_LEVEL);
		tempNode.appendChild(doc.createTextNode( getLogLevel()));
		returnNode.appendChild(tempNode);
		tempNode = doc.createElement(KEY_MESSAGE);
		tempNode.appendChild(doc.createTextNode( getMessage()));
		returnNode.appendChild(tempNode);

		return returnNode;

	}

}
