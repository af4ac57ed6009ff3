package jpos.custorder;

import java.math.BigDecimal;

/**
 * A delivery method (a DELIVERY_METHODS row).
 */
public class DeliveryMethod {
    private BigDecimal price;

    /**
     * Freight charged for the method.
     */
    public Number getPrice() {
        return price;
    }
}
