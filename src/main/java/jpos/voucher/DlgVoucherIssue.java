package jpos.voucher;

import jpos.PosDialog;
import jpos.PosFrame;

/**
 * Entry of the number of a voucher being issued; fills the adapter.
 */
public class DlgVoucherIssue extends PosDialog {

    public DlgVoucherIssue(PosFrame owner, String title, VoucherIssueAdapter adapter) {
        super(owner, title, true);
        throw new UnsupportedOperationException("not yet");
    }
}
