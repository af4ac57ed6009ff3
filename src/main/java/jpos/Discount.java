package jpos;

/**
 * A discount reason (type) offered for manual, loyalty, promotion and coupon discounts.
 */
public class Discount {

    private long idx;
    private String name = "";
    private boolean noFurtherDiscounts = false;
    private boolean managerOnly = false;

    /** Loads the discount reason with this idx (the callers pass true as the flag). */
    public Discount(long pidx, boolean pflag) {
        throw new UnsupportedOperationException("not yet");
    }

    /** The reason id (DISCOUNT_REASIDX). */
    public long getIdx() {
        return idx;
    }

    public boolean getNoFurtherDiscounts() {
        return noFurtherDiscounts;
    }

    /** True when the discount needs manager security (11122). */
    public boolean getManagerOnly() {
        return managerOnly;
    }

    public String toString() {
        return name;
    }
}
