// Stand-in for the portal server's interface IServer (com.talrero.portal.system.cluster.IServer): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.system.cluster;

import com.talrero.portal.PortalException;
import com.talrero.portal.system.IComponentData;
import com.talrero.portal.system.IComponentProvider;
import com.talrero.portal.system.IURI;
import com.talrero.portal.system.init.InitializationException;
import java.util.Collection;

public interface IServer {
    enum ServerType { MWS, IS }

    default ServerType getType() {
        return ServerType.MWS;
    }

    void shutdown();
    void init(IComponentData d, String s) throws InitializationException;
    void setComponentProvider(IComponentProvider p);
    void setComponentData(IComponentData d);
    boolean isInitialized(int flags);
    IURI getURI();
    IComponentProvider getComponentProvider();
    String getComponentName();
    IComponentData getComponentData();
    void setServerName(String s) throws PortalException;
    void setMaintenanceMode(boolean a, String b, boolean c) throws PortalException;
    void setMaintenanceMode(boolean a) throws PortalException;
    void setHttpsPort(int p) throws PortalException;
    void setHttpsHost(String h) throws PortalException;
    void setHttpPort(int p) throws PortalException;
    void setHttpHost(String h) throws PortalException;
    void setAssignedRoles(String[] r) throws PortalException;
    void setActive(boolean a);
    boolean removeRole(String r) throws PortalException;
    boolean isMaintenanceTemporary();
    boolean isMaintenanceMode();
    boolean isActive(boolean a);
    boolean hasRole(String r);
    IServer getStartupVersion();
    String getServerName();
    Collection<ISegment> getSegments();
    Collection<IClusterRole> getRoles(String s);
    Collection<IClusterRole> getRoles();
    ISegment getPrimarySegment();
    String getMaintenanceReason();
    int getHttpsPort();
    String getHttpsHost();
    int getHttpPort();
    String getHttpHost();
    IClusterProvider getClusterProvider();
    String[] getAssignedRoles();
    boolean getActive();
    boolean addRole(String r) throws PortalException;
}
