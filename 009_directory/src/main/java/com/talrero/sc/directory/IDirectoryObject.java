/*
 * Base contract: each directory object exposes an ID and a directory session.
 */
package com.talrero.sc.directory;

public interface IDirectoryObject
{
	String getID() throws DirectoryException;
	IDirectorySession getDirectorySession();
}
