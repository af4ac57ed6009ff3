package jpos.cachesearches;

import org.jdom.Element;

/**
 * Result of a cached search.
 */
public class CacheSearch {

    /**
     * The "searchResult" element with its data, cookie and result children; null when nothing
     * was found.
     */
    public Element getXML() {
        throw new UnsupportedOperationException("not yet");
    }
}
