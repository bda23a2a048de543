// Stand-in for the portal server's interface IContextProvider (com.talrero.portal.bizPolicy.IContextProvider): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.bizPolicy;

import com.talrero.portal.PortalException;

public interface IContextProvider {
    IContext acquireContextByDN(String dn, boolean create, boolean impersonate) throws PortalException;
    IContext acquireContext(String user, boolean create, boolean impersonate) throws PortalException;
    IContext acquireContext(String user) throws PortalException;
    IContext acquireContext(boolean create) throws PortalException;
    IContext acquireAdminContext() throws PortalException;
}
