/*
 * Holds one minimum-spend rule as given to the constructor: a store reference column and value, a
 * product reference column and value, the minimum spend and its message. With no setters, the
 * getters expose the product pair, spend and message.
 */
package jpos.custorder;

/**
 * One floor-to-door minimum spend rule (an FTD_MINSPEND row).
 */
public class FTDProductRestriction {
    private String storeRefCol;
    private int storeRef;
    private String prodRefCol;
    private int prodRef;
    private double minSpend;
    private String errorMessage;

    public FTDProductRestriction(String storeRefCol, int storeRef, String prodRefCol, int prodRef, double minSpend,
            String errorMessage) {
        this.storeRefCol = storeRefCol;
        this.storeRef = storeRef;
        this.prodRefCol = prodRefCol;
        this.prodRef = prodRef;
        this.minSpend = minSpend;
        this.errorMessage = errorMessage;
    }

    public String getProdRefCol() {
        return prodRefCol;
    }

    public int getProdRef() {
        return prodRef;
    }

    public double getMinspend() {
        return minSpend;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
