// Stand-in for the portal server's interface IDirConfig (com.talrero.portal.service.dir.IDirConfig): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.dir;

public interface IDirConfig {
    String getDirectoryName() throws com.talrero.portal.PortalException;
}
