package jpos;

import java.sql.SQLException;

/**
 * A loyalty card reference (loyalty program) of a loyalty discount: a row of LOYALTY_REFS.
 */
public class Reference {

    /** The rewards program; its discount is an amount of the customer's rewards, not a percent. */
    public static final long REWARDS = 787;

    private long idx;
    private String name;
    /** The percent the program's cards take off (10 = 10%). */
    private double discPer;
    /** Rewards program: the amount of rewards spent on the sale. */
    private double amount;

    public Reference(long pidx, String pname) {
        idx = pidx;
        name = pname;
    }

    /** The program with this idx; one without name or percent when it is not in LOYALTY_REFS. */
    public static Reference read(long pidx) {
        return find("SELECT REFIDX, NAME, DISC_PER FROM LOYALTY_REFS WHERE REFIDX = ?", pidx, new Reference(pidx, ""));
    }

    /** The program of the loyalty card with this code; null when there is no such card. */
    public static Reference forCard(String code) {
        return find("SELECT R.REFIDX, R.NAME, R.DISC_PER FROM PERSON_LOYALTY P, LOYALTY_REFS R WHERE R.REFIDX = P.REFIDX "
                + "AND UPPER(P.CODE) = UPPER(?)", code, null);
    }

    private static Reference find(String sql, Object key, Reference none) {
        try (SqlQuery q = new SqlQuery(SP.sParams.conn, sql, key)) {
            if (!q.next()) {
                return none;
            }
            Reference ref = new Reference(q.getLong(1), StringUtils.nullToEmpty(q.getString(2)));
            ref.discPer = q.getDouble(3);
            return ref;
        } catch (SQLException e) {
            PosUtils.logError(e);
            return none;
        }
    }

    public long getIdx() {
        return idx;
    }

    public String getName() {
        return name;
    }

    public double getDiscPer() {
        return discPer;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double pamount) {
        amount = pamount;
    }
}
