package jpos.taxlookup;

import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;

/**
 * Creates the external tax service client.
 */
public class TaxLookupFactory {

    /**
     * The configured tax service; null when the store does not use one (STOREPARAMS.USING_TAX_LOOKUP)
     * or the setting tax.lookup names no known service.
     */
    public static ITaxLookup getTaxLookup() {
        if (!SP.sParams.bUsingTaxLookup) {
            return null;
        }
        String service = StoreParams.getSetting("tax.lookup", "standin");
        if (service.equals("standin")) {
            return new TaxLookupStandIn();
        }
        PosUtils.logError("Unknown tax lookup service: " + service);
        return null;
    }
}
