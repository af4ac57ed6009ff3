package jpos;

/**
 * Base of the transfer-in and stock-receipt frames (frame type 3). Those screens are not part of
 * this program; the sales code only reads the receipt rules below.
 */
public abstract class FrTransferInAbstact extends PosFrame {

    /** The purchase order being receipted; -1 = a receipt against a transfer. */
    public long pordidx = -1;
    private boolean overReceipt;
    private boolean itemsNotOnTransfer;
    private boolean itemsNotOnPurchOrder;

    protected FrTransferInAbstact(boolean pcanOverReceipt, boolean pcanReceiptItemsNotOnTransfer,
            boolean pcanReceiptItemsNotOnPurchOrder) {
        frameType = 3;
        overReceipt = pcanOverReceipt;
        itemsNotOnTransfer = pcanReceiptItemsNotOnTransfer;
        itemsNotOnPurchOrder = pcanReceiptItemsNotOnPurchOrder;
    }

    /** True when more than the required qty may be received. */
    public boolean canOverReceipt() {
        return overReceipt;
    }

    /** True when items that are not on the transfer may be received. */
    public boolean canReceiptItemsNotOnTransfer() {
        return itemsNotOnTransfer;
    }

    /** True when items that are not on the purchase order may be received. */
    public boolean canReceiptItemsNotOnPurchOrder() {
        return itemsNotOnPurchOrder;
    }
}
