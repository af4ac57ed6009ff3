package jpos;

/**
 * The transfer-in frame. The screen is not part of this program; only the type is used here.
 */
public abstract class FrTransferIn extends FrTransferInAbstact {

    protected FrTransferIn(boolean pcanOverReceipt, boolean pcanReceiptItemsNotOnTransfer,
            boolean pcanReceiptItemsNotOnPurchOrder) {
        super(pcanOverReceipt, pcanReceiptItemsNotOnTransfer, pcanReceiptItemsNotOnPurchOrder);
    }
}
