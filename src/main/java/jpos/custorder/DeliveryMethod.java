/*
 * Holds one delivery method's id, name and freight price; the delivery combo box shows it through
 * toString.
 */
package jpos.custorder;

import java.math.BigDecimal;

import jpos.SP;

/**
 * A delivery method (a DELIVERY_METHODS row).
 */
public class DeliveryMethod {
    private long idx;
    private String name;
    private BigDecimal price;

    public DeliveryMethod(long idx, String name, BigDecimal price) {
        this.idx = idx;
        this.name = name;
        this.price = price;
    }

    public long getIdx() {
        return idx;
    }

    /**
     * Freight charged for the method.
     */
    public Number getPrice() {
        return price;
    }

    /**
     * Name, two spaces, then the price in the store currency's format; a null price fails here.
     */
    public String toString() {
        return name + "  " + SP.sParams.storeCurrency.format(price.doubleValue());
    }
}
