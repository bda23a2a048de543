// Stand-in for the portal server's role providers (com.talrero.portal.service.dir.IRoleProvider):
// the portal host can't be had here. Each role keeps its settings in its own storage thing; the
// static provider decides membership by the role's members (users, or groups the user is in).
// The database, LDAP-query and rule providers need outside systems, so no principal is a member.
package com.talrero.portal.system.impl;

import com.talrero.portal.PortalException;
import com.talrero.portal.service.dir.IDirRole;
import com.talrero.portal.service.dir.IRoleProvider;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.system.IURI;

public class RoleProvider implements IRoleProvider {
    private final Portal portal;
    private final Thing thing;

    RoleProvider(Portal portal, Thing thing) {
        this.portal = portal;
        this.thing = thing;
    }

    @Override
    public IThingID getImplementationID(IDirRole r) throws PortalException {
        return portal.requirePrincipal(r.getDirectoryURI()).thingID;
    }

    @Override
    public boolean isMemberOfRole(IURI p, IDirRole r) throws PortalException {
        Principal role = portal.requirePrincipal(r.getDirectoryURI());
        Principal principal = portal.principal(p);
        return principal != null && thing.id.equals(portal.thingIDOf("role.static.provider"))
                && portal.isMember(principal, role);
    }
}
