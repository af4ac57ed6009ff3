package jpos.custorder;

import jpos.PosDialog;
import jpos.PosFrame;

/**
 * Entry of the delivery address and method of a customer order.
 */
public class DeliveryInfoDlg extends PosDialog implements AutoCloseable {
    private boolean result = false;

    public DeliveryInfoDlg(PosFrame owner, DeliveryInfo deliveryInfo, int deliverQty, int totalOutstQty) {
        super(owner, "", true);
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * false when cancelled.
     */
    public boolean getResult() {
        return result;
    }

    public void close() {
        dispose();
    }
}
