// Stand-in for the portal server's URI objects (com.talrero.portal.system): the portal host can't
// be had here. A URI is its string form; two URIs are equal when their strings are.
package com.talrero.portal.system.impl;

import com.talrero.portal.system.IURI;

public class Uri implements IURI, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    final String id;

    public Uri(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IURI && id.equals(o.toString());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
