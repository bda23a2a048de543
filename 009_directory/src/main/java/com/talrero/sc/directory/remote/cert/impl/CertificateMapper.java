/*
 * Maps certificates to directory principals through add, remove and lookup commands sent over the
 * session stored by init, so init must run before any other method. Lookup replies are turned back
 * into objects: a user, group or role chosen by principalType, or a list of Certificate wrappers.
 */
package com.talrero.sc.directory.remote.cert.impl;

import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.IDirectoryPrincipal;
import com.talrero.sc.directory.cert.CertificateMapping;
import com.talrero.sc.directory.cert.ICertificate;
import com.talrero.sc.directory.cert.ICertificateMapper;
import com.talrero.sc.directory.remote.impl.AbstractDirectorySession;
import com.talrero.sc.directory.remote.impl.DirectoryGroup;
import com.talrero.sc.directory.remote.impl.DirectoryRole;
import com.talrero.sc.directory.remote.impl.DirectoryUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The CertificateMapper implements the ICertificateMapper on top of a remote
 * directory session. The session is used for invoking the remote commands.
 */
public class CertificateMapper implements ICertificateMapper 
{
	/**
	 * Set by init and null until then.
	 */
	AbstractDirectorySession session;
		
	public void init(AbstractDirectorySession directorySession) 
	{
		session = directorySession;
	}
	
	/**
	 * Sends the mapping's certificate id, principal id and mapping type as given; removeMapping
	 * sends the same three arguments.
	 */
	public void addMapping(CertificateMapping mapping) throws DirectoryException 
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("certificateID", mapping.getCertificateID());
		args.put("principalID", mapping.getPrincipalID());
		args.put("mappingType", mapping.getMappingType());
		
		session.invokeCommand("addmapping", args, String.class);				
	}

	public void removeMapping(CertificateMapping mapping) throws DirectoryException 
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("certificateID", mapping.getCertificateID());
		args.put("principalID", mapping.getPrincipalID());
		args.put("mappingType", mapping.getMappingType());
		
		session.invokeCommand("removemapping", args, String.class);				
	}

	public IDirectoryPrincipal getMappingByCertificateID(String certificateID, String mappingType) throws DirectoryException 
	{							
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("certificateID", certificateID);
		args.put("mappingType", mappingType);
		
		Map<String, Object> map = session.invokeCommand("getmappingbycertificateid", args, Map.class);
		if (map == null) {
			return null;
		}
		// principalType must come back as an Integer. A value outside the three known types
		// returns null, as does a missing reply; a null mappingType, as Certificate.getUser
		// passes, is still sent.
		int principalType = ((Integer) map.get("principalType")).intValue();
		IDirectoryPrincipal p = null;
		// 0 = user, 1 = group, 2 = role
		if (IDirectoryPrincipal.TYPE_USER == principalType) {
			p = new DirectoryUser(session, map);
		} else if (IDirectoryPrincipal.TYPE_GROUP == principalType) {
			p = new DirectoryGroup(session, map);
		} else if (IDirectoryPrincipal.TYPE_ROLE == principalType) {
			p = new DirectoryRole(session, map);
		}
		return p;
	}

	/**
	 * Returns the certificates mapped to a principal; a null reply gives an empty list.
	 */
	public List<ICertificate> getMappingsByPrincipalID(String principalID, String mappingType) throws DirectoryException 
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("principalID", principalID);
		args.put("mappingType", mappingType);
		
		List<Map<String, Object>> listOfMap = session.invokeCommand("getmappingsbyprincipalid", args, List.class);
		List<ICertificate> certList = new ArrayList<ICertificate>();
		if (listOfMap != null) {
			for (Map<String, Object> map : listOfMap) {
				ICertificate cert = new Certificate(session, map);
				certList.add(cert);
			}
		}
		return certList;
	}

}
