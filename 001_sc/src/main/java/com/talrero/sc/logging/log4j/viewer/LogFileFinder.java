package com.talrero.sc.logging.log4j.viewer;

import com.talrero.sc.logging.log4j.WmLogManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * This class finds log files and returns information about them, or the
 * {@link LoggedRecord} entries they hold.
 *
 */
public class LogFileFinder {

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Public constructor
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/*-------------------------------------------------------------------------------------------
	 * Basic constructor.
	 */
	public LogFileFinder() {
	}


	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Private constants
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/** You can always refer to yourself as a dot (".") */
	private static final String THIS_DIR = ".";

	/** You can always refer to your parent as a dot-dot ("..") */
	private static final String PARENT_DIR = "..";

	/** The system's file separator */
	private static final String FS = System.getProperty("file.separator");


	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Public methods--basic discovery
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/*-------------------------------------------------------------------------------------------
	 * Returns a list of all the entries in the log file directory.
	 *
	 * @return A list of the file's I can see
	 */
	public String[] getList() {
		// Uses the directory reported by WmLogManager. The listing is one level deep and includes
		// subdirectories.
		return getList( WmLogManager.getLogFileDirectory() );
	}

	/*-------------------------------------------------------------------------------------------
	 * Returns a list of all the entries in the given directory.  You can use any valid path;
	 * it can be relative or absolute.
	 *
	 * @param inDir The directory path.  It must have a matching {@link File} instance.
	 *
	 * @return A list of the file's I can see
	 */
	public String[] getList(String inDir) {
		File targetDir = new File( inDir );
		// File.list returns null when the path is not a readable directory, and that becomes an
		// empty array. Names come back bare and are joined to inDir, so "logs" and "a.log" give
		// "logs" + FS + "a.log". If inDir already ends in a separator, the result has two.
		String[] targetContents = targetDir.list( new DownwardFilter() );
		String[] returnNames = null;
		if (targetContents == null) {
			returnNames = new String[ 0 ];
		} else {
			returnNames = new String[ targetContents.length ];
			for (int ndx = 0; ndx < targetContents.length; ndx++) {
				returnNames[ ndx ] = inDir + FS + targetContents[ ndx ];
			}
		}
		return returnNames;
	}

	/*-------------------------------------------------------------------------------------------
	 * Returns a list of all regular files in, and reaching down from, the log file directory.
	 *
	 * @return A list of the file's I can see
	 */
	public String[] getFileList() {
		return getFileList(WmLogManager.getLogFileDirectory());
	}

	/*-------------------------------------------------------------------------------------------
	 * Returns a list of all regular files in, and reaching down from, the given directory.
	 * You can use any valid path; it can be relative or absolute.
	 *
	 * @param inDir The directory path.  It must have a matching {@link File} instance.
	 *
	 * @return A list of the file's I can see
	 */
	public String[] getFileList(String inDir) {
		ArrayList<String> returnNames = new ArrayList<String>();
		// The walk is depth-first in listing order. Entries are appended as found, so a
		// subdirectory's files sit where that directory was listed.
		addFilesToList(inDir, true, returnNames);

		return returnNames.toArray(new String[returnNames.size()]);
	}

	/*-------------------------------------------------------------------------------------------
	 * Internal method to add all files to the end of a list
	 *
	 * @param inDir Target directory
	 * @param inRecurseFlag Should we recurse?
	 * @param inList Where to add entries to
	 */
	private void addFilesToList(String inDir, boolean inRecurseFlag, ArrayList<String> inList) {
		// This check runs only when assertions are enabled.
		assert( inList != null );
		File targetDir = new File(inDir);
		File[] targetContents = targetDir.listFiles( new DownwardFilter() );
		if (targetContents != null) {
			File nextFile;
			for (int ndx = 0; ndx < targetContents.length; ndx++) {
				nextFile = targetContents[ ndx ];
				// Entries that are neither regular files nor directories are skipped. Directories
				// are skipped as well when recursion is off.
				if (nextFile.isFile()) {
					inList.add( inDir + FS + nextFile.getName() );
				} else if (nextFile.isDirectory() && inRecurseFlag) {
					addFilesToList(inDir + FS + nextFile.getName(), inRecurseFlag, inList);
				}

			}
		}
	}


	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Public methods--advanced discovery
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/*-------------------------------------------------------------------------------------------
	 * Returns information about all the entries in the log file directory.
	 *
	 * @return A list of information about the file's I can see
	 */
	public DirectoryEntry[] getListDetails() {
		return getListDetails(WmLogManager.getLogFileDirectory());
	}

	/*-------------------------------------------------------------------------------------------
	 * Returns information about all the entries in the given directory.  You can use any valid
	 * path; it can be relative or absolute.
	 *
	 * @param inDir The directory path.  It must have a matching {@link File} instance.
	 *
	 * @return A list of information about the file's I can see
	 */
	public DirectoryEntry[] getListDetails(String inDir) {
		ArrayList<DirectoryEntry> returnEntries = new ArrayList<DirectoryEntry>();
		File targetDir = new File(inDir);
		// Unlike getFilesDetails, this keeps subdirectories as TYPE_DIR entries with size 0, and
		// it does not descend into them.
		File[] targetContents = targetDir.listFiles( new DownwardFilter() );
		if (targetContents != null) {
			for (int ndx = 0; ndx < targetContents.length; ndx++) {
				File nextFile = targetContents[ ndx ];
				returnEntries.add(entryForFile(inDir, nextFile));
			}
		}
		return returnEntries.toArray( new DirectoryEntry[returnEntries.size()] );
	}

	/*-------------------------------------------------------------------------------------------
	 * Returns information about all regular files in, and reaching down from, the log file
	 * directory.
	 *
	 * @return A list of information about the file's I can see
	 */
	public DirectoryEntry[] getFilesDetails() {
		return getFilesDetails(WmLogManager.getLogFileDirectory());
	}

	/*-------------------------------------------------------------------------------------------
	 * Returns information about all regular files in, and reaching down from, the given
	 * directory.  You can use any valid path; it can be relative or absolute.
	 *
	 * @param inDir The directory path.  It must have a matching {@link File} instance.
	 *
	 * @return A list of information about the file's I can see
	 */
	public DirectoryEntry[] getFilesDetails(String inDir) {
		ArrayList<DirectoryEntry> returnEntries = new ArrayList<DirectoryEntry>();
		// Only regular files are collected, so every entry here has TYPE_FILE.
		addFileInfoToList(inDir, true, returnEntries);
		return returnEntries.toArray( new DirectoryEntry[returnEntries.size()] );
	}


	/*-------------------------------------------------------------------------------------------
	 * Internal method to add all files to the end of a list
	 *
	 * @param inDir Target directory
	 * @param inRecurseFlag Should we recurse?
	 * @param inList Where to add entries to
	 */
	private void addFileInfoToList(String inDir, boolean inRecurseFlag, ArrayList<DirectoryEntry> inList) {
		assert( inList != null );
		File targetDir = new File(inDir);
		File[] targetContents = targetDir.listFiles( new DownwardFilter() );
		if (targetContents != null) {
			File nextFile;
			String newDir;
			for (int ndx = 0; ndx < targetContents.length; ndx++) {
				nextFile = targetContents[ ndx ];
				if (nextFile.isFile()) {
					inList.add( entryForFile(inDir, nextFile) );
				} else if (nextFile.isDirectory() && inRecurseFlag) {
					newDir = inDir + FS + nextFile.getName();
					addFileInfoToList(newDir, inRecurseFlag, inList);
				}
			}
		}

	}

	/*-------------------------------------------------------------------------------------------
	 * Internal convenience method.
	 *
	 * @param inDir Target directory
	 * @param inFile The next file to add
	 *
	 * @return entry for the file
	 */
	private DirectoryEntry entryForFile(String inDir, File inFile) {
		String name = inDir + FS + inFile.getName();
		String type = typeOf( inFile );
		long fileSize = sizeOf( inFile );
		return new DirectoryEntry(name, type, fileSize);
	}

	/*-------------------------------------------------------------------------------------------
	 * Returns the type of a file; either directory or file
	 *
	 * @param inFile The file to look at
	 *
	 * @return Type
	 */
	private String typeOf(File inFile) {
		// A null file counts as TYPE_FILE.
		return ((inFile != null) && (inFile.isDirectory())) ? DirectoryEntry.TYPE_DIR : DirectoryEntry.TYPE_FILE;
	}

	/*-------------------------------------------------------------------------------------------
	 * Returns the size of a file; directories have size 0
	 *
	 * @param inFile The file to look at
	 *
	 * @return The file's size
	 */
	private long sizeOf(File inFile) {
		// Directories report 0 because File.length() gives no defined size for a directory.
		return ((inFile != null) && (inFile.isDirectory())) ? 0L : inFile.length();
	}


	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Public methods--multi-record import
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	/*-----------------------------------------------------------------
	 * Returns the contents (one or more records) of the given file
	 *
	 * @param inFile Target file
	 *
	 * @return The records found there
	 */
	public LoggedRecord[] getContents(String inFile) {
		// Entry and exit are traced to System.err. A missing or unreadable file gives an empty
		// array, never null.
		System.err.println("Enter LogFileFinder.getContents(" + inFile + ")");

		LogFileContents recs = new LogFileContents();
		recs.addLogRecords(inFile);
		System.err.println("Leave LogFileFinder.getContents(); returning " + recs.getRecordCount() + " records");
		return recs.getRecords();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Private inner classes
	//
	//////////////////////////////////////////////////////////////////////////////////////////////
	class DownwardFilter implements FilenameFilter {
		/*-----------------------------------------------------------------
		 * Don't want the "." or ".." referencing tag
		 *
		 * @param inDir The directory in which the file was found
		 * @param inName The file name, relative to that directory
		 *
		 * @return True if the file is being added; false if the file is to be ignored.
		 */
		@Override
		public boolean accept(File inDir, String inName) {
			// Rejecting these names keeps the recursive walks from re-entering the same directory
			// or climbing to its parent.
			return !(THIS_DIR.equals(inName)) && !(PARENT_DIR.equals(inName));
		}
	}
}
