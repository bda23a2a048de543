// Stand-in for the portal server's interface IBasicMechanics (com.talrero.portal.mech.storage.IBasicMechanics): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.mech.storage;

import com.talrero.portal.PortalException;
import com.talrero.portal.system.IURI;
import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.meta2.thing.IThingIDList;
import java.util.*;

public interface IBasicMechanics {
    void updateProperties(IThingID t, IThingID user, Map<String, Object> props, Object x) throws PortalException;
    IThingIDList listRelatedChildren(IThingID t, String relType, int start, int count) throws PortalException;
    IThingIDList listRelatedContainers(IThingID t, String relType, int start, int count) throws PortalException;
    void addRelation(IThingID a, IThingID b, String relType) throws PortalException;
    void removeRelation(IThingID a, IThingID b, String relType) throws PortalException;
}
