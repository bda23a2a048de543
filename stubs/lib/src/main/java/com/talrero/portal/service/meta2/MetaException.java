// Stand-in for the portal server's MetaException (com.talrero.portal.service.meta2.MetaException): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.meta2;

public class MetaException extends Exception {
    private static final long serialVersionUID = 1L;

    public MetaException(Throwable t) {
        super(t);
    }

    public MetaException(String m) {
        super(m);
    }
}
