package jpos;

import java.sql.SQLException;
import java.util.Vector;

/**
 * One discount, promotion, loyalty or coupon deal spread over several style lines; the parent of
 * its DiscLines.
 */
public class MultiLineDisc {

    /** Variant of the text shown in the colour column of the discount rows. */
    public enum MessageCode {
        NORMAL
    }

    /** How the value given to setFinalRate is read. */
    public enum DiscountType {
        PERCENTAGE
    }

    private StyleTable table;
    private Discount discount;
    private Vector<DiscLine> discLines = new Vector<DiscLine>();
    private boolean newDisc = true;
    private boolean loyalty = false;
    private long promoIdx = 0;
    private MessageCode messageCode = MessageCode.NORMAL;
    /** Current rate as a fraction: 0.1 = 10%. */
    private double currDiscPer = 0.0;
    private SalesRep overrideSalesRep = null;
    private long couponIdx = 0;
    private String couponCode = "";
    private int promoV = 0;
    private String description1 = "";
    private String description2 = "";
    private String rewardsProgramName = "";
    private Reference loyaltyRef = null;

    /** A manual discount over the given lines; adds a DiscLine to each. */
    public MultiLineDisc(StyleTable ptable, Discount pdiscount, Vector<StyleLine> lines, SalesRep poverrideSalesRep) {
        throw new UnsupportedOperationException("not yet");
    }

    /** A loaded or engine discount; lines are added with addDiscLine. */
    public MultiLineDisc(StyleTable ptable, Discount pdiscount, boolean pnewDisc, boolean ployalty, long ppromoIdx, MessageCode pmessageCode) {
        table = ptable;
        discount = pdiscount;
        newDisc = pnewDisc;
        loyalty = ployalty;
        promoIdx = ppromoIdx;
        messageCode = pmessageCode;
    }

    /** The ids of the loyalty programs whose cards may be combined with this one (LOYALTY_REFS.COMPATIBLE). */
    public static Vector<String> getCompatibles(Reference loyaltyRef) {
        Vector<String> ids = new Vector<String>();
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT COMPATIBLE FROM LOYALTY_REFS WHERE REFIDX = ?", loyaltyRef.getIdx())) {
            if (sql.next() && sql.getString(1) != null) {
                for (String id : sql.getString(1).split(",")) {
                    if (!id.trim().isEmpty()) {
                        ids.add(id.trim());
                    }
                }
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
        return ids;
    }

    /** The live list: callers remove lines from it directly. */
    public Vector<DiscLine> getDiscLines() {
        return discLines;
    }

    /** Creates a DiscLine for the style line and adds it to the table. */
    public void addDiscLine(StyleLine style, long pos_vshidx) {
        throw new UnsupportedOperationException("not yet");
    }

    public Discount getDiscount() {
        return discount;
    }

    public double getCurrDiscPer() {
        return currDiscPer;
    }

    public Object getExtraMsg() {
        throw new UnsupportedOperationException("not yet");
    }

    public boolean isLoyalty() {
        return loyalty;
    }

    public boolean isPromotion() {
        throw new UnsupportedOperationException("not yet");
    }

    public boolean isCoupon() {
        throw new UnsupportedOperationException("not yet");
    }

    public boolean isManualDiscount() {
        throw new UnsupportedOperationException("not yet");
    }

    public boolean isRewardsDiscount() {
        throw new UnsupportedOperationException("not yet");
    }

    public boolean isRewardsLoyalty() {
        throw new UnsupportedOperationException("not yet");
    }

    public boolean isNew() {
        return newDisc;
    }

    /** The loyalty program of a loyalty deal, whose idx is the deal's discount idx; read once. */
    public Reference getLoyalty() {
        if (loyaltyRef == null) {
            loyaltyRef = Reference.read(discount.getIdx());
        }
        return loyaltyRef;
    }

    public long getPromotionIdx() {
        return promoIdx;
    }

    public String getPromotionName() {
        throw new UnsupportedOperationException("not yet");
    }

    public SalesRep getOverrideSalesRep() {
        return overrideSalesRep;
    }

    public void setOverrideSalesRep(SalesRep rep) {
        overrideSalesRep = rep;
    }

    public long getCouponIdx() {
        return couponIdx;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public void setCoupon(long pcouponIdx, String pcouponCode) {
        couponIdx = pcouponIdx;
        couponCode = pcouponCode;
    }

    /** 1 = promotional voucher. */
    public int isPromoV() {
        return promoV;
    }

    public void setPromoV(int ppromoV) {
        promoV = ppromoV;
    }

    public String getDescription1() {
        return description1;
    }

    public String getDescription2() {
        return description2;
    }

    public void setDescription(String pdescription1, String pdescription2) {
        description1 = pdescription1;
        description2 = pdescription2;
    }

    public String getRewardsProgramName() {
        return rewardsProgramName;
    }

    public void setRewardsProgramName(String name) {
        rewardsProgramName = name;
    }

    /** A loyalty discount comes off the line's net before loyalty (DiscLine), never off the original price. */
    public LoyaltyDetails getLoyaltyDetails() {
        return new LoyaltyDetails(false);
    }

    /** Fixes the rate; with PERCENTAGE the value is a fraction (0.1 = 10%). */
    public void setFinalRate(double rate, DiscountType type) {
        throw new UnsupportedOperationException("not yet");
    }

    /** Recomputes the discount amounts; true when an amount changed. */
    public boolean reEvalDiscAmt() {
        throw new UnsupportedOperationException("not yet");
    }

    public boolean isDiscValid() {
        throw new UnsupportedOperationException("not yet");
    }
}
