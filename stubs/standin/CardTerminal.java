/*
 * Stand-in for the card terminal (EFTPOS) that the till sends card payments to. It approves
 * every purchase or refund of a non-zero amount and answers with an approval code made from a
 * running count and the amount; a zero amount is declined.
 */
package standin;

public class CardTerminal {
    private static int count = 0;

    /**
     * Charges (or, for a negative amount, refunds) the card; the approval code, or null when
     * declined.
     */
    public static synchronized String transact(double amount) {
        if (Math.round(amount * 100) == 0)
            return null;
        count++;
        return String.format("%s%03d%06d", amount > 0 ? "P" : "R", count % 1000, Math.abs(Math.round(amount * 100)) % 1000000);
    }
}
