package jpos.rewards;

/**
 * Front of the rewards service for the sale.
 */
public class RewardsApiManager {
    /**
     * The rewards account attached to the sale; null when none.
     */
    private RewardsAccount account;

    public RewardsAccount getAccount() {
        return account;
    }
}
