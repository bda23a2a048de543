// Stand-in for the portal server's interface IPrincipalAttributeBizPolicy (com.talrero.portal.bizPolicy.biz.dir.IPrincipalAttributeBizPolicy): the portal host can't be had here, so this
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

public interface IPrincipalAttributeBizPolicy {
    List<String> getAttributeNames(IContext c, IURI p, IThingID pap) throws PortalException;
    List<String> getAttributeTitles(IContext c, IURI p, IThingID pap, Locale l) throws PortalException;
    TypedAttribute getTypedAttribute(IContext c, IURI p, IThingID pap, String n) throws PortalException;
    Map<String, TypedAttribute> getTypedAttributes(IContext c, IURI p, IThingID pap) throws PortalException;
    void modifyPrincipal(IContext c, IURI p, IThingID pap, String n, Object v) throws PortalException;
    Map<String, Object> getAttributes(IContext c, IURI p, IThingID pap) throws PortalException;
    Object getAttribute(IContext c, IURI p, IThingID pap, String n) throws PortalException;
}
