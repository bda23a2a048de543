// Stand-in for the portal server's Kernel (com.talrero.portal.resources.Kernel): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.resources;

public class Kernel {
}
