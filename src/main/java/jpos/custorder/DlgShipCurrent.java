package jpos.custorder;

import jpos.PosDialog;
import jpos.PosFrame;

/**
 * Asks whether the order ships from this store.
 */
public class DlgShipCurrent extends PosDialog {
    private boolean result = false;

    public DlgShipCurrent(PosFrame owner, DespatchInfo despatchInfo) {
        super(owner, "", true);
        throw new UnsupportedOperationException("not yet");
    }

    public boolean getResult() {
        return result;
    }
}
