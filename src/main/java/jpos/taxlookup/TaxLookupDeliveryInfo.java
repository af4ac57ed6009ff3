package jpos.taxlookup;

import jpos.custorder.DeliveryInfo;
import jpos.custorder.DespatchInfo;

/**
 * The ship-to data sent with a tax call.
 */
public class TaxLookupDeliveryInfo {
    private DeliveryInfo deliveryInfo;
    /**
     * May be null.
     */
    private DespatchInfo despatchInfo;

    public TaxLookupDeliveryInfo(DeliveryInfo deliveryInfo, DespatchInfo despatchInfo) {
        this.deliveryInfo = deliveryInfo;
        this.despatchInfo = despatchInfo;
    }
}
