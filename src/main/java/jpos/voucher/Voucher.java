package jpos.voucher;

/**
 * A voucher issued by the store itself.
 */
public class Voucher extends BaseVoucher {
    protected VoucherType voucherType;

    public Voucher(String number, VoucherType voucherType) {
        super(number);
        this.voucherType = voucherType;
    }

    public VoucherType getVoucherType() {
        return voucherType;
    }
}
