package jpos.coupons;

import java.sql.SQLException;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

/**
 * The coupon applied to a sale: a row of COUPONS, taking its percent off the sale's lines (of its
 * style only, when it has one).
 */
public class Coupon {
    private long id;
    private String code;
    private String name;
    private double discPer;
    /** 0 = every style. */
    private long styleidx;

    public Coupon(long id, String code, String name) {
        this.id = id;
        this.code = code;
        this.name = name;
    }

    /**
     * The active coupon with this code, in any case; null when there is none.
     */
    public static Coupon find(String code) {
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT COUPONIDX, CODE, NAME, DISC_PER, STYLEIDX FROM COUPONS "
                + "WHERE UPPER(CODE) = UPPER(?) AND \"ACTIVE\" = 1", code.trim())) {
            if (!sql.next())
                return null;
            Coupon coupon = new Coupon(sql.getLong(1), sql.getString(2), sql.getString(3));
            coupon.discPer = sql.getDouble(4);
            coupon.styleidx = sql.getLong(5);
            return coupon;
        } catch (SQLException e) {
            PosUtils.logError(e);
            return null;
        }
    }

    public long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** The percent taken off (10 = 10%). */
    public double getDiscPer() {
        return discPer;
    }

    /** True when the coupon goes on lines of this style. */
    public boolean appliesTo(long lineStyleidx) {
        return styleidx == 0 || styleidx == lineStyleidx;
    }
}
