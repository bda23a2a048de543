// Stand-in for the portal server's interface IDirSystem (com.talrero.portal.service.dir.IDirSystem): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.dir;

import com.talrero.portal.PortalException;
import com.talrero.portal.system.IURI;
import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.meta2.thing.IThingIDList;
import java.util.*;

public interface IDirSystem {
    Object lookup(IURI u) throws PortalException;
    IDirService getDirectoryServiceFromThingID(IThingID t) throws PortalException;
    IDirService getDirectoryServiceFromThingID(IThingID t, boolean all) throws PortalException;
    IRoleSystem getRoleSystem();
    IThingIDList getDirectoryServices() throws PortalException;
    IThingIDList getDirectoryServices(boolean all) throws PortalException;
    Map<String, Object> getDirectoryServiceDefaultValues(String xtype, String subType) throws PortalException;
    IThingID getDirectoryServiceFromName(String name) throws PortalException;
}
