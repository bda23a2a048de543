// Stand-in for the portal server's search query (com.talrero.common.search.query.ISearchQuery): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.common.search.query;

public interface ISearchQuery {
    String getKeywords();
    IQueryRefine[] getRefines();
    int getMaxResults();
}
