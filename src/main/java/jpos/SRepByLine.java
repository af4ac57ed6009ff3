package jpos;

/**
 * Asks whether a sales rep goes on the selected lines or on all; writes "selected" or "all" into
 * the buffer. Cancel leaves the buffer as it was and sets canceled.
 */
public class SRepByLine extends PosDialog {

    boolean canceled = false;

    public SRepByLine(PosFrame owner, boolean modal, StringBuffer srepType) {
        super(owner, "", modal);
        throw new UnsupportedOperationException("not yet");
    }
}
