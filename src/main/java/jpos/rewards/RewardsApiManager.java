package jpos.rewards;

import java.util.List;

import jpos.PosUtils;
import jpos.SP;
import standin.RewardsService;

/**
 * Front of the rewards service for the sale.
 */
public class RewardsApiManager {
    /**
     * The rewards account attached to the sale; null when none.
     */
    private RewardsAccount account;
    /** The member of the account. */
    private long peridx;

    public RewardsAccount getAccount() {
        return account;
    }

    /**
     * Attaches the person's account when the store uses a rewards service; none when the person
     * has no account or the service fails.
     */
    public void loadAccount(long peridx) {
        this.peridx = peridx;
        account = null;
        if (RewardsUtils.usingAp21RetailRewards() || RewardsUtils.usingCapillaryRewards()) {
            try {
                account = RewardsService.getAccount(peridx);
            } catch (Exception e) {
                PosUtils.logError(e);
            }
        }
    }

    /**
     * Spends the amount of rewards (a negative amount gives rewards back) and takes the gifts of
     * the account; null when done, else why the service refused, and nothing is taken. The account
     * is read again afterwards.
     */
    public String redeem(double amount, List<Long> giftIds) {
        String refusal;
        try {
            refusal = RewardsService.redeem(peridx, amount, giftIds);
        } catch (Exception e) {
            PosUtils.logError(e);
            refusal = SP.getRS("unexpected_error");
        }
        loadAccount(peridx);
        return refusal;
    }
}
