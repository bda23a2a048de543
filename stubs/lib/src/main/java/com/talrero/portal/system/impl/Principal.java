// Stand-in for the portal server's directory principals (com.talrero.portal.service.dir.IDirPrincipal
// and IDirRole): the portal host can't be had here. A user (type 0), group (1) or role (2) of the
// in-memory directory, with its core properties, the values its attribute providers hold, and its
// members (for groups and static roles).
package com.talrero.portal.system.impl;

import com.talrero.portal.service.dir.IDirRole;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.system.IURI;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class Principal implements IDirRole {
    static final String[] KINDS = { "user", "group", "role" };

    final Uri uri;
    final int type;
    final String name;
    final String dn;
    /** The directory service thing (users, groups) or the role provider thing (roles). */
    final ThingID service;
    /** Core properties (pap null). */
    final Map<String, Object> props = new ConcurrentHashMap<>();
    /** Attribute values per attribute provider thing ID. */
    final Map<String, Map<String, Object>> papValues = new ConcurrentHashMap<>();
    /** Direct members' URIs (groups and static roles). */
    final Set<String> members = new CopyOnWriteArraySet<>();
    /** The directory principal thing; for roles the role's storage thing. */
    volatile ThingID thingID;

    Principal(String serviceName, ThingID service, int type, String name) {
        this.type = type;
        this.name = name;
        this.service = service;
        this.uri = new Uri("/directory/" + serviceName + "/" + KINDS[type] + "/" + name);
        this.dn = (type == 0 ? "uid=" : "cn=") + name + ",ou=" + KINDS[type] + "s,o=" + serviceName;
    }

    Map<String, Object> values(String pap) {
        return papValues.computeIfAbsent(pap, k -> new ConcurrentHashMap<>());
    }

    @Override
    public IThingID getDirectoryServiceThingID() {
        return service;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public IURI getDirectoryURI() {
        return uri;
    }

    @Override
    public IURI getURI() {
        return uri;
    }

    @Override
    public String getDN() {
        return dn;
    }

    @Override
    public String getEmail() {
        return (String) props.get("email");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getProperty(String n) {
        switch (n) {
            case "name":
                return name;
            case "dn":
                return dn;
            case "password":
                return null;
            default:
                return props.get(n);
        }
    }

    @Override
    public IThingID getDirectoryPrincipalID() {
        return thingID;
    }

    @Override
    public IThingID getRoleProviderID() {
        return type == 2 ? service : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Principal && ((Principal) o).uri.equals(uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
