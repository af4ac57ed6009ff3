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

    /**
     * The region (state) the goods are delivered to; "" when they are not delivered (picked up or
     * taken from the store).
     */
    public String getRegion() {
        boolean delivered = deliveryInfo != null
                && deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.DELIVERY
                && (despatchInfo == null || despatchInfo.getDespatchType() != DespatchInfo.DespatchType.CUSTOMER_PICKUP);
        return delivered ? deliveryInfo.getState().trim() : "";
    }
}
