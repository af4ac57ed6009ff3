package jpos.voucher;

import java.sql.SQLException;
import java.time.LocalDate;

import jpos.SP;
import jpos.SqlQuery;

/**
 * A kind of store voucher (a VOUCHER_TYPES row): its numbers FIRST_NUMBER to LAST_NUMBER and the
 * months a voucher sold today stays valid.
 */
public class VoucherType {
    private String code;
    private int monthsValid;

    private VoucherType(String code, int monthsValid) {
        this.code = code;
        this.monthsValid = monthsValid;
    }

    public String getCode() {
        return code;
    }

    /**
     * The type whose number range holds the number; null when the number is of no type.
     */
    static VoucherType forNumber(String number) throws SQLException {
        if (!number.matches("[0-9]{1,18}")) {
            return null;
        }
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT CODE, MONTHS_VALID FROM VOUCHER_TYPES "
                + "WHERE ? BETWEEN FIRST_NUMBER AND LAST_NUMBER ORDER BY VTIDX", Long.parseLong(number))) {
            return sql.next() ? new VoucherType(sql.getString(1), sql.getInt(2)) : null;
        }
    }

    /**
     * Expiry date of a voucher of this type sold today; null when it does not expire.
     */
    public java.sql.Date calcExpirySold() {
        return monthsValid <= 0 ? null : java.sql.Date.valueOf(LocalDate.now().plusMonths(monthsValid));
    }
}
