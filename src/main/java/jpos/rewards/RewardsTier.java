package jpos.rewards;

/**
 * A tier of a rewards program.
 */
public class RewardsTier {
    /**
     * true when points accrue on full-price lines only.
     */
    private boolean accrualOnFullPriceOnly = false;

    public boolean isAccrualOnFullPriceOnly() {
        return accrualOnFullPriceOnly;
    }
}
