/*
 * Decides which of a fixed set of role IDs a given principal belongs to, using a directory session
 * to look principals up and each role's own provider to test membership. getStandardRoleMembership
 * resolves the target once, then checks each candidate role through isMember, logging and skipping
 * roles it cannot use.
 */
package com.talrero.sc.directory.impl;

import com.talrero.portal.service.dir.IDirRole;
import com.talrero.portal.service.dir.IDirSystem;
import com.talrero.portal.service.dir.IRoleProvider;
import com.talrero.portal.service.dir.IRoleSystem;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.system.IURI;
import com.talrero.portal.system.PortalSystem;
import com.talrero.sc.directory.IDirectoryPrincipal;
import com.talrero.sc.directory.IDirectorySession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Commonly shared DirectoryRoleResolver logic
 */
public class RoleResolverHelper {

    private IDirectorySession session;
    private Collection<String> rolesToCheck;

    public RoleResolverHelper(IDirectorySession session, Collection<String> rolesToCheck) {
        this.session = session;
        this.rolesToCheck = rolesToCheck;
    }

    // get the roles that the targetPrincipal is a member of from the list of roles specified by this.rolesToCheck
    public Collection<String> getStandardRoleMembership(String principalID) {
        // The session must return DirectoryPrincipal instances, since the underlying portal
        // principal is read from them. An unknown ID is treated as a caller error and throws.
        DirectoryPrincipal targetPrincipal = (DirectoryPrincipal) session.lookupPrincipalByID(principalID);
        if (targetPrincipal == null) {
            throw new IllegalArgumentException("Unable to find target principal: " + principalID);
        }
        IURI targetPrincipalUri = null;
        try {
            targetPrincipalUri = targetPrincipal.principal.getDirectoryURI();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        List<String> results = new ArrayList<>();
        // Results keep the order of rolesToCheck, and a role ID listed twice appears twice if it
        // matches.
        for (String roleId : rolesToCheck) {
            IDirectoryPrincipal  principal = session.lookupPrincipalByID(roleId);
            if ((principal == null) || (principal.getType() != IDirectoryPrincipal.TYPE_ROLE)) {
                ((DirectorySession)session).getDirectorySystem().getJournalLogger().warn("unable to find role for: " + roleId);
                continue;
            }
            if (isMember(targetPrincipalUri, principal, session)) {
                results.add(roleId);
            }
        }
        return results;
    }

    /**
     * Asks the role's own provider whether the URI is a member. A failure inside the check,
     * including a role without a provider ID, is logged and counted as not a member rather than
     * thrown.
     */
    private boolean isMember(IURI principalURI, IDirectoryPrincipal directoryRole, IDirectorySession session) {
        IDirSystem dirSystem = (IDirSystem) PortalSystem.getComponentProvider(IDirSystem.class);
        IRoleSystem roleSystem = dirSystem.getRoleSystem();
        try {
            IDirRole role = (IDirRole) ((DirectoryPrincipal) directoryRole).principal;
            IThingID roleProviderID = role.getRoleProviderID();
            if (roleProviderID == null) {
                throw new IllegalStateException("Unable to find roleProvider for role: " + role);
            }
            IRoleProvider roleProvider = roleSystem.getRoleProviderFromThing(roleProviderID);
            if (!roleProvider.isMemberOfRole(principalURI, role)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            ((DirectorySession)session).getDirectorySystem().getJournalLogger().warn("Error resolving role membership for role: " + directoryRole.getName(), e);
        }
        return false;
    }
}
