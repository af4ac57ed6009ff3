package jpos.cardfee;

import java.util.List;

/**
 * Card fee lookups.
 */
public class CardFeeUtils {

    /**
     * true when the sku is a card fee line.
     */
    public static boolean isCardFee(long skuidx) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * The card fees set up for the store; never null.
     */
    public static List<CardFee> getCardFees() {
        throw new UnsupportedOperationException("not yet");
    }
}
