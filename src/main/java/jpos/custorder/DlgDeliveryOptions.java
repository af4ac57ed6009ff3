package jpos.custorder;

import jpos.PosDialog;
import jpos.PosFrame;

/**
 * Choice of delivery, customer pickup or a split of both; sets the option on the DeliveryInfo.
 */
public class DlgDeliveryOptions extends PosDialog {
    private boolean result = false;

    public DlgDeliveryOptions(PosFrame owner, DeliveryInfo deliveryInfo, int outstandingStockedQty) {
        super(owner, "", true);
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * false when cancelled.
     */
    public boolean getResult() {
        return result;
    }
}
