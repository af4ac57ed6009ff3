package jpos;

import java.util.Vector;

/**
 * The loyalty and rewards cards attached to a sale, with their amounts.
 */
public class AttachedLoyaltyCards {

    /** Rewards given back for returned lines (0 or more). */
    private double rewardsReturnAmount = 0.0;
    /** The loyalty cards attached to the sale. */
    private Vector<Reference> cards = new Vector<Reference>();

    public AttachedLoyaltyCards() {
    }

    public void setRewardsReturnAmount(double amount) {
        rewardsReturnAmount = amount;
    }

    /** Re-balances the loyalty amounts after the promotions have run. */
    public void fixUpAmounts(FrSales frSales) {
        for (Reference card : cards) {
            fixUpAmount(frSales, card);
        }
    }

    /** Re-balances the amount of one card against the lines' loyalty discounts. */
    private void fixUpAmount(FrSales frSales, Reference card) {
        throw new UnsupportedOperationException("not yet");
    }

    /** Redeems rewards before payment: only with retail rewards and a rewards account on the sale. */
    public void requestRewardsRedemption(FrSales frSales) {
        if (jpos.rewards.RewardsUtils.usingAp21RetailRewards() && frSales.rewardsApiManager.getAccount() != null) {
            redeemRewards(frSales);
        }
    }

    /** Asks the rewards service to redeem the rewards used on the sale. */
    private void redeemRewards(FrSales frSales) {
        throw new UnsupportedOperationException("not yet");
    }
}
