// Stand-in for the portal server's interface IDirPrincipalModifyEvent (com.talrero.portal.event.dir.IDirPrincipalModifyEvent): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.event.dir;

public interface IDirPrincipalModifyEvent extends IDirPrincipalEvent {
    Object getPrincipalAttributeProviderID();
}
