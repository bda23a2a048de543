// Stand-in for the portal server's interface ICommandManager (com.talrero.portal.bizPolicy.command.ICommandManager): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.bizPolicy.command;

import com.talrero.portal.PortalException;
import com.talrero.portal.system.IURI;
import com.talrero.portal.bizPolicy.IContext;
import com.talrero.portal.service.meta2.thing.IThingID;
import com.talrero.portal.service.meta2.thing.IThingIDList;
import java.util.*;

public interface ICommandManager {
    ICommand getCommand(IContext c, String name) throws PortalException;
    Object invokeRemoteCommand(IContext c, ICommand cmd, Object bean, com.talrero.portal.system.cluster.IServer server) throws PortalException;
}
