// Stand-in for the portal server's interface IDirPrincipalList (com.talrero.portal.service.dir.IDirPrincipalList): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.dir;

import java.util.List;

public interface IDirPrincipalList extends List<IDirPrincipal> {
    void setCookie(com.talrero.portal.service.view.IPagingCookie c);
}
