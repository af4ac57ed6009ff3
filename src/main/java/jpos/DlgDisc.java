package jpos;

/**
 * Asks whether a discount goes on the selected lines or on all; writes "selected" or "all" into
 * the buffer, which stays as it was on cancel.
 */
public class DlgDisc extends PosDialog {

    public DlgDisc(PosFrame owner, boolean modal, StringBuffer discType) {
        super(owner, "", modal);
        throw new UnsupportedOperationException("not yet");
    }
}
