package com.talrero.sc.logging.log4j.viewer;

import com.talrero.sc.logging.log4j.DefaultG8dFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class holds the contents of one or more file logs
 *
 */
public class LogFileContents {


	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Private constants
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/** XML tag for the root node. */
	static final String KEY_LOGGED_RECS = "logged.records";

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Private data
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/** Records.  You can add records, ask for a list of all, or ask the amount. */
	private ArrayList<LoggedRecord> recs;


	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Basic constructor
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/*-------------------------------------------------------------------------------------------
	 * Basic constructor.  Initializes the internal collection
	 */
	public LogFileContents() {
		recs = new ArrayList<LoggedRecord>();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Public implementation
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/*-------------------------------------------------------------------------------------------
	 * Returns the current record count
	 *
	 * @return The number of records
	 */
	public int getRecordCount() {
		return recs.size();
	}

	/*-------------------------------------------------------------------------------------------
	 * Returns all the records
	 *
	 * @return All the records loaded by this class
	 */
	public LoggedRecord[] getRecords() {
		// Returns a new array each call, so changing the array does not change the stored list.
		// The LoggedRecord objects in it are the same instances.
		return recs.toArray(new LoggedRecord[recs.size()]);
	}

	/*-------------------------------------------------------------------------------------------
	 * Adds the records of a log file.  The file should be in the default webMethods log4j format.
	 *
	 * @param inFile The log file to add
	 */
	public void addLogRecords(String inFile) {
		File targetFile = new File( inFile );
		ArrayList<LoggedRecord> newList = null;
		if (targetFile.exists()) {
			newList = convertContents(targetFile);
		} else {
			System.err.println("file: " + inFile + " does not exist");
		}
		// A missing file, a read failure (null) or a file with no parsable lines adds nothing.
		// Records loaded earlier are kept. After an IOException, no lines from that file are
		// added, even those read before the error.
		if ((newList != null) && (newList.size() > 0)) {
			recs.addAll(newList);
		}
	}

	/*-------------------------------------------------------------------------------------------
	 * Converts the contents of file into a {@link LoggedRecord} {@link ArrayList}
	 *
	 * @param inFile the target file from which to extract the logged data
	 * @return the data from the file, or null if the file could not be read
	 */
	private ArrayList<LoggedRecord> convertContents(File inFile) {
		ArrayList<LoggedRecord> returnList = new ArrayList<LoggedRecord>();

		BufferedReader reader = null;

		// Each line is parsed on its own. A line the parser rejects (null) is skipped rather than
		// ending the read.
		DefaultG8dFormatter parser = new DefaultG8dFormatter();
		try {
			reader = new BufferedReader(new FileReader(inFile));
			for (String nextLine = reader.readLine();
						nextLine != null;
						nextLine = reader.readLine()) {
				LoggedRecord nextRec = parser.parseMessage(nextLine);
				if (nextRec != null) {
					returnList.add(nextRec);
				}
			}
		} catch (IOException ioe) {
			System.err.println("problem reading: " + ioe);
			ioe.printStackTrace( System.err );
			returnList = null;
		} finally {
			// The reader is null if opening the file failed, so there is nothing to close. A
			// failure on close is ignored because the result is already built.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		return returnList;
	}

	/*-------------------------------------------------------------------------------------------
	 * Loads a (potentially large amount of) records from the specified XML node.  You should
	 * pass in a node resulting from an earlier call to asXml().
	 *
	 * @param inXml an XML node containing one or more records
	 *
	 * @exception IllegalArgumentException Bad node
	 */
	public void loadFromXml(Node inXml) {
		if (inXml == null) {
			throw new IllegalArgumentException("null XML node");
		}
		// Existing records are dropped before the node is checked. A later "unknown XML node"
		// exception therefore still leaves this instance empty.
		recs = new ArrayList<LoggedRecord>();

		String nodeName = inXml.getNodeName();
		if (KEY_LOGGED_RECS.equals(nodeName)) {
			loadFromNode(inXml);
		} else {
			// Only the direct children are searched, and the first logged.records child wins.
			Node targetNode = findTargetNode(inXml);
			if (targetNode == null) {
				throw new IllegalArgumentException("unknown XML node");
			}
			loadFromNode(targetNode);
		}
	}


	/*-------------------------------------------------------------------------------------------
	 * Given a node that should have multiple chidren--one for each logged object, loads
	 * the records
	 *
	 * @param inNode The multiple-record node
	 */
	private void loadFromNode(Node inNode) {
		NodeList children = inNode.getChildNodes();
		// Every child node becomes a record, so the node must hold only logged.record children.
		// Any other child, such as whitespace text, makes configureFromXml throw
		// IllegalArgumentException.
		for (int ndx = 0; ndx < children.getLength(); ndx++) {
			Node nextChild = children.item(ndx);
			LoggedRecord nextRec = new LoggedRecord();
			nextRec.configureFromXml(nextChild);
			recs.add(nextRec);
		}
	}

	/*-------------------------------------------------------------------------------------------
	 * Given a node that presumably has the KEY_LOGGED_RECS tag, find the right node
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
			if (KEY_LOGGED_RECS.equals(nextChild.getNodeName())) {
				returnNode = nextChild;
				break;
			}
		}

		return returnNode;
	}

	/*-------------------------------------------------------------------------------------------
	 * Algorithm for converting the full-records to an XML node.
	 *
	 * @return the representation of the record (and list of child records) as an XML node
	 *
	 * @exception ParserConfigurationException DocumentBuilder is broken
	 */
	public Node asXml() throws ParserConfigurationException {
		DocumentBuilder bldr = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document doc = bldr.newDocument();

		// The root element is created in a fresh document but not attached to it. Callers get a
		// detached node owned by that document.
		Node returnNode = doc.createElement(KEY_LOGGED_RECS);
		for (LoggedRecord nextRec : recs) {
			Node nextNode = nextRec.asXml();
			// Each record builds its node in its own Document, and DOM refuses to append a node
			// from another document. The deep import copies the record and all its field elements
			// into this one.
			Node nextLocalNode = doc.importNode(nextNode, true);
			returnNode.appendChild( nextLocalNode );
		}
		return returnNode;
	}
}
