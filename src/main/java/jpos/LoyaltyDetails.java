package jpos;

/**
 * Settings of a loyalty deal.
 */
public class LoyaltyDetails {

    private boolean discountOnOrigPrice;

    public LoyaltyDetails(boolean pdiscountOnOrigPrice) {
        discountOnOrigPrice = pdiscountOnOrigPrice;
    }

    /** True when the loyalty discount is taken off the original price. */
    public boolean isDiscountOnOrigPrice() {
        return discountOnOrigPrice;
    }
}
