// Stand-in for the portal server's interface IViewablePolicy (com.talrero.portal.bizPolicy.biz.view.IViewablePolicy): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.bizPolicy.biz.view;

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

public interface IViewablePolicy {
    IView view(IContext c, IThingID t) throws PortalException;
}
