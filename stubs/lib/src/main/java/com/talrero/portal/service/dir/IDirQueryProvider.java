// Stand-in for the portal server's interface IDirQueryProvider (com.talrero.portal.service.dir.IDirQueryProvider): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.dir;

public interface IDirQueryProvider {
    IDirPrincipal lookupByDN(int type, String dn) throws com.talrero.portal.PortalException;
    IDirPrincipal lookupByUUID(int type, String uuid) throws com.talrero.portal.PortalException;
}
