// Stand-in for the portal server's interface IDirPrincipalLifecycleEvent (com.talrero.portal.event.dir.IDirPrincipalLifecycleEvent): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.event.dir;

public interface IDirPrincipalLifecycleEvent extends IDirPrincipalEvent {
    int getAction();
}
