/*
 * Serves a log viewer's requests by passing each one straight to a single LogFileFinder, which
 * lists directories and files and reads file records; every method returns the finder's array
 * unchanged.
 */
package com.talrero.sc.logging.log4j.ws;

import com.talrero.sc.logging.log4j.viewer.DirectoryEntry;
import com.talrero.sc.logging.log4j.viewer.LogFileFinder;
import com.talrero.sc.logging.log4j.viewer.LoggedRecord;

import java.io.Serializable;

public class LogFileLocator implements ILogFileLocator, Serializable {

	public static final long serialVersionUID = 732L;
	private LogFileFinder _finder = null;
	
	/**
	 * Default constructor.
	 */
	public LogFileLocator() {
		super();
		// Set once here, so every call on this locator shares the same finder instance.
		_finder = new LogFileFinder();
	}

	@Override
	public DirectoryEntry[] getFileSystemEntries() {
		
		return _finder.getListDetails();

	}

	@Override
	public DirectoryEntry[] getFileSystemEntries(String pathName) {

		return _finder.getListDetails(pathName);

	}

	@Override
	public DirectoryEntry[] getFileEntriesOnly() {

		return _finder.getFilesDetails();

	}

	@Override
	public DirectoryEntry[] getFileEntriesOnly(String pathName) {

		return _finder.getFilesDetails(pathName);

	}

	/**
	 * Returns the records of the given log file.
	 * @param pathName
	 * @return
	 */
	@Override
	public LoggedRecord[] getLogFileContent(String pathName) {

		// The path must name the file in full, not just its name.
		return _finder.getContents(pathName);

	}

}
