package jpos;

import java.sql.SQLException;

/**
 * The price record of one sku.
 */
public class SkuPrice {

    private double price = 0.0;
    private double origPrice = 0.0;
    private boolean stopDiscountsClr = false;

    public SkuPrice() {
    }

    /** Loads the price and original price of this sku and whether its colour stops discounts. */
    public SkuPrice(long skuIdx) {
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT K.PRICE, K.ORIG_PRICE, C.STOP_DISCOUNTS FROM SKU K, CLR C "
                + "WHERE C.CLRIDX = K.CLRIDX AND K.SKUIDX = ?", skuIdx)) {
            if (sql.next()) {
                price = sql.getDouble(1);
                origPrice = sql.getDouble(2);
                stopDiscountsClr = sql.getBoolean("STOP_DISCOUNTS");
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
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

    public double getOrigPrice() {
        return origPrice;
    }

    /** True when the colour allows no discounts. */
    public boolean stopDiscountsClr() {
        return stopDiscountsClr;
    }
}
