package jpos.coupons;

import jpos.FrSales;
import jpos.PosDialog;

/**
 * Entry and check of a coupon code.
 */
public class DlgApplyCoupon extends PosDialog {
    private boolean accepted = false;
    private String code;

    public DlgApplyCoupon(FrSales owner, String currentCode) {
        super(owner, "", true);
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * true when OK was pressed.
     */
    public boolean getAccepted() {
        return accepted;
    }

    public String getCode() {
        return code;
    }
}
