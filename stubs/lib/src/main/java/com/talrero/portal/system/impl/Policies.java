// Stand-in for the portal server's biz policies (com.talrero.portal.bizPolicy.biz.*: alias2,
// directorysystem, directoryservice, principalAttribute, principal, and the basic, container and
// viewable policies of things): the portal host can't be had here. Each member does its work on
// the in-memory store of Portal and fires the directory's principal events on changes.
package com.talrero.portal.system.impl;

import com.talrero.common.search.query.IQueryRefine;
import com.talrero.common.search.query.ISearchQuery;
import com.talrero.portal.PortalException;
import com.talrero.portal.bizPolicy.BizException;
import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.bizPolicy.biz.alias.IAliasPolicy2;
import com.talrero.portal.bizPolicy.biz.dir.IDirServiceBizPolicy;
import com.talrero.portal.bizPolicy.biz.dir.IDirSystemBizPolicy;
import com.talrero.portal.bizPolicy.biz.dir.IPrincipalAttributeBizPolicy;
import com.talrero.portal.bizPolicy.biz.dir.IPrincipalBizPolicy;
import com.talrero.portal.bizPolicy.biz.meta.IContainerPolicy;
import com.talrero.portal.bizPolicy.biz.view.IViewablePolicy;
import com.talrero.portal.service.dir.IDirPrincipal;
import com.talrero.portal.service.dir.IDirPrincipalList;
import com.talrero.portal.service.dir.IRoleResolver;
import com.talrero.portal.service.dir.impl.typed.TypedAttribute;
import com.talrero.portal.service.meta2.access.RightSet;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.meta2.thing.IThingIDList;
import com.talrero.portal.service.view.IListView;
import com.talrero.portal.service.view.IPagingCookie;
import com.talrero.portal.service.view.IView;
import com.talrero.portal.system.IURI;
import java.util.*;

public class Policies implements IAliasPolicy2, IDirSystemBizPolicy, IDirServiceBizPolicy,
        IPrincipalAttributeBizPolicy, IPrincipalBizPolicy, IContainerPolicy, IViewablePolicy {

    private static final String[][] CORE = { { "name", "firstName", "lastName", "email", "password", "disabled" },
            { "name", "email" }, { "name" } };
    private final Portal portal;

    Policies(Portal portal) {
        this.portal = portal;
    }

    // ---- alias2 ------------------------------------------------------------------------------

    @Override
    public String[] listAliases(IContext c, IThingID id) {
        List<String> list = new ArrayList<>();
        portal.aliases.forEach((k, v) -> {
            if (v.equals(id.toString())) {
                list.add(k);
            }
        });
        Collections.sort(list);
        return list.toArray(new String[0]);
    }

    @Override
    public void removeAlias(IContext c, String alias) {
        portal.aliases.remove(alias);
    }

    @Override
    public void createAlias(IContext c, String alias, IThingID id, boolean replace) throws BizException {
        portal.require(id);
        portal.alias(alias, id);
    }

    // ---- basic / container / viewable --------------------------------------------------------

    @Override
    public void updateProperties(IContext c, IThingID t, Map<String, ?> props) throws BizException {
        portal.require(t).update(props);
    }

    @Override
    public IView view(IContext c, IThingID t) throws BizException {
        return portal.require(t);
    }

    @Override
    public void delete(IContext c, IURI t) throws PortalException {
        Principal p = portal.principal(t);
        if (p != null) {
            deletePrincipal(c, t);
        } else {
            portal.delete(portal.require(t));
        }
    }

    @Override
    public IThingID createChild(IContext c, IThingID parent, Map<String, ?> props) throws BizException {
        Thing p = portal.require(parent);
        if (!p.isContainer()) {
            throw new BizException("Not a container: " + parent);
        }
        Map<String, Object> values = new HashMap<>(props);
        Object xtype = values.remove("xtype");
        return portal.create(xtype != null ? xtype.toString() : "wm_xt_folder", p.id, values, null).id;
    }

    private static class ViewList extends ArrayList<IView> implements IListView<IView> {
        private static final long serialVersionUID = 1L;
    }

    /** The children (and, for depth above 1, their children) as views, from start (1-based). */
    @Override
    public IListView<? extends IView> listChildren(IContext c, IThingID parent, String filter, int depth, RightSet rs,
            int start, boolean b) throws BizException {
        portal.require(parent);
        ViewList list = new ViewList();
        addChildren(list, parent, Math.max(1, depth), filter);
        list.subList(0, Math.min(list.size(), Math.max(0, start - 1))).clear();
        return list;
    }

    private void addChildren(List<IView> list, IURI parent, int depth, String filter) {
        for (Thing t : portal.children(parent)) {
            if (filter == null || filter.isEmpty() || t.xtype.equals(filter)) {
                list.add(t);
            }
            if (depth > 1) {
                addChildren(list, t.id, depth - 1, filter);
            }
        }
    }

    // ---- directorysystem ---------------------------------------------------------------------

    @Override
    public IDirPrincipal lookupPrincipalByURI(IContext c, IURI u) {
        return portal.principal(u);
    }

    /** The user of that name whose password matches; null otherwise, or when disabled. */
    @Override
    public IDirPrincipal authenticateUser(IContext c, String u, String p, String otp, boolean impersonate) {
        Principal user = lookupPrincipalByID(c, u, 0);
        if (user == null || p == null || !p.equals(user.props.get("password"))
                || Boolean.parseBoolean(String.valueOf(user.props.get("disabled")))) {
            return null;
        }
        return user;
    }

    @Override
    public IThingIDList listPrincipalAttributeProviders(IContext c, int type) {
        List<IThingID> ids = new ArrayList<>();
        for (Thing t : portal.children(portal.thingIDOf("pap.container"))) {
            if (Arrays.asList(String.valueOf(t.props.get("principalTypes")).split(",")).contains(String.valueOf(type))) {
                ids.add(t.id);
            }
        }
        return new ThingIDList(ids);
    }

    @Override
    public IThingIDList listRoles(IContext c) {
        List<IThingID> ids = new ArrayList<>();
        for (Principal r : portal.roles()) {
            ids.add(r.thingID);
        }
        return new ThingIDList(ids);
    }

    @Override
    public IDirPrincipal lookupPrincipalByAlias(IContext c, String alias) {
        String uri = portal.aliases.get(alias);
        return uri == null ? null : portal.principal(portal.acquireURI(uri));
    }

    @Override
    public Principal lookupPrincipalByDN(IContext c, String dn, int type) {
        for (Principal p : portal.principals(null, type)) {
            if (p.dn.equalsIgnoreCase(dn)) {
                return p;
            }
        }
        return null;
    }

    /** By name, searching the enabled directory services in their order, then the roles. */
    @Override
    public Principal lookupPrincipalByID(IContext c, String name, int type) {
        IThingIDList svcs = portal.getDirectoryServices(false);
        List<IThingID> order = new ArrayList<>();
        for (int i = 0; i < svcs.size(); i++) {
            order.add(svcs.getThingID(i));
        }
        for (IThingID svc : order) {
            for (Principal p : portal.principals(null, type)) {
                if (svc.equals(p.service) && p.name.equalsIgnoreCase(name)) {
                    return p;
                }
            }
        }
        for (Principal p : portal.principals(null, type)) {
            if (p.type == 2 && p.name.equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    // ---- directoryservice --------------------------------------------------------------------

    private void member(IURI p, IURI container, int type, boolean add) throws BizException {
        Principal member = portal.requirePrincipal(p);
        Principal target = portal.requirePrincipal(container);
        if (target.type != type) {
            throw new BizException(container + " is not a " + Principal.KINDS[type]);
        }
        if (add ? target.members.add(member.uri.id) : target.members.remove(member.uri.id)) {
            portal.fire(member, type == 1 ? 3 : 4, null);
        }
    }

    @Override
    public void addPrincipalToGroup(IContext c, IURI p, IURI g) throws BizException {
        member(p, g, 1, true);
    }

    @Override
    public void addPrincipalToRole(IContext c, IURI p, IURI r) throws BizException {
        member(p, r, 2, true);
    }

    @Override
    public void removePrincipalFromGroup(IContext c, IURI p, IURI g) throws BizException {
        member(p, g, 1, false);
    }

    @Override
    public void removePrincipalFromRole(IContext c, IURI p, IURI r) throws BizException {
        member(p, r, 2, false);
    }

    @Override
    public IDirPrincipal createPrincipal(IContext c, IThingID svc, int type, String name, Map<String, ?> props)
            throws BizException {
        Thing s = portal.require(svc);
        if ((type == 2) != "wm_xt_roleprovider".equals(s.xtype) || name == null || name.isEmpty()) {
            throw new BizException("Cannot create " + Principal.KINDS[Math.max(0, Math.min(2, type))] + " " + name + " in " + svc);
        }
        Principal p;
        try {
            p = portal.addPrincipal(s.id, type, name, props);
        } catch (IllegalStateException e) {
            throw new BizException(e.getMessage());
        }
        portal.fire(p, 1, null);
        return p;
    }

    @Override
    public void deletePrincipal(IContext c, IURI uri) throws BizException {
        Principal p = portal.requirePrincipal(uri);
        if ("sysadmin".equals(p.name) && p.type == 0) {
            throw new BizException("The system administrator cannot be deleted");
        }
        portal.principals.remove(p.uri.id);
        for (Principal other : portal.principals(null, -1)) {
            other.members.remove(p.uri.id);
        }
        portal.aliases.values().removeIf(v -> v.equals(p.uri.id));
        if (p.thingID != null && portal.thing(p.thingID) != null) {
            portal.delete(portal.thing(p.thingID));
        }
        portal.fire(p, 2, null);
    }

    /**
     * Principals of the service and type whose name, DN, first or last name or e-mail contains
     * the keywords ("*" or empty: all) and whose fields match each refinement; sorted by the
     * cookie's sort key and order, cut to the query's maximum and to the cookie's page.
     */
    @Override
    public IDirPrincipalList searchDirectoryRefined(IContext c, IThingID svc, int type, ISearchQuery q, IPagingCookie pc) {
        String kw = q == null || q.getKeywords() == null ? "" : q.getKeywords().replace("*", "").trim().toLowerCase();
        List<Principal> found = new ArrayList<>();
        for (Principal p : portal.principals(new ThingID(svc.toString()), type)) {
            boolean match = kw.isEmpty();
            for (Object v : new Object[] { p.name, p.dn, p.props.get("firstName"), p.props.get("lastName"), p.props.get("email") }) {
                match |= v != null && v.toString().toLowerCase().contains(kw);
            }
            if (match && q != null && q.getRefines() != null) {
                for (IQueryRefine r : q.getRefines()) {
                    Object v = p.getProperty(r.getField());
                    match &= v != null && v.toString().toLowerCase().contains(
                            String.valueOf(r.getValue()).replace("*", "").toLowerCase());
                }
            }
            if (match) {
                found.add(p);
            }
        }
        String sort = pc != null && pc.getSort() != null ? pc.getSort() : "name";
        Comparator<Principal> cmp = Comparator.comparing(p -> String.valueOf(p.getProperty(sort)).toLowerCase());
        found.sort(pc != null && !pc.getOrderAtoZ() ? cmp.reversed() : cmp);
        if (q != null && q.getMaxResults() > 0 && found.size() > q.getMaxResults()) {
            found = found.subList(0, q.getMaxResults());
        }
        List<Principal> page = found;
        if (pc != null) {
            if (pc instanceof PagingCookie) {
                ((PagingCookie) pc).setTotal(found.size());
            }
            int from = Math.min(found.size(), pc.getStart() - 1);
            int to = pc.getPageSize() > 0 ? Math.min(found.size(), from + pc.getPageSize()) : found.size();
            page = found.subList(from, to);
        }
        PrincipalList list = new PrincipalList(page);
        list.setCookie(pc);
        return list;
    }

    // ---- principalAttribute ------------------------------------------------------------------

    private Thing pap(IThingID pap) throws BizException {
        Thing t = portal.require(pap);
        if (!"wm_xt_pap".equals(t.xtype)) {
            throw new BizException("Not an attribute provider: " + pap);
        }
        return t;
    }

    @Override
    public List<String> getAttributeNames(IContext c, IURI p, IThingID pap) throws BizException {
        Principal principal = portal.requirePrincipal(p);
        if (pap == null) {
            return new ArrayList<>(Arrays.asList(CORE[principal.type]));
        }
        return new ArrayList<>(Arrays.asList(String.valueOf(pap(pap).props.get("attributes")).split(",")));
    }

    /** The title of an attribute is the provider's "title.<name>" property, else its name. */
    @Override
    public List<String> getAttributeTitles(IContext c, IURI p, IThingID pap, Locale l) throws BizException {
        List<String> titles = new ArrayList<>();
        for (String n : getAttributeNames(c, p, pap)) {
            Object t = pap == null ? null : pap(pap).props.get("title." + n);
            titles.add(t != null ? t.toString() : n);
        }
        return titles;
    }

    @Override
    public TypedAttribute getTypedAttribute(IContext c, IURI p, IThingID pap, String n) throws BizException {
        if (!getAttributeNames(c, p, pap).contains(n)) {
            return null;
        }
        Map<String, Object> info = new LinkedHashMap<>();
        Object type = pap == null ? null : pap(pap).props.get("type." + n);
        info.put("type", type != null ? type : "string");
        info.put("title", getAttributeTitles(c, p, pap, Locale.getDefault()).get(getAttributeNames(c, p, pap).indexOf(n)));
        return new TypedAttribute(n, getAttribute(c, p, pap, n), info);
    }

    @Override
    public Map<String, TypedAttribute> getTypedAttributes(IContext c, IURI p, IThingID pap) throws BizException {
        Map<String, TypedAttribute> m = new LinkedHashMap<>();
        for (String n : getAttributeNames(c, p, pap)) {
            m.put(n, getTypedAttribute(c, p, pap, n));
        }
        return m;
    }

    /**
     * With no provider the value is a core property of the principal. Through the role-member
     * provider, "roleList" (role IDs, as a collection, array or comma list) sets the principal's
     * static role memberships.
     */
    @Override
    public void modifyPrincipal(IContext c, IURI p, IThingID pap, String n, Object v) throws PortalException {
        Principal principal = portal.requirePrincipal(p);
        if (pap == null) {
            if (v == null) {
                principal.props.remove(n);
            } else {
                principal.props.put(n, v);
            }
        } else if (pap.equals(portal.thingIDOf("pap.user.role.member")) && "roleList".equals(n)) {
            Set<String> wanted = new HashSet<>();
            for (Object id : v instanceof Collection ? (Collection<?>) v : v instanceof Object[]
                    ? Arrays.asList((Object[]) v) : v == null ? Collections.emptyList() : Arrays.asList(v.toString().split(","))) {
                Principal r = portal.principal(portal.acquireURI(id.toString().trim()));
                if (r != null && r.type == 2) {
                    wanted.add(r.uri.id);
                }
            }
            for (Principal r : portal.roles()) {
                if (wanted.contains(r.uri.id) ? r.members.add(principal.uri.id) : r.members.remove(principal.uri.id)) {
                    portal.fire(principal, 4, null);
                }
            }
            return;
        } else {
            pap(pap);
            if (v == null) {
                principal.values(pap.toString()).remove(n);
            } else {
                principal.values(pap.toString()).put(n, v);
            }
        }
        portal.fire(principal, 5, pap);
    }

    @Override
    public Map<String, Object> getAttributes(IContext c, IURI p, IThingID pap) throws BizException {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String n : getAttributeNames(c, p, pap)) {
            Object v = getAttribute(c, p, pap, n);
            if (v != null) {
                m.put(n, v);
            }
        }
        return m;
    }

    @Override
    public Object getAttribute(IContext c, IURI p, IThingID pap, String n) throws BizException {
        Principal principal = portal.requirePrincipal(p);
        if (pap == null) {
            return principal.getProperty(n);
        }
        if (pap.equals(portal.thingIDOf("pap.user.role.member")) && "roleList".equals(n)) {
            List<String> ids = new ArrayList<>();
            for (Principal r : portal.roles()) {
                if (r.members.contains(principal.uri.id)) {
                    ids.add(r.uri.id);
                }
            }
            return ids;
        }
        pap(pap);
        return principal.values(pap.toString()).get(n);
    }

    // ---- principal ---------------------------------------------------------------------------

    @Override
    public IDirPrincipalList getGroupMembership(IContext c, IURI p) throws BizException {
        return new PrincipalList(portal.groupsOf(portal.requirePrincipal(p)));
    }

    @Override
    public IDirPrincipalList getMembers(IContext c, IURI p) throws BizException {
        List<IDirPrincipal> list = new ArrayList<>();
        for (String m : portal.requirePrincipal(p).members) {
            Principal x = portal.principals.get(m);
            if (x != null) {
                list.add(x);
            }
        }
        return new PrincipalList(list);
    }

    /** The static roles the principal is a member of, then the roles registered resolvers give. */
    @Override
    public IDirPrincipalList getRoleMembership(IContext c, IURI p) throws PortalException {
        Principal principal = portal.requirePrincipal(p);
        LinkedHashSet<IDirPrincipal> roles = new LinkedHashSet<>();
        for (Principal r : portal.roles()) {
            if (portal.isMember(principal, r)) {
                roles.add(r);
            }
        }
        for (IRoleResolver resolver : portal.resolvers) {
            if (resolver.canResolvePrincipal(principal)) {
                IDirPrincipalList more = resolver.getRoleMembership(principal);
                if (more != null) {
                    for (IDirPrincipal r : more) {
                        roles.add(portal.principal(r.getDirectoryURI()));
                    }
                }
            }
        }
        roles.remove(null);
        return new PrincipalList(roles);
    }
}
