// Stand-in for the portal server's RightSet (com.talrero.portal.service.meta2.access.RightSet): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.meta2.access;

public class RightSet {
    private final int[] rights;

    public RightSet(int[] rights) {
        this.rights = rights.clone();
    }

    public int[] getRights() {
        return rights.clone();
    }
}
