// Stand-in for the portal server's user contexts (com.talrero.portal.bizPolicy.IContext): the
// portal host can't be had here. A context is the user a call works for.
package com.talrero.portal.system.impl;

import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.system.IURI;
import java.util.Locale;

public class Context implements IContext {
    final Principal user;
    final ThingID userID;

    Context(Principal user, ThingID userID) {
        this.user = user;
        this.userID = userID;
    }

    @Override
    public Locale getLocale() {
        return Locale.getDefault();
    }

    @Override
    public IThingID getUserID() {
        return userID;
    }

    @Override
    public String getUserName() {
        return user.name;
    }

    @Override
    public String getServiceName() {
        return Portal.get().serviceName(user.service);
    }

    @Override
    public String getDN() {
        return user.dn;
    }

    @Override
    public IURI getUserDirectoryURI() {
        return user.uri;
    }
}
