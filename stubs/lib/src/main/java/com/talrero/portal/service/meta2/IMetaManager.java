// Stand-in for the portal server's interface IMetaManager (com.talrero.portal.service.meta2.IMetaManager): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.meta2;

import com.talrero.portal.PortalException;

public interface IMetaManager {
    IMetaContext getDefaultContext() throws PortalException;
}
