// Stand-in for the portal server's interface IRoleSystem (com.talrero.portal.service.dir.IRoleSystem): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.dir;

import com.talrero.portal.PortalException;
import com.talrero.portal.system.IURI;
import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.meta2.thing.IThingIDList;
import java.util.*;
import com.talrero.portal.service.view.IPagingCookie;

public interface IRoleSystem {
    void registerResolver(IRoleResolver r);
    IPagingCookie createRoleCookie(IContext c) throws PortalException;
    IRoleProvider getRoleProviderFromThing(IThingID t) throws PortalException;
    IDirRole getRoleFromThing(IThingID t) throws PortalException;
    List<IDirRole> lookupRoles(IPagingCookie c, int max) throws PortalException;
}
