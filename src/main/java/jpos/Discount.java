package jpos;

import java.sql.SQLException;
import java.util.Vector;

/**
 * A discount reason (type) offered for manual, loyalty, promotion and coupon discounts: a row of
 * DISCOUNT_REASONS.
 */
public class Discount {

    private static final String SELECT = "SELECT DRIDX, NAME, DISC_PER, MANAGER_ONLY, NO_FURTHER_DISCOUNTS FROM DISCOUNT_REASONS";

    private long idx;
    private String name = "";
    /** The percent a manual discount of this reason takes off. */
    private double discPer = 0.0;
    private boolean noFurtherDiscounts = false;
    private boolean managerOnly = false;

    private Discount() {
    }

    /**
     * Loads the discount reason with this idx; with pinactiveToo also a reason no longer active
     * (a discount applied or saved earlier keeps its reason). An unknown reason keeps its idx and
     * has no name.
     */
    public Discount(long pidx, boolean pinactiveToo) {
        idx = pidx;
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, SELECT + " WHERE DRIDX = ?"
                + (pinactiveToo ? "" : " AND \"ACTIVE\" = 1"), pidx)) {
            if (sql.next()) {
                read(sql);
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
    }

    /** The active reasons of manual discounts (F4), by name. */
    public static Vector<Discount> readManualDiscounts() {
        Vector<Discount> discounts = new Vector<Discount>();
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, SELECT + " WHERE MANUAL = 1 AND \"ACTIVE\" = 1 ORDER BY NAME")) {
            while (sql.next()) {
                Discount discount = new Discount();
                discount.read(sql);
                discounts.add(discount);
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
        return discounts;
    }

    private void read(SqlQuery sql) throws SQLException {
        idx = sql.getLong("DRIDX");
        name = StringUtils.nullToEmpty(sql.getString("NAME"));
        discPer = sql.getDouble("DISC_PER");
        managerOnly = sql.getBoolean("MANAGER_ONLY");
        noFurtherDiscounts = sql.getBoolean("NO_FURTHER_DISCOUNTS");
    }

    /** The reason id (DISCOUNT_REASIDX). */
    public long getIdx() {
        return idx;
    }

    /** The percent a manual discount of this reason takes off (10 = 10%). */
    public double getDiscPer() {
        return discPer;
    }

    /** True when a line with this discount may take no other discount. */
    public boolean getNoFurtherDiscounts() {
        return noFurtherDiscounts;
    }

    /** True when the discount needs manager security (11122). */
    public boolean getManagerOnly() {
        return managerOnly;
    }

    /** The name; a reason that allows no further discounts says so (the F4 list is wider then). */
    public String toString() {
        return noFurtherDiscounts ? name + " - " + SP.getRS("No_Further_Discounts") : name;
    }
}
