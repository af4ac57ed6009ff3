package jpos;

/**
 * The loyalty and rewards cards attached to a sale, with their amounts.
 */
public class AttachedLoyaltyCards {

    /** Rewards given back for returned lines (0 or more). */
    private double rewardsReturnAmount = 0.0;

    public AttachedLoyaltyCards() {
    }

    public void setRewardsReturnAmount(double amount) {
        rewardsReturnAmount = amount;
    }

    /** Re-balances the loyalty amounts after the promotions have run. */
    public void fixUpAmounts(FrSales frSales) {
        throw new UnsupportedOperationException("not yet");
    }

    /** Redeems rewards before payment. */
    public void requestRewardsRedemption(FrSales frSales) {
        throw new UnsupportedOperationException("not yet");
    }
}
