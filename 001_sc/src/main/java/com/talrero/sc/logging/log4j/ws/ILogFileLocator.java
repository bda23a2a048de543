package com.talrero.sc.logging.log4j.ws;

import com.talrero.sc.logging.log4j.viewer.DirectoryEntry;
import com.talrero.sc.logging.log4j.viewer.LoggedRecord;

/**
 * A logging webservice class used to locate relevant log files by path name in
 * order for Log Viewer to find and read them.
 */
public interface ILogFileLocator {

	/**
	 * Fetches all directories and files exposed by this bean
	 * @return array containing entries for ALL directories and files exposed by this bean
	 */
	DirectoryEntry[] getFileSystemEntries();
	
	/**
	 * Fetches both files and directories under the current path.
	 * @return array containing entries for directories and files under the current path exposed by this bean
	 */
	DirectoryEntry[] getFileSystemEntries(String pathName);
	
	/**
	 * Fetches all files exposed by this bean
	 * @return array containing entries for ALL files exposed by this bean
	 */
	DirectoryEntry[] getFileEntriesOnly();
	
	/**
	 * Fetches all files under the current path.
	 * @return array containing entries for files under the current path exposed by this bean
	 */
	DirectoryEntry[] getFileEntriesOnly(String pathName);
	
	/**
	 * Fetches the records found in a log file.
	 * @param filePathName including full path
	 * @return log file records
	 */
	LoggedRecord[] getLogFileContent(String filePathName);
}
