/*
 * Tracks one sku's quantities under several kinds (original, current, last, available, required),
 * chosen by the QTY_ constants, and its price through a SkuPrice. Money values are a quantity
 * times the price, rounded by the rnd of clr.style.sParams. Setting the current quantity moves the
 * old value into the last quantity.
 */
package jpos;

public class Sku {
    Clr clr;

// quantity type indecies..
    private double availableQty = -1d;
    /**
     * Set when a QTY_AVAIL update brings a different value; nothing here resets it.
     */
    boolean availQtyChanged = false;
    static final int QTY_ORIG = 1;
    static final int QTY_CURR = 2;
    /**
     * A read-only type: getQty computes it, while setQty with it falls to the default case and
     * sets the current quantity.
     */
    static final int QTY_DIFF = 3;
    static final int QTY_LAST = 4;
    static final int QTY_AVAIL = 5;
    static final int QTY_REQ = 6;


    private double qty = 0.0;
    private double origQty = 0.0;
    private double lastQty = 0.0;
    long idx = -1;
    double sizeSeq;
    String apn = "";
    private double reqQty = 0.0;

    private SkuPrice skuPrice = new SkuPrice();

    long vshidx = -1L;
    long pozdidx = -1L;

    public Sku(Clr pClr, long pIdx, String pEAN, double pqty, double psizeSeq) {
        clr = pClr;
        idx = pIdx;
        apn = pEAN;
        qty = pqty;
        sizeSeq = psizeSeq;
        // Replaces the SkuPrice made by the field initializer with one built from this idx.
        this.skuPrice = new SkuPrice(idx);
    }

    public double getQty() {
        return(qty);
    }
    public void setReqqty(double preqQty) {
        reqQty = preqQty;
    }
    public void setQty(double pqty) {
        lastQty = qty;
        qty = pqty;
    }

    public void setQty(int qtyType, double pqty) {
        switch(qtyType) {
            case(QTY_ORIG) :
                origQty = pqty;
                break;
            case(QTY_CURR) :
                lastQty = qty;
                qty = pqty;
                break;
            case(QTY_LAST) :
                lastQty = pqty;
                break;
            case(QTY_AVAIL) :
                // An equal value leaves the flag as it was; for example, from -1, setting 4 flags
                // a change, and setting 4 again does not.
                if(availableQty != pqty) {
                    availQtyChanged = true;
                    availableQty = pqty;
                }
                break;
            case(QTY_REQ):
                reqQty = pqty;
                break;
            default :
                // QTY_DIFF and unknown types are treated as a current-quantity update, which also
                // records lastQty.
                setQty(QTY_CURR, pqty);
                break;
        }
    }
    public void setOrigQty() {
        origQty = qty;
    }
    public void setOrigQty(double pqty) {
        origQty = pqty;
    }
    public void setPrice(double pprice) {
        skuPrice.setPrice(pprice);
    }
    public void setOrigPrice(double pprice) {
        skuPrice.setOrigPrice(pprice);
    }
    public void setPozdidx(long pPozdidx) {
        pozdidx = pPozdidx;
    }
    public String getEAN() {
        return(apn);
    }
    public double getNet() {
        // Uses the current quantity; for example, qty 2 at price 9.5 gives 19.0 after rounding.
        return(clr.style.sParams.rnd(qty*getPrice()));
    }

    public double getGross(int qtyType) {
        return(clr.style.sParams.rnd(getQty(qtyType)*getPrice()));
    }
    public double getGrossLessTax() {
        return(clr.style.sParams.rnd(qty*getPriceLessTax()));
    }
    public double getPrice() {
        return skuPrice.getPrice();
    }
    public double getOrigPrice() {
        return skuPrice.getOrigPrice();
    }
    public double getPriceLessTax() {
        // Takes the style's tax percentage out of the price; for example, price 110 with taxPer 10
        // gives 110/1.1 = 100.
        return((clr.style.sParams.rnd(getPrice()/(1.0+clr.style.taxPer/100.0))));
    }
    public double getQty(int qtyType) {
        switch(qtyType) {
            case(QTY_ORIG) :
                return(origQty);
            case(QTY_CURR) :
                return(qty);
            case(QTY_DIFF) :
                // For example, original 3 and current 5 gives 2; the result is negative when the
                // quantity fell.
                return(qty-origQty);
            case(QTY_LAST):
                return(lastQty);
            case(QTY_AVAIL) :
                return(availableQty);
            case(QTY_REQ) :
                return(reqQty);
            default :
                return(qty);
        }
    }
}
