package jpos.custorder;

import jpos.PosDialog;
import jpos.PosFrame;

/**
 * Packing of a store despatch order and its courier booking; sets the despatch success flag.
 */
public class DlgPacking extends PosDialog {

    public DlgPacking(PosFrame owner, DespatchInfo despatchInfo, IDespatcher despatcher) {
        super(owner, "", true);
        throw new UnsupportedOperationException("not yet");
    }
}
