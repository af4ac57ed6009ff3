package jpos.cachesearches;

import jpos.SP;

/**
 * Runs the searches of the search fields on the local search definitions (SEARCH_DEFS, SEARCH_COLS).
 */
public class CacheSearchProvider {

    /**
     * Returns a CacheSearch of searchType for criteria on the search cache's connection. The
     * results are not paged, so the cookie is not read.
     */
    public Object getCacheSearch(String cookie, String criteria, String searchType) {
        return new CacheSearch(SP.sParams.cacher.getConnection(), criteria, searchType);
    }
}
