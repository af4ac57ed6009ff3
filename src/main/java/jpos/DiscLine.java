/*
 * One discount applied to one style line. Its amount is the parent discount's current fraction
 * times a base value taken from the style line, and that base depends on whether the discount is
 * loyalty, promotion or another kind. getNet feeds both the grid cells in getVal and the row
 * written by db_insertline, so the shown and saved amounts match; the saved amount is negated.
 * Most type checks and descriptions come from the parent MultiLineDisc. The descriptions follow
 * fixed priority chains that choose gift, program, coupon or promotion names.
 */
package jpos;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.MessageFormat;

/**
 * DiscLine represents a discount line. Used in {@link MultiLineDisc}
 */
public class DiscLine {
    /**
     * The parent's discount is a fraction, so 0.125 formats as "12.5%".
     */
    private DecimalFormat df = new DecimalFormat("#.####%");
    private MultiLineDisc discParent;
    private StyleLine styleParent;
    private StoreParams sParams;
    /**
     * Starts true; setValidated is the only method that changes it.
     */
    private boolean validated = true;
    /* Pos vshidx, used to set ret_trand.orig_vshidx
     */
    private long pos_vshidx = -1;

    /**
     * @param sParent parent style line
     * @param dParent parent discount
     */
    public DiscLine(StyleLine sParent, MultiLineDisc dParent
            , StoreParams sParams, long pos_vshidx) {
        this.styleParent = sParent;
        this.discParent = dParent;
        this.sParams = sParams;
        // The value -1 means there is no POS line, and the insert then writes ORIG_VSHIDX as NULL.
        this.pos_vshidx = pos_vshidx;
    }

    /**
     * @param col column number for which value is required
     * @param frameType frame type of the grid (1, 10 or 12)
     * @return the value for the specified column
     */
    public Object getVal(int col, int frameType) {
        // Only the columns listed for each frame type get a value; any other column or frame type
        // yields null. An exception while computing a cell is logged and also yields null. The net
        // column differs by frame type: column 12 in frame 1, 8 in frame 10 and 14 in frame 12.
        Object val;
        try {
            switch (frameType) {
                case 1:
                    switch (col) {
                        case 1:
                            val = getCode();
                            break;
                        case 2:
                            val = getDisplayDescription();
                            break;
                        case 3:
                            val = discParent.getExtraMsg();
                            break;
                        case 4:
                            val = df.format(discParent.getCurrDiscPer());
                            break;
                        case 6:
                            val = "";
                            break; //stkcheck
                        case 9:
                            val = new PosDouble(0d);
                            break;
                        case 12:
                            val = new PosDouble(getNet());
                            break;
                        case 13:
                            val = new PosDouble(0d);
                            break;
                        default:
                            val = null;
                    }
                    break;
                case 10:
                    switch (col) {
                        case 1:
                            val = getCode();
                            break;
                        case 2:
                            val = getDisplayDescription();
                            break;
                        case 3:
                            val = discParent.getExtraMsg();
                            break;
                        case 4:
                            val = df.format(discParent.getCurrDiscPer());
                            break;
                        case 6:
                            val = "";
                            break; //stkcheck
                        case 7:
                            val = new PosDouble(0d);
                            break;
                        case 8:
                            val = new PosDouble(getNet());
                            break;
                        case 9:
                            val = new PosDouble(0d);
                            break;
                        default:
                            val = null;
                    }
                    break;
                case 12:
                    switch (col) {
                        case 1:
                            val = getCode();
                            break;
                        case 2:
                            val = getDisplayDescription();
                            break;
                        case 3:
                            val = discParent.getExtraMsg();
                            break;
                        case 4:
                            val = df.format(discParent.getCurrDiscPer());
                            break;
                        case 6:
                            val = "";
                            break; //stkcheck
                        case 8:
                            val = "";
                            break; //sold new
                        case 9:
                            val = "";
                            break; //stkcheck new
                        case 10:
                            val = "";
                            break; //discounts
                        case 11:
                            val = new PosDouble(0d);
                            break; //discount
                        case 14:
                            val = new PosDouble(getNet());
                            break;
                        case 15:
                            val = new PosDouble(0d);
                            break; //adjust
                        default:
                            val = null;
                    }
                    break;
                default:
                    val = null;
            }
        } catch (Exception e) {
            val = null;
            PosUtils.logError(e);
        }
        return val;
    }

    /**
     * @return the parent discount's current discount applied on the net value of the line. If current amount is adjusted,
     *         you cannot be sure the net value will be the style's net multiplied with the parent's discountPer
     */
    public double getNet() {
        // Without adjustment, the current-quantity amount is rounded with rndEven. With
        // adjustment, the result is only the change between the new and original quantities.
        return !styleParent.adjustDiscountNet()
                ? SP.sParams.rndEven(getNetUnrounded())
                : getAdjustmentNet();
    }

    public double getAdjustmentNet() {
        // Each side is rounded before subtracting. For example, at 10% with an original base of 50
        // and a new base of 80, this gives 5.00 and 8.00 and returns 3.00.
        double oldNet = SP.sParams.rnd(getNetUnrounded(StyleLine.QTY_ORIG));
        double newNet = SP.sParams.rnd(getNetUnrounded(StyleLine.QTY_NEW));
        return SP.sParams.rnd(newNet - oldNet);
    }

    /**
     * @return the parent discount's current discount applied on the net value of the style that this
     *         line is applied on, unrounded.
     */
    public double getNetUnrounded() {
        return getNetUnrounded(StyleLine.QTY_CURR);
    }

    private double getNetUnrounded(int qtype) {
        double extend;
        // Loyalty is checked before promotion, so a parent flagged as both uses the net before
        // loyalty as its base.
        if (isLoyalty())
            extend = styleParent.getNetBeforeLoyalty(qtype);
        else if (isPromotion())
            extend = styleParent.getNetBeforePromotion(qtype, getDiscParent());
        else
            extend = styleParent.getGross(qtype);
        // For example, a fraction of 0.15 on a base of 20.00 gives 3.00 unrounded.
        return discParent.getCurrDiscPer() * extend;
    }

    /**
     * inserts this discount line into ret_trand
     *
     * @throws SQLException
     */
    public void db_insertline() throws SQLException {
        double net = getNet();
        // A line whose net is zero writes no row.
        if (net != 0d) {
            PreparedStatement pStmt = null;
            try {
                // The INSERT takes its values from a SELECT over this header's lines.
                // SEQUENCE_NUMBER becomes one more than the header's highest, and COALESCE makes
                // the first line of an empty header get 0.
                pStmt = SP.sParams.conn.prepareStatement("INSERT INTO RET_TRAND(VSHIDX, VHIDX, \"ACTIVE\", GROSS, " +
                        "NET, PRICE, DISCOUNT, SEQUENCE_NUMBER, LINE_TYPE, STKFLAG, DISCOUNT_PER, DISCOUNT_REASIDX, " +
                        "LINE_CODE, DESCRIP1, DESCRIP2, FROM_VSHIDX, ORIG_VSHIDX, PROMOIDX, OLD_HELD_VALUE, " +
                        "OVERRIDE_SREPIDX, COUPON_IDX, PROMO_V) " +
                        "SELECT ?, ?, ?, ?, ?, ?, ?, " +
                        "COALESCE(MAX(SEQUENCE_NUMBER), -1)+1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +
                        "FROM RET_TRAND WHERE VHIDX = ?");
                // Sequence values come from the sParams given to the constructor, while the
                // connection comes from SP.sParams.
                pStmt.setLong(1, sParams.nextVal("XRET_TRAND"));  // VSHIDX
                pStmt.setLong(2, sParams.currVal("XRET_TRANH"));  // VHIDX
                pStmt.setInt(3, 1);                               // active
                // Gross, net, price and discount are all stored as the negated net, so a 3.00
                // discount is saved as -3.00.
                pStmt.setDouble(4, net * -1d);                           // gross
                pStmt.setDouble(5, net * -1d);                    // net
                pStmt.setDouble(6, net * -1d);                    // price
                pStmt.setDouble(7, net * -1d);                    // discount
                // Loyalty discounts are saved as line type 7; every other discount is type 6.
                pStmt.setInt(8, isLoyalty() ? 7 : 6);                 // type
                pStmt.setInt(9, 0);                               // stkflag
                // The fraction is converted to a percent for storage, so 0.125 is saved as 12.5.
                pStmt.setDouble(10, discParent.getCurrDiscPer() * 100d);               // discountper
                pStmt.setLong(11, discParent.getDiscount().getIdx()); // discountreasidx
                // For loyalty discounts LINE_CODE holds the loyalty index; otherwise it is NULL.
                if (isLoyalty())
                    pStmt.setLong(12, discParent.getLoyalty().getIdx());
                else
                    pStmt.setNull(12, Types.NUMERIC);          // line code
                pStmt.setString(13, getDescription1ToSave());        // descr1
                pStmt.setString(14, getDescription2ToSave());              // descr2

                pStmt.setLong(15, styleParent.getVshidx());    // from_vshidx
                if (pos_vshidx != -1)
                    pStmt.setLong(16, pos_vshidx);              // orig_vshidx
                else
                    pStmt.setNull(16, Types.NUMERIC);

                if (isPromotion())
                    pStmt.setLong(17, discParent.getPromotionIdx()); // promoidx
                else
                    pStmt.setNull(17, Types.NUMERIC);

                // Stores 0 for a new discount and 1 for one already held.
                pStmt.setInt(18, isNew() ? 0 : 1);                // old held value
                if (discParent.getOverrideSalesRep() != null)
                    pStmt.setLong(19, discParent.getOverrideSalesRep().getPeridx());
                else
                    pStmt.setNull(19, Types.INTEGER);
                // A coupon index of 0 is treated as absent and saved as NULL.
                if (isCoupon() && discParent.getCouponIdx() != 0)
                    pStmt.setLong(20, discParent.getCouponIdx());
                else
                    pStmt.setNull(20, Types.INTEGER);

                pStmt.setInt(21, discParent.isPromoV());          // promo_v
                // This repeats parameter 2 for the WHERE clause, so the sequence number is counted
                // within the same header the row joins.
                pStmt.setLong(22, sParams.currVal("XRET_TRANH"));  // VHIDX
                pStmt.executeUpdate();
            } finally {
                // The statement is closed even when the insert fails, and the SQLException still
                // reaches the caller.
                PosUtils.closeStatement(pStmt);
            }
        }
    }

    /**
     * @return true if parent discount is a loyalty deal
     */
    public boolean isLoyalty() {
        return discParent.isLoyalty();
    }

    /**
     * @return true if parent discount is a promotion
     */
    public boolean isPromotion() {
        return discParent.isPromotion();
    }

    /**
     * @return true if parent discount is a promotional voucher
     */
    public boolean isPromVoucher() {
        // Only a promo value of exactly 1 counts as a promotional voucher.
        return discParent.isPromoV() == 1;
    }

    /**
     * @return true if parent discount is a coupon
     */
    public boolean isCoupon() {
        return discParent.isCoupon();
    }

    /**
     * @return true if parent discount is a manual discount
     */
    public boolean isManualDiscount() {
        return discParent.isManualDiscount();
    }

    /**
     * @return true if parent discount is a rewards discount
     */
    public boolean isRewardsDiscount() {
        return discParent.isRewardsDiscount();
    }

    /**
     * @return true if parent discount is a rewards loyalty
     */
    public boolean isRewardsLoyalty() {
        return discParent.isRewardsLoyalty();
    }

    /**
     * @return true if parent discount is a new discount
     */
    public boolean isNew() {
        return discParent.isNew();
    }

    /**
     * @return the discount parent of this discount line
     */
    public MultiLineDisc getDiscParent() {
        return discParent;
    }

    /**
     * @return the style line parent of this discount line
     */
    public StyleLine getStyleParent() {
        return styleParent;
    }


    public boolean isValidated() {
        return validated;
    }

    /**
     *  it is a discount line the can be deleted in a multiline
     * @param validated
     */
    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    //For displaying holder and applied rewards
    public String getDescription1ToSave() {
        // The first match wins: the gift name for rewards discounts, then the rewards program name
        // for rewards loyalty, then the parent's first description. If none of these apply, it
        // falls back to the short code.
        if (isRewardsDiscount() && styleParent.getGift() != null && !StringUtils.isNullOrEmpty(styleParent.getGift().getName()))
            return styleParent.getGift().getName();
        else if (isRewardsLoyalty() && !StringUtils.isNullOrEmpty(discParent.getRewardsProgramName()))
            return discParent.getRewardsProgramName();
        else if (!StringUtils.isNullOrEmpty(discParent.getDescription1()))
            return discParent.getDescription1();
        else
            return getCode();
    }

    public String getDescription2ToSave() {
        // Coupons always save their coupon code here; other discounts save their second
        // description, or an empty string when it is null or empty.
        if (isCoupon())
            return discParent.getCouponCode();
        else if (!StringUtils.isNullOrEmpty(discParent.getDescription2()))
            return discParent.getDescription2();
        else
            return "";
    }

    public String getCode() {
        // Loyalty is tested before coupon and promotion, so a parent with several flags gets the
        // loyalty message.
        if (isLoyalty())
            return StoreParams.LOYALTY_MSG.trim();
        else if (isCoupon())
            return StoreParams.COUPON_MSG.trim();
        else if (isPromotion())
            return StoreParams.PROMO_MSG.trim();
        else
            return StoreParams.DISC_MSG.trim();
    }

    public String getDisplayDescription() {
        // The first two branches cover rewards discounts that have a gift: the gift name is
        // preferred, then the parent's first description. Coupons show the code followed by the
        // promotion name, and promotions show the promotion name. Manual discounts show the
        // discount itself. Loyalty is handled below, and anything else shows an empty string.
        if ((isRewardsDiscount() && styleParent.getGift() != null) && !StringUtils.isNullOrEmpty(styleParent.getGift().getName())) {
            return styleParent.getGift().getName();
        } else if ((isRewardsDiscount() && styleParent.getGift() != null) && !StringUtils.isNullOrEmpty(discParent.getDescription1())) {
            return discParent.getDescription1();
        } else if (isCoupon() && !StringUtils.isNullOrEmpty(discParent.getCouponCode()))
            return discParent.getCouponCode() + " - " + discParent.getPromotionName();
        else if (isPromotion())
            return discParent.getPromotionName();
        else if (isManualDiscount())
            return discParent.getDiscount().toString();
        else if (isLoyalty()) {
            //Check if Program name is available
            String description = isRewardsLoyalty()
                    && !StringUtils.isNullOrEmpty(discParent.getRewardsProgramName())
                    ? discParent.getRewardsProgramName()
                    : discParent.getDiscount().toString();

            if (discParent.getLoyaltyDetails().isDiscountOnOrigPrice()) {
                PosDouble origPrice;
                // The higher of the original price and the current price is quoted. For example,
                // an original price of 40 with a current price of 30 shows 40.
                if (styleParent.getOrigPrice() > styleParent.getPrice())
                    origPrice = PosDouble.valueOf(styleParent.getOrigPrice());
                else
                    origPrice = PosDouble.valueOf(styleParent.getPrice());

                return description + " - " + MessageFormat.format(SP.getRS("Original_Price_"), origPrice);
            } else
                return description;
        } else
            return "";
    }

    private String getLoyaltyProgName() {
        if (isRewardsLoyalty())
            return discParent.getRewardsProgramName();
        else
            return "";
    }
}
