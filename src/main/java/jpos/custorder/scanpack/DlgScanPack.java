package jpos.custorder.scanpack;

import java.util.Vector;

import jpos.PosDialog;
import jpos.PosFrame;
import jpos.StyleLine;
import jpos.custorder.DeliveryInfo;

/**
 * Scan the items of a customer order to pack them or hand them over.
 */
public class DlgScanPack extends PosDialog {
    private String customerReference;
    private boolean result = false;

    public DlgScanPack(PosFrame owner, Vector<StyleLine> lines, DeliveryInfo.DeliveryOptions option, boolean newOrder,
            boolean hideReference) {
        super(owner, "", true);
        throw new UnsupportedOperationException("not yet");
    }

    public void setCustomerReference(String customerReference) {
        this.customerReference = customerReference;
    }

    public String getCustomerReference() {
        return customerReference;
    }

    /**
     * Number of lines that can be packed or picked up.
     */
    public int getRowCount() {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * true when every outstanding item was picked up.
     */
    public boolean isFullyPickedUp() {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * false when cancelled.
     */
    public boolean getResult() {
        return result;
    }
}
