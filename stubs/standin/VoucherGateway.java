/*
 * Stand-in for the outside gift voucher gateway that activates gift cards and digital vouchers.
 * Its cards are numbers of 16 digits starting with voucher.gateway.prefix (default 6280); it
 * activates a card once with a value up to voucher.gateway.max (default 500), and answers later
 * checks from the cards it has activated, kept in the table VOUCHER_GATEWAY_CARDS so they survive
 * the till. It issues digital vouchers unless voucher.gateway.digital is false.
 */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.ThreadLocalRandom;

import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.voucher.IVoucherGateway;

public class VoucherGateway implements IVoucherGateway {
    private static final int LENGTH = 16;
    private final String prefix = StoreParams.getSetting("voucher.gateway.prefix", "6280");

    public boolean hasDigitalVouchers() {
        return !"false".equals(StoreParams.getSetting("voucher.gateway.digital", "true"));
    }

    public boolean isValidVoucher(String number) {
        return number != null && number.length() == LENGTH && number.startsWith(prefix) && number.matches("[0-9]+");
    }

    public double getMaxValue() {
        return Double.parseDouble(StoreParams.getSetting("voucher.gateway.max", "500"));
    }

    public boolean isActivated(String number) throws SQLException {
        try (Connection conn = connect();
                SqlQuery sql = new SqlQuery(conn, "SELECT 1 FROM VOUCHER_GATEWAY_CARDS WHERE CARD_NUMBER = ?", number)) {
            return sql.next();
        }
    }

    /** A card number not yet activated. */
    public String newDigitalVoucherNumber() throws SQLException {
        String number;
        do {
            StringBuilder digits = new StringBuilder(prefix);
            while (digits.length() < LENGTH) {
                digits.append(ThreadLocalRandom.current().nextInt(10));
            }
            number = digits.toString();
        } while (isActivated(number));
        return number;
    }

    public void activate(String number, double value, String firstName, String surname, String email, String message)
            throws SQLException {
        if (!isValidVoucher(number) || value <= 0 || value > getMaxValue() || isActivated(number)) {
            throw new SQLException("Voucher gateway: card " + number + " cannot be activated with " + value);
        }
        try (Connection conn = connect();
                PreparedStatement ps = conn.prepareStatement("INSERT INTO VOUCHER_GATEWAY_CARDS (CARD_NUMBER, AMOUNT, "
                        + "FIRSTNAME, SURNAME, EMAIL, MESSAGE, ACTIVATED) VALUES (?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)")) {
            ps.setString(1, number);
            ps.setDouble(2, value);
            ps.setString(3, firstName);
            ps.setString(4, surname);
            ps.setString(5, email);
            ps.setString(6, message);
            ps.executeUpdate();
        }
    }

    private static Connection connect() throws SQLException {
        try {
            return StoreParams.createNewConnection();
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }
}
