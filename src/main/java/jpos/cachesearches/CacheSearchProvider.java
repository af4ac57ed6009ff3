package jpos.cachesearches;

/**
 * Runs the searches of the search fields on the local search definitions.
 */
public class CacheSearchProvider {

    /**
     * Returns a CacheSearch.
     */
    public Object getCacheSearch(String cookie, String criteria, String searchType) {
        throw new UnsupportedOperationException("not yet");
    }
}
