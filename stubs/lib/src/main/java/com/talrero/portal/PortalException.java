// Stand-in for the portal server's PortalException (com.talrero.portal.PortalException): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal;

public class PortalException extends Exception {
    private static final long serialVersionUID = 1L;

    public PortalException(Throwable t) {
        super(t);
    }

    public PortalException(String m) {
        super(m);
    }
}
