// Stand-in for the portal server's interface IGlobalProvider (com.talrero.portal.service.global.IGlobalProvider): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.global;

public interface IGlobalProvider {
    void init(com.talrero.portal.system.IComponentData data, String s) throws Exception;
    Object getValue(String name);
}
