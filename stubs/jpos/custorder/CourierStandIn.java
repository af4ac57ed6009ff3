/*
 * Stand-in for the outside courier service that books the consignments of store despatched
 * customer orders and prints their labels. A booking needs the store's courier account (setting
 * despatch.account), at least one carton, a weight and a delivery address with a postcode. The
 * consignment number is the account, the order's header id and the order's booking count; the
 * labels (one a carton) are written as text to label-<consignment>.txt in the folder
 * despatch.labels (default labels/). Its bookings are kept in the table COURIER_BOOKINGS, so
 * labels can be printed again.
 */
package jpos.custorder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;

class CourierStandIn implements IDespatcher {
    private final String account;
    private String printError = "";

    CourierStandIn(String account) {
        this.account = account;
    }

    public boolean hasCredentials() {
        return !account.isEmpty();
    }

    public boolean book(DespatchInfo info, int cartons, double weight) {
        printError = "";
        DeliveryInfo to = info.getDeliverTo();
        if (cartons < 1 || weight <= 0) {
            printError = "The courier needs at least one carton and its weight.";
            return false;
        }
        if (to == null || to.address1.isEmpty() || to.postcode.isEmpty()) {
            printError = "The courier needs a delivery address with a postcode.";
            return false;
        }
        try {
            String consignment;
            try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT COUNT(*) FROM COURIER_BOOKINGS WHERE ORDER_VHIDX = ?",
                    info.getOriginalVhidx())) {
                sql.next();
                consignment = account + "-" + info.getOriginalVhidx() + "-" + (sql.getLong(1) + 1);
            }
            StringBuilder label = new StringBuilder();
            for (int i = 1; i <= cartons; i++) {
                label.append("Consignment ").append(consignment).append("  carton ").append(i).append(" of ").append(cartons)
                        .append("\nFrom: ").append(SP.sParams.store.getTradeName()).append("\nTo: ").append(to.getAddressText())
                        .append("\nWeight: ").append(weight).append(" kg\n\n");
            }
            try (PreparedStatement ps = SP.sParams.conn.prepareStatement("INSERT INTO COURIER_BOOKINGS (CONSIGNMENT_NO, "
                    + "ORDER_VHIDX, CARTONS, WEIGHT, GOODS_VALUE, LABEL_TEXT, BOOKED) VALUES (?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)")) {
                ps.setString(1, consignment);
                ps.setLong(2, info.getOriginalVhidx());
                ps.setInt(3, cartons);
                ps.setDouble(4, weight);
                ps.setDouble(5, info.getGoodsValue());
                ps.setString(6, label.toString());
                ps.executeUpdate();
            }
            info.setConsignment(consignment, cartons);
            return printLabels(consignment, label.toString());
        } catch (SQLException e) {
            PosUtils.logError(e);
            printError = "The courier could not be reached.";
            return false;
        }
    }

    public boolean showBookingSummary() {
        return !"false".equals(StoreParams.getSetting("despatch.summary", "true"));
    }

    public boolean reprintLabels(DespatchInfo info) {
        printError = "";
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT LABEL_TEXT FROM COURIER_BOOKINGS WHERE CONSIGNMENT_NO = ?",
                info.getConsignmentNo())) {
            if (!sql.next()) {
                printError = "The courier has no consignment " + info.getConsignmentNo() + ".";
                return false;
            }
            return printLabels(info.getConsignmentNo(), "REPRINT\n" + sql.getString(1));
        } catch (SQLException e) {
            PosUtils.logError(e);
            printError = "The courier could not be reached.";
            return false;
        }
    }

    public String getPrintError() {
        return printError;
    }

    private boolean printLabels(String consignment, String text) {
        File folder = new File(StoreParams.getSetting("despatch.labels", "labels/"));
        try {
            folder.mkdirs();
            Files.write(new File(folder, "label-" + consignment + ".txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            printError = "The labels could not be printed: " + e.getMessage();
            return false;
        }
    }
}
