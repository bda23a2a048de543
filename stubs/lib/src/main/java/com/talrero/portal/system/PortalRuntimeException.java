// Stand-in for the portal server's PortalRuntimeException (com.talrero.portal.system.PortalRuntimeException): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.system;

public class PortalRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PortalRuntimeException(Class<?> c, String key, Object[] args) {
        super(c.getSimpleName() + " " + key + " " + java.util.Arrays.toString(args));
    }
}
