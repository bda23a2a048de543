// Stand-in for the portal server's principal lists (com.talrero.portal.service.dir.IDirPrincipalList):
// the portal host can't be had here.
package com.talrero.portal.system.impl;

import com.talrero.portal.service.dir.IDirPrincipal;
import com.talrero.portal.service.dir.IDirPrincipalList;
import com.talrero.portal.service.view.IPagingCookie;
import java.util.ArrayList;
import java.util.Collection;

public class PrincipalList extends ArrayList<IDirPrincipal> implements IDirPrincipalList {
    private static final long serialVersionUID = 1L;

    private transient IPagingCookie cookie;

    public PrincipalList(Collection<? extends IDirPrincipal> c) {
        super(c);
    }

    @Override
    public void setCookie(IPagingCookie c) {
        cookie = c;
    }

    public IPagingCookie getCookie() {
        return cookie;
    }
}
