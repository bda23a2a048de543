// Stand-in for the portal server's interface IDirCache (com.talrero.portal.service.dir.IDirCache): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.dir;

public interface IDirCache {
    void invalidatePrincipal(IDirPrincipal p) throws com.talrero.portal.PortalException;
}
