package jpos;

/**
 * The price record of one sku.
 */
public class SkuPrice {

    private double price = 0.0;
    private double origPrice = 0.0;
    private boolean stopDiscountsClr = false;

    public SkuPrice() {
    }

    /** Loads the price of this sku. */
    public SkuPrice(long skuIdx) {
        throw new UnsupportedOperationException("not yet");
    }

    public void setPrice(double pprice) {
        price = pprice;
    }

    public void setOrigPrice(double pprice) {
        origPrice = pprice;
    }

    public double getPrice() {
        return price;
    }

    /** True when the colour allows no discounts. */
    public boolean stopDiscountsClr() {
        return stopDiscountsClr;
    }
}
