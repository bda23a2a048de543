// Stand-in for the portal server's interface IViewableMechanics (com.talrero.portal.mech.view.IViewableMechanics): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.mech.view;

import com.talrero.portal.PortalException;
import com.talrero.portal.system.IURI;
import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.meta2.thing.IThingIDList;
import java.util.*;

public interface IViewableMechanics {
    String getListProperty(Object thing, String prop) throws PortalException;
    com.talrero.portal.service.view.IPagingCookie createPagingCookie(IThingID t, IThingID user, Object view, int start, int pageSize, Object sort, Object order) throws PortalException;
}
