package jpos.custorder;

import jpos.PosDialog;
import jpos.PosFrame;

/**
 * Summary of the courier booking made while packing.
 */
public class DlgBookingSummary extends PosDialog {

    public DlgBookingSummary(PosFrame owner, DespatchInfo despatchInfo, IDespatcher despatcher) {
        super(owner, "", true);
        throw new UnsupportedOperationException("not yet");
    }
}
