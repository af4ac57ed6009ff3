/*
 * Holds one earlier return against a loaded sale: the SKU, its customisation, the returned and
 * originally sold quantities, the return date and the store. Every field is set once in the
 * constructor and only read through the getters.
 */
package jpos;

import java.util.Date;

/**
 * An earlier return against a loaded sale.
 */
public class LinkedReturn {

    private String skuIdx;
    private String customisation;
    private double returnedQty;
    private double originalQty;
    private Date returnDate;
    private String store;

    /** returnedQty is negative, as returned quantities are stored. */
    public LinkedReturn(String pskuIdx, String pcustomisation, double preturnedQty, double poriginalQty,
            Date preturnDate, String pstore) {
        skuIdx = pskuIdx;
        customisation = pcustomisation;
        returnedQty = preturnedQty;
        originalQty = poriginalQty;
        // The Date is stored as the passed reference, not copied, so a caller that later changes
        // that Date also changes what getReturnDate gives.
        returnDate = preturnDate;
        store = pstore;
    }

    public String getSkuIdx() {
        return skuIdx;
    }

    public String getCustomisation() {
        return customisation;
    }

    public double getReturnedQty() {
        return returnedQty;
    }

    public double getOriginalQty() {
        return originalQty;
    }

    public Date getReturnDate() {
        return returnDate;
    }

    public String getStore() {
        return store;
    }
}
