// Stand-in for the portal server's host services (com.talrero.portal.*): the portal host can't be
// had here. One in-memory store serves as the meta store (things, aliases, relations), the
// context provider, the biz-policy and mechanics managers, the directory system with its role
// system, the command manager, the one-server cluster provider and the GDPR/TOTP config
// services. Seed data (users, groups, roles, folders, attribute providers) comes from a plain
// properties file or from the caller (see seed).
package com.talrero.portal.system.impl;

import com.talrero.portal.PortalException;
import com.talrero.portal.bizPolicy.BizException;
import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.bizPolicy.IContextProvider;
import com.talrero.portal.bizPolicy.biz.IBizPolicyManager;
import com.talrero.portal.bizPolicy.command.ICommand;
import com.talrero.portal.bizPolicy.command.ICommandManager;
import com.talrero.portal.event.dir.IDirPrincipalEvent;
import com.talrero.portal.event.dir.IDirPrincipalLifecycleEvent;
import com.talrero.portal.event.dir.IDirPrincipalModifyEvent;
import com.talrero.portal.framework.auth.totp.ITOTPConfigService;
import com.talrero.portal.framework.auth.totp.ITOTPConfiguration;
import com.talrero.portal.mech.IMechanicsManager;
import com.talrero.portal.service.dir.*;
import com.talrero.portal.service.dir.gdpr.IGdprConfig;
import com.talrero.portal.service.dir.gdpr.IGdprConfigService;
import com.talrero.portal.service.meta2.IMetaContext;
import com.talrero.portal.service.meta2.IMetaManager;
import com.talrero.portal.service.meta2.IUserService;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.meta2.thing.IThingIDList;
import com.talrero.portal.service.view.IPagingCookie;
import com.talrero.portal.system.IURI;
import com.talrero.portal.system.cluster.IClusterProvider;
import com.talrero.portal.system.cluster.IServer;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class Portal implements IContextProvider, IBizPolicyManager, IMechanicsManager, IDirSystem, IRoleSystem,
        ICommandManager, IClusterProvider, IMetaManager, IMetaContext, IUserService, IGdprConfigService,
        ITOTPConfigService {

    public static final String SYSTEM_DIR = "system";
    public static final String ROLES = "roles";
    private static Portal instance;

    final Map<String, Thing> things = Collections.synchronizedMap(new LinkedHashMap<>());
    final Map<String, String> aliases = new ConcurrentHashMap<>();
    final Map<String, Principal> principals = Collections.synchronizedMap(new LinkedHashMap<>());
    final List<String[]> relations = new CopyOnWriteArrayList<>();
    final List<IRoleResolver> resolvers = new CopyOnWriteArrayList<>();
    final Map<String, ICommand> commands = new ConcurrentHashMap<>();
    final Map<String, String> xtypeInterfaces = new ConcurrentHashMap<>();
    final Policies policies = new Policies(this);
    final Mechanics mechanics = new Mechanics(this);
    private final ThreadLocal<IContext> current = new ThreadLocal<>();
    private final List<IServer> servers = new CopyOnWriteArrayList<>();
    private int next = 100;
    private volatile IGdprConfig gdpr;
    private volatile ITOTPConfiguration totp;

    public static synchronized Portal get() {
        if (instance == null) {
            instance = new Portal();
        }
        return instance;
    }

    private Portal() {
        xtypeInterfaces.put("wm_xt_calendar", "com.talrero.sc.calendar.impl.ICalendarObject");
        ThingID dirs = folder("dir.svc.container", "Directory Services", null);
        Thing sys = create("wm_xt_sysdirsvc", dirs, map("name", SYSTEM_DIR, "enabled", Boolean.TRUE), null);
        alias("dir.svc.system", sys.id);
        folder("dir.principals", "Directory Principals", null);
        folder("certificates.storage.folder.default", "Certificates", null);
        folder("calendars.folder", "Calendars", null);
        ThingID paps = folder("pap.container", "Principal Attribute Providers", null);
        for (String p : new String[] { "role.static.provider", "role.db.provider", "role.ldap.query.provider",
                "role.rule.provider" }) {
            alias(p, create("wm_xt_roleprovider", null, map("name", p), null).id);
        }
        String[][] papDefs = { { "pap.user.profile", "0", "title,phone,startPage" },
                { "pap.user.db", "0", "title,phone" }, { "pap.user.ldap", "0", "title,phone" },
                { "pap.group.db", "1", "description" }, { "pap.group.ldap", "1", "description" },
                { "pap.user.role.member", "0,1", "roleList" }, { "pap.user.calendar", "0", "userPersonalCalendar" },
                { "pap.role.attribmap", "2", "nameList,typeList,valueList,displayList" },
                { "pap.role.functionality", "2", "functionality" },
                { "pap.role.functional.privileges", "2", "privileges" },
                { "pap.role.static.members", "2", "members" } };
        for (String[] d : papDefs) {
            alias(d[0], create("wm_xt_pap", paps, map("name", d[0], "principalTypes", d[1], "attributes", d[2]), null).id);
        }
        Principal admin = addPrincipal(sys.id, 0, "sysadmin", map());
        admin.thingID = create("wm_xt_dirprincipal", thingIDOf("dir.principals"), map("name", admin.uri.id), 1).id;
        commands.put("ping", new Command("ping"));
        commands.put("initializePrincipal", new Command("initializePrincipal"));
        reloadClusterServers();
    }

    // ---- store -------------------------------------------------------------------------------

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    Thing thing(String id) {
        return id == null ? null : things.get(id);
    }

    Thing thing(IURI id) {
        return id == null ? null : thing(id.toString());
    }

    Thing require(IURI id) throws BizException {
        Thing t = thing(id);
        if (t == null) {
            throw new BizException("No such thing: " + id);
        }
        return t;
    }

    synchronized Thing create(String xtype, ThingID parent, Map<String, ?> props, Integer number) {
        int n = number != null ? number : next++;
        ThingID id = new ThingID(String.format("/meta/default/%s/%010d", xtype, n));
        Thing t = new Thing(id, xtype, parent, props);
        t.sortID = children(parent).size();
        things.put(id.id, t);
        return t;
    }

    ThingID folder(String alias, String name, ThingID parent) {
        ThingID id = create("wm_xt_folder", parent, map("name", name), null).id;
        alias(alias, id);
        return id;
    }

    void alias(String key, IURI uri) {
        aliases.put(key, uri.toString());
    }

    ThingID thingIDOf(String alias) {
        Thing t = thing(aliases.get(alias));
        return t == null ? null : t.id;
    }

    List<Thing> children(IURI parent) {
        List<Thing> list = new ArrayList<>();
        synchronized (things) {
            for (Thing t : things.values()) {
                if (parent != null && parent.equals(t.parent)) {
                    list.add(t);
                }
            }
        }
        list.sort(Comparator.comparingInt(Thing::getSortID));
        return list;
    }

    /** Removes a thing, its children, the aliases that point at them and their relations. */
    void delete(Thing t) {
        for (Thing c : children(t.id)) {
            delete(c);
        }
        things.remove(t.id.id);
        aliases.values().removeIf(v -> v.equals(t.id.id));
        relations.removeIf(r -> r[0].equals(t.id.id) || r[1].equals(t.id.id));
    }

    public IURI acquireURI(String id) {
        if (id == null) {
            return null;
        }
        Thing t = thing(id);
        if (t != null) {
            return t.id;
        }
        String target = aliases.get(id);
        if (target != null) {
            return acquireURI(target);
        }
        Principal p = principals.get(id);
        return p != null ? p.uri : null;
    }

    /** Names the interface that things of an xtype also implement (held by a host-side object). */
    public void setXTypeInterface(String xtype, String interfaceName) {
        xtypeInterfaces.put(xtype, interfaceName);
    }

    Class<?> xtypeInterface(String xtype) {
        String name = xtypeInterfaces.get(xtype);
        if (name == null) {
            return null;
        }
        try {
            return Class.forName(name, true, Thread.currentThread().getContextClassLoader() != null
                    ? Thread.currentThread().getContextClassLoader() : Portal.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    // ---- directory ---------------------------------------------------------------------------

    /** The principal of a directory URI, or of its directory principal thing. */
    Principal principal(IURI uri) {
        if (uri == null) {
            return null;
        }
        Principal p = principals.get(uri.toString());
        return p != null ? p : byThingID(uri);
    }

    Principal requirePrincipal(IURI uri) throws BizException {
        Principal p = principal(uri);
        if (p == null) {
            throw new BizException("No such principal: " + uri);
        }
        return p;
    }

    String serviceName(ThingID svc) {
        Thing t = thing(svc);
        return t == null ? null : ("wm_xt_roleprovider".equals(t.xtype) ? ROLES : t.getName());
    }

    synchronized Principal addPrincipal(ThingID svc, int type, String name, Map<String, ?> props) {
        Principal p = new Principal(serviceName(svc), svc, type, name);
        if (principals.containsKey(p.uri.id)) {
            throw new IllegalStateException("Principal exists: " + p.uri);
        }
        Map<String, Object> core = new HashMap<>(props);
        if (type == 2) {
            core.put("name", name);
            p.thingID = create("wm_xt_role", svc, core, null).id;
            core.keySet().retainAll(Arrays.asList("email"));
        }
        core.forEach((k, v) -> {
            if (v != null && !k.equals("name")) {
                p.props.put(k, v);
            }
        });
        principals.put(p.uri.id, p);
        return p;
    }

    List<Principal> principals(ThingID svc, int type) {
        synchronized (principals) {
            return principals.values().stream().filter(p -> (svc == null || svc.equals(p.service))
                    && (type < 0 || p.type == type)).collect(Collectors.toList());
        }
    }

    List<Principal> roles() {
        List<Principal> roles = principals(null, 2);
        roles.sort(Comparator.comparing(p -> p.name.toLowerCase()));
        return roles;
    }

    /** The groups a principal belongs to, directly or through other groups. */
    Set<Principal> groupsOf(Principal p) {
        Set<Principal> result = new LinkedHashSet<>();
        Deque<Principal> todo = new ArrayDeque<>(Collections.singleton(p));
        while (!todo.isEmpty()) {
            Principal x = todo.pop();
            for (Principal g : principals(null, 1)) {
                if (g.members.contains(x.uri.id) && result.add(g)) {
                    todo.push(g);
                }
            }
        }
        return result;
    }

    /** Whether a principal is a member of a role: static roles by direct or group membership. */
    boolean isMember(Principal p, Principal role) {
        if (role.members.contains(p.uri.id)) {
            return true;
        }
        for (Principal g : groupsOf(p)) {
            if (role.members.contains(g.uri.id)) {
                return true;
            }
        }
        return false;
    }

    void fire(Principal p, int action, Object papID) {
        IDirPrincipalEvent ev = action == 5 ? new ModifyEvent(p.uri, papID) : new LifecycleEvent(p.uri, action);
        IDirPrincipalEvent.Listeners.fire(ev);
    }

    static class LifecycleEvent implements IDirPrincipalLifecycleEvent {
        final IURI uri;
        final int action;

        LifecycleEvent(IURI uri, int action) {
            this.uri = uri;
            this.action = action;
        }

        public IURI getPrincipalURI() {
            return uri;
        }

        public int getAction() {
            return action;
        }
    }

    static class ModifyEvent implements IDirPrincipalModifyEvent {
        final IURI uri;
        final Object pap;

        ModifyEvent(IURI uri, Object pap) {
            this.uri = uri;
            this.pap = pap;
        }

        public IURI getPrincipalURI() {
            return uri;
        }

        public Object getPrincipalAttributeProviderID() {
            return pap;
        }
    }

    /** The directory principal thing of a principal, created on first need. */
    synchronized ThingID initializePrincipal(Principal p) {
        if (p.thingID == null) {
            p.thingID = create("wm_xt_dirprincipal", thingIDOf("dir.principals"), map("name", p.uri.id), null).id;
        }
        return p.thingID;
    }

    Principal byThingID(IURI id) {
        synchronized (principals) {
            for (Principal p : principals.values()) {
                if (id != null && id.equals(p.thingID)) {
                    return p;
                }
            }
        }
        return null;
    }

    // ---- seed --------------------------------------------------------------------------------

    /**
     * Adds seed data. Keys: {@code user.<name>.<attr>} (password, email, firstName, lastName,
     * ...), {@code group.<name>.members} and {@code role.<name>.members} (comma-separated user or
     * group names), {@code role.<name>.<attr>}, {@code folder.<alias>=<name>},
     * {@code pap.<alias>.types} / {@code pap.<alias>.attributes}, and
     * {@code dirsvc.<name>.xtype} (another directory service).
     */
    public synchronized void seed(Properties seed) {
        Map<String, Map<String, Object>> byKey = new TreeMap<>();
        for (String key : seed.stringPropertyNames()) {
            String[] k = key.split("\\.", 2);
            if (k[0].equals("folder")) {
                if (thingIDOf(k[1]) == null) {
                    folder(k[1], seed.getProperty(key), null);
                }
                continue;
            }
            int dot = k.length > 1 ? k[1].lastIndexOf('.') : -1;
            if (dot < 0) {
                continue;
            }
            byKey.computeIfAbsent(k[0] + "." + k[1].substring(0, dot), x -> new LinkedHashMap<>())
                    .put(k[1].substring(dot + 1), seed.getProperty(key));
        }
        ThingID sys = thingIDOf("dir.svc.system");
        for (String kind : new String[] { "dirsvc", "pap", "user", "group", "role" }) {
            for (Map.Entry<String, Map<String, Object>> e : byKey.entrySet()) {
                if (!e.getKey().startsWith(kind + ".")) {
                    continue;
                }
                String name = e.getKey().substring(kind.length() + 1);
                Map<String, Object> v = new LinkedHashMap<>(e.getValue());
                Object members = v.remove("members");
                switch (kind) {
                    case "dirsvc":
                        v.put("name", name);
                        v.putIfAbsent("enabled", Boolean.TRUE);
                        create((String) v.remove("xtype"), thingIDOf("dir.svc.container"), v, null);
                        break;
                    case "pap":
                        v.put("name", name);
                        v.put("principalTypes", v.remove("types"));
                        alias(name, create("wm_xt_pap", thingIDOf("pap.container"), v, null).id);
                        break;
                    default:
                        int type = kind.equals("user") ? 0 : kind.equals("group") ? 1 : 2;
                        ThingID svc = type == 2 ? thingIDOf("role.static.provider")
                                : v.containsKey("service") ? new ThingID(getDirectoryServiceFromName((String) v.remove("service")).toString()) : sys;
                        Principal p = principal(new Uri("/directory/" + serviceName(svc) + "/" + Principal.KINDS[type] + "/" + name));
                        if (p == null) {
                            p = addPrincipal(svc, type, name, v);
                        }
                        if (members != null) {
                            for (String m : members.toString().split(",")) {
                                Principal mp = findByName(m.trim());
                                if (mp != null) {
                                    p.members.add(mp.uri.id);
                                }
                            }
                        }
                }
            }
        }
    }

    Principal findByName(String name) {
        for (int type = 0; type < 3; type++) {
            for (Principal p : principals(null, type)) {
                if (p.name.equalsIgnoreCase(name)) {
                    return p;
                }
            }
        }
        return null;
    }

    /** Adds the guest user if it is missing. */
    public void initGuestUser() {
        if (findByName("guest") == null) {
            addPrincipal(thingIDOf("dir.svc.system"), 0, "guest", map());
        }
    }

    // ---- IContextProvider --------------------------------------------------------------------

    Context context(Principal p) {
        if (p == null || p.type != 0) {
            return null;
        }
        return new Context(p, initializePrincipal(p));
    }

    /** Sets the context of the user the current thread works for (null clears it). */
    public void setCurrentContext(IContext c) {
        if (c == null) {
            current.remove();
        } else {
            current.set(c);
        }
    }

    @Override
    public IContext acquireContextByDN(String dn, boolean create, boolean impersonate) throws PortalException {
        Principal p = policies.lookupPrincipalByDN(null, dn, 0);
        if (p == null) {
            throw new PortalException("No user with DN " + dn);
        }
        return context(p);
    }

    @Override
    public IContext acquireContext(String user, boolean create, boolean impersonate) throws PortalException {
        Principal p = policies.lookupPrincipalByID(null, user, 0);
        if (p == null) {
            throw new PortalException("No such user: " + user);
        }
        return context(p);
    }

    @Override
    public IContext acquireContext(String user) throws PortalException {
        return acquireContext(user, false, false);
    }

    /** The current thread's context; when there is none, a guest context if create is true. */
    @Override
    public IContext acquireContext(boolean create) {
        IContext c = current.get();
        if (c == null && create) {
            initGuestUser();
            c = context(findByName("guest"));
        }
        return c;
    }

    @Override
    public IContext acquireAdminContext() throws PortalException {
        return acquireContext("sysadmin");
    }

    // ---- IBizPolicyManager / IMechanicsManager -----------------------------------------------

    @Override
    public Object getBizPolicy(String name) throws BizException {
        switch (name) {
            case "alias2":
            case "directorysystem":
            case "directoryservice":
            case "principalAttribute":
            case "principal":
                return policies;
            default:
                throw new BizException("No biz policy named " + name);
        }
    }

    @Override
    public Object getBizPolicy(IURI thing) throws BizException {
        if (thing(thing) == null && principal(thing) == null) {
            throw new BizException("No such thing: " + thing);
        }
        return policies;
    }

    @Override
    public Object getMechanics(IURI u) throws PortalException {
        if (thing(u) == null && principal(u) == null) {
            throw new PortalException("No such thing: " + u);
        }
        return mechanics;
    }

    @Override
    public Object getMechanics(String name) throws PortalException {
        switch (name) {
            case "alias":
            case "basic":
            case "searchandfilterfactory":
                return mechanics;
            default:
                throw new PortalException("No mechanics named " + name);
        }
    }

    // ---- IDirSystem --------------------------------------------------------------------------

    @Override
    public Object lookup(IURI u) {
        return principal(u);
    }

    @Override
    public IDirService getDirectoryServiceFromThingID(IThingID t) {
        return getDirectoryServiceFromThingID(t, false);
    }

    @Override
    public IDirService getDirectoryServiceFromThingID(IThingID t, boolean all) {
        Thing thing = thing(t);
        if (thing == null || !thing.xtype.endsWith("dirsvc")) {
            return null;
        }
        DirService s = new DirService(this, thing);
        return all || s.isEnabled() ? s : null;
    }

    @Override
    public IRoleSystem getRoleSystem() {
        return this;
    }

    @Override
    public IThingIDList getDirectoryServices() {
        return getDirectoryServices(false);
    }

    @Override
    public IThingIDList getDirectoryServices(boolean all) {
        List<ThingID> ids = new ArrayList<>();
        for (Thing t : children(thingIDOf("dir.svc.container"))) {
            if (getDirectoryServiceFromThingID(t.id, all) != null) {
                ids.add(t.id);
            }
        }
        return new ThingIDList(ids);
    }

    @Override
    public Map<String, Object> getDirectoryServiceDefaultValues(String xtype, String subType) {
        Map<String, Object> m = map("xtype", xtype, "enabled", Boolean.TRUE);
        if (subType != null) {
            m.put("subType", subType);
        }
        return m;
    }

    @Override
    public IThingID getDirectoryServiceFromName(String name) {
        for (Thing t : children(thingIDOf("dir.svc.container"))) {
            if (t.getName() != null && t.getName().equalsIgnoreCase(name)) {
                return t.id;
            }
        }
        return null;
    }

    // ---- IRoleSystem -------------------------------------------------------------------------

    @Override
    public void registerResolver(IRoleResolver r) {
        resolvers.add(r);
    }

    @Override
    public IPagingCookie createRoleCookie(IContext c) {
        PagingCookie cookie = new PagingCookie(1, 0);
        cookie.setTotal(roles().size());
        return cookie;
    }

    @Override
    public IRoleProvider getRoleProviderFromThing(IThingID t) throws PortalException {
        Thing thing = require(t);
        if (!"wm_xt_roleprovider".equals(thing.xtype)) {
            throw new BizException("Not a role provider: " + t);
        }
        return new RoleProvider(this, thing);
    }

    @Override
    public IDirRole getRoleFromThing(IThingID t) {
        Principal p = byThingID(t);
        return p != null && p.type == 2 ? p : null;
    }

    @Override
    public List<IDirRole> lookupRoles(IPagingCookie c, int max) {
        List<Principal> roles = roles();
        if (c instanceof PagingCookie) {
            ((PagingCookie) c).setTotal(roles.size());
        }
        int from = Math.max(0, c.getStart() - 1);
        int n = c.getPageSize() > 0 ? c.getPageSize() : roles.size();
        if (max >= 0) {
            n = Math.min(n, max);
        }
        return new ArrayList<>(roles.subList(Math.min(from, roles.size()), Math.min(roles.size(), from + n)));
    }

    // ---- ICommandManager ---------------------------------------------------------------------

    /** Adds or replaces a command (the host registers its own commands here). */
    public void registerCommand(String name, ICommand command) {
        commands.put(name, command);
    }

    @Override
    public ICommand getCommand(IContext c, String name) throws PortalException {
        ICommand cmd = commands.get(name);
        if (cmd == null) {
            throw new PortalException("No command named " + name);
        }
        return cmd;
    }

    /** Posts the bean as JSON to the server's /api/command/<name>; returns the reply text. */
    @Override
    public Object invokeRemoteCommand(IContext c, ICommand cmd, Object bean, IServer server) throws PortalException {
        try {
            String base = server.getHttpPort() > 0 ? "http://" + server.getHttpHost() + ":" + server.getHttpPort()
                    : "https://" + server.getHttpsHost() + ":" + server.getHttpsPort();
            HttpURLConnection con = (HttpURLConnection) new URL(base + "/api/command/" + ((Command) cmd).name)
                    .openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(15000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.getOutputStream().write(Command.toJson(bean).getBytes(StandardCharsets.UTF_8));
            int code = con.getResponseCode();
            if (code / 100 != 2) {
                throw new PortalException("Command " + ((Command) cmd).name + " answered HTTP " + code);
            }
            try (InputStream in = con.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (PortalException e) {
            throw e;
        } catch (Exception e) {
            throw new PortalException(e);
        }
    }

    // ---- IClusterProvider --------------------------------------------------------------------

    @Override
    public boolean isClustered() {
        return false;
    }

    @Override
    public List<IServer> getServers() {
        return servers;
    }

    /**
     * The one server of this cluster is the front end named by com.talrero.sc.mws.frontEndUrl;
     * with that property unset the cluster lists no server.
     */
    @Override
    public void reloadClusterServers() {
        String url = System.getProperty("com.talrero.sc.mws.frontEndUrl");
        List<IServer> list = new ArrayList<>();
        if (url != null) {
            try {
                list.add(new Server(this, new URL(url)));
            } catch (java.net.MalformedURLException e) {
                // an unusable front-end URL names no server
            }
        }
        servers.clear();
        servers.addAll(list);
    }

    @Override
    public void reloadJNDIProviderURL() {
        // the provider URL is read from com.talrero.sc.mws.jndiProviderUrl whenever it is used
    }

    // ---- IMetaManager / IMetaContext / IUserService ------------------------------------------

    @Override
    public IMetaContext getDefaultContext() {
        return this;
    }

    @Override
    public IUserService getUserService() {
        return this;
    }

    @Override
    public IThingID getAdminUserID() {
        return findByName("sysadmin").thingID;
    }

    @Override
    public int getUsersCount(IThingID dirSvc) {
        return principals(dirSvc == null ? null : new ThingID(dirSvc.toString()), 0).size();
    }

    // ---- GDPR / TOTP -------------------------------------------------------------------------

    @Override
    public void updateConfig(IGdprConfig c) {
        gdpr = c;
    }

    @Override
    public IGdprConfig getConfig() {
        return gdpr;
    }

    @Override
    public void updateConfiguration(ITOTPConfiguration c) {
        totp = c;
    }

    @Override
    public ITOTPConfiguration getConfiguration() {
        return totp;
    }
}
