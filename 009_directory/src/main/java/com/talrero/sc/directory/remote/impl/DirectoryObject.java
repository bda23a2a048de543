package com.talrero.sc.directory.remote.impl;

import com.talrero.sc.directory.IDirectoryObject;
import com.talrero.sc.directory.IDirectorySession;

import java.util.Map;
import java.util.Objects;

/**
 * Base class of the remote directory objects: a session and the map of values the server sent,
 * whose "id" is the object's ID.
 */
public abstract class DirectoryObject implements IDirectoryObject {

	protected IDirectorySession dirSession;

	protected Map<String, Object> backingData;

	public DirectoryObject(IDirectorySession dirSession, Map<String, Object> backingData) {
		this.dirSession = dirSession;
		this.backingData = backingData;
	}

	@Override
	public IDirectorySession getDirectorySession() {
		return dirSession;
	}

	@Override
	public String getID() {
		Object id = backingData.get("id");
		return id == null ? null : id.toString();
	}

	/**
	 * Objects of the same class with the same ID are equal; subclasses compare their values on
	 * top.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && equals(getID(), ((DirectoryObject) obj).getID());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getID());
	}

	protected static boolean equals(Object a, Object b) {
		return Objects.equals(a, b);
	}
}
