// Stand-in for the portal server's thing ID lists (com.talrero.portal.service.meta2.thing): the
// portal host can't be had here.
package com.talrero.portal.system.impl;

import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.meta2.thing.IThingIDList;
import java.util.ArrayList;
import java.util.Collection;

public class ThingIDList extends ArrayList<IThingID> implements IThingIDList {
    private static final long serialVersionUID = 1L;

    public ThingIDList(Collection<? extends IThingID> ids) {
        super(ids);
    }

    @Override
    public IThingID getThingID(int i) {
        return get(i);
    }
}
