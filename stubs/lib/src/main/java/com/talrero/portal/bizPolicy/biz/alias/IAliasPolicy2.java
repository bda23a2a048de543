// Stand-in for the portal server's interface IAliasPolicy2 (com.talrero.portal.bizPolicy.biz.alias.IAliasPolicy2): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.bizPolicy.biz.alias;

import com.talrero.portal.PortalException;
import com.talrero.portal.system.IURI;
import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.meta2.thing.IThingIDList;
import java.util.*;

public interface IAliasPolicy2 {
    String[] listAliases(IContext c, IThingID id) throws PortalException;
    void removeAlias(IContext c, String alias) throws PortalException;
    void createAlias(IContext c, String alias, IThingID id, boolean replace) throws PortalException;
}
