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

    public RewardsTier getCurrentTier() {
        return currentTier;
    }

    public RewardsProgram getRewardsProgram() {
        return rewardsProgram;
    }

    public List<Gift> getAvailableGifts() {
        return availableGifts;
    }
}
