package jpos.rewards;

import jpos.SystemSettings;

/**
 * Tells which rewards service the store uses.
 */
public class RewardsUtils {

    /**
     * true when the retail rewards service is active.
     */
    public static boolean usingAp21RetailRewards() {
        return SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.RETAIL_REWARDS);
    }

    /**
     * true when the other rewards service is active.
     */
    public static boolean usingCapillaryRewards() {
        return SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.CAPILLARY_LOYALTY_SETUP);
    }
}
