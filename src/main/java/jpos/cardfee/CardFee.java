package jpos.cardfee;

/**
 * A card surcharge.
 */
public class CardFee {
    private String description;
    private double feePercent;

    public CardFee(String description, double feePercent) {
        this.description = description;
        this.feePercent = feePercent;
    }

    /**
     * The fee as a percent of the amount due.
     */
    public double getFeePercent() {
        return feePercent;
    }

    public String toString() {
        return description;
    }
}
