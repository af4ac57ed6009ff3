package jpos.stockreceipt;

import jpos.FrTransferInAbstact;

/**
 * The stock receipt frame. The screen is not part of this program; only the type is used here.
 */
public abstract class FrStockReceipt extends FrTransferInAbstact {

    protected FrStockReceipt(boolean pcanOverReceipt, boolean pcanReceiptItemsNotOnTransfer,
            boolean pcanReceiptItemsNotOnPurchOrder) {
        super(pcanOverReceipt, pcanReceiptItemsNotOnTransfer, pcanReceiptItemsNotOnPurchOrder);
    }
}
