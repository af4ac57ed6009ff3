package jpos.custorder;

/**
 * Lock state of the loaded customer order.
 */
public class CurrentOrder {
    /**
     * Last-modified stamp of the order, sent with corder_modified; may be null or "".
     */
    public String Timestamp;
}
