package jpos.custorder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;
import jpos.custorder.DeliveryInfo.DeliveryOptions;
import jpos.custorder.DespatchInfo.DespatchType;

/**
 * The record (CUST_ORDERS row) of the loaded customer order: its change stamp, owning store,
 * hold and web flags, customer reference, delivery and despatch.
 */
public class CurrentOrder {
    /**
     * Last-modified stamp of the order as loaded, sent with corder_modified; null for a new order.
     */
    public String Timestamp;
    private long vhidx;
    private long ownerWidx;
    private boolean onHold;
    private boolean webOrder;
    private String customerReference = "";
    private DeliveryInfo deliveryInfo = new DeliveryInfo();
    private DespatchInfo despatchInfo;

    /**
     * The record of the order with this 714 header; null when it has none. Its despatch is a store
     * despatch when this store ships the delivery, a customer pickup for a pickup order, and of no
     * type when another store or warehouse (or nobody yet) ships it.
     */
    public static CurrentOrder load(long vhidx) throws SQLException {
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT * FROM CUST_ORDERS WHERE VHIDX = ?", vhidx)) {
            if (!sql.next()) {
                return null;
            }
            CurrentOrder order = new CurrentOrder();
            order.vhidx = vhidx;
            order.Timestamp = sql.getString("MODIFIED");
            order.ownerWidx = sql.getLong("OWNER_WIDX");
            order.onHold = sql.getInt("ON_HOLD") == 1;
            order.webOrder = sql.getInt("WEB_ORDER") == 1;
            order.customerReference = StringUtils.nullToEmpty(sql.getString("CUST_REF"));
            DeliveryInfo d = order.deliveryInfo;
            String option = sql.getString("DELIVERY_OPTION");
            d.setDeliveryOption(option == null ? null : DeliveryOptions.valueOf(option));
            d.name = StringUtils.nullToEmpty(sql.getString("DEL_NAME"));
            d.phone = StringUtils.nullToEmpty(sql.getString("DEL_PHONE"));
            d.address1 = StringUtils.nullToEmpty(sql.getString("DEL_ADDRESS1"));
            d.address2 = StringUtils.nullToEmpty(sql.getString("DEL_ADDRESS2"));
            d.city = StringUtils.nullToEmpty(sql.getString("DEL_CITY"));
            d.setState(StringUtils.nullToEmpty(sql.getString("DEL_STATE")));
            d.postcode = StringUtils.nullToEmpty(sql.getString("DEL_POSTCODE"));
            for (DeliveryMethod method : DeliveryMethods.getDeliveryMethods()) {
                if (method.getIdx() == sql.getLong("DMIDX")) {
                    d.setDeliveryMethod(method);
                }
            }
            long storeIdx = SP.sParams.getStoreIdx();
            long despatchWidx = sql.getLong("DESPATCH_WIDX");
            DespatchType type = d.getDeliveryOption() == DeliveryOptions.CUSTOMER_PICKUP ? DespatchType.CUSTOMER_PICKUP
                    : despatchWidx == storeIdx ? DespatchType.STORE_DESPATCH : null;
            order.despatchInfo = new DespatchInfo(type, despatchWidx, vhidx, d, sql.getString("CONSIGNMENT_NO"));
            return order;
        }
    }

    /**
     * Writes the record of the order with this 714 header (a new record, owned by this store, for
     * a new order): the delivery, the store or warehouse that ships it (0 = none), its consignment
     * and the customer reference, stamped as changed now.
     */
    public static void save(Connection conn, long vhidx, boolean newOrder, DeliveryInfo d, long despatchWidx,
            String consignmentNo, String reference) throws SQLException {
        String sql = newOrder
                ? "INSERT INTO CUST_ORDERS (DELIVERY_OPTION, DMIDX, DEL_NAME, DEL_PHONE, DEL_ADDRESS1, DEL_ADDRESS2, DEL_CITY, "
                        + "DEL_STATE, DEL_POSTCODE, DESPATCH_WIDX, CONSIGNMENT_NO, CUST_REF, MODIFIED, OWNER_WIDX, VHIDX) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP(3), ?, ?)"
                : "UPDATE CUST_ORDERS SET DELIVERY_OPTION = ?, DMIDX = ?, DEL_NAME = ?, DEL_PHONE = ?, DEL_ADDRESS1 = ?, "
                        + "DEL_ADDRESS2 = ?, DEL_CITY = ?, DEL_STATE = ?, DEL_POSTCODE = ?, DESPATCH_WIDX = ?, CONSIGNMENT_NO = ?, "
                        + "CUST_REF = ?, MODIFIED = CURRENT_TIMESTAMP(3) WHERE VHIDX = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, d.getDeliveryOption() == null ? null : d.getDeliveryOption().name());
            Object[] values = { d.getDeliveryMethod() == null ? null : d.getDeliveryMethod().getIdx(), d.name, d.phone,
                d.address1, d.address2, d.city, d.getState(), d.postcode,
                despatchWidx == 0 ? null : despatchWidx, consignmentNo, reference,
                newOrder ? SP.sParams.getStoreIdx() : vhidx, vhidx };
            // an update binds the header id in place of the owner
            for (int i = 0; i < values.length - (newOrder ? 0 : 1); i++) {
                if (values[i] == null) {
                    ps.setNull(i + 2, Types.VARCHAR);
                } else {
                    ps.setObject(i + 2, values[i]);
                }
            }
            ps.executeUpdate();
        }
    }

    /**
     * true when the order has not been changed since it was loaded (a new order never has); with
     * lock its record stays locked until the caller's transaction ends.
     */
    public boolean isUnchanged(boolean lock) throws SQLException {
        if (vhidx <= 0) {
            return true;
        }
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT MODIFIED FROM CUST_ORDERS WHERE VHIDX = ?"
                + (lock ? " FOR UPDATE" : ""), vhidx)) {
            return sql.next() && StringUtils.nullToEmpty(sql.getString(1)).equals(StringUtils.nullToEmpty(Timestamp));
        }
    }

    /**
     * Gives the order to this store or warehouse to ship (saved at once); the order's stamp is
     * taken again, the change being this till's.
     */
    public void reassign(long despatchWidx) throws SQLException {
        try (PreparedStatement ps = SP.sParams.conn.prepareStatement("UPDATE CUST_ORDERS SET DESPATCH_WIDX = ?, "
                + "MODIFIED = CURRENT_TIMESTAMP(3) WHERE VHIDX = ?")) {
            ps.setLong(1, despatchWidx);
            ps.setLong(2, vhidx);
            ps.executeUpdate();
        }
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT MODIFIED FROM CUST_ORDERS WHERE VHIDX = ?", vhidx)) {
            Timestamp = sql.next() ? sql.getString(1) : Timestamp;
        }
        despatchInfo.setDespatchWidx(despatchWidx, SP.sParams.getStoreIdx());
    }

    public long getOwnerWidx() {
        return ownerWidx;
    }

    public boolean isOnHold() {
        return onHold;
    }

    public boolean isWebOrder() {
        return webOrder;
    }

    public String getCustomerReference() {
        return customerReference;
    }

    public DeliveryInfo getDeliveryInfo() {
        return deliveryInfo;
    }

    public DespatchInfo getDespatchInfo() {
        return despatchInfo;
    }
}
