package jpos;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JOptionPane;

import jpos.rewards.Gift;

/**
 * The loyalty and rewards cards attached to a sale, with their amounts.
 */
public class AttachedLoyaltyCards {

    /** Rewards given back for returned lines (0 or more). */
    private double rewardsReturnAmount = 0.0;
    /** The loyalty cards attached to the sale. */
    private Vector<Reference> cards = new Vector<Reference>();
    /** What the rewards service has taken for this sale so far: rewards spent less given back, and gifts. */
    private double redeemedAmount = 0.0;
    private Vector<Long> redeemedGifts = new Vector<Long>();

    public AttachedLoyaltyCards() {
    }

    public void setRewardsReturnAmount(double amount) {
        rewardsReturnAmount = amount;
    }

    public boolean hasCard(long refIdx) {
        return cards.stream().anyMatch(c -> c.getIdx() == refIdx);
    }

    /**
     * Puts the card's program on the sale unless a program there cannot be combined with it (neither
     * lists the other as compatible; the rewards program goes with any), which is shown.
     */
    public boolean addCard(Reference card, Component parent) {
        for (Reference other : cards) {
            if (card.getIdx() != Reference.REWARDS && other.getIdx() != Reference.REWARDS
                    && !MultiLineDisc.getCompatibles(card).contains(String.valueOf(other.getIdx()))
                    && !MultiLineDisc.getCompatibles(other).contains(String.valueOf(card.getIdx()))) {
                DlgMessage.showMessage(parent, SP.getRS("cards_not_compatible", "'" + card.getName() + "'", "'" + other.getName() + "'"),
                        SP.getRS("Incompatible_cards"), JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
        }
        cards.add(card);
        return true;
    }

    /** The amount of rewards spent on the sale; 0 when none. */
    public double getRewardsAmount() {
        return cards.stream().filter(c -> c.getIdx() == Reference.REWARDS).mapToDouble(Reference::getAmount).sum();
    }

    /** Spends this amount of rewards (0 = none) on the sale from the next update of the lines. */
    public void setRewardsAmount(String programName, double amount) {
        cards.removeIf(c -> c.getIdx() == Reference.REWARDS);
        if (amount > 0) {
            Reference rewards = new Reference(Reference.REWARDS, programName);
            rewards.setAmount(amount);
            cards.add(rewards);
        }
    }

    /**
     * Re-balances the loyalty amounts after the promotions have run: the sale's coupon goes on lines
     * added since, discounts of programs no longer on the sale go, each card's discount is put on
     * the lines that take it.
     */
    public void fixUpAmounts(FrSales frSales) {
        frSales.applyCoupon();
        FrSales.removeDiscLines(((PaSales) frSales.paBody).tblStyles,
                d -> d.isLoyalty() && !hasCard(d.getDiscParent().getLoyalty().getIdx()));
        for (Reference card : cards) {
            fixUpAmount(frSales, card);
        }
    }

    /**
     * Puts the card's discount on the lines that take customer discounts and have none of it yet,
     * and sets its rate: the program's percent, or for rewards the one rate that takes the amount
     * spent (at most what the lines come to) off the lines.
     */
    private void fixUpAmount(FrSales frSales, Reference card) {
        StyleTable table = ((PaSales) frSales.paBody).tblStyles;
        Vector<StyleLine> lines = new Vector<StyleLine>();
        double base = 0;
        for (StyleLine line : table.getStyleLines()) {
            if (FrSales.takesCustomerDiscount(line)) {
                lines.add(line);
                base += line.getNetBeforeLoyalty(StyleLine.QTY_CURR);
            }
        }
        double rate = card.getIdx() != Reference.REWARDS ? card.getDiscPer() / 100
                : base > 0 ? Math.min(card.getAmount(), base) / base : 0;
        rate = PosUtils.scale(rate, 8);
        for (StyleLine line : lines) {
            DiscLine disc = null;
            for (DiscLine d : line.getDiscLines()) {
                if (d.isLoyalty() && d.isNew() && d.getDiscParent().getLoyalty().getIdx() == card.getIdx()) {
                    disc = d;
                }
            }
            if (disc == null && rate > 0) {
                table.setDisc(card.getIdx(), rate * 100, table.model.rowNumOf(line), true, true, -1, 0, MultiLineDisc.MessageCode.NORMAL);
            } else if (disc != null && disc.getDiscParent().getCurrDiscPer() != rate) {
                disc.getDiscParent().setFinalRate(rate, MultiLineDisc.DiscountType.PERCENTAGE);
                disc.getDiscParent().reEvalDiscAmt();
                table.model.fireTableRowsUpdated(table.model.rowNumOf(line), table.model.rowNumOf(disc));
            }
        }
    }

    /** Redeems rewards before payment: only with retail rewards and a rewards account on the sale. */
    public void requestRewardsRedemption(FrSales frSales) {
        if (jpos.rewards.RewardsUtils.usingAp21RetailRewards() && frSales.rewardsApiManager.getAccount() != null) {
            redeemRewards(frSales);
        }
    }

    /**
     * Asks the rewards service to take what the sale uses and it has not taken yet: the rewards
     * spent (less those given back for returned lines) and the gifts on the lines. A refusal is
     * shown, and the rewards and gifts it did not take come off the sale.
     */
    private void redeemRewards(FrSales frSales) {
        StyleTable table = ((PaSales) frSales.paBody).tblStyles;
        double amount = SP.sParams.rnd(table.getLoyaltyTotal(Reference.REWARDS) - rewardsReturnAmount - redeemedAmount);
        Vector<Long> gifts = new Vector<Long>();
        for (Gift gift : table.getGifts()) {
            if (!redeemedGifts.contains(gift.getGiftId())) {
                gifts.add(gift.getGiftId());
            }
        }
        if (amount == 0 && gifts.isEmpty()) {
            return;
        }
        String refusal = frSales.rewardsApiManager.redeem(amount, gifts);
        if (refusal != null) {
            DlgMessage.showMessage(frSales, SP.getRS("Rewards_Not_Redeemed", refusal), SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);
            table.beginUpdate();
            for (StyleLine line : table.getGiftLines()) {
                if (gifts.contains(line.getGift().getGiftId())) {
                    table.deleteLine(line);
                }
            }
            cards.stream().filter(c -> c.getIdx() == Reference.REWARDS).findFirst()
                    .ifPresent(rewards -> setRewardsAmount(rewards.getName(), redeemedAmount + rewardsReturnAmount));
            table.endUpdate();
            return;
        }
        redeemedAmount += amount;
        redeemedGifts.addAll(gifts);
    }
}
