package jpos.taxlookup;

/**
 * Creates the external tax service client.
 */
public class TaxLookupFactory {

    /**
     * The configured tax service; null when none is set up.
     */
    public static ITaxLookup getTaxLookup() {
        throw new UnsupportedOperationException("not yet");
    }
}
