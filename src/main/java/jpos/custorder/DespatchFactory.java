package jpos.custorder;

import jpos.StoreParams;

/**
 * Creates the courier integration: the courier stand-in with the store's courier account (setting
 * despatch.account; without one the despatcher has no credentials).
 */
public class DespatchFactory {

    /**
     * The despatcher for the order with this header id; null when there is no order.
     */
    public static IDespatcher getDespatcher(String vhidx) {
        return Long.parseLong(vhidx) > 0 ? getDespatcher() : null;
    }

    /**
     * The configured despatcher; never null.
     */
    public static IDespatcher getDespatcher() {
        return new CourierStandIn(StoreParams.getSetting("despatch.account", ""));
    }
}
