package jpos;

/**
 * Omni-channel store lookups.
 */
public class OmniChannel {

    /** True when the warehouse (store) is in the local database. */
    public static boolean warehouseExistsLocally(long widx) {
        throw new UnsupportedOperationException("not yet");
    }
}
