package jpos.stockreceipt;

import jpos.PaTransferInAbstract;
import jpos.PosFrame;

/**
 * The body panel of the stock receipt frame.
 */
public class PaStockReceipt extends PaTransferInAbstract {

    public PaStockReceipt(PosFrame pfrParent) {
        super(pfrParent);
    }
}
