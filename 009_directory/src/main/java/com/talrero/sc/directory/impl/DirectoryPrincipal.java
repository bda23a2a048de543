/*
 * Wraps a portal IDirPrincipal for a directory session, forwards the simple getters to it and
 * rethrows PortalException as DirectoryException. Attributes come from two sources: the
 * principal's own properties, and the principal attribute providers that the session's
 * directory-system policy lists for the principal's type. The session filters that provider list
 * for this principal before it is used. Identity is the directory URI string, which getID, equals
 * and hashCode all use.
 */
package com.talrero.sc.directory.impl;

import com.talrero.portal.PortalException;
import com.talrero.portal.service.dir.IDirPrincipal;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.meta2.thing.IThingIDList;
import com.talrero.portal.system.IURI;
import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.IDirectoryPrincipal;
import com.talrero.sc.directory.IDirectoryService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of IDirectoryPrincipal based on the IDirPrincipal returned from the API.
 */
public class DirectoryPrincipal extends DirectoryObject implements IDirectoryPrincipal 
{
	IDirPrincipal principal;
	
	public DirectoryPrincipal(DirectorySession session, IDirPrincipal principal) {
		super(session);
		this.principal = principal;
	}
	
	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPrincipal#getAllAttributes()
	 */
	@SuppressWarnings({ "unchecked", "cast" })
	public Map<String, Object> getAllAttributes() throws DirectoryException {
		try {
			Map<String, Object> attrs = new HashMap<String, Object>(32);
			IThingIDList papThingIDList = session.dirSystemPolicy.listPrincipalAttributeProviders(session.context, principal.getType());
			session.filterPAPList(papThingIDList, this);
			for (int i = 0 ; i < papThingIDList.size(); i++ ) {
				IThingID papThingID = papThingIDList.getThingID(i);
				Map<String, Object> papAttrs = session.papPolicy.getAttributes(session.context, principal.getURI(), papThingID);
				if (papAttrs != null) {
					// Providers are merged in list order with putAll, so a later provider
					// overwrites an earlier one on the same key: with mail=a from the first and
					// mail=b from the second, the result holds mail=b.
					attrs.putAll(papAttrs);
				}
			}
			return attrs;
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPrincipal#getAttribute(java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	public Object getAttribute(String attributeName) throws DirectoryException {
		try {
			Object result = principal.getProperty(attributeName);
			// A non-null property of the principal itself wins outright, and providers are
			// consulted only when it is null.
			if (result != null) {
				return result;
			} else {
				IThingIDList papThingIDList = session.dirSystemPolicy.listPrincipalAttributeProviders(session.context, principal.getType());
				session.filterPAPList(papThingIDList, this);
				for (int i = 0 ; i < papThingIDList.size(); i++ ) {
					IThingID papThingID = papThingIDList.getThingID(i);
					List<String> papAttribNames = session.papPolicy.getAttributeNames(session.context, principal.getURI(), papThingID);
					// Each provider is asked for its attribute names, and the first one that lists
					// the name supplies the value, so here the earliest provider wins, the
					// opposite of getAllAttributes.
					if (papAttribNames != null && papAttribNames.contains(attributeName)) {
						return session.papPolicy.getAttribute(session.context, principal.getURI(), papThingID, attributeName);
					}
				}
			}
			return null;
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPrincipal#getDN()
	 */
	public String getDN() throws DirectoryException {
		try {
			return principal.getDN();
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPrincipal#getDirectoryService()
	 */
	public IDirectoryService getDirectoryService() throws DirectoryException {
		try {
			// The service is resolved from the string form of the principal's directory service
			// thing ID.
			return session.getDirectoryService(principal.getDirectoryServiceThingID().toString());
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPrincipal#getEmail()
	 */
	public String getEmail() throws DirectoryException {
		try {
			return principal.getEmail();
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPrincipal#getID()
	 */
	public String getID() throws DirectoryException {
		try {
			// The ID is the directory URI, which is a separate value from the one getURI returns.
			return principal.getDirectoryURI().toString();
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPrincipal#getName()
	 */
	public String getName() throws DirectoryException {
		try {
			return principal.getName();
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPrincipal#getType()
	 */
	public int getType() throws DirectoryException {
		try {
			return principal.getType();
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	public boolean equals(Object obj) {
		// Two principals are equal when their directory URI strings match, regardless of which
		// wrapped objects they hold.
		return obj instanceof DirectoryPrincipal && getID().equals(((DirectoryPrincipal) obj).getID());
	}

	public int hashCode() {
		try {
			return principal.getDirectoryURI().toString().hashCode();
		} catch (PortalException e) {
			// If the directory URI cannot be read, the identity hash of this wrapper is used
			// instead.
			return super.hashCode();
		}
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPrincipal#getURI()
	 */
	public IURI getURI() throws DirectoryException {
	 try {
		 return principal.getURI();
	 } catch (PortalException e) {
		 throw new DirectoryException(e);
		 }
	}
}
