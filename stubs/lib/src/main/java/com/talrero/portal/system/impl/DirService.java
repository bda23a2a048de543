// Stand-in for the portal server's directory services (com.talrero.portal.service.dir.IDirService
// with its cache, config and query provider): the portal host can't be had here. A directory
// service is a thing of xtype wm_xt_*dirsvc; its users and groups are the store's principals.
package com.talrero.portal.system.impl;

import com.talrero.portal.service.dir.IDirCache;
import com.talrero.portal.service.dir.IDirConfig;
import com.talrero.portal.service.dir.IDirPrincipal;
import com.talrero.portal.service.dir.IDirQueryProvider;
import com.talrero.portal.service.dir.IDirService;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class DirService implements IDirService, IDirCache, IDirConfig, IDirQueryProvider {
    /** URIs of principals whose cached copies were dropped (the store itself is never stale). */
    static final Set<String> INVALIDATED = new CopyOnWriteArraySet<>();

    private final Portal portal;
    private final Thing thing;

    DirService(Portal portal, Thing thing) {
        this.portal = portal;
        this.thing = thing;
    }

    @Override
    public boolean isLdapDirectory() {
        return thing.xtype.equals("wm_xt_ldapdirsvc");
    }

    @Override
    public boolean isSystemDirectory() {
        return thing.xtype.equals("wm_xt_sysdirsvc");
    }

    @Override
    public IDirCache getDirCache() {
        return this;
    }

    @Override
    public IDirConfig getDirConfig() {
        return this;
    }

    @Override
    public boolean isEnabled() {
        Object e = thing.props.get("enabled");
        return e == null || Boolean.parseBoolean(e.toString());
    }

    @Override
    public IDirQueryProvider getDirQueryProvider() {
        return this;
    }

    @Override
    public void invalidatePrincipal(IDirPrincipal p) {
        INVALIDATED.add(p.toString());
    }

    @Override
    public String getDirectoryName() {
        return thing.getName();
    }

    @Override
    public IDirPrincipal lookupByDN(int type, String dn) {
        for (Principal p : portal.principals(thing.id, type)) {
            if (p.dn.equalsIgnoreCase(dn)) {
                return p;
            }
        }
        return null;
    }

    /** A principal's UUID is its "uuid" property, else its directory URI. */
    @Override
    public IDirPrincipal lookupByUUID(int type, String uuid) {
        for (Principal p : portal.principals(thing.id, type)) {
            if (uuid != null && (uuid.equals(p.props.get("uuid")) || uuid.equals(p.uri.id))) {
                return p;
            }
        }
        return null;
    }
}
