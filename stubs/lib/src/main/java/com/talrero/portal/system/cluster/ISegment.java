// Stand-in for the portal server's interface ISegment (com.talrero.portal.system.cluster.ISegment): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.system.cluster;

public interface ISegment {
    String getName();
}
