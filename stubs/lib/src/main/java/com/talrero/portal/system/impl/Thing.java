// Stand-in for the portal server's things (com.talrero.portal.service.meta2.thing.IThing): the
// portal host can't be had here. A thing is a named, typed node of the in-memory store with a
// parent, properties and a sort position. Its view (IView) reads the same properties.
package com.talrero.portal.system.impl;

import com.talrero.portal.service.dir.IDirServiceThing;
import com.talrero.portal.service.meta2.thing.IThing;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.view.IView;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Thing implements IDirServiceThing, IView {
    private static final List<String> BASIC = Arrays.asList("name", "xtype", "description", "keywords");

    final ThingID id;
    final String xtype;
    final ThingID parent;
    final Map<String, Object> props = new ConcurrentHashMap<>();
    final Date created = new Date();
    Date modified = created;
    int sortID;
    /** What a host-side object keeps with the thing (the parsed calendar); cleared on update. */
    volatile Object cached;
    private Object proxy;

    Thing(ThingID id, String xtype, ThingID parent, Map<String, ?> values) {
        this.id = id;
        this.xtype = xtype;
        this.parent = parent;
        update(values);
    }

    void update(Map<String, ?> values) {
        for (Map.Entry<String, ?> e : values.entrySet()) {
            if (e.getValue() == null) {
                props.remove(e.getKey());
            } else {
                props.put(e.getKey(), e.getValue());
            }
        }
        props.put("xtype", xtype);
        modified = new Date();
        cached = null;
    }

    boolean isContainer() {
        return xtype.contains("folder") || xtype.contains("container") || xtype.endsWith("provider");
    }

    /**
     * The thing as handed to callers. For an xtype that the host marks with an extra interface
     * (the calendar thing implements the calendar's ICalendarObject), a proxy that keeps the
     * object in {@link #cached}.
     */
    synchronized IThing asThing() {
        Class<?> extra = Portal.get().xtypeInterface(xtype);
        if (extra == null) {
            return this;
        }
        if (proxy == null) {
            proxy = Proxy.newProxyInstance(extra.getClassLoader(),
                    new Class<?>[] { IDirServiceThing.class, IView.class, extra }, (p, m, a) -> {
                        if (m.getDeclaringClass() == extra) {
                            if (a == null || a.length == 0) {
                                return cached;
                            }
                            cached = a[0];
                            return null;
                        }
                        if (m.getName().equals("equals") && a != null && a.length == 1) {
                            return p == a[0];
                        }
                        try {
                            return m.invoke(Thing.this, a);
                        } catch (InvocationTargetException ex) {
                            throw ex.getCause();
                        }
                    });
        }
        return (IThing) proxy;
    }

    public ThingID getID() {
        return id;
    }

    public String getXType() {
        return xtype;
    }

    @Override
    public Object getProperty(String n) {
        return props.get(n);
    }

    @Override
    public String getDescription(String locale) {
        return (String) props.get("description");
    }

    @Override
    public Date getLastModifiedDate() {
        return modified;
    }

    @Override
    public String getKeywords() {
        return (String) props.get("keywords");
    }

    @Override
    public Date getCreationDate() {
        return created;
    }

    @Override
    public void setSortID(int id) {
        sortID = id;
    }

    public int getSortID() {
        return sortID;
    }

    @Override
    public String getName() {
        return (String) props.get("name");
    }

    @Override
    public int getState() {
        return Portal.get().thing(id.id) == this ? 1 : 0;
    }

    @Override
    public IThingID getParentID() {
        return parent;
    }

    @Override
    public List<String> readDirServicePropertyNames() {
        List<String> names = new ArrayList<>();
        for (String k : props.keySet()) {
            if (!BASIC.contains(k)) {
                names.add(k);
            }
        }
        return names;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
