package jpos.voucher;

/**
 * The gift voucher gateway.
 */
public interface IVoucherGateway {

    boolean hasDigitalVouchers();
}
