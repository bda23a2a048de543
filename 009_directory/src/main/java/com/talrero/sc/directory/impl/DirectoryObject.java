package com.talrero.sc.directory.impl;

import com.talrero.sc.directory.IDirectoryObject;
import com.talrero.sc.directory.IDirectorySession;

/**
 * Convenience base class for all directory objects. 
 */
public abstract class DirectoryObject implements IDirectoryObject {
	/**
	 * Package-private so that subclasses can reach the session's fields directly.
	 */
	DirectorySession session;
	
	public DirectoryObject(DirectorySession session) {
		this.session = session;
	}
	
	/**
	 * @return The session associated with the object.
	 */
	public IDirectorySession getDirectorySession() {
		return session;
	}
}
