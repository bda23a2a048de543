// Stand-in for the portal server's interface IUserService (com.talrero.portal.service.meta2.IUserService): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.meta2;

import com.talrero.portal.PortalException;
import com.talrero.portal.service.meta2.thing.IThingID;

public interface IUserService {
    IThingID getAdminUserID() throws PortalException;
    int getUsersCount(IThingID dirSvc) throws PortalException;
}
