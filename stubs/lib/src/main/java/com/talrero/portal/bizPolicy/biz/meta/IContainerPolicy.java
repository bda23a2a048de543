// Stand-in for the portal server's interface IContainerPolicy (com.talrero.portal.bizPolicy.biz.meta.IContainerPolicy): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.bizPolicy.biz.meta;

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

public interface IContainerPolicy extends IBasicPolicy {
    IThingID createChild(IContext c, IThingID parent, Map<String, ?> props) throws PortalException;
    IListView<? extends IView> listChildren(IContext c, IThingID parent, String filter, int depth, com.talrero.portal.service.meta2.access.RightSet rs, int start, boolean b) throws PortalException;
}
