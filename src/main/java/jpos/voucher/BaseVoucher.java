package jpos.voucher;

/**
 * A gift voucher, local or from the voucher gateway.
 */
public class BaseVoucher {
    protected String number;

    public BaseVoucher(String number) {
        this.number = number;
    }

    /**
     * The voucher number; null or "" when the issue was abandoned.
     */
    public String getNumber() {
        return number;
    }
}
