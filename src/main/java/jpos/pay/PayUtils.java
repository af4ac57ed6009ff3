package jpos.pay;

import javax.swing.JDialog;

import jpos.FrSales;
import jpos.basscom.DecBuffer;

/**
 * Tender helpers.
 */
public class PayUtils {

    /**
     * How the customer wants the receipt.
     */
    public enum ReceiptDeliveryMethod {
        EMAIL_ONLY,
        EMAIL_AND_PRINT,
        PRINT_ONLY,
        PRINT_GIFT_ONLY,
        EMAIL_AND_PRINT_GIFT,
        PRINT_AND_PRINT_GIFT,
        EMAIL_AND_PRINT_AND_PRINT_GIFT
    }

    /**
     * Account balance of the sale's customer; the buffer is null when it cannot be read.
     */
    public static DecBuffer getBalance(JDialog parent, FrSales frSales) {
        throw new UnsupportedOperationException("not yet");
    }
}
