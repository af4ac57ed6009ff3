package jpos.voucher;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.SystemSettings;
import jpos.SystemSettings.SystemSetting;

/**
 * Voucher helpers.
 */
public class VoucherUtils {

    /**
     * true when the sku is a gift voucher: the sku of a voucher type.
     */
    public static boolean isVoucher(long skuidx) {
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT 1 FROM VOUCHER_TYPES WHERE SKUIDX = ?", skuidx)) {
            return sql.next();
        } catch (SQLException e) {
            PosUtils.logError(e);
            return false;
        }
    }

    /**
     * true when credit notes are issued as gift cards (CREDIT_NOTE_AND_GIFT_VOUCHER_SETUP is 1).
     */
    public static boolean usingCreditNoteGiftCards() {
        return SystemSettings.getInstance().getBoolean(SystemSetting.CREDIT_NOTE_AND_GIFT_VOUCHER_SETUP);
    }

    /**
     * The code of the voucher type of credit notes (the text of CREDIT_NOTE_AND_GIFT_VOUCHER_SETUP).
     */
    public static String getCreditNoteGiftVoucherType() {
        return SystemSettings.getInstance().getText(SystemSetting.CREDIT_NOTE_AND_GIFT_VOUCHER_SETUP);
    }

    /**
     * The next free number of the voucher type: its NEXT_NUMBER counter moves on past numbers
     * already issued; 0 when the type has none left up to its LAST_NUMBER.
     */
    public static Object getNextVoucherNumber(String type) {
        try {
            while (true) {
                try (PreparedStatement ps = SP.sParams.conn.prepareStatement(
                        "UPDATE VOUCHER_TYPES SET NEXT_NUMBER = NEXT_NUMBER + 1 WHERE CODE = ? AND NEXT_NUMBER <= LAST_NUMBER")) {
                    ps.setString(1, type);
                    if (ps.executeUpdate() == 0) {
                        return 0L;
                    }
                }
                try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT NEXT_NUMBER - 1 FROM VOUCHER_TYPES WHERE CODE = ?", type)) {
                    sql.next();
                    long number = sql.getLong(1);
                    if (!isIssued(String.valueOf(number))) {
                        return number;
                    }
                }
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
            return 0L;
        }
    }

    /**
     * true when a saved sale line already carries the voucher number.
     */
    static boolean isIssued(String number) throws SQLException {
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT 1 FROM RET_TRAND WHERE GVNUM = ?", number)) {
            return sql.next();
        }
    }
}
