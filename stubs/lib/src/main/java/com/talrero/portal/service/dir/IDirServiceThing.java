// Stand-in for the portal server's interface IDirServiceThing (com.talrero.portal.service.dir.IDirServiceThing): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.dir;

import java.util.List;

public interface IDirServiceThing extends com.talrero.portal.service.meta2.thing.IThing {
    List<String> readDirServicePropertyNames();
}
