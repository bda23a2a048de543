/*
 * Keeps relations between certificate things and directory principals in the portal's basic
 * mechanics store, under a relation type that defaults to certificate_to_user. addMapping and
 * removeMapping both go through setMapping, which resolves both IDs to portal objects and gives a
 * principal a directory ID on demand through the initializePrincipal admin command before editing
 * the relation. The two lookups read the relation from opposite ends: from a certificate its
 * related children, and from a principal its related containers. init must run first, because
 * every public method installs the directory system's journal logger for its duration and restores
 * the previous one in a finally block.
 */
package com.talrero.sc.directory.cert.impl;

import com.talrero.portal.PortalException;
import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.bizPolicy.IContextProvider;
import com.talrero.portal.bizPolicy.command.ICommand;
import com.talrero.portal.bizPolicy.command.ICommandManager;
import com.talrero.portal.mech.IMechanicsManager;
import com.talrero.portal.mech.storage.IBasicMechanics;
import com.talrero.portal.service.dir.IDirPrincipal;
import com.talrero.portal.service.dir.IDirSystem;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.meta2.thing.IThingIDList;
import com.talrero.portal.system.IURI;
import com.talrero.portal.system.PortalSystem;
import com.talrero.rtl.util.journal.ContextJournalLogger;
import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.IDirectoryPrincipal;
import com.talrero.sc.directory.IDirectorySession;
import com.talrero.sc.directory.cert.CertificateMapping;
import com.talrero.sc.directory.cert.ICertificate;
import com.talrero.sc.directory.cert.ICertificateMapper;
import com.talrero.sc.directory.impl.DirectorySession;
import com.talrero.sc.directory.impl.DirectorySystem;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 
 *         Implementation of ICertificateMapper. Maintain the relationship
 *         between a directory principal and a certificate.
 */
public class CertificateMapper implements ICertificateMapper {
	/**
	 * Relation type used whenever a caller passes a null type or a mapping carries one.
	 */
	private static final String DEFAULT_MAPPING_TYPE = "certificate_to_user";

	/**
	 * Name of the command fetched from the command manager to create a missing directory principal
	 * ID.
	 */
	private static final String INITIALIZE_PRINCIPAL = "initializePrincipal";

	/**
	 * Both fields are set by init, and every public method reads dirSystem for its journal logger,
	 * so calls made before init fail with a NullPointerException.
	 */
	DirectorySystem dirSystem;

	DirectorySession session;

	public void init(IDirectorySession directorySession) {
		// The cast means only a DirectorySession is accepted; any other IDirectorySession
		// implementation throws ClassCastException.
		session = (DirectorySession) directorySession;
		dirSystem = session.getDirectorySystem();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.talrero.sc.directory.cert.ICertificateMapper#addMapping(com.talrero
	 * .sc.directory.cert.CertificateMapping)
	 */
	public void addMapping(CertificateMapping mapping) throws DirectoryException {
		setMapping(mapping, true);
	}

	/*
	 * 
	 * @see
	 * com.talrero.sc.directory.cert.ICertificateMapper#getMappingByCertificateID(
	 * java.lang.String, java.lang.String)
	 */
	public IDirectoryPrincipal getMappingByCertificateID(String certificateID, String mappingType)
			throws DirectoryException {
		if (mappingType == null)
			mappingType = DEFAULT_MAPPING_TYPE;
		// Installs the directory system's journal logger as the context logger and keeps the value
		// returned, which the finally block reinstates so the caller's logger comes back even when
		// an exception escapes.
		WmJournalLogger logger = ContextJournalLogger.setContextJournalLogger(dirSystem.getJournalLogger());
		try {
			// The certificate ID is resolved to a portal URI and cast to IThingID; an ID that
			// resolves to nothing yields null instead of an exception.
			IThingID certificateThingID = (IThingID) com.talrero.portal.system.PortalSystem.getPortalSystem()
					.acquireURI(certificateID);
			if (certificateThingID == null) {
				return null;
			}

			IMechanicsManager mm = (IMechanicsManager) com.talrero.portal.system.PortalSystem
					.getComponentProvider(IMechanicsManager.class);
			// Mechanics are chosen from the certificate thing, the same way setMapping picks them
			// when it writes the relation.
			IBasicMechanics bm = (IBasicMechanics) mm.getMechanics(certificateThingID);

			IThingIDList idList = bm.listRelatedChildren(certificateThingID, mappingType, 0, -1);
			// Returns the first related child that the session resolves as a principal and skips
			// IDs it cannot resolve; setMapping leaves at most one relation per type on add, so
			// there is normally one candidate.
			for (int i = 0; i < idList.size(); i++) {
				IDirectoryPrincipal principal = session.lookupPrincipalByID(idList.getThingID(i).toString());
				if (principal != null) {
					return principal;
				}
			}

			return null;
		} catch (PortalException e) {
			throw new DirectoryException(e);
		} finally {
			ContextJournalLogger.setContextJournalLogger(logger);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.talrero.sc.directory.cert.ICertificateMapper#getMappingsByPrincipalID
	 * (java.lang.String, java.lang.String)
	 */
	public List<ICertificate> getMappingsByPrincipalID(String principalID, String mappingType)
			throws DirectoryException {
		if (mappingType == null)
			mappingType = DEFAULT_MAPPING_TYPE;

		WmJournalLogger logger = ContextJournalLogger.setContextJournalLogger(dirSystem.getJournalLogger());
		try {
			IURI principalURI = null;
			// Unlike the certificate lookup, this catch takes any Exception, so runtime failures
			// from the portal calls also surface as DirectoryException.
			try {
				principalURI = com.talrero.portal.system.PortalSystem.getPortalSystem().acquireURI(principalID);
				if (principalURI == null) {
					return Collections.emptyList();
				}

				// This local IDirSystem is the portal's directory component and shadows the
				// dirSystem field, which this method uses only for the journal logger.
				IDirSystem dirSystem = (IDirSystem) com.talrero.portal.system.PortalSystem
						.getComponentProvider(IDirSystem.class);
				IDirPrincipal principal = (IDirPrincipal) dirSystem.lookup(principalURI);
				if (principal == null) {
					return Collections.emptyList();
				}

				IThingID principalThingID = principal.getDirectoryPrincipalID();
				// A principal without a directory ID is initialized through the admin command and
				// then read again, so the relation query below has an ID to work with.
				if (principalThingID == null) {
					initializePrincipal(principalURI);
					principalThingID = principal.getDirectoryPrincipalID();
				}

				IMechanicsManager mm = (IMechanicsManager) com.talrero.portal.system.PortalSystem
						.getComponentProvider(IMechanicsManager.class);
				// Here the mechanics are looked up by the name basic instead of from a thing ID.
				IBasicMechanics bm = (IBasicMechanics) mm.getMechanics("basic");

				// Certificates are the principal's containers in the relation, the reverse of the
				// listRelatedChildren call made from the certificate side, and each one is wrapped
				// in a Certificate bound to this session.
				IThingIDList idList = bm.listRelatedContainers(principalThingID, mappingType, 0, -1);
				List<ICertificate> result = new ArrayList<ICertificate>(idList.size());
				for (int i = 0; i < idList.size(); i++) {
					result.add(new Certificate(session, idList.getThingID(i)));
				}
				return result;
			} catch (Exception e) {
				throw new DirectoryException(e);
			}
		} finally {
			ContextJournalLogger.setContextJournalLogger(logger);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.talrero.sc.directory.cert.ICertificateMapper#removeMapping(com.talrero
	 * .sc.directory.cert.CertificateMapping)
	 */
	public void removeMapping(CertificateMapping mapping) throws DirectoryException {
		setMapping(mapping, false);
	}

	/**
	 * Shared by addMapping and removeMapping; the add flag picks which edit is made.
	 */
	private void setMapping(CertificateMapping mapping, boolean add) throws DirectoryException {
		String certificateID = mapping.getCertificateID();
		String principalID = mapping.getPrincipalID();
		String mappingType = mapping.getMappingType();
		if (mappingType == null)
			mappingType = DEFAULT_MAPPING_TYPE;

		WmJournalLogger logger = ContextJournalLogger.setContextJournalLogger(dirSystem.getJournalLogger());
		try {

			IThingID certificateThingID = (IThingID) com.talrero.portal.system.PortalSystem.getPortalSystem()
					.acquireURI(certificateID);
			IURI principalURI = com.talrero.portal.system.PortalSystem.getPortalSystem().acquireURI(principalID);
			// An unresolved certificate ID, an unresolved principal ID, or a principal the
			// directory cannot find makes both add and remove return quietly without an error.
			if (certificateThingID == null || principalURI == null) {
				return;
			}

			IDirSystem dirSystem = (IDirSystem) com.talrero.portal.system.PortalSystem
					.getComponentProvider(IDirSystem.class);
			IDirPrincipal principal = (IDirPrincipal) dirSystem.lookup(principalURI);
			if (principal == null) {
				return;
			}

			IThingID principalThingID = principal.getDirectoryPrincipalID();
			if (principalThingID == null) {
				initializePrincipal(principalURI);
				principalThingID = principal.getDirectoryPrincipalID();
			}

			IMechanicsManager mm = (IMechanicsManager) com.talrero.portal.system.PortalSystem
					.getComponentProvider(IMechanicsManager.class);
			IBasicMechanics bm = (IBasicMechanics) mm.getMechanics(certificateThingID);

			// Example: a certificate related to principal A that is then added for principal B
			// first loses its relation to A and then gains one to B, so afterwards
			// listRelatedChildren returns only B.
			if (add) {
				// only 1-1 mapping is supported, so remove all previous
				// relations
				IThingIDList idList = bm.listRelatedChildren(certificateThingID, mappingType, 0, -1);
				for (int i = 0; i < idList.size(); i++) {
					bm.removeRelation(certificateThingID, idList.getThingID(i), mappingType);
				}

				bm.addRelation(certificateThingID, principalThingID, mappingType);
			} else {
				// Removal deletes only the relation to the named principal, and relations of the
				// same type to other principals stay in place.
				bm.removeRelation(certificateThingID, principalThingID, mappingType);
			}
		} catch (PortalException e) {
			throw new DirectoryException(e);
		} finally {
			ContextJournalLogger.setContextJournalLogger(logger);
		}
	}

	/**
	 * Runs the initializePrincipal command with the principal URI under the key principalURI;
	 * fetching the command, creating its bean and handling it each use a freshly acquired admin
	 * context.
	 */
	private void initializePrincipal(IURI principalURI) throws PortalException {
		ICommandManager cm = (ICommandManager) com.talrero.portal.system.PortalSystem
				.getComponentProvider(ICommandManager.class);
		ICommand command = cm.getCommand(acquireAdminContext(), INITIALIZE_PRINCIPAL);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("principalURI", principalURI);
		command.handle(acquireAdminContext(), command.createBean(acquireAdminContext(), params));
	}

	/**
	 * Fetches the admin context from the IContextProvider component on every call and caches
	 * nothing.
	 */
	private IContext acquireAdminContext() throws PortalException {
		IContextProvider cp = (IContextProvider) com.talrero.portal.system.PortalSystem
				.getComponentProvider(IContextProvider.class);
		return cp.acquireAdminContext();
	}
}
