// Stand-in for the portal server's interface IThingID (com.talrero.portal.service.meta2.thing.IThingID): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.meta2.thing;

import com.talrero.portal.PortalException;
import com.talrero.portal.system.IURI;

public interface IThingID extends IURI {
    IThing getThing();
    com.talrero.portal.service.meta2.IMetaContext getMetaContext() throws PortalException;
    Integer getDbID();
    int getTypeID();
}
