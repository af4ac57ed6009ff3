package jpos.custorder;

import java.sql.SQLException;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

/**
 * The delivery methods set up in the store database.
 */
public class DeliveryMethods {

    /**
     * true when at least one active delivery method exists; false (and logged) when the table
     * cannot be read.
     */
    public static boolean deliveryMethodsExist() {
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT COUNT(*) FROM DELIVERY_METHODS WHERE \"ACTIVE\" = 1")) {
            return sql.next() && sql.getLong(1) > 0;
        } catch (SQLException e) {
            PosUtils.logError(e);
            return false;
        }
    }
}
