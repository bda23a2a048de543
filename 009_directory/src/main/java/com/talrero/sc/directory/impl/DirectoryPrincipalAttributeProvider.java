/*
 * Represents a principal attribute provider by its thing ID within a directory session. Its ID is
 * that thing ID's string form, and its name is read from the thing the ID refers to.
 */
package com.talrero.sc.directory.impl;

import com.talrero.portal.PortalException;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.IDirectoryPrincipalAttributeProvider;

/**
 * Implementation of IDirectoryPrincipalAttributeProvider
 */
public class DirectoryPrincipalAttributeProvider
	extends DirectoryObject
	implements IDirectoryPrincipalAttributeProvider {
	IThingID papThingID;
	
	public DirectoryPrincipalAttributeProvider(DirectorySession session, IThingID papThingID) {
		super(session);
		this.papThingID = papThingID;
	}
	
	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryObject#getID()
	 */
	public String getID() throws DirectoryException {
		return papThingID.toString();
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryObject#getName()
	 */
	public String getName() throws DirectoryException {
		try {
			// Resolving the thing can fail with a PortalException, which is rethrown as
			// DirectoryException, whereas getID needs no such lookup.
			return papThingID.getThing().getName();
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}
}
