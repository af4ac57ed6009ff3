package jpos.voucher;

import java.sql.SQLException;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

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
     * true when credit notes are issued as gift cards.
     */
    public static boolean usingCreditNoteGiftCards() {
        throw new UnsupportedOperationException("not yet");
    }

    public static String getCreditNoteGiftVoucherType() {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * The next free number of the voucher type; "0" when none is left.
     */
    public static Object getNextVoucherNumber(String type) {
        throw new UnsupportedOperationException("not yet");
    }
}
