// Stand-in for the portal server's mechanics (com.talrero.portal.mech.*: alias, basic (properties
// and relations), container, viewable and search-and-filter): the portal host can't be had here.
// Each member works on the in-memory store of Portal.
package com.talrero.portal.system.impl;

import com.talrero.common.search.mechanics.ISearchAndFilterFactoryMechanics;
import com.talrero.common.search.query.IQueryRefine;
import com.talrero.common.search.query.ISearchQuery;
import com.talrero.portal.bizPolicy.BizException;
import com.talrero.portal.mech.alias.IAliasMechanics;
import com.talrero.portal.mech.storage.IBasicMechanics;
import com.talrero.portal.mech.storage.IContainerMechanics;
import com.talrero.portal.mech.view.IViewableMechanics;
import com.talrero.portal.service.cache.caches.IAliasKey;
import com.talrero.portal.service.cache.caches.IAliasValue;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.meta2.thing.IThingIDList;
import com.talrero.portal.service.view.IPagingCookie;
import com.talrero.portal.system.IURI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Mechanics implements IAliasMechanics, IBasicMechanics, IContainerMechanics, IViewableMechanics,
        ISearchAndFilterFactoryMechanics {
    private final Portal portal;

    Mechanics(Portal portal) {
        this.portal = portal;
    }

    // ---- alias -------------------------------------------------------------------------------

    @Override
    public Collection<IAliasKey> lookupAliasKeys(IThingID t) {
        List<IAliasKey> keys = new ArrayList<>();
        portal.aliases.forEach((k, v) -> {
            if (v.equals(t.toString())) {
                keys.add(() -> k);
            }
        });
        return keys;
    }

    @Override
    public IAliasValue lookupAlias(String key) {
        IURI uri = portal.aliases.containsKey(key) ? portal.acquireURI(portal.aliases.get(key)) : null;
        return uri == null ? null : () -> uri;
    }

    @Override
    public void createAlias(String key, IURI u, boolean replace) throws BizException {
        if (!replace && portal.aliases.containsKey(key)) {
            throw new BizException("Alias exists: " + key);
        }
        portal.alias(key, u);
    }

    @Override
    public void removeAlias(String key) {
        portal.aliases.remove(key);
    }

    // ---- basic -------------------------------------------------------------------------------

    @Override
    public void updateProperties(IThingID t, IThingID user, Map<String, Object> props, Object x) throws BizException {
        portal.require(t).update(props);
    }

    private static IThingIDList window(List<IThingID> ids, int start, int count) {
        int from = Math.min(ids.size(), Math.max(0, start));
        int to = count < 0 ? ids.size() : Math.min(ids.size(), from + count);
        return new ThingIDList(ids.subList(from, to));
    }

    @Override
    public IThingIDList listRelatedChildren(IThingID t, String relType, int start, int count) {
        List<IThingID> ids = new ArrayList<>();
        for (String[] r : portal.relations) {
            if (r[0].equals(t.toString()) && r[2].equals(relType)) {
                ids.add(new ThingID(r[1]));
            }
        }
        return window(ids, start, count);
    }

    @Override
    public IThingIDList listRelatedContainers(IThingID t, String relType, int start, int count) {
        List<IThingID> ids = new ArrayList<>();
        for (String[] r : portal.relations) {
            if (r[1].equals(t.toString()) && r[2].equals(relType)) {
                ids.add(new ThingID(r[0]));
            }
        }
        return window(ids, start, count);
    }

    @Override
    public void addRelation(IThingID a, IThingID b, String relType) throws BizException {
        portal.require(a);
        portal.require(b);
        removeRelation(a, b, relType);
        portal.relations.add(new String[] { a.toString(), b.toString(), relType });
    }

    @Override
    public void removeRelation(IThingID a, IThingID b, String relType) {
        portal.relations.removeIf(r -> r[0].equals(a.toString()) && r[1].equals(b.toString()) && r[2].equals(relType));
    }

    // ---- container ---------------------------------------------------------------------------

    @Override
    public IThingIDList listChildren(IThingID t, IThingID user, int start, int count) throws BizException {
        portal.require(t);
        List<IThingID> ids = new ArrayList<>();
        for (Thing c : portal.children(t)) {
            ids.add(c.id);
        }
        return window(ids, start, count);
    }

    // ---- viewable ----------------------------------------------------------------------------

    /** For a principal "name" is the full name (first and last name, else the name). */
    @Override
    public String getListProperty(Object thing, String prop) {
        if (thing instanceof Principal) {
            Principal p = (Principal) thing;
            if ("name".equals(prop)) {
                String full = (str(p.props.get("firstName")) + " " + str(p.props.get("lastName"))).trim();
                return full.isEmpty() ? p.name : full;
            }
            return (String) p.props.get(prop);
        }
        Object v = thing instanceof Thing ? ((Thing) thing).getProperty(prop) : null;
        return v == null ? null : v.toString();
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    @Override
    public IPagingCookie createPagingCookie(IThingID t, IThingID user, Object view, int start, int pageSize, Object sort,
            Object order) {
        PagingCookie c = new PagingCookie(start, pageSize);
        if (sort != null) {
            c.setSort(sort.toString());
        }
        if (order != null) {
            c.setOrder(order.toString());
        }
        return c;
    }

    // ---- search and filter -------------------------------------------------------------------

    @Override
    public IQueryRefine createQueryRefine(String field, String value) {
        return new IQueryRefine() {
            public String getField() {
                return field;
            }

            public String getValue() {
                return value;
            }
        };
    }

    @Override
    public ISearchQuery createSearchQuery(String keywords, IQueryRefine[] refines, Object filter, int max, boolean b) {
        return new ISearchQuery() {
            public String getKeywords() {
                return keywords;
            }

            public IQueryRefine[] getRefines() {
                return refines;
            }

            public int getMaxResults() {
                return max;
            }
        };
    }
}
