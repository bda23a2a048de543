/*
 * Exposes a directory role through the directory API on top of DirectoryPrincipal. The role's
 * provider ID drives everything. getRoleType and getRoleTypeAlias classify it against three
 * provider URIs, and getAllAttributes uses the alias to choose extra attribute names. Both
 * attribute methods read values through getRoleAttribute, which goes from the role to its
 * provider's storage thing and reads a property from that thing's view under the session context.
 */
package com.talrero.sc.directory.impl;

import com.talrero.portal.PortalException;
import com.talrero.portal.bizPolicy.biz.IBizPolicyManager;
import com.talrero.portal.bizPolicy.biz.meta.IBasicPolicy;
import com.talrero.portal.mech.IMechanicsManager;
import com.talrero.portal.mech.alias.IAliasMechanics;
import com.talrero.portal.service.cache.caches.IAliasKey;
import com.talrero.portal.service.dir.IDirPrincipal;
import com.talrero.portal.service.dir.IDirRole;
import com.talrero.portal.service.dir.IDirSystem;
import com.talrero.portal.service.dir.IRoleProvider;
import com.talrero.portal.service.dir.IRoleSystem;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.view.IView;
import com.talrero.portal.system.PortalSystem;
import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.IDirectoryRole;
import com.talrero.sc.directory.IDirectoryService;

import java.util.Collection;
import java.util.Map;

public class DirectoryRole extends DirectoryPrincipal implements IDirectoryRole {

    public DirectoryRole(DirectorySession session, IDirPrincipal prin) {
        super(session, prin);
    }

	@Override
    public IDirectoryService getDirectoryService()
        throws DirectoryException {
        return null;
    }

	/**
	 * Tests the static, database and LDAP-query provider URIs in that order and returns the fixed
	 * code of the first match, or 0 when none matches.
	 */
	@Override
	@Deprecated
    public int getRoleType()
        throws DirectoryException {

        try {
            IDirRole role = (IDirRole) principal;
            IThingID roleProviderID = role.getRoleProviderID();
            if (roleProviderID.equals(PortalSystem.getPortalSystem().acquireURI("role.static.provider"))) {
                return 1;
            }
            if (roleProviderID.equals(PortalSystem.getPortalSystem().acquireURI("role.db.provider"))) {
                return 3;
            }
			if (roleProviderID.equals(PortalSystem.getPortalSystem().acquireURI("role.ldap.query.provider"))) {
                return 2;
            }

        } catch (PortalException e) {

            throw new DirectoryException(e);
        }
        return 0;
    }

	/**
	 * The three known providers return their alias directly. Any other provider is resolved
	 * through the alias mechanics, giving null when the mechanics manager, the alias mechanics or
	 * every alias key is missing.
	 */
	@Override
	public String getRoleTypeAlias()
		throws DirectoryException {

		try {
			IDirRole role = (IDirRole)principal;
			IThingID roleProviderID = role.getRoleProviderID();
			if (roleProviderID.equals(PortalSystem.getPortalSystem().acquireURI("role.static.provider"))) {
				return "role.static.provider";
			}
			if (roleProviderID.equals(PortalSystem.getPortalSystem().acquireURI("role.db.provider"))) {
				return "role.db.provider";
			}
			if (roleProviderID.equals(PortalSystem.getPortalSystem().acquireURI("role.ldap.query.provider"))) {
				return "role.ldap.query.provider";
			}

			IMechanicsManager mm = (IMechanicsManager) PortalSystem.getComponentProvider(IMechanicsManager.class);
			if (mm == null)
				return null;

			IAliasMechanics mech = (IAliasMechanics) mm.getMechanics("alias");
			if (mech == null)
				return null;

			Collection<IAliasKey> aliasKeys = mech.lookupAliasKeys (roleProviderID);
			if (null==aliasKeys||aliasKeys.isEmpty())
				return null;

			// When the provider has several alias keys, the one the collection's iterator yields
			// first is used.
			IAliasKey aliasKey = aliasKeys.iterator().next();
			return aliasKey.getKeyName();

		} catch (PortalException e) {

			throw new DirectoryException(e);

		}

	}

	/**
	 * A non-null property from the role's view wins, and the base principal lookup runs only when
	 * it is null. Any exception, runtime ones included, becomes a DirectoryException.
	 */
	@Override
    public Object getAttribute(String attributeName)
            throws DirectoryException {
        try{
            Object result = getRoleAttribute(attributeName);
            if (result == null) {
                result = super.getAttribute(attributeName);
            }
            return result;
        } catch (Exception e) {
            throw new DirectoryException(e);
        }
    }

	/**
	 * Adds a fixed set of names per provider alias; for example, a database role gains datasource,
	 * queryGroup and queryUser. The rule-provider alias can only come from the alias-mechanics
	 * fallback in getRoleTypeAlias.
	 */
	@Override
    public Map<String, Object> getAllAttributes() throws DirectoryException {
        try{
            Map<String, Object> result = super.getAllAttributes();
            String roleType = getRoleTypeAlias();
            if ("role.db.provider".equals(roleType)) {
                addAttribute(result, "datasource");
                addAttribute(result, "queryGroup");
                addAttribute(result, "queryUser");
            } else if ("role.ldap.query.provider".equals(roleType)) {
                addAttribute(result, "isSimpleQuery");
                addAttribute(result, "ldapDirServiceID");
                addAttribute(result, "principalType");
                addAttribute(result, "ldapQuery");
            } else if ("role.rule.provider".equals(roleType)) {
				addAttribute(result, "doAndQuery");
				addAttribute(result, "domainNameExpression");
				addAttribute(result, "groupDnExpression");
				addAttribute(result, "userAttributeExpressions");
				addAttribute(result, "userDnExpression");
				addAttribute(result, "parentResourceID");
				addAttribute(result, "requestHeaderExpressions");
				addAttribute(result, "resourceType");
				addAttribute(result, "resourceProperty");
			}
            return result;
        } catch (Exception e) {
            throw new DirectoryException(e);
        }
    }

    /**
     * Skips null values; a non-null value replaces any base entry of the same name.
     */
    private void addAttribute(Map<String, Object> attributes, String attributeName) throws Exception {
        Object result = getRoleAttribute(attributeName);
        if (result != null) {
            attributes.put(attributeName, result);
        }
    }

    /**
     * Goes from the role's provider to the thing that stores the role's implementation, then reads
     * the property from the view that thing's business policy builds for the session context.
     * Nothing is cached, so each call repeats the whole chain.
     */
    private Object getRoleAttribute(String attributeName) throws Exception {
        IDirRole dirRole = (IDirRole)principal;
        IDirSystem dirSystem = (IDirSystem)PortalSystem.getComponentProvider(IDirSystem.class);
        IRoleSystem rs = dirSystem.getRoleSystem();
        IRoleProvider roleProvider = rs.getRoleProviderFromThing(dirRole.getRoleProviderID());
        IThingID storageID = roleProvider.getImplementationID(dirRole);

        IBizPolicyManager bpm = (IBizPolicyManager)PortalSystem.getComponentProvider(IBizPolicyManager.class);
        IBasicPolicy bp = (IBasicPolicy)bpm.getBizPolicy(storageID);
        IView view = bp.view(session.context, storageID);
        return view.getProperty(attributeName);
    }
}
