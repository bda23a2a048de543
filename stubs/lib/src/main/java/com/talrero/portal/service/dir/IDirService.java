// Stand-in for the portal server's interface IDirService (com.talrero.portal.service.dir.IDirService): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.dir;

public interface IDirService {
    boolean isLdapDirectory();
    boolean isSystemDirectory();
    IDirCache getDirCache();
    IDirConfig getDirConfig() throws com.talrero.portal.PortalException;
    boolean isEnabled();
    IDirQueryProvider getDirQueryProvider() throws com.talrero.portal.PortalException;
}
