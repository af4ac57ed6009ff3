package jpos.pay;

/**
 * A payment type (cash, card, account, ...).
 */
public class PayType {
    public String code;

    /**
     * The amount rounded as this payment type tenders it.
     */
    public double roundAmt(double amount) {
        throw new UnsupportedOperationException("not yet");
    }
}
