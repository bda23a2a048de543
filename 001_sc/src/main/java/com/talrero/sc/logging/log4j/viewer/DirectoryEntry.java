package com.talrero.sc.logging.log4j.viewer;

/**
 * This is a simple class used to return information about a directory's contents.  You create
 * one from the name of a file or subdirectory, its type and its overall size.
 *
 */
public class DirectoryEntry {

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Public constants
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/** Indicates a file */
	public static final String TYPE_FILE = "F";

	/** Indicates a subdirectory */
	public static final String TYPE_DIR = "D";

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Private data
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/** The directory entry's name */
	private String name;

	/** The type.  File or directory */
	private String type;

	/** The size */
	private long length;


	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Basic constructor
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/*-------------------------------------------------------------------------------------------
	 * Basic constructor.  A directory entry has a name, a type, and a size
	 */
	public DirectoryEntry() {
		// Name and type stay null because setType(null) matches neither type constant. The size
		// starts at 0.
		this(null, null, 0);
	}

	/*-----------------------------------------------------------------
	 * Basic constructor
	 *
	 * @param inName The directory entry's name
	 * @param inType The entry type
	 * @param inSize The entry's size
	 */
	public DirectoryEntry(String inName, String inType, long inSize) {
		// The setters are final, so calling them here cannot run a subclass override before that
		// subclass is set up.
		setName(inName);
		setType(inType);
		setSize(inSize);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Public methods
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/*-------------------------------------------------------------------------------------------
	 * Getter of name data member
	 *
	 * @return The name of the directory entry
	 */
	public final String getName() {
		return name;
	}

	/*-------------------------------------------------------------------------------------------
	 * Setter of name data member
	 *
	 * @param inName The directory name
	 */
	public final void setName(String inName) {
		name = inName;
	}

	/*-------------------------------------------------------------------------------------------
	 * Getter of type data member
	 *
	 * @return The name of the type entry
	 */
	public final String getType() {
		return type;
	}

	/*-------------------------------------------------------------------------------------------
	 * Setter of type data member; values other than a file or directory type are ignored
	 *
	 * @param inType the type of entry
	 */
	public final void setType(String inType) {
		// The match ignores case and stores the canonical constant, so "f" becomes "F". Any other
		// value, including null, leaves the previous type unchanged.
		if (TYPE_FILE.equalsIgnoreCase(inType)) {
			type = TYPE_FILE;
		} else if (TYPE_DIR.equalsIgnoreCase(inType)) {
			type = TYPE_DIR;
		}
	}

	/*-------------------------------------------------------------------------------------------
	 * Getter of size data member
	 *
	 * @return The size of the entry
	 */
	public final long getSize() {
		return length;
	}

	/*-------------------------------------------------------------------------------------------
	 * Getter of size data member; returns the value as a {@link String}
	 *
	 * @return The size of the entry
	 */
	public final String sizeAsString() {
		// This is the plain decimal form with no units; a size of 2048 gives "2048".
		return String.valueOf(length);
	}

	/*-------------------------------------------------------------------------------------------
	 * Setter of size data member
	 *
	 * @param inSize The size of the entry
	 */
	public final void setSize(long inSize) {
		length = inSize;
	}

}
