// Stand-in for the portal server's cluster members (com.talrero.portal.system.cluster.IServer):
// the portal host can't be had here. The one server of the stand-in's cluster, at the host and
// port of the front-end URL.
package com.talrero.portal.system.impl;

import com.talrero.portal.system.IComponentData;
import com.talrero.portal.system.IComponentProvider;
import com.talrero.portal.system.IURI;
import com.talrero.portal.system.cluster.IClusterProvider;
import com.talrero.portal.system.cluster.IClusterRole;
import com.talrero.portal.system.cluster.IServer;
import com.talrero.portal.system.cluster.ISegment;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class Server implements IServer {
    private final IClusterProvider cluster;
    private String name;
    private String httpHost;
    private int httpPort = -1;
    private String httpsHost;
    private int httpsPort = -1;
    private boolean active = true;
    private boolean maintenance;
    private boolean maintenanceTemporary;
    private String maintenanceReason;
    private final List<String> roles = new ArrayList<>(Arrays.asList("all"));
    private IComponentData data;
    private IComponentProvider provider;

    Server(IClusterProvider cluster, URL url) {
        this.cluster = cluster;
        this.name = url.getHost() + ":" + url.getPort();
        int port = url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
        if ("https".equals(url.getProtocol())) {
            httpsHost = url.getHost();
            httpsPort = port;
        } else {
            httpHost = url.getHost();
            httpPort = port;
        }
    }

    private static class Named implements IClusterRole, ISegment {
        final String name;

        Named(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public void shutdown() {
        active = false;
    }

    public void init(IComponentData d, String s) {
        data = d;
    }

    public void setComponentProvider(IComponentProvider p) {
        provider = p;
    }

    public void setComponentData(IComponentData d) {
        data = d;
    }

    public boolean isInitialized(int flags) {
        return true;
    }

    public IURI getURI() {
        return new Uri("/cluster/server/" + name);
    }

    public IComponentProvider getComponentProvider() {
        return provider;
    }

    public String getComponentName() {
        return name;
    }

    public IComponentData getComponentData() {
        return data;
    }

    public void setServerName(String s) {
        name = s;
    }

    public void setMaintenanceMode(boolean a, String b, boolean c) {
        maintenance = a;
        maintenanceReason = b;
        maintenanceTemporary = c;
    }

    public void setMaintenanceMode(boolean a) {
        maintenance = a;
    }

    public void setHttpsPort(int p) {
        httpsPort = p;
    }

    public void setHttpsHost(String h) {
        httpsHost = h;
    }

    public void setHttpPort(int p) {
        httpPort = p;
    }

    public void setHttpHost(String h) {
        httpHost = h;
    }

    public void setAssignedRoles(String[] r) {
        roles.clear();
        roles.addAll(Arrays.asList(r));
    }

    public void setActive(boolean a) {
        active = a;
    }

    public boolean removeRole(String r) {
        return roles.remove(r);
    }

    public boolean isMaintenanceTemporary() {
        return maintenanceTemporary;
    }

    public boolean isMaintenanceMode() {
        return maintenance;
    }

    public boolean isActive(boolean a) {
        return active;
    }

    public boolean hasRole(String r) {
        return roles.contains(r);
    }

    public IServer getStartupVersion() {
        return this;
    }

    public String getServerName() {
        return name;
    }

    public Collection<ISegment> getSegments() {
        return Arrays.asList(getPrimarySegment());
    }

    public Collection<IClusterRole> getRoles(String s) {
        return roles.stream().filter(r -> r.equals(s)).map(Named::new).collect(Collectors.toList());
    }

    public Collection<IClusterRole> getRoles() {
        return roles.stream().map(Named::new).collect(Collectors.toList());
    }

    public ISegment getPrimarySegment() {
        return new Named("default");
    }

    public String getMaintenanceReason() {
        return maintenanceReason;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public String getHttpsHost() {
        return httpsHost;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public String getHttpHost() {
        return httpHost;
    }

    public IClusterProvider getClusterProvider() {
        return cluster;
    }

    public String[] getAssignedRoles() {
        return roles.toArray(new String[0]);
    }

    public boolean getActive() {
        return active;
    }

    public boolean addRole(String r) {
        return !roles.contains(r) && roles.add(r);
    }
}
