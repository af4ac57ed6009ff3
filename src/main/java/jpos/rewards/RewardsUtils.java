package jpos.rewards;

import jpos.SystemSettings;
import jpos.SystemSettings.SystemSetting;

/**
 * Tells which rewards service the store uses (system settings RETAIL_REWARDS and
 * CAPILLARY_LOYALTY_SETUP).
 */
public class RewardsUtils {

    /**
     * true when the retail rewards service is active.
     */
    public static boolean usingAp21RetailRewards() {
        return SystemSettings.getInstance().getBoolean(SystemSetting.RETAIL_REWARDS);
    }

    /**
     * true when the other rewards service is active.
     */
    public static boolean usingCapillaryRewards() {
        return SystemSettings.getInstance().getBoolean(SystemSetting.CAPILLARY_LOYALTY_SETUP);
    }
}
