// Stand-in for the portal server's interface ICommand (com.talrero.portal.bizPolicy.command.ICommand): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.bizPolicy.command;

import com.talrero.portal.PortalException;
import com.talrero.portal.system.IURI;
import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.meta2.thing.IThingIDList;
import java.util.*;

public interface ICommand {
    Object createBean(IContext c, Map<String, Object> params) throws PortalException;
    Object handle(IContext c, Object bean) throws PortalException;
}
