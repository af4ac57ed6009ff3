package jpos.pay;

import java.sql.SQLException;
import java.util.Vector;

import jpos.SP;
import jpos.SqlQuery;

/**
 * A payment type (a PAYMENT_TYPES row). The kind tells how it is tendered: CASH gives change, CARD
 * and AFTERPAY go through the card terminal and ACCOUNT is charged to the customer's account.
 */
public class PayType {
    public static final String CASH = "CASH";
    public static final String CARD = "CARD";
    public static final String AFTERPAY = "AFTERPAY";
    public static final String ACCOUNT = "ACCOUNT";

    public long idx;
    public String code;
    public String name;
    public String kind;
    private double roundTo;

    private PayType(SqlQuery sql) throws SQLException {
        idx = sql.getLong("PAYMENT_TYPEIDX");
        code = sql.getString("CODE");
        name = sql.getString("NAME");
        kind = sql.getString("KIND");
        roundTo = sql.getDouble("ROUND_TO");
    }

    /**
     * The active pay types in button order.
     */
    public static Vector<PayType> getPayTypes() throws SQLException {
        Vector<PayType> types = new Vector<PayType>();
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT * FROM PAYMENT_TYPES WHERE \"ACTIVE\" = 1 ORDER BY SEQ, PAYMENT_TYPEIDX")) {
            while (sql.next())
                types.add(new PayType(sql));
        }
        return types;
    }

    /**
     * The first active pay type of the kind; null when there is none.
     */
    public static PayType getPayType(String kind) throws SQLException {
        for (PayType type : getPayTypes())
            if (type.kind.equals(kind))
                return type;
        return null;
    }

    /**
     * The amount rounded as this payment type tenders it (to its ROUND_TO step, e.g. 0.05 for
     * cash without cents).
     */
    public double roundAmt(double amount) {
        if (roundTo <= 0)
            return SP.sParams.rnd(amount);
        return SP.sParams.rnd(Math.round(amount / roundTo) * roundTo);
    }

    public String toString() {
        return name;
    }
}
