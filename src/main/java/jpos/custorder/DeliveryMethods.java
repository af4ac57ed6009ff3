package jpos.custorder;

import java.sql.SQLException;
import java.util.Vector;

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
        return !getDeliveryMethods().isEmpty();
    }

    /**
     * The active delivery methods by code; empty (and logged) when the table cannot be read.
     */
    public static Vector<DeliveryMethod> getDeliveryMethods() {
        Vector<DeliveryMethod> methods = new Vector<DeliveryMethod>();
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT DMIDX, NAME, PRICE FROM DELIVERY_METHODS WHERE \"ACTIVE\" = 1 "
                + "ORDER BY CODE")) {
            while (sql.next()) {
                methods.add(new DeliveryMethod(sql.getLong(1), sql.getString(2), new java.math.BigDecimal(sql.getString(3))));
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
        return methods;
    }
}
