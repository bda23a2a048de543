// Stand-in for the portal server's directory (CDS) commands (the portal server can't be had here):
// each runs the project's in-process directory session (009 impl) of the calling user and answers
// with the maps the remote sessions (010_rest, 011_impl) read: principals, services, paging
// cookies, attribute providers, certificates.
package com.talrero.sc.stubs.server;

import com.talrero.sc.directory.DirectorySearchQuery;
import com.talrero.sc.directory.DirectorySystemFactory;
import com.talrero.sc.directory.IDirectoryPagingCookie;
import com.talrero.sc.directory.IDirectoryPrincipal;
import com.talrero.sc.directory.IDirectoryPrincipalAttributeProvider;
import com.talrero.sc.directory.IDirectoryRole;
import com.talrero.sc.directory.IDirectoryService;
import com.talrero.sc.directory.IDirectorySession;
import com.talrero.sc.directory.IDirectorySystem;
import com.talrero.sc.directory.IDirectoryUser;
import com.talrero.sc.directory.Transport;
import com.talrero.sc.directory.cert.CertificateMapping;
import com.talrero.sc.directory.cert.ICertificate;
import com.talrero.sc.directory.cert.ICertificateManager;
import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class DirectoryCommands {
    /** Certificate dates as the remote certificate parses them: milliseconds and a +hh:mm offset. */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx")
            .withZone(ZoneId.systemDefault());
    private static final Map<String, IDirectorySession> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<String, IDirectoryPagingCookie> COOKIES = new ConcurrentHashMap<>();

    private DirectoryCommands() {
    }

    interface Call {
        Object on(IDirectorySession s, Map<String, Object> a) throws Exception;
    }

    private static void on(String name, Call call) {
        Commands.register(name, (u, a) -> call.on(session(u), a));
    }

    static IDirectorySystem system() {
        return DirectorySystemFactory.getDirectorySystem(Transport.INPROC);
    }

    /** The caller's in-process session: sysadmin for the admin names, else the user of that ID. */
    static IDirectorySession session(String userID) {
        String key = userID == null ? "sysadmin" : userID;
        return SESSIONS.computeIfAbsent(key, k -> {
            if (k.equals("sysadmin") || k.equals("dir.admin.user")) {
                return system().createSession();
            }
            IDirectoryPrincipal user = session("sysadmin").lookupPrincipalByID(k);
            if (!(user instanceof IDirectoryUser)) {
                throw new IllegalArgumentException("No user " + k);
            }
            return system().createSession((IDirectoryUser) user);
        });
    }

    private static String s(Map<String, Object> a, String key) {
        Object v = a.get(key);
        return v == null ? null : v.toString();
    }

    private static int i(Map<String, Object> a, String key) {
        return ((Number) a.get(key)).intValue();
    }

    static void register() {
        on("listdirectoryservicesex", (s, a) -> services(s.listDirectoryServices()));
        on("lookupdirectoryservicebyuri", (s, a) -> service(s.getDirectoryService(s(a, "serviceUri"))));
        on("lookupprincipalbyname", (s, a) -> principal(s.lookupPrincipalByName(s(a, "principalName"), i(a, "type"))));
        on("lookupprincipalbydn", (s, a) -> principal(s.lookupPrincipalByDN(s(a, "principalID"), i(a, "type"))));
        on("lookupprincipalbyuri", (s, a) -> principal(s.lookupPrincipalByID(s(a, "principalUri"))));
        on("lookupprincipalbyalias", (s, a) -> principal(s.lookupPrincipalByAlias(s(a, "alias"))));
        Commands.register("getpagingcookie", (u, a) -> {
            IDirectoryPagingCookie c = session(u).createPagingCookie(s(a, "resourceURI"));
            c.setStart(i(a, "start"));
            COOKIES.put(u + "|" + s(a, "view"), c);
            return cookie(c, s(a, "view"));
        });
        Commands.register("setpagingandsearchdirectoryrefined", DirectoryCommands::search);
        on("listroleprincipals", (s, a) -> principals(s.listRoles()));
        on("authenticateuser", (s, a) -> principal(s.authenticateUser(s(a, "userid"), s(a, "password"))));
        on("listprincipalattributeprovidersinfo", (s, a) -> {
            List<Object> list = new ArrayList<>();
            for (IDirectoryPrincipalAttributeProvider p : s.listAttributeProviders(i(a, "principalType"))) {
                list.add(provider(p));
            }
            return list;
        });
        on("getprincipalattributeprovider", (s, a) -> provider(s.getAttributeProvider(s(a, "attributeProviderID"))));
        on("getattributenames", (s, a) -> s.getAttributeNames(s(a, "principalUri"), s(a, "principalAttributeProviderID")));
        on("getattributetitles", (s, a) -> s.getAttributeTitles(s(a, "principalUri"),
                s(a, "principalAttributeProviderID"), a.get("locale") == null ? null
                        : Locale.forLanguageTag(s(a, "locale").replace('_', '-'))));
        on("gettypedattribute", (s, a) -> {
            Map<String, Object> info = s.getAttributeExtendedInfo(s(a, "principalUri"),
                    s(a, "principalAttributeProviderID"), s(a, "attrName"));
            return info == null ? null : map("name", s(a, "attrName"), "extendedTypeInfo", info);
        });
        on("getallattributes", (s, a) -> {
            IDirectoryPrincipal p = s.lookupPrincipalByID(s(a, "principalURI"));
            return p == null ? null : p.getAllAttributes();
        });
        on("createprincipal", (s, a) -> principal(i(a, "type") == IDirectoryPrincipal.TYPE_ROLE
                ? s.createRole(s(a, "dirServiceID"), s(a, "uid"), props(a, "principalProps"))
                : s.createPrincipal(s(a, "dirServiceID"), i(a, "type"), s(a, "uid"), props(a, "principalProps"))));
        on("deleteprincipal", (s, a) -> {
            s.deletePrincipal(s(a, "principalURI"));
            return null;
        });
        on("addprincipaltogroup", (s, a) -> {
            s.addPrincipalToGroup(s(a, "principalURI"), s(a, "groupURI"));
            return null;
        });
        on("removeprincipalfromgroup", (s, a) -> {
            s.removePrincipalFromGroup(s(a, "principalURI"), s(a, "groupURI"));
            return null;
        });
        on("addprincipaltorole", (s, a) -> {
            s.addPrincipalToRole(s(a, "principalURI"), s(a, "roleURI"));
            return null;
        });
        on("removeprincipalfromrole", (s, a) -> {
            s.removePrincipalFromRole(s(a, "principalURI"), s(a, "roleURI"));
            return null;
        });
        on("getgroupmembership", (s, a) -> principals(s.getGroupMembership(s(a, "principalURI"))));
        on("getrolemembership", (s, a) -> principals(s.getRoleMembership(s(a, "principalURI"))));
        on("getmembers", (s, a) -> principals(s.getMembers(s(a, "principalURI"))));
        on("modifyprincipalattrs", (s, a) -> {
            s.modifyPrincipal(s(a, "principalURI"), props(a, "attrMap"));
            return null;
        });
        on("lookupcertificatesbyalias", DirectoryCommands::certificatesByAlias);
        on("lookupcertificatebyid", (s, a) -> certificate(s.getCertificateManager().getCertificateByID(s(a, "certificateID"))));
        on("listcertificates", (s, a) -> certificates(s.getCertificateManager().listCertificates()));
        on("createcertificate", (s, a) -> {
            Map<String, Object> p = props(a, "certificateProperties");
            return certificate(s.getCertificateManager().createCertificate(x509(p), (String) p.get("certificateType")));
        });
        on("updatecertificate", (s, a) -> {
            Map<String, Object> p = props(a, "certificateProperties");
            s.getCertificateManager().updateCertificate(s(a, "certificateID"), x509(p), (String) p.get("certificateType"));
            return null;
        });
        on("deletecertificate", (s, a) -> {
            s.getCertificateManager().deleteCertificate(s(a, "certificateID"));
            return null;
        });
        on("addmapping", (s, a) -> {
            s.getCertificateManager().getCertificateMapper().addMapping(mapping(a));
            return null;
        });
        on("removemapping", (s, a) -> {
            s.getCertificateManager().getCertificateMapper().removeMapping(mapping(a));
            return null;
        });
        on("getmappingbycertificateid", (s, a) -> principal(s.getCertificateManager().getCertificateMapper()
                .getMappingByCertificateID(s(a, "certificateID"), s(a, "mappingType"))));
        on("getmappingsbyprincipalid", (s, a) -> certificates(s.getCertificateManager().getCertificateMapper()
                .getMappingsByPrincipalID(s(a, "principalID"), s(a, "mappingType"))));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> props(Map<String, Object> a, String key) {
        return (Map<String, Object>) a.get(key);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int n = 0; n < kv.length; n += 2) {
            m.put((String) kv[n], kv[n + 1]);
        }
        return m;
    }

    /** The cookie kept under the view name: the page asked for, then the search of that page. */
    @SuppressWarnings("unchecked")
    private static Object search(String u, Map<String, Object> a) throws Exception {
        IDirectorySession s = session(u);
        IDirectoryPagingCookie c = COOKIES.computeIfAbsent(u + "|" + s(a, "view"),
                k -> s.createPagingCookie(s(a, "resourceURI")));
        c.setStart(i(a, "start"));
        c.setPageSize(i(a, "pageSize"));
        c.setSort(s(a, "sort"));
        c.setOrderAtoZ(!"descending".equals(a.get("order")));
        Map<String, Object> q = Commands.JSON.readValue(s(a, "searchQueryJson"), Map.class);
        List<Map<String, Object>> fields = (List<Map<String, Object>>) q.get("refineQueryFields");
        DirectorySearchQuery.RefineQueryField[] refine = new DirectorySearchQuery.RefineQueryField[fields.size()];
        for (int n = 0; n < refine.length; n++) {
            refine[n] = new DirectorySearchQuery.RefineQueryField((String) fields.get(n).get("fieldName"),
                    (String) fields.get(n).get("fieldValue"));
        }
        DirectorySearchQuery query = new DirectorySearchQuery((String) q.get("keywordQuery"),
                ((Number) q.get("maxResults")).intValue(), refine);
        return principals(s.searchDirectory(s(a, "dirServiceID"), i(a, "type"), query, c));
    }

    private static Map<String, Object> cookie(IDirectoryPagingCookie c, String view) {
        return map("start", c.getStart(), "end", c.getEnd(), "total", c.getTotal(), "pageSize", c.getPageSize(),
                "pageIndex", c.getPageIndex(), "pageCount", c.getPageCount(), "sort", c.getSort(), "order",
                c.getOrderAtoZ() ? "ascending" : "descending", "view", view);
    }

    static Map<String, Object> principal(IDirectoryPrincipal p) {
        if (p == null) {
            return null;
        }
        IDirectoryService svc = p.getDirectoryService();
        Map<String, Object> m = map("id", p.getID(), "uri", p.getURI() == null ? null : p.getURI().toString(), "name",
                p.getName(), "dn", p.getDN(), "email", p.getEmail(), "principalType", p.getType(), "directoryServiceID",
                svc == null ? null : svc.getID());
        if (p instanceof IDirectoryUser) {
            IDirectoryUser u = (IDirectoryUser) p;
            m.putAll(map("firstName", u.getFirstName(), "lastName", u.getLastName(), "fullName", u.getFullName()));
        } else if (p instanceof IDirectoryRole) {
            m.put("roleTypeAlias", ((IDirectoryRole) p).getRoleTypeAlias());
        }
        return m;
    }

    private static List<Object> principals(List<? extends IDirectoryPrincipal> list) {
        if (list == null) {
            return null;
        }
        List<Object> out = new ArrayList<>();
        for (IDirectoryPrincipal p : list) {
            out.add(principal(p));
        }
        return out;
    }

    private static Map<String, Object> service(IDirectoryService s) {
        return s == null ? null
                : map("id", s.getID(), "name", s.getName(), "type", s.getType(), "enabled", s.isEnabled(), "properties",
                        s.getProperties());
    }

    private static List<Object> services(List<IDirectoryService> list) {
        List<Object> out = new ArrayList<>();
        for (IDirectoryService s : list) {
            out.add(service(s));
        }
        return out;
    }

    private static Map<String, Object> provider(IDirectoryPrincipalAttributeProvider p) {
        return p == null ? null : map("id", p.getID(), "name", p.getName());
    }

    /** The prefix names the index: subject DN, issuer_serial (serial after the last _), SKI, thumbprint. */
    private static Object certificatesByAlias(IDirectorySession s, Map<String, Object> a) throws Exception {
        ICertificateManager cm = s.getCertificateManager();
        String prefix = s(a, "prefix"), alias = s(a, "alias"), type = s(a, "type");
        switch (prefix) {
            case "cert.subjectDN.":
                return certificates(cm.getCertificatesBySubjectDN(alias, type));
            case "cert.issuerSerial.":
                int cut = alias.lastIndexOf('_');
                return certificates(cm.getCertificatesByIssuerSerial(alias.substring(0, cut), alias.substring(cut + 1), type));
            case "cert.ski.":
                return certificates(cm.getCertificatesBySKI(Base64.getDecoder().decode(alias), type));
            case "cert.thumbprint.":
                return certificates(cm.getCertificatesByThumbprint(Base64.getDecoder().decode(alias), type));
            default:
                throw new IllegalArgumentException("Unknown certificate alias prefix " + prefix);
        }
    }

    private static X509Certificate x509(Map<String, Object> p) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode((String) p.get("encoded"))));
    }

    private static CertificateMapping mapping(Map<String, Object> a) {
        return new CertificateMapping(s(a, "certificateID"), s(a, "principalID"), s(a, "mappingType"));
    }

    private static String date(Date d) {
        return d == null ? null : DATE.format(d.toInstant());
    }

    private static Map<String, Object> certificate(ICertificate c) throws Exception {
        return c == null ? null
                : map("id", c.getID(), "certificateID", c.getID(), "certificateType", c.getType(), "serialNumber",
                        c.getSerialNumber(), "issuerDN", c.getIssuerDN(), "subjectDN", c.getSubjectDN(), "encoded",
                        Base64.getEncoder().encodeToString(c.getX509Certificate().getEncoded()), "notBefore",
                        date(c.getNotBefore()), "notAfter", date(c.getNotAfter()));
    }

    private static List<Object> certificates(List<ICertificate> list) throws Exception {
        List<Object> out = new ArrayList<>();
        for (ICertificate c : list) {
            out.add(certificate(c));
        }
        return out;
    }
}
