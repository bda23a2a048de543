// Stand-in for the portal server's search query refinement (com.talrero.common.search.query.IQueryRefine): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.common.search.query;

public interface IQueryRefine {
    String getField();
    String getValue();
}
