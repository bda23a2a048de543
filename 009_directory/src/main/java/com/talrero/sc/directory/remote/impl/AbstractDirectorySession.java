/*
 * Implements the directory session contract on top of a named-command call, invokeCommand, which
 * subclasses supply for their transport. Each remote operation packs its arguments into a map and
 * runs the command through execOperation or execVoidOperation. It then wraps the returned maps as
 * user, group, role, service or attribute-provider objects bound to this session. When isOnline
 * reports false, or the remote call throws DirectoryUnavailableException, the same request is
 * repeated on an in-process fallback session, which is created on first need and then reused.
 * Paging cookies made remotely are kept in a list until destroyed or released, and several
 * administration methods are stubbed to return null, zero or nothing.
 */
package com.talrero.sc.directory.remote.impl;

import com.talrero.portal.framework.auth.totp.ITOTPConfiguration;
import com.talrero.portal.service.dir.gdpr.IGdprConfig;
import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.DirectorySearchQuery;
import com.talrero.sc.directory.DirectorySystemFactory;
import com.talrero.sc.directory.DirectoryUnavailableException;
import com.talrero.sc.directory.IDirectoryGroup;
import com.talrero.sc.directory.IDirectoryPagingCookie;
import com.talrero.sc.directory.IDirectoryPrincipal;
import com.talrero.sc.directory.IDirectoryPrincipalAttributeProvider;
import com.talrero.sc.directory.IDirectoryRole;
import com.talrero.sc.directory.IDirectoryService;
import com.talrero.sc.directory.IDirectorySession;
import com.talrero.sc.directory.IDirectorySystem;
import com.talrero.sc.directory.IDirectoryUser;
import com.talrero.sc.directory.Transport;
import com.talrero.sc.directory.cert.ICertificateManager;
import com.talrero.sc.directory.remote.cert.impl.CertificateManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractDirectorySession implements IDirectorySession {

	/**
	 * Created lazily by getCertificateManager and bound to this session, so one instance serves
	 * every later call.
	 */
	private ICertificateManager certificateManager;
	
	/**
	 * Holds the cookies returned by the remote branch of createPagingCookie; entries leave only
	 * through destroyPagingCookie or releaseCookies.
	 */
	private List<IDirectoryPagingCookie>		pagingCookies			= new ArrayList<>();

	/**
	 * Source of the per-session view suffix in createPagingCookie, so each cookie this session
	 * requests gets its own view name.
	 */
	private AtomicInteger						counter					= new AtomicInteger(0);
	/**
	 * Resolved once in the constructor; only used to open fallbackSession with the same user.
	 */
	private IDirectorySystem fallbackSystem;
	private IDirectorySession fallbackSession;
	/**
	 * The user this session acts for, also handed to the in-process system when the fallback
	 * session is opened.
	 */
	protected IDirectoryUser directoryUser;
	
	/**
	 * The in-process system is looked up here, but no fallback session is opened yet; that waits
	 * for the first operation that needs it.
	 */
	public AbstractDirectorySession(IDirectoryUser directoryUser) {
		this.directoryUser = directoryUser;
		fallbackSystem = DirectorySystemFactory.getDirectorySystem(Transport.INPROC);
	}
	
	/**
	 * Opens the in-process session with the same directoryUser on first call and returns the same
	 * instance afterwards. close() shuts it down, but only if it was ever created.
	 */
	public IDirectorySession getFallbackSession() throws DirectoryException {
		if (fallbackSession == null) {
			fallbackSession = fallbackSystem.createSession(directoryUser);
		}
		return fallbackSession;
	}

	/**
	 * Opens the connection to the remote side. This base has no connection of its own; the
	 * transports that need one override it.
	 */
	protected void establishConnection() throws DirectoryException {
	}
	
	/**
	 * Closes only the fallback session, and only when one was opened; a session that never fell
	 * back has nothing to close here.
	 */
	@Override
	public void close() {
		if (fallbackSession != null) {
			fallbackSession.close();
		}
	}

	/**
	 * Sends the named command with its argument map and returns the reply as clz. Throwing
	 * DirectoryUnavailableException is the signal execOperation and execVoidOperation use to
	 * switch to the fallback session. The callers here read a null reply as "not found" or "no
	 * result".
	 */
	public abstract <T> T invokeCommand(String commandName, Map<String, Object> arguments, Class<T> clz) throws DirectoryException, DirectoryUnavailableException;
	
	/**
	 * Runs the remote callable unless isOnline is false, in which case only the fallback runs. The
	 * fallback is also used if the remote callable throws DirectoryUnavailableException. Any other
	 * failure, from either branch, reaches the outer catch: a DirectoryException is rethrown
	 * unchanged and anything else is wrapped in a new DirectoryException, so callers only ever see
	 * that type.
	 */
	private <T> T execOperation(Callable<T> callable, Callable<T> fallback) throws DirectoryException {
		try {
			if (!isOnline()) {
				return fallback.call();
			}
			try {
				return callable.call();
			} catch (DirectoryUnavailableException e) {
				return fallback.call();
			}
		} catch (Exception e) {
			if (e instanceof DirectoryException) {
				throw (DirectoryException)e;
			} else {
				throw new DirectoryException(e);
			}
		}
	}

	/**
	 * Same routing as execOperation for operations with no result, with Runnable in place of
	 * Callable: offline or unavailable goes to the fallback, and other exceptions are rethrown or
	 * wrapped as DirectoryException.
	 */
	private void execVoidOperation(Runnable runnable, Runnable fallback) throws DirectoryException {
		try {
			if (!isOnline()) {
				fallback.run();
				return ;
			}
			try {
				runnable.run();
			} catch (DirectoryUnavailableException e) {
				fallback.run();
			}
		} catch (Exception e) {
			if (e instanceof DirectoryException) {
				throw (DirectoryException)e;
			} else {
				throw new DirectoryException(e);
			}
		}
	}

	/**
	 * Each map in the reply becomes one DirectoryService in reply order.
	 */
	@Override
	public List<IDirectoryService> listDirectoryServices() throws DirectoryException {
		return execOperation(
			() -> {
				List<Map<String, Object>> listOfMap = invokeCommand("listdirectoryservicesex", Collections.emptyMap(), List.class);
				List<IDirectoryService> servicesList = new ArrayList<>();
				for (Map<String, Object> map : listOfMap) {
					IDirectoryService s = new DirectoryService(this, map);
					servicesList.add(s);
				}
				return servicesList;
			},
			() -> getFallbackSession().listDirectoryServices()
		);
	}

	/**
	 * Returns exactly what listDirectoryServices returns, including its fallback behaviour.
	 */
	@Override
	public List<IDirectoryService> listAllDirectoryServices() throws DirectoryException {
		return listDirectoryServices();
	}

	/**
	 * The ID is sent as the service URI; a null reply gives null rather than an error.
	 */
	@Override
	public IDirectoryService getDirectoryService(String directoryServiceID) throws DirectoryException {
		return execOperation(
			() -> {
				Map<String, Object> args = new HashMap<>();
				args.put("serviceUri", directoryServiceID);
				Map<String, Object> map = invokeCommand("lookupdirectoryservicebyuri", args, Map.class);
				if (map == null) {
					return null;
				}
				IDirectoryService s = new DirectoryService(this, map);
				return s;
			},
			() -> getFallbackSession().getDirectoryService(directoryServiceID)
		);
	}

	/**
	 * The wrapper class follows the caller's principalType, not the reply. For example, TYPE_GROUP
	 * with a non-null reply yields a DirectoryGroup. A type matching none of user, group or role
	 * returns null even though the remote side answered.
	 */
	@Override
	public IDirectoryPrincipal lookupPrincipalByName(String principalName, int principalType) throws DirectoryException {
		return execOperation(
			() -> {
				Map<String, Object> args = new HashMap<>();
				args.put("principalName", principalName);
				args.put("type", principalType);
				Map<String, Object> map = invokeCommand("lookupprincipalbyname", args, Map.class);
				if (map == null) {
					return null;
				}
				IDirectoryPrincipal p = null;
				if (IDirectoryPrincipal.TYPE_USER == principalType) {
					p = new DirectoryUser(this, map);
				} else if (IDirectoryPrincipal.TYPE_GROUP == principalType) {
					p = new DirectoryGroup(this, map);
				} else if (IDirectoryPrincipal.TYPE_ROLE == principalType) {
					p = new DirectoryRole(this, map);
				}
				return p;
			},
			() -> getFallbackSession().lookupPrincipalByName(principalName, principalType)
		);
	}

	/**
	 * Sends the DN under the principalID key and picks the wrapper from the caller's type, as in
	 * lookupPrincipalByName.
	 */
	@Override
	public IDirectoryPrincipal lookupPrincipalByDN(String principalDN, int principalType) throws DirectoryException {
		return execOperation(
			() -> {
				Map<String, Object> args = new HashMap<>();
				args.put("principalID", principalDN);
				args.put("type", principalType);
				Map<String, Object> map = invokeCommand("lookupprincipalbydn", args, Map.class);
				if (map == null) {
					return null;
				}
				IDirectoryPrincipal p = null;
				if (IDirectoryPrincipal.TYPE_USER == principalType) {
					p = new DirectoryUser(this, map);
				} else if (IDirectoryPrincipal.TYPE_GROUP == principalType) {
					p = new DirectoryGroup(this, map);
				} else if (IDirectoryPrincipal.TYPE_ROLE == principalType) {
					p = new DirectoryRole(this, map);
				}
				return p;
			},
			() -> getFallbackSession().lookupPrincipalByDN(principalDN, principalType)
		);
	}

	/**
	 * Delegates to the two-argument form, so dirServiceName plays no part in the lookup.
	 */
	@Override
	public IDirectoryPrincipal lookupPrincipalByDN(String principalDN, int type, String dirServiceName) throws DirectoryException {
		return lookupPrincipalByDN(principalDN, type);
	}

	/**
	 * Here the type is unknown to the caller, so it is read from the reply's principalType, which
	 * must be present as an integer; the wrapper is chosen from that value.
	 */
	@Override
	public IDirectoryPrincipal lookupPrincipalByID(String principalID) throws DirectoryException {
		return execOperation(
			() -> {
				Map<String, Object> args = new HashMap<>();
				args.put("principalUri", principalID);
				Map<String, Object> map = invokeCommand("lookupprincipalbyuri", args, Map.class);
				if (map == null) {
					return null;
				}
				IDirectoryPrincipal p = null;
				int principalType = (int)map.get("principalType");
				if (IDirectoryPrincipal.TYPE_USER == principalType) {
					p = new DirectoryUser(this, map);
				} else if (IDirectoryPrincipal.TYPE_GROUP == principalType) {
					p = new DirectoryGroup(this, map);
				} else if (IDirectoryPrincipal.TYPE_ROLE == principalType) {
					p = new DirectoryRole(this, map);
				}
				return p;
			},
			() -> getFallbackSession().lookupPrincipalByID(principalID)
		);
	}

	/**
	 * Same reply handling as lookupPrincipalByID: the principal type comes from the returned map,
	 * not from the caller.
	 */
	@Override
	public IDirectoryPrincipal lookupPrincipalByAlias(String principalAlias) throws DirectoryException {
		return execOperation(
			() -> {
				Map<String, Object> args = new HashMap<>();
				args.put("alias", principalAlias);
				Map<String, Object> map = invokeCommand("lookupprincipalbyalias", args, Map.class);
				if (map == null) {
					return null;
				}
				IDirectoryPrincipal p = null;
				int principalType = (int)map.get("principalType");
				if (IDirectoryPrincipal.TYPE_USER == principalType) {
					p = new DirectoryUser(this, map);
				} else if (IDirectoryPrincipal.TYPE_GROUP == principalType) {
					p = new DirectoryGroup(this, map);
				} else if (IDirectoryPrincipal.TYPE_ROLE == principalType) {
					p = new DirectoryRole(this, map);
				}
				return p;
			},
			() -> getFallbackSession().lookupPrincipalByAlias(principalAlias)
		);
	}

	/**
	 * The view name is built before the remote call, so the counter advances even when the call
	 * fails or returns null. For example, the first three calls on a session request views cds_0,
	 * cds_1 and cds_2. Every request starts at 1 with reset set, and only a non-null reply is
	 * wrapped and added to pagingCookies.
	 */
	@Override
	public IDirectoryPagingCookie createPagingCookie(String directoryServiceID) throws DirectoryException {
		return execOperation(
			() -> {
				Map<String, Object> args = new HashMap<>();
				args.put("resourceURI", directoryServiceID);
				args.put("start", 1);
				args.put("view", "cds_" + counter.getAndIncrement());
				args.put("reset", true);
				
				Map<String, Object> map = invokeCommand("getpagingcookie", args, Map.class);
				
				if (map == null) {
					return null;
				}
				
				IDirectoryPagingCookie cookie = new DirectoryPagingCookie(map);
				pagingCookies.add(cookie);
				
				return cookie;
			},
			() -> getFallbackSession().createPagingCookie(directoryServiceID)
		);
	}

	/**
	 * Only drops the cookie from the local list; no command is sent to the remote side.
	 */
	@Override
	public void destroyPagingCookie(IDirectoryPagingCookie directoryPagingCookie) {
		pagingCookies.remove(directoryPagingCookie);
	}

	/**
	 * The remote branch needs a DirectoryPagingCookie to read its view. Any other cookie type
	 * fails the cast, and that failure surfaces as a DirectoryException. Start, page size, sort
	 * and direction come from the cookie, with getOrderAtoZ true mapping to "ascending". The query
	 * travels as JSON, and each reply entry is wrapped according to its own principalType.
	 */
	@Override
	public List<IDirectoryPrincipal> searchDirectory(String directoryServiceID, int principalType,
			DirectorySearchQuery query, IDirectoryPagingCookie directoryPagingCookie) throws DirectoryException {
		return execOperation(
			() -> {
				Map<String, Object> args = new HashMap<>();
				args.put("resourceURI", directoryServiceID);
				args.put("view", ((DirectoryPagingCookie)directoryPagingCookie).getView());
				args.put("start", directoryPagingCookie.getStart());
				args.put("pageSize", directoryPagingCookie.getPageSize());
				args.put("sort", directoryPagingCookie.getSort());
				if (directoryPagingCookie.getOrderAtoZ())
					args.put("order", "ascending");
				else
					args.put("order", "descending");
				args.put("dirServiceID", directoryServiceID);
				args.put("type", principalType);
				args.put("searchQueryJson", query.toJson());

				List<Map<String, Object>> listOfMap = invokeCommand("setpagingandsearchdirectoryrefined", args, List.class);
				if (listOfMap == null) {
					return null;
				}

				List<IDirectoryPrincipal> principalsList = new ArrayList<>();
				for (Map<String, Object> map : listOfMap) {
					int type = (Integer)map.get("principalType");
					IDirectoryPrincipal p = null;
					if (IDirectoryPrincipal.TYPE_USER == type) {
						p = new DirectoryUser(this, map);
					} else if (IDirectoryPrincipal.TYPE_GROUP == type) {
						p = new DirectoryGroup(this, map);
					} else if (IDirectoryPrincipal.TYPE_ROLE == type) {
						p = new DirectoryRole(this, map);
					}
					principalsList.add(p);
				}
				return principalsList;
			},
			// A cookie made by the fallback pages on; a remote cookie means nothing in process, so a fresh one is used.
			() -> getFallbackSession().searchDirectory(directoryServiceID, principalType, query,
					directoryPagingCookie instanceof DirectoryPagingCookie ? getFallbackSession().createPagingCookie(directoryServiceID) : directoryPagingCookie)
		);
	}

	/**
	 * Every map in the reply is taken as a role; no type check is made on the entries.
	 */
	@Override
	public List<IDirectoryRole> listRoles() throws DirectoryException {
		return execOperation(
			() -> {
				List<Map<String, Object>> listOfMap = invokeCommand("listroleprincipals", Collections.emptyMap(), List.class);
				List<IDirectoryRole> rolesList = new ArrayList<>();
				for (Map<String, Object> map : listOfMap) {
					IDirectoryRole r = new DirectoryRole(this, map);
					rolesList.add(r);
				}
				return rolesList;
			},
			() -> getFallbackSession().listRoles()
		);
	}

	/**
	 * Checked at the start of every operation routed through execOperation or execVoidOperation,
	 * and by getAllAttributes and the int form of createRole. False sends the call straight to the
	 * fallback session without trying the remote side.
	 */
	public abstract boolean isOnline();
	
	/**
	 * Impersonation is always sent as false. A reply whose principalType is not TYPE_USER yields
	 * null, the same as a null reply, so callers cannot tell a non-user answer from a failed
	 * login.
	 */
	@Override
	public IDirectoryUser authenticateUser(String username, String password) throws DirectoryException {
		return execOperation(
			() -> {
				Map<String, Object> args = new HashMap<>();
				args.put("userid", username);
				args.put("password", password);
				args.put("impersonate", Boolean.FALSE);
				Map<String, Object> map = invokeCommand("authenticateuser", args, Map.class);
				if (map == null) {
					return null;
				}
				int principalType = (int)map.get("principalType");
				IDirectoryUser p = null;
				if (IDirectoryPrincipal.TYPE_USER == principalType) {
					p = new DirectoryUser(this, map);
				}
				return p;
			},
			() -> getFallbackSession().authenticateUser(username, password)
		);
	}

	/**
	 * The requested principal type goes to the remote side as a filter, and each returned map
	 * becomes one provider object.
	 */
	@Override
	public List<IDirectoryPrincipalAttributeProvider> listAttributeProviders(int principalType)
			throws DirectoryException {
		return execOperation(
			() -> {
				Map<String, Object> args = new HashMap<>();
				args.put("principalType", principalType);
				List<Map<String, Object>> listOfMap = invokeCommand("listprincipalattributeprovidersinfo", args, List.class);
				List<IDirectoryPrincipalAttributeProvider> providerList = new ArrayList<>();
				for (Map<String, Object> map : listOfMap) {
					IDirectoryPrincipalAttributeProvider s = new DirectoryPrincipalAttributeProvider(this, map);
					providerList.add(s);
				}
				return providerList;
			},
			() -> getFallbackSession().listAttributeProviders(principalType)
		);
	}

	/**
	 * A null reply yields null rather than an exception.
	 */
	@Override
	public IDirectoryPrincipalAttributeProvider getAttributeProvider(String attributeProviderID)
			throws DirectoryException {
		return execOperation(
			() -> {
				Map<String, Object> args = new HashMap<>();
				args.put("attributeProviderID", attributeProviderID);
				Map<String, Object> map = invokeCommand("getprincipalattributeprovider", args, Map.class);
				if (map != null) {
					IDirectoryPrincipalAttributeProvider s = new DirectoryPrincipalAttributeProvider(this, map);
					return s;
				}
				return null;
			},
			() -> getFallbackSession().getAttributeProvider(attributeProviderID)
		);
	}

	/**
	 * The remote list is returned as sent, without copying or element checks.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<String> getAttributeNames(String principalID, String principalAttributeProviderID)
			throws DirectoryException {
		return execOperation(
			() -> {
				Map<String, Object> args = new HashMap<>();
				args.put("principalUri", principalID);
				args.put("principalAttributeProviderID", principalAttributeProviderID);
				List<String> attrNames = invokeCommand("getattributenames", args, List.class);
				return attrNames;
			},
			() -> getFallbackSession().getAttributeNames(principalID, principalAttributeProviderID)
		);
	}

	/**
	 * The Locale object itself is placed in the argument map; how it is encoded depends on the
	 * subclass's invokeCommand.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<String> getAttributeTitles(String principalID, String principalAttributeProviderID, Locale locale)
			throws DirectoryException {
		return execOperation(
			() -> {
				Map<String, Object> args = new HashMap<>();
				args.put("principalUri", principalID);
				args.put("principalAttributeProviderID", principalAttributeProviderID);
				args.put("locale", locale);
				List<String> attrTitles = invokeCommand("getattributetitles", args, List.class);
				return attrTitles;
			},
			() -> getFallbackSession().getAttributeTitles(principalID, principalAttributeProviderID, locale)
		);
	}

	/**
	 * Fetches the typed attribute and returns only its nested extendedTypeInfo map. The result is
	 * null both when the attribute is missing and when it has no such entry.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getAttributeExtendedInfo(String principalID, String principalAttributeProviderID,
			String attributeName) throws DirectoryException {
		return execOperation(
			() -> {
				Map<String, Object> args = new HashMap<>();
				args.put("principalUri", principalID);
				args.put("principalAttributeProviderID", principalAttributeProviderID);
				args.put("attrName", attributeName);
				Map<String, Object> map = invokeCommand("gettypedattribute", args, Map.class);
				if (map == null) {
					return null;
				}
				if (map.containsKey("extendedTypeInfo")) {
					Map<String, Object> attrExtraInfo = (Map<String, Object>)map.get("extendedTypeInfo"); 
					return attrExtraInfo;
				}
				return null;
			},
			() -> getFallbackSession().getAttributeExtendedInfo(principalID, principalAttributeProviderID, attributeName)
		);
	}

	
	/**
	 * Bypasses the fallback path entirely: offline, or on a DirectoryException or
	 * DirectoryUnavailableException, it returns an empty map. The fallback session is never
	 * consulted. A null reply is passed back as null.
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> getAllAttributes(String principalID) {
		if (!isOnline())
			return Collections.emptyMap();
		
		Map<String, Object> args = new HashMap<>();
		args.put("principalURI", principalID);
		
		try {
			return invokeCommand("getallattributes", args, Map.class);
		} catch (DirectoryException | DirectoryUnavailableException e) {
			return Collections.emptyMap();
		}
	}

	/**
	 * The returned principal's class comes from the reply's principalType, not the requested type,
	 * so the remote side has the final say.
	 */
	@Override
	public IDirectoryPrincipal createPrincipal(String directoryServiceID, int principalType, String name, Map properties) throws DirectoryException {
		return execOperation(
			() -> {
				Map<String, Object> args = new HashMap<>();
				args.put("dirServiceID", directoryServiceID);
				args.put("type", principalType);
				args.put("uid", name);
				args.put("principalProps", properties);
				Map<String, Object> map = invokeCommand("createprincipal", args, Map.class);
				if (map == null) {
					return null;
				}
				int type = (int)map.get("principalType");
				IDirectoryPrincipal p = null;
				if (IDirectoryPrincipal.TYPE_USER == type) {
					p = new DirectoryUser(this, map);
				} else if (IDirectoryPrincipal.TYPE_GROUP == type) {
					p = new DirectoryGroup(this, map);
				} else if (IDirectoryPrincipal.TYPE_ROLE == type) {
					p = new DirectoryRole(this, map);
				}
				return p;
			},
			() -> getFallbackSession().createPrincipal(directoryServiceID, principalType, name, properties)
		);
	}

	/**
	 * The online check comes before the type mapping, so when offline even an unrecognised
	 * roleType goes to the fallback instead of raising IllegalArgumentException. Online, the three
	 * known types map to provider aliases, and the alias is passed to the string form.
	 */
	@Deprecated
	@Override
	public IDirectoryRole createRole(int roleType, String name, Map<String, ?> properties) throws DirectoryException {
		if (!isOnline())
				return getFallbackSession().createRole(roleType, name, properties);
		
		String roleAlias = null;
		
		if (roleType == IDirectoryRole.ROLE_TYPE_STATIC) {
			roleAlias = "role.static.provider";
		} else if (roleType == IDirectoryRole.ROLE_TYPE_LDAP_QUERY) {
			roleAlias = "role.ldap.query.provider";
		} else if (roleType == IDirectoryRole.ROLE_TYPE_DATABASE_QUERY) {
			roleAlias = "role.db.provider";
		}
		
		if (roleAlias == null || roleAlias.length() == 0)
			throw new IllegalArgumentException("unknown role type");
		
		return createRole(roleAlias, name, properties);
	}

	/**
	 * The role-type string is sent in the dirServiceID slot of a createprincipal command fixed to
	 * TYPE_ROLE. A reply of any other principal type yields null.
	 */
	@Override
	public IDirectoryRole createRole(String roleType, String name, Map<String, ?> properties) throws DirectoryException {
		return execOperation(
			() -> {
				Map<String, Object> args = new HashMap<>();
				args.put("dirServiceID", roleType);
				args.put("type", IDirectoryPrincipal.TYPE_ROLE);
				args.put("uid", name);
				args.put("principalProps", properties);
				Map<String, Object> map = invokeCommand("createprincipal", args, Map.class);
				if (map == null) {
					return null;
				}
				int type = (int)map.get("principalType");
				IDirectoryRole p = null;
				if (IDirectoryPrincipal.TYPE_ROLE == type) {
					p = new DirectoryRole(this, map);
				}
				return p;
			},
			() -> getFallbackSession().createRole(roleType, name, properties)
		);
	}
	
	/**
	 * The existence check is itself a full lookupPrincipalByID with its own fallback routing. A
	 * principal that cannot be found makes the call return quietly without sending
	 * deleteprincipal.
	 */
	@Override
	public void deletePrincipal(String principalID) throws DirectoryException {
		execVoidOperation(
			() -> {
				IDirectoryPrincipal p = lookupPrincipalByID(principalID);
				if (p == null) {
					return ;
				}
				Map<String, Object> args = new HashMap<>();
				args.put("principalURI", principalID);
				invokeCommand("deleteprincipal", args, String.class);
			},
			() -> getFallbackSession().deletePrincipal(principalID)
		);
	}

	/**
	 * The command's String reply is discarded; success is judged only by the absence of an
	 * exception.
	 */
	@Override
	public void addPrincipalToGroup(String principalID, String groupID) throws DirectoryException {
		execVoidOperation(
			() -> {
				Map<String, Object> args = new HashMap<>();
				args.put("principalURI", principalID);
				args.put("groupURI", groupID);
				invokeCommand("addprincipaltogroup", args, String.class);
			},
			() -> getFallbackSession().addPrincipalToGroup(principalID, groupID)
		);
	}

	/**
	 * Like addPrincipalToGroup, but sends the role URI; the reply is ignored.
	 */
	@Override
	public void addPrincipalToRole(String principalID, String roleID) throws DirectoryException {
		execVoidOperation(
			() -> {
				Map<String, Object> args = new HashMap<>();
				args.put("principalURI", principalID);
				args.put("roleURI", roleID);
				invokeCommand("addprincipaltorole", args, String.class);
			},
			() -> getFallbackSession().addPrincipalToRole(principalID, roleID)
		);
	}

	/**
	 * Undoes addPrincipalToGroup with the same argument keys; the reply is ignored.
	 */
	@Override
	public void removePrincipalFromGroup(String principalID, String groupID) throws DirectoryException {
		execVoidOperation(
			() -> {
				Map<String, Object> args = new HashMap<>();
				args.put("principalURI", principalID);
				args.put("groupURI", groupID);
				invokeCommand("removeprincipalfromgroup", args, String.class);
			},
			() -> getFallbackSession().removePrincipalFromGroup(principalID, groupID)
		);
	}

	/**
	 * Undoes addPrincipalToRole with the same argument keys; the reply is ignored.
	 */
	@Override
	public void removePrincipalFromRole(String principalID, String roleID) throws DirectoryException {
		execVoidOperation(
			() -> {
				Map<String, Object> args = new HashMap<>();
				args.put("principalURI", principalID);
				args.put("roleURI", roleID);
				invokeCommand("removeprincipalfromrole", args, String.class);
			},
			() -> getFallbackSession().removePrincipalFromRole(principalID, roleID)
		);
	}

	/**
	 * A null reply becomes an empty list, so callers always get a list from the remote branch.
	 */
	@Override
	public List<IDirectoryGroup> getGroupMembership(String principalID) throws DirectoryException {
		return execOperation(
			() -> {
				Map<String, Object> args = new HashMap<>();
				args.put("principalURI", principalID);
				List<Map<String, Object>> listOfMap = invokeCommand("getgroupmembership", args, List.class);
				List<IDirectoryGroup> groups = new ArrayList<>();
				if (listOfMap != null) {
					for (Map<String, Object> map : listOfMap) {
						IDirectoryGroup r = new DirectoryGroup(this, map);
						groups.add(r);
					}
				}
				return groups;
			},
			() -> getFallbackSession().getGroupMembership(principalID)
		);
	}

	/**
	 * Same shape as getGroupMembership: a null reply gives an empty list, and each entry is
	 * wrapped as a role.
	 */
	@Override
	public List<IDirectoryRole> getRoleMembership(String principalID) throws DirectoryException {
		return execOperation(
			() -> {
				Map<String, Object> args = new HashMap<>();
				args.put("principalURI", principalID);
				List<Map<String, Object>> listOfMap = invokeCommand("getrolemembership", args, List.class);
				List<IDirectoryRole> roles = new ArrayList<>();
				if (listOfMap != null) {
					for (Map<String, Object> map : listOfMap) {
						IDirectoryRole r = new DirectoryRole(this, map);
						roles.add(r);
					}
				}
				return roles;
			},
			() -> getFallbackSession().getRoleMembership(principalID)
		);
	}

	/**
	 * Mixed membership: each entry is wrapped by its own principalType. Entries of any other type
	 * are skipped, so the result can be shorter than the reply.
	 */
	@Override
	public List<IDirectoryPrincipal> getMembers(String principalID) throws DirectoryException {
		return execOperation(
			() -> {
				Map<String, Object> args = new HashMap<>();
				args.put("principalURI", principalID);
				List<Map<String, Object>> listOfMap = invokeCommand("getmembers", args, List.class);
				List<IDirectoryPrincipal> members = new ArrayList<>();
				if (listOfMap != null) {
					for (Map<String, Object> map : listOfMap) {
						IDirectoryPrincipal p = null;
						int principalType = (int)map.get("principalType");
						if (IDirectoryPrincipal.TYPE_USER == principalType) {
							p = new DirectoryUser(this, map);
						} else if (IDirectoryPrincipal.TYPE_GROUP == principalType) {
							p = new DirectoryGroup(this, map);
						} else if (IDirectoryPrincipal.TYPE_ROLE == principalType) {
							p = new DirectoryRole(this, map);
						}
						if (p != null) {
							members.add(p);
						}
					}
				}
				return members;
			},
			() -> getFallbackSession().getMembers(principalID)
		);
	}

	/**
	 * The attribute map is sent as one argument under attrMap; the reply is ignored.
	 */
	@Override
	public void modifyPrincipal(String principalID, Map<String, ? extends Object> attributes) throws DirectoryException {
		execVoidOperation(
			() -> {
				Map<String, Object> args = new HashMap<>();
				args.put("principalURI", principalID);
				args.put("attrMap", attributes);
				invokeCommand("modifyprincipalattrs", args, String.class);
			},
			() -> getFallbackSession().modifyPrincipal(principalID, attributes)
		);
	}

	/**
	 * Empties the local cookie list without informing the remote side, in the same way as
	 * destroyPagingCookie.
	 */
	public void releaseCookies() {
		pagingCookies.clear();
	}

	@Override
	public ICertificateManager getCertificateManager() {
		if (certificateManager == null) {
			certificateManager = new CertificateManager(this);
		}
		return certificateManager;
	}

	/**
	 * These administration methods never reach the remote side or the fallback session, even when
	 * offline. Callers get null here and from the other stubs that return an object.
	 */
	@Override
	public IDirectoryPrincipal lookupUserByUUID(String principalUUID, String dirServiceName) throws DirectoryException {
		return null; // Don't implement it on remote sessions
	}

	@Override
	public List<IDirectoryRole> searchRoles(IDirectoryPagingCookie pagingCookie, int maxResults) throws DirectoryException {
		return null; // Don't implement it on remote sessions
	}

	@Override
	public IDirectoryService createDirectoryService(String name, IDirectoryService.DIRECTORY_XTYPES type, Map<String, Object> properties) throws DirectoryException {
		return null; // Don't implement it on remote sessions
	}

	@Override
	public IDirectoryService updateDirectoryService(String directoryServiceID, Map<String, Object> properties) throws DirectoryException {
		return null; // Don't implement it on remote sessions
	}

	@Override
	public void updateDirectoryServicesOrder(List<String> orderedDirServices) throws DirectoryException {
		// Don't implement it on remote sessions
	}

	@Override
	public void deleteDirectoryService(String directoryServiceID) throws DirectoryException {
		// Don't implement it on remote sessions
	}

	@Override
	public Map<String, Object> getDirectoryServiceDefaultValues(IDirectoryService.DIRECTORY_XTYPES type, String dirSubType) throws DirectoryException {
		return null; // Don't implement it on remote sessions
	}

	/**
	 * Always 0, whatever service is passed, so a zero count from this session does not mean the
	 * service has no users.
	 */
	@Override
	public int getUsersCount(IDirectoryService dirSvc) throws DirectoryException {
		return 0; // Don't implement it on remote sessions
	}

	@Override
	public IDirectoryService getDirectoryServiceByName(String directoryServiceID) throws DirectoryException {
		return null; // Don't implement it on remote sessions
	}

	/**
	 * Callers must handle a null configuration from this session; the matching update below has no
	 * effect.
	 */
	@Override
	public IGdprConfig getGdprConfig() {
		return null; // Don't implement it on remote sessions
	}

	@Override
	public void updateGdprConfig(IGdprConfig config) {
		// Don't implement it on remote sessions
	}

	/**
	 * Returns null like the GDPR getter, and updateTotpConfig below likewise does nothing.
	 */
	@Override
	public ITOTPConfiguration getTotpConfig() {
		return null; // Don't implement it on remote sessions
	}

	@Override
	public void updateTotpConfig(ITOTPConfiguration config) {
		// Don't implement it on remote sessions
	}
}
