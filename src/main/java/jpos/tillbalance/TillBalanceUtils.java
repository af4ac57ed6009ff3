package jpos.tillbalance;

/**
 * Till balancing state.
 */
public class TillBalanceUtils {

    /**
     * false while the start-of-day till balance that the store requires is not done.
     */
    public static boolean canTrade() {
        throw new UnsupportedOperationException("not yet");
    }
}
