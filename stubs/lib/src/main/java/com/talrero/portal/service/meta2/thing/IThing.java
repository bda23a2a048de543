// Stand-in for the portal server's interface IThing (com.talrero.portal.service.meta2.thing.IThing): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.meta2.thing;

import com.talrero.portal.PortalException;
import java.util.Date;

public interface IThing {
    String getDescription(String locale) throws PortalException;
    Date getLastModifiedDate() throws PortalException;
    String getKeywords() throws PortalException;
    Date getCreationDate() throws PortalException;
    void setSortID(int id) throws PortalException;
    String getName() throws PortalException;
    int getState();
    IThingID getParentID() throws PortalException;
}
