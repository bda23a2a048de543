// Stand-in for the portal server's InitializationException (com.talrero.portal.system.init.InitializationException): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.system.init;

public class InitializationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InitializationException(String m) {
        super(m);
    }
}
