// Stand-in for the portal server's BizException (com.talrero.portal.bizPolicy.BizException): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.bizPolicy;

public class BizException extends com.talrero.portal.PortalException {
    private static final long serialVersionUID = 1L;

    public BizException(String m) {
        super(m);
    }

    public BizException(Throwable t) {
        super(t);
    }
}
