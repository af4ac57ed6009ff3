package jpos.voucher;

/**
 * A kind of store voucher with its expiry rule.
 */
public class VoucherType {

    /**
     * Expiry date of a voucher of this type sold today.
     */
    public java.sql.Date calcExpirySold() {
        throw new UnsupportedOperationException("not yet");
    }
}
