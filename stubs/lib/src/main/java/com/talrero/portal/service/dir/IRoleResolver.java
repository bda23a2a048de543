// Stand-in for the portal server's interface IRoleResolver (com.talrero.portal.service.dir.IRoleResolver): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.dir;

public interface IRoleResolver {
    boolean canResolvePrincipal(IDirPrincipal p) throws com.talrero.portal.PortalException;
    IDirPrincipalList getRoleMembership(IDirPrincipal p) throws com.talrero.portal.PortalException;
}
