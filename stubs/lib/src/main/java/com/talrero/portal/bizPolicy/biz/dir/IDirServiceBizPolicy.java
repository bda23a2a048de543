// Stand-in for the portal server's interface IDirServiceBizPolicy (com.talrero.portal.bizPolicy.biz.dir.IDirServiceBizPolicy): the portal host can't be had here, so this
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

public interface IDirServiceBizPolicy {
    void addPrincipalToGroup(IContext c, IURI p, IURI g) throws PortalException;
    void addPrincipalToRole(IContext c, IURI p, IURI r) throws PortalException;
    void removePrincipalFromGroup(IContext c, IURI p, IURI g) throws PortalException;
    void removePrincipalFromRole(IContext c, IURI p, IURI r) throws PortalException;
    IDirPrincipal createPrincipal(IContext c, IThingID svc, int type, String name, Map<String, ?> props) throws PortalException;
    void deletePrincipal(IContext c, IURI p) throws BizException;
    IDirPrincipalList searchDirectoryRefined(IContext c, IThingID svc, int type, ISearchQuery q, IPagingCookie pc) throws PortalException;
}
