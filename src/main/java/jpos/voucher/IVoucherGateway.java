package jpos.voucher;

import java.sql.SQLException;

/**
 * The gift voucher gateway: it knows its card numbers, activates vouchers with their value and
 * tells which it has activated.
 */
public interface IVoucherGateway {

    boolean hasDigitalVouchers();

    /**
     * true when the number is a card number of this gateway.
     */
    boolean isValidVoucher(String number);

    /**
     * The most a voucher may hold.
     */
    double getMaxValue();

    boolean isActivated(String number) throws SQLException;

    /**
     * A new card number for a digital voucher.
     */
    String newDigitalVoucherNumber() throws SQLException;

    /**
     * Activates the card with its value; a digital voucher also with its recipient (else "" or null).
     */
    void activate(String number, double value, String firstName, String surname, String email, String message)
            throws SQLException;
}
