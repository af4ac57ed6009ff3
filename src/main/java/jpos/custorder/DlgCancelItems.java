package jpos.custorder;

import java.util.Vector;

import jpos.PosDialog;
import jpos.PosFrame;
import jpos.StyleLine;

/**
 * Choice of the order items to cancel.
 */
public class DlgCancelItems extends PosDialog {
    private boolean result = false;

    public DlgCancelItems(PosFrame owner, Vector<StyleLine> lines) {
        super(owner, "", true);
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * Number of lines that can be cancelled.
     */
    public int getRowCount() {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * false when cancelled.
     */
    public boolean getResult() {
        return result;
    }
}
