// Stand-in for the portal server's interface IContainerMechanics (com.talrero.portal.mech.storage.IContainerMechanics): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.mech.storage;

import com.talrero.portal.PortalException;
import com.talrero.portal.system.IURI;
import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.meta2.thing.IThingIDList;
import java.util.*;

public interface IContainerMechanics {
    IThingIDList listChildren(IThingID t, IThingID user, int start, int count) throws PortalException;
}
