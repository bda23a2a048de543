// Stand-in for the portal server's interface IContext (com.talrero.portal.bizPolicy.IContext): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.bizPolicy;

import com.talrero.portal.PortalException;
import com.talrero.portal.system.IURI;
import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.meta2.thing.IThingIDList;
import java.util.*;

public interface IContext {
    Locale getLocale();
    IThingID getUserID();
    String getUserName();
    String getServiceName();
    String getDN();
    IURI getUserDirectoryURI() throws PortalException;
}
