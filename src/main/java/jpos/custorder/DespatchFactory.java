package jpos.custorder;

/**
 * Creates the courier despatch integration.
 */
public class DespatchFactory {

    /**
     * The despatcher for the order; null when there is none.
     */
    public static IDespatcher getDespatcher(String vhidx) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * The configured despatcher; never null.
     */
    public static IDespatcher getDespatcher() {
        throw new UnsupportedOperationException("not yet");
    }
}
