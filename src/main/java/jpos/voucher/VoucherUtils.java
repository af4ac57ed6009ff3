package jpos.voucher;

/**
 * Voucher helpers.
 */
public class VoucherUtils {

    /**
     * true when the sku is a gift voucher.
     */
    public static boolean isVoucher(long skuidx) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * true when credit notes are issued as gift cards.
     */
    public static boolean usingCreditNoteGiftCards() {
        throw new UnsupportedOperationException("not yet");
    }

    public static String getCreditNoteGiftVoucherType() {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * The next free number of the voucher type; "0" when none is left.
     */
    public static Object getNextVoucherNumber(String type) {
        throw new UnsupportedOperationException("not yet");
    }
}
