// Stand-in for the portal server's interface IDirSystemBizPolicy (com.talrero.portal.bizPolicy.biz.dir.IDirSystemBizPolicy): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.bizPolicy.biz.dir;

import com.talrero.portal.PortalException;
import com.talrero.portal.system.IURI;
import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.meta2.thing.IThingIDList;
import java.util.*;
import com.talrero.portal.service.dir.*;
import com.talrero.portal.service.dir.impl.typed.TypedAttribute;
import com.talrero.portal.service.view.*;
import com.talrero.portal.bizPolicy.BizException;
import com.talrero.common.search.query.ISearchQuery;

public interface IDirSystemBizPolicy {
    IDirPrincipal lookupPrincipalByURI(IContext c, IURI u) throws PortalException;
    IDirPrincipal authenticateUser(IContext c, String u, String p, String otp, boolean impersonate) throws PortalException;
    IThingIDList listPrincipalAttributeProviders(IContext c, int type) throws PortalException;
    IThingIDList listRoles(IContext c) throws PortalException;
    IDirPrincipal lookupPrincipalByAlias(IContext c, String alias) throws PortalException;
    IDirPrincipal lookupPrincipalByDN(IContext c, String dn, int type) throws PortalException;
    IDirPrincipal lookupPrincipalByID(IContext c, String name, int type) throws PortalException;
}
