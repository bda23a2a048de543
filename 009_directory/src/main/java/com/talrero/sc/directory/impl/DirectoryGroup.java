package com.talrero.sc.directory.impl;

import com.talrero.portal.service.dir.IDirPrincipal;
import com.talrero.sc.directory.IDirectoryGroup;

/**
 * Implementation of IDirectoryGroup based on the IDirPrincipal
 * object returned from the API.
 */
public class DirectoryGroup extends DirectoryPrincipal implements IDirectoryGroup {
	/**
	 * Adds no behaviour of its own beyond DirectoryPrincipal.
	 */
	public DirectoryGroup(DirectorySession session, IDirPrincipal principal) {
		super(session, principal);
	}
}
