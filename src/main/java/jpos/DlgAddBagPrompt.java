package jpos;

import java.util.Vector;

/**
 * Offers the bag styles before payment.
 */
public class DlgAddBagPrompt extends PosDialog {

    private boolean continueAfterDialog = false;

    public DlgAddBagPrompt(FrSales owner, Vector<Long> bagStyleIdxs) {
        super(owner, "", true);
        throw new UnsupportedOperationException("not yet");
    }

    /** False stops the payment. */
    public boolean getContinueAfterDialog() {
        return continueAfterDialog;
    }
}
