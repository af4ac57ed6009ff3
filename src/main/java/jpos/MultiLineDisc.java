package jpos;

import java.sql.SQLException;
import java.util.Vector;

import jpos.voucher.VoucherUtils;
import javax.swing.JOptionPane;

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

    /** The reasons of coupon discounts and of rewards discounts and loyalty. */
    static final long COUPON_REASON = 849;
    static final long REWARDS_REASON = 787;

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
    /** The promotion's name, read on first use. */
    private String promotionName = null;
    /** The amount taken off at the last reEvalDiscAmt. */
    private double discAmt = 0.0;

    /**
     * A manual discount at its reason's rate over those of the lines that may take it (see
     * canTakeDiscount); tells the user when none may.
     */
    public MultiLineDisc(StyleTable ptable, Discount pdiscount, Vector<StyleLine> lines, SalesRep poverrideSalesRep) {
        this(ptable, pdiscount, true, false, 0, MessageCode.NORMAL);
        overrideSalesRep = poverrideSalesRep;
        currDiscPer = pdiscount.getDiscPer() / 100d;
        // one update: promotions run once, after all rows are in
        table.beginUpdate();
        try {
            for (StyleLine line : lines) {
                if (canTakeDiscount(line)) {
                    addDiscLine(line, -1);
                }
            }
        } finally {
            table.endUpdate();
        }
        reEvalDiscAmt();
        if (discLines.isEmpty()) {
            DlgMessage.showMessage(table, SP.getRS("no_disc_lines"), SP.getRS("Discount1"), JOptionPane.WARNING_MESSAGE);
        }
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

    /**
     * A manual discount goes on valid lines whose colour allows discounts, that are not gift
     * vouchers and that allow further discounts.
     */
    private static boolean canTakeDiscount(StyleLine line) {
        return line.isValid() && !line.getSkuPrice().stopDiscountsClr() && !VoucherUtils.isVoucher(line.getSkuidx())
                && line.allowsFurtherDiscounts();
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

    /**
     * Creates a DiscLine for the style line and puts it in the table, below the line's other
     * discounts. A table that cannot take it (not editable) keeps nothing.
     */
    public void addDiscLine(StyleLine style, long pos_vshidx) {
        DiscLine line = new DiscLine(style, this, SP.sParams, pos_vshidx);
        discLines.add(line);
        style.getDiscLines().add(line);
        if (table.addDiscLine(line)) {
            // the style's discount and net changed too
            int row = table.model.rowNumOf(style);
            if (row > -1) {
                table.model.fireTableRowsUpdated(row, row);
            }
        } else {
            discLines.remove(line);
            style.removeDisc(line);
        }
    }

    public Discount getDiscount() {
        return discount;
    }

    public double getCurrDiscPer() {
        return currDiscPer;
    }

    /** The colour column of the discount rows: the manager who authorised the discount, if one did. */
    public Object getExtraMsg() {
        return overrideSalesRep == null ? "" : overrideSalesRep.getName();
    }

    public boolean isLoyalty() {
        return loyalty;
    }

    /** A promotion (or a coupon's promotion) of the promotion engine. */
    public boolean isPromotion() {
        return !loyalty && promoIdx != 0;
    }

    public boolean isCoupon() {
        return !loyalty && discount.getIdx() == COUPON_REASON;
    }

    /** A discount given at the till: not loyalty, promotion, coupon or reward. */
    public boolean isManualDiscount() {
        return !loyalty && promoIdx == 0 && !isCoupon() && !isRewardsDiscount();
    }

    /** A reward (a gift's discount) of the rewards program. */
    public boolean isRewardsDiscount() {
        return !loyalty && discount.getIdx() == REWARDS_REASON;
    }

    /** The member discount of the rewards program. */
    public boolean isRewardsLoyalty() {
        return loyalty && discount.getIdx() == REWARDS_REASON;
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

    /** The name of the promotion in PROMOTIONS; "" when there is none. */
    public String getPromotionName() {
        if (promotionName == null) {
            // Read into a local first, so a caller on another thread never sees a half-set name.
            String name = "";
            try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT NAME FROM PROMOTIONS WHERE PROMOIDX = ?", promoIdx)) {
                if (sql.next()) {
                    name = StringUtils.nullToEmpty(sql.getString(1));
                }
            } catch (SQLException e) {
                PosUtils.logError(e);
            }
            promotionName = name;
        }
        return promotionName;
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
        currDiscPer = rate;
    }

    /**
     * Recomputes the amount taken off (the lines' quantities or prices may have changed, or lines
     * gone); true when it changed since the last time.
     */
    public boolean reEvalDiscAmt() {
        double amt = 0.0;
        for (DiscLine line : discLines) {
            amt += line.getNet();
        }
        amt = SP.sParams.rnd(amt);
        boolean changed = amt != discAmt;
        discAmt = amt;
        return changed;
    }

    /**
     * False (rows shown red) when the rate is not a fraction up to 1 or a line takes nothing off
     * (its quantity or price is 0).
     */
    public boolean isDiscValid() {
        if (currDiscPer <= 0 || currDiscPer > 1) {
            return false;
        }
        for (DiscLine line : discLines) {
            if (line.getStyleParent().getGross(StyleLine.QTY_CURR) == 0) {
                return false;
            }
        }
        return true;
    }
}
