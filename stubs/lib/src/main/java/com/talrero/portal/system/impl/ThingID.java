// Stand-in for the portal server's thing IDs (com.talrero.portal.service.meta2.thing.IThingID):
// the portal host can't be had here. The ID has the form /meta/default/<xtype>/<number>.
package com.talrero.portal.system.impl;

import com.talrero.portal.service.meta2.IMetaContext;
import com.talrero.portal.service.meta2.thing.IThing;
import com.talrero.portal.service.meta2.thing.IThingID;

public class ThingID extends Uri implements IThingID {
    private static final long serialVersionUID = 1L;

    public ThingID(String id) {
        super(id);
    }

    @Override
    public IThing getThing() {
        Thing t = Portal.get().thing(id);
        return t == null ? null : t.asThing();
    }

    @Override
    public IMetaContext getMetaContext() {
        return Portal.get();
    }

    @Override
    public Integer getDbID() {
        return Integer.valueOf(id.substring(id.lastIndexOf('/') + 1));
    }

    /** 2 for things that hold children (folders and containers), 1 for the others. */
    @Override
    public int getTypeID() {
        Thing t = Portal.get().thing(id);
        return t != null && t.isContainer() ? 2 : 1;
    }
}
