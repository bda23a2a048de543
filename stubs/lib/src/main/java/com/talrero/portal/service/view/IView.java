// Stand-in for the portal server's interface IView (com.talrero.portal.service.view.IView): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.view;

public interface IView {
    Object getProperty(String n) throws com.talrero.portal.PortalException;
}
