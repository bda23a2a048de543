// Stand-in for the portal server's interface IDirPrincipal (com.talrero.portal.service.dir.IDirPrincipal): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.dir;

import com.talrero.portal.PortalException;
import com.talrero.portal.system.IURI;
import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.meta2.thing.IThingIDList;
import java.util.*;

public interface IDirPrincipal {
    IThingID getDirectoryServiceThingID() throws PortalException;
    int getType() throws PortalException;
    IURI getDirectoryURI() throws PortalException;
    IURI getURI() throws PortalException;
    String getDN() throws PortalException;
    String getEmail() throws PortalException;
    String getName() throws PortalException;
    Object getProperty(String n) throws PortalException;
    IThingID getDirectoryPrincipalID() throws PortalException;
}
