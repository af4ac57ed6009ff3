package jpos.rewards;

/**
 * A tier of a rewards program.
 */
public class RewardsTier {
    private String name;
    /**
     * true when points accrue on full-price lines only.
     */
    private boolean accrualOnFullPriceOnly;

    public RewardsTier(String name, boolean accrualOnFullPriceOnly) {
        this.name = name;
        this.accrualOnFullPriceOnly = accrualOnFullPriceOnly;
    }

    public String getName() {
        return name;
    }

    public boolean isAccrualOnFullPriceOnly() {
        return accrualOnFullPriceOnly;
    }
}
