/*
 * Implements a per-user directory session that turns string IDs into portal URIs and forwards each
 * directory operation to business policies, mechanics and component services. Both constructors
 * funnel into init, which acquires an IContext for a user name, a DN or an anonymous user and
 * caches it for later policy calls. Lower-layer results such as IDirPrincipal objects and thing
 * IDs are wrapped into user, group, role, service and attribute provider objects that keep a
 * reference back to this session. Paging cookies handed out by createPagingCookie are tracked in a
 * synchronized list, so close can release any the caller did not destroy.
 */
package com.talrero.sc.directory.impl;

import com.talrero.common.search.mechanics.ISearchAndFilterFactoryMechanics;
import com.talrero.common.search.query.IQueryRefine;
import com.talrero.common.search.query.ISearchQuery;
import com.talrero.portal.PortalException;
import com.talrero.portal.bizPolicy.BizException;
import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.bizPolicy.IContextProvider;
import com.talrero.portal.bizPolicy.biz.IBizPolicyManager;
import com.talrero.portal.bizPolicy.biz.dir.IDirServiceBizPolicy;
import com.talrero.portal.bizPolicy.biz.dir.IDirSystemBizPolicy;
import com.talrero.portal.bizPolicy.biz.dir.IPrincipalAttributeBizPolicy;
import com.talrero.portal.bizPolicy.biz.dir.IPrincipalBizPolicy;
import com.talrero.portal.bizPolicy.biz.meta.IBasicPolicy;
import com.talrero.portal.bizPolicy.biz.meta.IContainerPolicy;
import com.talrero.portal.framework.auth.totp.ITOTPConfigService;
import com.talrero.portal.framework.auth.totp.ITOTPConfiguration;
import com.talrero.portal.mech.IMechanicsManager;
import com.talrero.portal.mech.storage.IBasicMechanics;
import com.talrero.portal.mech.view.IViewableMechanics;
import com.talrero.portal.service.dir.IDirPrincipal;
import com.talrero.portal.service.dir.IDirPrincipalList;
import com.talrero.portal.service.dir.IDirRole;
import com.talrero.portal.service.dir.IDirService;
import com.talrero.portal.service.dir.IDirServiceThing;
import com.talrero.portal.service.dir.IDirSystem;
import com.talrero.portal.service.dir.IRoleProvider;
import com.talrero.portal.service.dir.IRoleSystem;
import com.talrero.portal.service.dir.gdpr.IGdprConfig;
import com.talrero.portal.service.dir.gdpr.IGdprConfigService;
import com.talrero.portal.service.dir.impl.typed.TypedAttribute;
import com.talrero.portal.service.meta2.IMetaManager;
import com.talrero.portal.service.meta2.IUserService;
import com.talrero.portal.service.meta2.access.RightSet;
import com.talrero.portal.service.meta2.thing.IThing;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.meta2.thing.IThingIDList;
import com.talrero.portal.service.view.IListView;
import com.talrero.portal.service.view.IPagingCookie;
import com.talrero.portal.service.view.IView;
import com.talrero.portal.system.IURI;
import com.talrero.portal.system.PortalSystem;
import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.DirectorySearchQuery;
import com.talrero.sc.directory.IDirectoryGroup;
import com.talrero.sc.directory.IDirectoryPagingCookie;
import com.talrero.sc.directory.IDirectoryPrincipal;
import com.talrero.sc.directory.IDirectoryPrincipalAttributeProvider;
import com.talrero.sc.directory.IDirectoryRole;
import com.talrero.sc.directory.IDirectoryService;
import com.talrero.sc.directory.IDirectorySession;
import com.talrero.sc.directory.IDirectoryUser;
import com.talrero.sc.directory.cert.ICertificateManager;
import com.talrero.sc.directory.cert.impl.CertificateManager;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * DirectorySession objects represent a context for interacting with the directory on behalf of a given user. DirectorySessions are obtained via the DirectorySystem.
 */
public class DirectorySession implements IDirectorySession {

	/**
	 * Owning DirectorySystem. Its journal logger is used by lookupPrincipalByName, and
	 * getDirectorySystem exposes it.
	 */
	private DirectorySystem dirSystem;

	// bizpolicy
	IContext context;
	/**
	 * The policy fields are looked up by registered name in init and reused for the session's
	 * lifetime. The unmarked ones are package-private, so other classes in this package can read
	 * them directly.
	 */
	IDirSystemBizPolicy dirSystemPolicy;
	/**
	 * IDirSystem component, separate from the dirSystem field. This one lists directory services
	 * and resolves them by name or thing ID.
	 */
	IDirSystem directorySystem;
	IDirServiceBizPolicy dirServicePolicy;
	IPrincipalAttributeBizPolicy papPolicy;
	private IPrincipalBizPolicy principalPolicy;
	private IGdprConfigService gdprService;

	/**
	 * Holds cookies created by createPagingCookie until destroyPagingCookie removes one or close
	 * releases and clears them all.
	 */
	private List<DirectoryPagingCookie> pagingCookies;
	/**
	 * Kept for deleteDirectoryService. createDirectoryService and modifyPrincipal fetch their own
	 * local manager instead.
	 */
	private IBizPolicyManager bpm;
	
	/**
	 * User service of the meta manager's default context, used only by getUsersCount.
	 */
	private IUserService userService;
	
	/**
	 * Backs updateTotpConfig and getTotpConfig.
	 */
	private ITOTPConfigService totpService;

	/**
	 * Creates a DirectorySessions that is a proxy for the given user, specified by user name.
	 * 
	 * @param user The name of the user this session is associated with. If the user is null, an anonymous principal is used.
	 */
	public DirectorySession(DirectorySystem dirSystem, String user) throws DirectoryException {
		// Name-based variant: init resolves the user with acquireContext rather than
		// acquireContextByDN.
		init(dirSystem, user, false);
	}

	/**
	 * Creates a DirectorySessions that is a proxy for the given user.
	 * 
	 * @param user The DirectoryUser this session is associated with. If the user is null, an anonymous principal is used.
	 */
	public DirectorySession(DirectorySystem dirSystem, IDirectoryUser user) throws DirectoryException {
		// A null user yields an anonymous context. Otherwise the user's DN selects the DN-based
		// context lookup.
		init(dirSystem, user == null ? null : user.getDN(), true);
	}

	/**
	 * Acquires the session context and all collaborators, which must be set before any other
	 * method runs. Name and DN lookups pass the same two false flags, while a null user takes the
	 * single-argument acquireContext(true) path instead. Any PortalException here aborts
	 * construction as a DirectoryException.
	 */
	private void init(DirectorySystem dirSystem, String user, boolean isDN) {
		this.dirSystem = dirSystem;
		try {
			IContextProvider cp = (IContextProvider) PortalSystem.getComponentProvider(IContextProvider.class);

			if (user != null) {
				if (isDN) {
					context = cp.acquireContextByDN(user, false, false);
				} else {
					context = cp.acquireContext(user, false, false);
				}
			} else {
				context = cp.acquireContext(true);
			}

			bpm = (IBizPolicyManager) PortalSystem.getComponentProvider(IBizPolicyManager.class);
			// Policies are fetched by registered name. If a name maps to a policy of another type,
			// the cast throws ClassCastException.
			dirSystemPolicy = (IDirSystemBizPolicy) bpm.getBizPolicy("directorysystem");
			dirServicePolicy = (IDirServiceBizPolicy) bpm.getBizPolicy("directoryservice");
			papPolicy = (IPrincipalAttributeBizPolicy) bpm.getBizPolicy("principalAttribute");
			principalPolicy = (IPrincipalBizPolicy) bpm.getBizPolicy("principal");
			gdprService = (IGdprConfigService) PortalSystem.getComponentProvider(IGdprConfigService.class);
			directorySystem = (IDirSystem) PortalSystem.getComponentProvider(IDirSystem.class);
			// Each session gets its own synchronized list, so cookies are not shared between
			// sessions.
			pagingCookies = Collections.synchronizedList(new ArrayList<DirectoryPagingCookie>());
			// The user service comes from the meta manager's default context, not from the session
			// context.
			userService = ((IMetaManager) PortalSystem.getComponentProvider(IMetaManager.class)).getDefaultContext().getUserService();
			totpService = (ITOTPConfigService) PortalSystem.getComponentProvider(ITOTPConfigService.class);
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * Both IDs go through acquireURI first, so an unknown ID fails with a DirectoryException
	 * before the policy receives the session context.
	 */
	@Override
	public void addPrincipalToGroup(String principalID, String groupID) throws DirectoryException {
		try {
			IURI principalURI = acquireURI(principalID);
			IURI groupURI = acquireURI(groupID);
			dirServicePolicy.addPrincipalToGroup(context, principalURI, groupURI);
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * Same pattern as addPrincipalToGroup, except that the second ID names a role.
	 */
	@Override
	public void addPrincipalToRole(String principalID, String roleID) throws DirectoryException {
		try {
			IURI principalURI = acquireURI(principalID);
			IURI roleURI = acquireURI(roleID);
			dirServicePolicy.addPrincipalToRole(context, principalURI, roleURI);
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	@Override
	public IDirectoryUser authenticateUser(String username, String password) throws DirectoryException {
		// Delegates with a null one-time password, so only the name and password reach the policy.
		return authenticateUser(username, password, null);
	}

	@Override
	public IDirectoryUser authenticateUser(String username, String password, String oneTimePassword) throws DirectoryException {
		try {

			// Authenticate with a separately acquired sysadmin context rather than the session context.
			IContextProvider cp = (IContextProvider) PortalSystem.getComponentProvider(IContextProvider.class);
			IContext contextCopy = cp.acquireContext("sysadmin", false, false);

			// The session context is not passed here, so the session's own user, even an anonymous
			// one, is not what the policy sees.
			IDirPrincipal principal = dirSystemPolicy.authenticateUser(contextCopy, username, password, oneTimePassword, false);

			// A null principal from the policy is returned as null rather than thrown. A non-null
			// one is wrapped as a DirectoryUser directly, without going through wrap.
			return (principal != null ? new DirectoryUser(this, principal) : null);
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * Builds a cookie from one of two sources. The reserved ID "role.provider.roles" yields a role
	 * cookie from the role system, with its start set to 1, and never goes through acquireURI. Any
	 * other ID is resolved as a directory service thing and gets a cookie from that thing's
	 * viewable mechanics. Either way the wrapper is recorded in pagingCookies, so close can
	 * release it if the caller never calls destroyPagingCookie.
	 */
	@Override
	public IDirectoryPagingCookie createPagingCookie(String directoryServiceID) throws DirectoryException {
		try {
			DirectoryPagingCookie cookie = null;
			if("role.provider.roles".equals(directoryServiceID)) {
				cookie = new DirectoryPagingCookie(((IDirSystem) PortalSystem.getComponentProvider(IDirSystem.class)).getRoleSystem().createRoleCookie(context));
				cookie.setStart(1);
			}else {
			IThingID dirServiceID = (IThingID) acquireURI(directoryServiceID);
			IMechanicsManager mm = (IMechanicsManager) PortalSystem.getComponentProvider(IMechanicsManager.class);
			IViewableMechanics viewableMechanics = (IViewableMechanics)mm.getMechanics(dirServiceID);
			// The cookie is created under the admin user ID from the service's own meta context,
			// not under the session user.
			IPagingCookie pagingCookie = viewableMechanics.createPagingCookie(dirServiceID, dirServiceID.getMetaContext().getUserService().getAdminUserID(), null, 1, 0, null, null);
			cookie = new DirectoryPagingCookie(pagingCookie);
			}
			if (cookie != null) {
				pagingCookies.add(cookie);
			}
			return cookie;
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * A null properties map is replaced by an empty immutable map, so the policy always receives a
	 * map. The principalType is passed through unchanged. The result is wrapped by the type the
	 * created principal reports, and wrap returns null for a type code other than 0, 1 or 2.
	 */
	@Override
	public IDirectoryPrincipal createPrincipal(String directoryServiceID, int principalType, String name,
			Map<String, ? extends Object> properties) throws DirectoryException {

		try {
			if (properties == null) {
				properties = Collections.emptyMap();
			}

			IThingID dirServiceID = (IThingID) acquireURI(directoryServiceID);

			IDirPrincipal principal = dirServicePolicy.createPrincipal(context, dirServiceID, principalType, name, properties);

			return wrap(principal, IDirectoryPrincipal.class);
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * roleType is the schema alias of a role provider and is resolved like any other ID. The role
	 * is created as principal type 2, which wrap turns into a DirectoryRole before the cast.
	 * Properties are copied into a new HashMap, so the policy gets a modifiable map even when the
	 * caller passes an immutable one or null.
	 */
	@Override
	public IDirectoryRole createRole(String roleType, String name, Map<String, ?> properties) throws DirectoryException {

		if (properties == null) {
			properties = Collections.emptyMap();
		}

		try {
			IThingID roleProviderID = (IThingID) acquireURI(roleType);
			if (roleProviderID == null) {
				throw new DirectoryException("006");
			}

			IDirPrincipal principal = dirServicePolicy.createPrincipal(context, roleProviderID, 2, name,
					new HashMap<>(properties));

			return wrap(principal, IDirectoryRole.class);
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/*
	 * @deprecated This legacy API accepts an int defining the role type, use {@link IDirectorySession#createRole(String, String, Map)}
	 * specifying the schema alias for an IRoleProvider:
	 * 
	 * 1 - "role.static.provider"
	 * 
	 * 2 - "role.ldap.query.provider"
	 * 
	 * 3 - "role.db.provider"
	 */
	@Override
	@Deprecated
	public IDirectoryRole createRole(int roleType, String name, Map<String, ?> properties) throws DirectoryException {
		// Maps the int constant onto a provider alias and delegates. Any other value throws
		// IllegalArgumentException before any directory call is made.
		String roleTypeAlias = null;

		if (IDirectoryRole.ROLE_TYPE_LDAP_QUERY == roleType) {
			roleTypeAlias = "role.ldap.query.provider";
		} else if (IDirectoryRole.ROLE_TYPE_STATIC == roleType) {
			roleTypeAlias = "role.static.provider";
		} else if (IDirectoryRole.ROLE_TYPE_DATABASE_QUERY == roleType) {
			roleTypeAlias = "role.db.provider";
		} else {
			throw new IllegalArgumentException("Unknown roleType");
		}

		return createRole(roleTypeAlias, name, properties);
	}

	@Override
	public void deletePrincipal(String principalID) throws DirectoryException {
		try {
			IURI principalURI = acquireURI(principalID);
			// The principal is resolved first. An unknown ID therefore fails in acquireURI with a
			// DirectoryException before deletion is attempted.
			dirServicePolicy.deletePrincipal(context, principalURI);
		} catch (BizException e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * Releases the underlying portal cookie and drops the wrapper from the tracked list, so close
	 * will not release it again. The argument must be a DirectoryPagingCookie such as
	 * createPagingCookie returns, or the cast fails.
	 */
	@Override
	public void destroyPagingCookie(IDirectoryPagingCookie directoryPagingCookie) {
		((DirectoryPagingCookie) directoryPagingCookie).pagingCookie.release();
		pagingCookies.remove(directoryPagingCookie);
	}

	/**
	 * The attribute provider is resolved before the principal, so when both IDs are unknown the
	 * error names the provider. The provider URI is cast to IThingID, so it must name a thing.
	 */
	@Override
	public List<String> getAttributeNames(String principalID, String principalAttributeProviderID) throws DirectoryException {
		try {
			IURI papURI = acquireURI(principalAttributeProviderID);
			IURI principalURI = acquireURI(principalID);
			return papPolicy.getAttributeNames(context, principalURI, (IThingID) papURI);
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * Makes no policy call. The wrapper is created for any ID that resolves, without checking that
	 * it names an attribute provider.
	 */
	@Override
	public IDirectoryPrincipalAttributeProvider getAttributeProvider(String attributeProviderID) throws DirectoryException {
		IURI papURI = acquireURI(attributeProviderID);
		return new DirectoryPrincipalAttributeProvider(this, (IThingID) papURI);
	}

	/**
	 * Resolves the IDs in the same order as getAttributeNames. The locale is passed through to the
	 * policy as given.
	 */
	@Override
	public List<String> getAttributeTitles(String principalID, String principalAttributeProviderID, Locale locale) throws DirectoryException {
		try {
			IURI papURI = acquireURI(principalAttributeProviderID);
			IURI principalURI = acquireURI(principalID);
			return papPolicy.getAttributeTitles(context, principalURI, (IThingID) papURI, locale);
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * Returns null, not an empty map, when the provider has no typed attribute with that name.
	 */
	@Override
	public Map<String, Object> getAttributeExtendedInfo(String principalID, String principalAttributeProviderID, String attributeName) throws DirectoryException {
		try {
			IURI papURI = acquireURI(principalAttributeProviderID);
			IURI principalURI = acquireURI(principalID);
			TypedAttribute typedAttribute = papPolicy.getTypedAttribute(context, principalURI, (IThingID) papURI, attributeName);
			if (typedAttribute == null) {
				return null;
			}
			return typedAttribute.getExtendedTypeInfo();
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * Writes only the subset that sanitizeServiceProperties keeps. If nothing survives, no
	 * mechanics are looked up and nothing is written. The write goes straight to the thing's basic
	 * mechanics as the context's user, with no policy in between.
	 */
	private void updateDirServiceProperties(IContext context, IThingID dirServiceThingID, Map<String, ? extends Object> data) throws PortalException {

		Map<String, Object> updateProps = sanitizeServiceProperties(data, dirServiceThingID.getThing());
		if (!updateProps.isEmpty()) {
			IMechanicsManager mechManager = (IMechanicsManager) PortalSystem.getComponentProvider(IMechanicsManager.class);
			IBasicMechanics mech = (IBasicMechanics) mechManager.getMechanics(dirServiceThingID);
			mech.updateProperties(dirServiceThingID, context.getUserID(), updateProps, null);
		}
	}

	/**
	 * Builds a list of allowed keys from the thing's own directory service property names plus
	 * description and keywords. It then copies only the allowed keys whose value is non-null, in
	 * that list's order. In string values, each backslash followed by a slash becomes a plain
	 * slash. Example: a description of a\/b and an extra key other yield a map holding only
	 * description with value a/b.
	 */
	private Map<String, Object> sanitizeServiceProperties(Map<String, ? extends Object> allProps, IThing dirServiceThing) {

		Map<String, Object> result = new LinkedHashMap<String, Object>();
		List<String> ldapPropNames = new ArrayList<String>();

		// Things that are not IDirServiceThing contribute no names, leaving only description and
		// keywords allowed.
		if (dirServiceThing instanceof IDirServiceThing) {
			ldapPropNames.addAll(((IDirServiceThing) dirServiceThing).readDirServicePropertyNames());
		}
		ldapPropNames.add("description");
		ldapPropNames.add("keywords");

		for (String key : ldapPropNames) {
			Object value = allProps.get(key);
			if (value != null) {
				if (value instanceof String) {
					value = ((String) value).replaceAll("\\\\/", "/");
				}
				result.put(key, value);
			}
		}

		return result;
	}

	/**
	 * Adds the service as a child of the "dir.svc.container" thing through that container's
	 * policy. Because xtype and name are first written into the caller's properties map, that map
	 * must be non-null and modifiable. A null type is rejected before anything is resolved.
	 */
	@Override
	public IDirectoryService createDirectoryService(String name, IDirectoryService.DIRECTORY_XTYPES type, Map<String, Object> properties) throws DirectoryException {
		try {
			if (type == null) {
				throw new DirectoryException("016");
			}

			IThingID parentID = (IThingID) PortalSystem.getPortalSystem().acquireURI("dir.svc.container");
			IBizPolicyManager bpm = (IBizPolicyManager) PortalSystem.getComponentProvider(IBizPolicyManager.class);
			IContainerPolicy cp = ((IContainerPolicy) bpm.getBizPolicy(parentID));

			// These entries overwrite any xtype or name the caller supplied.
			properties.put("xtype", type.getTypeName());
			properties.put("name", name);

			IThingID newChildThingID = null;
			try {
				// The new child's sort ID is set to the number of children listed after creation.
				// For example, if listChildren returns 4 items, the sort ID becomes 4, placing it
				// after lower sort IDs.
				newChildThingID = cp.createChild(context, parentID, properties);
				// Now we update the SortID to be the greatest for newly created directory services to be inserted at the end.
				IListView<? extends IView> containerItems = cp.listChildren(context, parentID, "", 3, new RightSet(new int[] { 0 }), 1,
						true);
				newChildThingID.getThing().setSortID(containerItems.size());
			} catch (Exception ex) {
				// Only a child that was actually created is deleted again. If createChild itself
				// throws, there is nothing to remove, and the original failure is rethrown either
				// way.
				if (newChildThingID != null) {
					cp.delete(context, newChildThingID);
				}
				throw ex;
			}

			return new DirectoryService(this, newChildThingID);
		} catch (Exception e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * Resolves the ID through the portal system directly rather than acquireURI. Only keys
	 * accepted by sanitizeServiceProperties are written. A map with none of them leaves the
	 * service unchanged but still returns a wrapper.
	 */
	@Override
	public IDirectoryService updateDirectoryService(String directoryServiceID, Map<String, Object> properties) throws DirectoryException {

		try {
			IThingID dirSvcThingID = (IThingID) PortalSystem.getPortalSystem().acquireURI(directoryServiceID);

			updateDirServiceProperties(context, dirSvcThingID, properties);

			return new DirectoryService(this, dirSvcThingID);
		} catch (Exception e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * Only resolves the ID. The wrapper is built without asking the directory system whether the
	 * thing is a service.
	 */
	@Override
	public IDirectoryService getDirectoryService(String directoryServiceID) throws DirectoryException {
		IThingID dirServiceID = (IThingID) acquireURI(directoryServiceID);
		return new DirectoryService(this, dirServiceID);
	}

	/**
	 * Returns null, not an exception, when no service has that name.
	 */
	@Override
	public IDirectoryService getDirectoryServiceByName(String dirServiceName) throws DirectoryException {

		try {
			IThingID dirServiceID = directorySystem.getDirectoryServiceFromName(dirServiceName);
			return dirServiceID != null ? new DirectoryService(this, dirServiceID) : null;
		} catch (Exception e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * Each listed principal is wrapped by its own type code and then cast to IDirectoryGroup. An
	 * entry whose wrapper is not a group makes type.cast throw ClassCastException, which is not
	 * caught here.
	 */
	@Override
	public List<IDirectoryGroup> getGroupMembership(String principalID) throws DirectoryException {
		try {
			IURI principalURI = acquireURI(principalID);
			IDirPrincipalList list = principalPolicy.getGroupMembership(context, principalURI);
			return wrapList(list, IDirectoryGroup.class);
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * Members of any principal type are accepted, since every wrapper is cast only to
	 * IDirectoryPrincipal.
	 */
	@Override
	public List<IDirectoryPrincipal> getMembers(String principalID) throws DirectoryException {
		try {
			IURI principalURI = acquireURI(principalID);
			IDirPrincipalList list = principalPolicy.getMembers(context, principalURI);
			return wrapList(list, IDirectoryPrincipal.class);
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * Like getGroupMembership, but each entry is cast to IDirectoryRole.
	 */
	@Override
	public List<IDirectoryRole> getRoleMembership(String principalID) throws DirectoryException {
		try {
			IURI principalURI = acquireURI(principalID);
			IDirPrincipalList list = principalPolicy.getRoleMembership(context, principalURI);
			return wrapList(list, IDirectoryRole.class);
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * Aliases of attribute providers that listAttributeProviders leaves out of its result.
	 */
	private static String[] PSEUDO_PAP_LIST = new String[] { "pap.role.functionality", "pap.role.functional.privileges", "pap.role.static.members" };

	/**
	 * Keeps the policy's order and drops any provider whose ID equals one of the PSEUDO_PAP_LIST
	 * aliases. The aliases are resolved again for each provider inspected, so n providers cost up
	 * to 3n acquireURI calls.
	 */
	@Override
	public List<IDirectoryPrincipalAttributeProvider> listAttributeProviders(int principalType) throws DirectoryException {
		try {
			IThingIDList papIDList = dirSystemPolicy.listPrincipalAttributeProviders(context, principalType);

			List<IDirectoryPrincipalAttributeProvider> result = new ArrayList<IDirectoryPrincipalAttributeProvider>(papIDList.size());
			for (int i = 0; i < papIDList.size(); i++) {

				IThingID papThingID = papIDList.getThingID(i);

				boolean add = true;

				for (int k = 0; k < PSEUDO_PAP_LIST.length; k++) {
					IThingID filterOutPapThingID = (IThingID) PortalSystem.getPortalSystem().acquireURI(PSEUDO_PAP_LIST[k]);
					if (papThingID.equals(filterOutPapThingID)) {
						add = false;
						break;
					}
				}
				if (add) {
					result.add(new DirectoryPrincipalAttributeProvider(this, papThingID));
				}
			}

			return result;
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	@Override
	public List<IDirectoryService> listDirectoryServices() throws DirectoryException {
		try {
			IThingIDList list = directorySystem.getDirectoryServices();

			List<IDirectoryService> services = new ArrayList<IDirectoryService>(list.size());

			for (int i = 0; i < list.size(); i++) {
				IThingID dirServiceThingID = list.getThingID(i);
				services.add(new DirectoryService(this, dirServiceThingID));
			}
			return services;
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	@Override
	public List<IDirectoryService> listAllDirectoryServices() throws DirectoryException {
		try {
			IThingIDList list = directorySystem.getDirectoryServices(true);

			List<IDirectoryService> services = new ArrayList<IDirectoryService>(list.size());

			for (int i = 0; i < list.size(); i++) {
				IThingID dirServiceThingID = list.getThingID(i);
				services.add(new DirectoryService(this, dirServiceThingID));
			}
			return services;
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	@Override
	public List<IDirectoryRole> listRoles() throws DirectoryException {
		try {
			// This local IDirSystem shadows the dirSystem field, which is a DirectorySystem.
			IDirSystem dirSystem = (IDirSystem) PortalSystem.getComponentProvider(IDirSystem.class);
			IRoleSystem rs = dirSystem.getRoleSystem();

			// Role thing IDs come from the system policy under the session context. The role
			// system turns each into an IDirRole before wrapping, and a role that wrap cannot map
			// adds a null element.
			IThingIDList list = dirSystemPolicy.listRoles(context);

			List<IDirectoryRole> roles = new ArrayList<IDirectoryRole>(list.size());
			for (int i = 0; i < list.size(); i++) {
				IThingID roleThingID = list.getThingID(i);
				IDirRole role = rs.getRoleFromThing(roleThingID);
				roles.add(wrap(role, IDirectoryRole.class));
			}
			return roles;
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * A null principal from the policy comes back as null through wrap.
	 */
	@Override
	public IDirectoryPrincipal lookupPrincipalByAlias(String principalAlias) throws DirectoryException {

		try {
			IDirPrincipal dp = dirSystemPolicy.lookupPrincipalByAlias(context, principalAlias);

			return wrap(dp, IDirectoryPrincipal.class);
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * The type code is passed to the policy unchanged. This overload runs under the session
	 * context, unlike the one that takes a service name.
	 */
	@Override
	public IDirectoryPrincipal lookupPrincipalByDN(String principalDN, int type) throws DirectoryException {
		try {
			IDirPrincipal dp = dirSystemPolicy.lookupPrincipalByDN(context, principalDN, type);

			return wrap(dp, IDirectoryPrincipal.class);
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	// The reserved ID "current.user" resolves to the directory URI of the current thread's user, if there is one.
	@Override
	public IDirectoryPrincipal lookupPrincipalByID(String principalID) throws DirectoryException {
		try {
			IURI principalURI = null;
			// If there is no thread context, or it has no directory URI, the literal
			// "current.user" is resolved as an ordinary ID instead.
			if ("current.user".equals(principalID)) {
				IContextProvider cp = (IContextProvider) PortalSystem.getComponentProvider(IContextProvider.class);

				IContext currentContext = cp.acquireContext(false);
				if (currentContext != null) {
					principalURI = currentContext.getUserDirectoryURI();
				}
			}
			if (principalURI == null) {
				principalURI = acquireURI(principalID);
			}
			// The lookup itself runs under the session context, even when the URI came from the
			// thread's context.
			IDirPrincipal dp = dirSystemPolicy.lookupPrincipalByURI(context, principalURI);

			return wrap(dp, IDirectoryPrincipal.class);
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * The policy's lookupPrincipalByID receives the name as its ID argument, together with the
	 * type code.
	 */
	@Override
	public IDirectoryPrincipal lookupPrincipalByName(String principalName, int type) throws DirectoryException {

		WmJournalLogger logger = dirSystem.getJournalLogger();

		try {
			IContext lookupContext = context;
			// When the session user's database ID is anything other than 1, the session details
			// are logged as warnings and the lookup uses a freshly acquired sysadmin context. The
			// context field itself stays unchanged.
			if (context.getUserID().getDbID().intValue() != 1) {
				logger.warnString("DirectorySession.lookupPrincipalByName context userName: "
						+ context.getUserName() + ":" + context.getUserID() + ":" + context.getServiceName() + ":"+ context.getDN());
				logger.warnString("##-> Reset Context to sysadmin <-## ");
				
				IContextProvider cp = (IContextProvider) PortalSystem.getComponentProvider(IContextProvider.class);
				lookupContext = cp.acquireContext("sysadmin", false, false); 
				
			}
			IDirPrincipal dp = dirSystemPolicy.lookupPrincipalByID(lookupContext, principalName, type);
			return wrap(dp, IDirectoryPrincipal.class);
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	private static Set<String> DYNAMIC_ATTRIBUTES = new TreeSet<String>(); // Attributes written through the role attribute map provider
	static {
		DYNAMIC_ATTRIBUTES.add("nameList");
		DYNAMIC_ATTRIBUTES.add("typeList");
		DYNAMIC_ATTRIBUTES.add("valueList");
		DYNAMIC_ATTRIBUTES.add("displayList");
	}

	/**
	 * Routes each attribute to the store that owns it, in a fixed order. Attribute providers come
	 * first, then the role-member provider for roleList, the principal itself for disabled, and
	 * the role attribute map for the dynamic keys. Last come the service attributes for users and
	 * groups, or the role's storage object for roles. Written keys are removed from the working
	 * map, so a later step never writes them again. A lookup failure surfaces before any write.
	 */
	@Override
	public void modifyPrincipal(String principalID, Map<String, ? extends Object> attributes) throws DirectoryException {
		// Make sure the map is modifiable
		attributes = new HashMap(attributes);

		try {
			IDirectoryPrincipal principal = lookupPrincipalByID(principalID);
			IURI principalURI = acquireURI(principalID); // We already have this information in the principal object!
			IThingIDList papThingIDList = dirSystemPolicy.listPrincipalAttributeProviders(context, principal.getType());

			Map<String, Object> dirSvcAttributes = new HashMap(attributes);
			// The names returned for a null provider decide which entries survive in
			// dirSvcAttributes. If the call returns null, no filtering happens and every attribute
			// stays there. dirSvcAttributes is a copy taken before any removal, so provider writes
			// do not shrink it.
			List<String> dirSvcAttrNames = papPolicy.getAttributeNames(context, principalURI, null);

			if (dirSvcAttrNames != null) {
				/*
				 * Remove attributes that do not belong to the directory service attributes.
				 */
				for (Iterator<Map.Entry<String, Object>> iterator = dirSvcAttributes.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<String, Object> next = iterator.next();
					if (!dirSvcAttrNames.contains(next.getKey())) {
						iterator.remove();
					}
				}
			}

			// remove all pap's of no relevance in terms of integrated system(s) from the lists
			filterPAPList(papThingIDList, principal);

			// For each remaining provider, each of its attribute names present in the map is
			// written and then removed. The early return fires only when the service's name list
			// is non-null but empty and the map has become empty. Example: for such a service, a
			// map holding one provider attribute returns right after that write, skipping all
			// later steps, including the role storage update.
			for (int i = 0; i < papThingIDList.size(); i++) {
				IThingID papThingID = papThingIDList.getThingID(i);
				List<String> attrNames = papPolicy.getAttributeNames(context, principalURI, papThingID);
				if (attrNames != null) {
					for (String attrName : attrNames) {
						if (attributes.containsKey(attrName)) {
							Object attrValue = attributes.remove(attrName);
							papPolicy.modifyPrincipal(context, principalURI, papThingID, attrName, attrValue);
							if (dirSvcAttrNames != null && dirSvcAttrNames.isEmpty() && attributes.isEmpty()) {
								return;
							}
						}
					}
				}
			}

			// Role membership is written through the user role member provider
			setAttribute(attributes, "roleList", principalURI, (IThingID) PortalSystem.getPortalSystem().acquireURI("pap.user.role.member"));
			
			// disabled attribute is also a special case as it is hardcoded on the principal.
			setAttribute(attributes, "disabled", principalURI, null);

			// Set dynamic roles
			for (Iterator<?> it = attributes.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, ?> e = (Map.Entry<String, ?>) it.next();

				if (DYNAMIC_ATTRIBUTES.contains(e.getKey())) {
					// The provider ID is resolved again for each dynamic key found.
					IThingID papThingID = (IThingID) PortalSystem.getPortalSystem().acquireURI("pap.role.attribmap");
					// Modify the PAP
					papPolicy.modifyPrincipal(context, principalURI, papThingID, e.getKey(), e.getValue());
					// Remove the attribute so it won't be written to the role further down
					it.remove();
				}
			}

			// Users and groups get the filtered dirSvcAttributes written with a null provider only
			// when their service reports the system type. In other services those entries are
			// written only if a provider above claimed them.
			if (principal.getType() != IDirectoryPrincipal.TYPE_ROLE) {
				// For users and groups of a directory service of type 1, write the directory service attributes directly on the principal.
				if (principal.getDirectoryService() != null && principal.getDirectoryService().getType() == IDirectoryService.DIRECTORY_TYPE_SYSTEM) {
					for (Iterator<?> it = dirSvcAttributes.entrySet().iterator(); it.hasNext();) {
						Map.Entry<String, ?> e = (Map.Entry<String, ?>) it.next();
						papPolicy.modifyPrincipal(context, principalURI, null, e.getKey(), e.getValue());
					}
				}

			} else if ((principal.getType() == IDirectoryPrincipal.TYPE_ROLE)) {

				// If the principal is a role proceed with updating attributes on the storage object
				IDirRole dirRole = (IDirRole) ((DirectoryPrincipal) principal).principal;

				IDirSystem dirSystem = (IDirSystem) PortalSystem.getComponentProvider(IDirSystem.class);
				IRoleSystem rs = dirSystem.getRoleSystem();
				IRoleProvider roleProvider = rs.getRoleProviderFromThing(dirRole.getRoleProviderID());
				// The storage thing comes from the role's provider. Whatever is still left in
				// attributes after all earlier removals is written as its properties.
				IThingID storageID = roleProvider.getImplementationID(dirRole);

				// Resolve the biz policy of the storage object explicitly.
				IBizPolicyManager bpm = (IBizPolicyManager) PortalSystem.getComponentProvider(IBizPolicyManager.class);
				IBasicPolicy bp = (IBasicPolicy) bpm.getBizPolicy(storageID);
				bp.updateProperties(context, storageID, attributes);
			}

		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	@Override
	public void removePrincipalFromGroup(String principalID, String groupID) throws DirectoryException {
		try {
			IURI principalURI = acquireURI(principalID);
			IURI groupURI = acquireURI(groupID);
			dirServicePolicy.removePrincipalFromGroup(context, principalURI, groupURI);
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	@Override
	public void removePrincipalFromRole(String principalID, String roleID) throws DirectoryException {
		try {
			IURI principalURI = acquireURI(principalID);
			IURI roleURI = acquireURI(roleID);
			dirServicePolicy.removePrincipalFromRole(context, principalURI, roleURI);
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	@Override
	public void close() {
		releaseCookies();
	}

	/**
	 * Releases each tracked cookie in list order and then clears the list. It is package-private,
	 * so code in this package can call it apart from close.
	 */
	void releaseCookies() {
		for (int i = 0; i < pagingCookies.size(); i++) {
			DirectoryPagingCookie cookie = pagingCookies.get(i);
			cookie.pagingCookie.release();
		}
		pagingCookies.clear();
	}

	/**
	 * Converts DirectorySearchQuery into the search mechanics' own query. Each refine field
	 * becomes an IQueryRefine with the same name and value in the same order, and the keyword
	 * query and max results carry over. The paging cookie is required and must come from
	 * createPagingCookie; a null cookie throws NullPointerException when its field is read.
	 */
	@Override
	public List<IDirectoryPrincipal> searchDirectory(String directoryServiceID, int principalType, DirectorySearchQuery query, IDirectoryPagingCookie directoryPagingCookie)
			throws DirectoryException {
		try {
			IThingID dirServiceID = (IThingID) acquireURI(directoryServiceID);

			IMechanicsManager mm = (IMechanicsManager) PortalSystem.getComponentProvider(IMechanicsManager.class);
			ISearchAndFilterFactoryMechanics sm = (ISearchAndFilterFactoryMechanics) mm.getMechanics("searchandfilterfactory");

			ISearchQuery searchQuery = null;
			if (query != null) {
				IQueryRefine[] refineFields = null;
				if (query.getRefineQueryFields() != null) {
					refineFields = new IQueryRefine[query.getRefineQueryFields().length];
					for (int i = 0; i < query.getRefineQueryFields().length; i++) {
						refineFields[i] = sm.createQueryRefine(query.getRefineQueryFields()[i].getFieldName(), query.getRefineQueryFields()[i].getFieldValue());
					}
				}
				searchQuery = sm.createSearchQuery(query.getKeywordQuery(), refineFields, null, query.getMaxResults(), false);
			} else {
				// Default max size of 200
				searchQuery = sm.createSearchQuery("", null, null, 200, false);
			}
			IPagingCookie pagingCookie = ((DirectoryPagingCookie) directoryPagingCookie).pagingCookie;
			IDirPrincipalList principalList = dirServicePolicy.searchDirectoryRefined(context, dirServiceID, principalType, searchQuery, pagingCookie);

			return wrapList(principalList, IDirectoryPrincipal.class);
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	@Override
	public ICertificateManager getCertificateManager() {
		// Creates a new manager bound to this session on each call.
		return new CertificateManager(this);
	}


	/**
	 * Returns the context acquired in init, which policy calls made for this session receive.
	 */
	public IContext getContext() {
		return context;
	}

	public DirectorySystem getDirectorySystem() {
		return dirSystem;
	}

	// remove all pap's of no relevance in terms of integrated system(s) from the lists
	void filterPAPList(IThingIDList papList, IDirectoryPrincipal principal) throws PortalException {

		IDirectoryService service = principal.getDirectoryService();
		if (service != null && service.getType() != IDirectoryService.DIRECTORY_TYPE_DATABASE) {
			String papDatabaseID;

			if (principal.getType() == IDirectoryPrincipal.TYPE_GROUP) {
				papDatabaseID = "pap.group.db";
			} else {
				papDatabaseID = "pap.user.db";
			}

			IThingID papDatabase = (IThingID) PortalSystem.getPortalSystem().acquireURI(papDatabaseID);
			papList.remove(papDatabase);
		}

		if (service != null && service.getType() != IDirectoryService.DIRECTORY_TYPE_LDAP) {
			String papLdapID;

			if (principal.getType() == IDirectoryPrincipal.TYPE_GROUP) {
				papLdapID = "pap.group.ldap";
			} else {
				papLdapID = "pap.user.ldap";
			}

			IThingID papDatabase = (IThingID) PortalSystem.getPortalSystem().acquireURI(papLdapID);
			papList.remove(papDatabase);
		}

		if (principal.getType() == IDirectoryPrincipal.TYPE_ROLE) {
			papList.remove((IThingID) PortalSystem.getPortalSystem().acquireURI("role.ldap.query.provider"));
			papList.remove((IThingID) PortalSystem.getPortalSystem().acquireURI("role.static.provider"));
			papList.remove((IThingID) PortalSystem.getPortalSystem().acquireURI("role.db.provider"));
		}
	}

	/**
	 * Wraps entries in list order. Entries that wrap cannot map become null elements, so the
	 * result has the same size as the input.
	 */
	private <T> List<T> wrapList(IDirPrincipalList list, Class<T> type) throws DirectoryException {
		int size = list.size();

		List<T> result = new ArrayList<T>(size);

		for (int i = 0; i < size; i++) {
			result.add(wrap(list.get(i), type));
		}

		return result;
	}

	/**
	 * Picks the wrapper by the principal's type code: 0 gives DirectoryUser, 1 DirectoryGroup and
	 * 2 DirectoryRole. Null input or any other code yields null. The final cast throws
	 * ClassCastException when the wrapper does not implement the requested type.
	 */
	private <T> T wrap(IDirPrincipal principal, Class<T> type) throws DirectoryException {
		if (principal == null) {
			return null;
		}

		IDirectoryPrincipal value = null;

		try {
			switch (principal.getType()) {
			case 0:
				value = new DirectoryUser(this, principal);
				break;
			case 1:
				value = new DirectoryGroup(this, principal);
				break;
			case 2:
				value = new DirectoryRole(this, principal);
				break;
			}

			if (value == null) {
				return null;
			}

			return type.cast(value);
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * Resolver for the string IDs that callers pass. A null resolution becomes a
	 * DirectoryException carrying the ID, so callers never get a null URI from it. It is static
	 * because it uses no session state.
	 */
	private static IURI acquireURI(String id) throws DirectoryException {
		try {
			IURI uri = PortalSystem.getPortalSystem().acquireURI(id);
			if (uri == null) {
				throw new DirectoryException("005", new Object[] { id });
			}
			return uri;
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}
	
	/**
	 * Sets each service's sort ID to the index of its entry in the validated order, comparing the
	 * thing ID's string form with each entry. Example: for the validated list [S, a, b], service a
	 * gets sort ID 1. A service that matches no entry keeps its previous sort ID.
	 */
	@Override
	public void updateDirectoryServicesOrder(List<String> orderedDirServices) throws DirectoryException {
		orderedDirServices = validateDirServicesOrder(orderedDirServices);
		try {
			IThingIDList list = directorySystem.getDirectoryServices(true);
			for (int i = 0; i < list.size(); i++) {
				IThingID dirServiceThingID = list.getThingID(i);
				for (int k = 0; k < orderedDirServices.size(); k++) {
					String orderedServiceURI = orderedDirServices.get(k);
					if (dirServiceThingID.toString().equals(orderedServiceURI)) {
						dirServiceThingID.getThing().setSortID(k);
						break;
					}
				}
			}
		} 
		catch (Exception e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * Requires a non-empty list that includes the ID of every service listAllDirectoryServices
	 * returns. Extra or repeated entries are not rejected. The first entry whose text contains the
	 * system type name is then moved to the front of a new list, leaving the caller's list
	 * untouched. Example: with S being that entry, [a, S, b] becomes [S, a, b].
	 */
	private List<String> validateDirServicesOrder(List<String> orderedDirServices) throws DirectoryException {
		//Make sure the list is not null and not empty
		if (orderedDirServices == null || orderedDirServices.isEmpty()) {
			throw new DirectoryException("014"); // DirectoryServices List is empty or null
		}

		for (IDirectoryService origDirSvc : listAllDirectoryServices()) {
			if (!orderedDirServices.stream().filter(e -> e.equals(origDirSvc.getID())).findFirst().isPresent()) {
				throw new DirectoryException("013", new Object[] { origDirSvc.getID() }); //Directory Service ID not included in the list specified
			}
		}

		//At this point we can assume that the List<String> orderedDirServices contains all Directory Services
		int systemIdx = 0;
		//Put the System Service always at front of the list
		for (int i=0; i<orderedDirServices.size(); i++) {
			if (orderedDirServices.get(i).contains(IDirectoryService.DIRECTORY_XTYPES.SYSTEM.getTypeName())) {
				systemIdx = i;
				break;
			}
		}

		// If no entry matched, or the match is already first, the caller's list is returned as is.
		if (systemIdx > 0) {
			List<String> newList = new ArrayList<String>(orderedDirServices);
			String systemSvc = newList.remove(systemIdx);
			newList.add(0, systemSvc);
			return newList;
		}
		else { //System Service already in front of list or not found, return original list
			return orderedDirServices;
		}
	}
	
	/**
	 * Rejects IDs that do not resolve, that resolve to something other than a thing ID, or that
	 * the directory system does not return as a service. It then deletes through the thing's own
	 * basic policy under the session context.
	 */
	@Override
	public void deleteDirectoryService(String directoryServiceID) throws DirectoryException {
		try {
			IURI dirServiceThing = PortalSystem.getPortalSystem().acquireURI(directoryServiceID);
			if (dirServiceThing == null || !(dirServiceThing instanceof IThingID)
					|| directorySystem.getDirectoryServiceFromThingID((IThingID) dirServiceThing, true) == null) {
				throw new DirectoryException("015", new Object[] { directoryServiceID });
			}
			IBasicPolicy bp = (IBasicPolicy) bpm.getBizPolicy(dirServiceThing);
			bp.delete(context, dirServiceThing);
		} catch (Exception e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * A null type is rejected before the directory system is asked. dirSubType is passed through
	 * as given.
	 */
	@Override
	public Map<String, Object> getDirectoryServiceDefaultValues(IDirectoryService.DIRECTORY_XTYPES dirType, String dirSubType) throws DirectoryException {
		try {
			if (dirType == null) {
				throw new DirectoryException("016");
			}
			return directorySystem.getDirectoryServiceDefaultValues(dirType.getTypeName(), dirSubType);
		} catch (Exception e) {
			throw new DirectoryException(e);
		}
	}
	/**
	 * With a positive page size and maxResults of -1, the limit becomes Integer.MAX_VALUE; any
	 * other combination passes maxResults unchanged. Example: page size 50 with -1 gives
	 * MAX_VALUE, but page size 0 with -1 passes -1 on. Each role is wrapped as a DirectoryRole
	 * directly, without wrap's type dispatch.
	 */
	@Override
	public List<IDirectoryRole> searchRoles(IDirectoryPagingCookie pagingCookie, int maxResults) throws DirectoryException {
		
		IRoleSystem roleSystem = ((IDirSystem) PortalSystem.getComponentProvider(IDirSystem.class)).getRoleSystem();
		int maxResultsVal = pagingCookie.getPageSize()>0 && maxResults==-1 ? Integer.MAX_VALUE : maxResults; // -1 indicates that paging cookie is to be used on the backend
		try {
			List<IDirRole> dirRoles = roleSystem.lookupRoles(pagingCookie.getPagingCookie(), maxResultsVal);
			return dirRoles.stream().map(dirRole -> new DirectoryRole(this, dirRole)).collect(Collectors.toList());
			} catch (Exception e) {
				throw new DirectoryException(e);
			}
	}

	/**
	 * Re-resolves the service by its name. A null service sends a null ID to the user service, and
	 * so does a name the directory system no longer knows.
	 */
	@Override
	public int getUsersCount(IDirectoryService dirSvc) throws DirectoryException {
		try {
			IThingID dirServiceID = dirSvc != null ? directorySystem.getDirectoryServiceFromName(dirSvc.getName()) : null;
			return userService.getUsersCount(dirServiceID);
		} catch (Exception e) {
			throw new DirectoryException(e);
		}
	}
	
	/**
	 * Queries the named service's query provider directly, without the system policy or the
	 * session context. An unknown service name returns null.
	 */
	@Override
	public IDirectoryPrincipal lookupPrincipalByDN(String principalDN, int type, String dirServiceName) throws DirectoryException {
		try {
			IThingID dirSvc = directorySystem.getDirectoryServiceFromName(dirServiceName);
			if (dirSvc == null) {
				return null;
			}
			return wrap(directorySystem.getDirectoryServiceFromThingID(dirSvc).getDirQueryProvider().lookupByDN(type, principalDN), IDirectoryPrincipal.class);
		} catch (Exception e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * Passes type code 0, the code wrap maps to DirectoryUser, to the named service's query
	 * provider. An unknown service name returns null.
	 */
	@Override
	public IDirectoryPrincipal lookupUserByUUID(String principalUUID, String dirServiceName) throws DirectoryException {
		try {
			IThingID dirSvcId = directorySystem.getDirectoryServiceFromName(dirServiceName);
			if (dirSvcId == null) {
				return null;
			}
			IDirService dirSvc = directorySystem.getDirectoryServiceFromThingID(dirSvcId, true);
			return wrap(dirSvc.getDirQueryProvider().lookupByUUID(0, principalUUID), IDirectoryPrincipal.class);
		} catch (Exception e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * Failures from the GDPR service are rethrown as DirectoryException. The TOTP methods below
	 * let failures propagate unwrapped.
	 */
	@Override
	public void updateGdprConfig(IGdprConfig config) {
		try {
			gdprService.updateConfig(config);
		} catch (Exception e) {
			throw new DirectoryException(e);
		}
	}

	@Override
	public IGdprConfig getGdprConfig() {
		return gdprService.getConfig();
	}

	@Override
	public void updateTotpConfig(ITOTPConfiguration config) {
		totpService.updateConfiguration(config);
	}

	@Override
	public ITOTPConfiguration getTotpConfig() {
		return totpService.getConfiguration();
	}

	/**
	 * Only the provider ID is checked for null. The principal ID is resolved without that check
	 * and passed to the policy as returned.
	 */
	@Override
	public Map<String, TypedAttribute> getTypedAttributes(String papID, String uri) throws DirectoryException {
		try {
			IURI papURI = PortalSystem.getPortalSystem().acquireURI(papID);
			if (papURI == null) {
				throw new DirectoryException("005", new Object[] { papID });
			}
			IURI principalURI = PortalSystem.getPortalSystem().acquireURI(uri);
			IThingID papThingID = (IThingID) papURI;
			return papPolicy.getTypedAttributes(getContext(), principalURI, papThingID);
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/**
	 * Resolves the provider and then the principal through acquireURI, and reads one attribute
	 * value through the provider under the session context.
	 */
	@Override
	public Object getAttribute(String principalID, String papID, String attrName) throws DirectoryException {
		try {
			IURI papURI = acquireURI(papID);
			IURI principalURI = acquireURI(principalID);
			if (papURI == null) {
				throw new DirectoryException("005", new Object[] { papID });
			}
			IThingID papThingID = (IThingID) papURI;
			return papPolicy.getAttribute(context, principalURI, papThingID, attrName);
		}catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}
	
	/**
	 * Writes the key through the given provider only when it is present, and removes it so later
	 * steps in modifyPrincipal do not see it again; the map must be modifiable. A null papThingID
	 * is how modifyPrincipal writes disabled onto the principal itself.
	 */
	public void setAttribute(Map<String, ? extends Object> attributes, String attributeKey, IURI principalURI, IThingID papThingID) throws PortalException {
		if (attributes.containsKey(attributeKey)) {
			Object attrValue = attributes.remove(attributeKey);
			papPolicy.modifyPrincipal(context, principalURI, papThingID, attributeKey, attrValue);
		}		
	}

	
}
