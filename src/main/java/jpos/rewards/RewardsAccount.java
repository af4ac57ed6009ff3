package jpos.rewards;

import java.util.List;

/**
 * A customer's rewards account.
 */
public class RewardsAccount {
    private RewardsTier currentTier;
    /**
     * null when the account belongs to no program.
     */
    private RewardsProgram rewardsProgram;
    private List<Gift> availableGifts;
    /** The rewards the customer may spend, in money. */
    private double balance;

    public RewardsAccount(RewardsTier currentTier, RewardsProgram rewardsProgram, List<Gift> availableGifts, double balance) {
        this.currentTier = currentTier;
        this.rewardsProgram = rewardsProgram;
        this.availableGifts = availableGifts;
        this.balance = balance;
    }

    public RewardsTier getCurrentTier() {
        return currentTier;
    }

    public RewardsProgram getRewardsProgram() {
        return rewardsProgram;
    }

    public List<Gift> getAvailableGifts() {
        return availableGifts;
    }

    public double getBalance() {
        return balance;
    }
}
