// Stand-in for the portal server's interface IComponentData (com.talrero.portal.system.IComponentData): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.system;

import java.util.Map;

public interface IComponentData {
    Map<String, Object> getData();
}
