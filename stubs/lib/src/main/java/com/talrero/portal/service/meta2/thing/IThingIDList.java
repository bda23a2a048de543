// Stand-in for the portal server's interface IThingIDList (com.talrero.portal.service.meta2.thing.IThingIDList): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.meta2.thing;

public interface IThingIDList {
    int size();
    IThingID getThingID(int i);
    boolean remove(Object id);
}
