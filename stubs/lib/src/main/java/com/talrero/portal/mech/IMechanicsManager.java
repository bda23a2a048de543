// Stand-in for the portal server's interface IMechanicsManager (com.talrero.portal.mech.IMechanicsManager): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.mech;

import com.talrero.portal.PortalException;
import com.talrero.portal.system.IURI;
import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.meta2.thing.IThingIDList;
import java.util.*;

public interface IMechanicsManager {
    Object getMechanics(IURI u) throws PortalException;
    Object getMechanics(String name) throws PortalException;
}
