// Stand-in for the portal server's interface IComponentProvider (com.talrero.portal.system.IComponentProvider): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.system;

public interface IComponentProvider {
}
