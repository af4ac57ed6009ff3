package jpos.rewards;

/**
 * Tells which rewards service the store uses.
 */
public class RewardsUtils {

    /**
     * true when the retail rewards service is active.
     */
    public static boolean usingAp21RetailRewards() {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * true when the other rewards service is active.
     */
    public static boolean usingCapillaryRewards() {
        throw new UnsupportedOperationException("not yet");
    }
}
