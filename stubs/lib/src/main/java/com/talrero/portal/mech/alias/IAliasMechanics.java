// Stand-in for the portal server's interface IAliasMechanics (com.talrero.portal.mech.alias.IAliasMechanics): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.mech.alias;

import com.talrero.portal.PortalException;
import com.talrero.portal.system.IURI;
import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.meta2.thing.IThingIDList;
import java.util.*;
import com.talrero.portal.service.cache.caches.*;

public interface IAliasMechanics {
    Collection<IAliasKey> lookupAliasKeys(IThingID t) throws PortalException;
    IAliasValue lookupAlias(String key) throws PortalException;
    void createAlias(String key, IURI u, boolean replace) throws PortalException;
    void removeAlias(String key) throws PortalException;
}
