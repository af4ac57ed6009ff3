package jpos.voucher;

import jpos.PosDialog;
import jpos.PosFrame;

/**
 * Choice of a physical or a digital voucher; fills the adapter.
 */
public class DlgPhysicalDigital extends PosDialog {

    public DlgPhysicalDigital(PosFrame owner, String title, VoucherIssueAdapter adapter, boolean modal) {
        super(owner, title, modal);
        throw new UnsupportedOperationException("not yet");
    }
}
