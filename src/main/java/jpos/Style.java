package jpos;

/**
 * A product style.
 */
public class Style {

    public StoreParams sParams;
    /** Tax percent: 10 = 10%. */
    public double taxPer;
}
