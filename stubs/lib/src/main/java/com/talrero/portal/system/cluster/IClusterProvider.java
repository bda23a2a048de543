// Stand-in for the portal server's interface IClusterProvider (com.talrero.portal.system.cluster.IClusterProvider): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.system.cluster;

import java.util.List;

public interface IClusterProvider {
    boolean isClustered();
    List<IServer> getServers();
    void reloadClusterServers() throws com.talrero.portal.PortalException;
    void reloadJNDIProviderURL() throws com.talrero.portal.PortalException;
}
