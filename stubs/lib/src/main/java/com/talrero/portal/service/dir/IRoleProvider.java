// Stand-in for the portal server's interface IRoleProvider (com.talrero.portal.service.dir.IRoleProvider): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.dir;

import com.talrero.portal.PortalException;
import com.talrero.portal.system.IURI;
import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.meta2.thing.IThingIDList;
import java.util.*;

public interface IRoleProvider {
    IThingID getImplementationID(IDirRole r) throws PortalException;
    boolean isMemberOfRole(IURI p, IDirRole r) throws PortalException;
}
