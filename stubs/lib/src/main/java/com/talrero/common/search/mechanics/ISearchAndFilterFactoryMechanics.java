// Stand-in for the portal server's search-and-filter mechanics (com.talrero.common.search.mechanics.ISearchAndFilterFactoryMechanics): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.common.search.mechanics;

import com.talrero.common.search.query.IQueryRefine;
import com.talrero.common.search.query.ISearchQuery;

public interface ISearchAndFilterFactoryMechanics {
    IQueryRefine createQueryRefine(String field, String value);
    ISearchQuery createSearchQuery(String keywords, IQueryRefine[] refines, Object filter, int max, boolean b);
}
