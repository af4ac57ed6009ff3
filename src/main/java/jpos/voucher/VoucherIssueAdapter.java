package jpos.voucher;

import java.util.Vector;

import jpos.PosFrame;

/**
 * Collects the data of a voucher being issued on a sale line.
 */
public class VoucherIssueAdapter {
    private PosFrame frParent;
    /**
     * Numbers already on the sale; a number among them is refused.
     */
    private Vector<String> existingNumbers;
    private BaseVoucher baseVoucher;
    private boolean digital = false;
    private String recipientEmail;
    private String recipientFirstName;
    private String recipientSurname;
    private String message;

    public VoucherIssueAdapter(PosFrame frParent, Vector<String> existingNumbers) {
        this.frParent = frParent;
        this.existingNumbers = existingNumbers;
    }

    /**
     * Takes a scanned or generated voucher number.
     */
    public void processNumber(String number) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * The voucher issued; null when none.
     */
    public BaseVoucher getBaseVoucher() {
        return baseVoucher;
    }

    public boolean IsDigital() {
        return digital;
    }

    public String GetRecipientEmail() {
        return recipientEmail;
    }

    public String GetRecipientFirstName() {
        return recipientFirstName;
    }

    public String GetRecipientSurname() {
        return recipientSurname;
    }

    public String GetMessage() {
        return message;
    }
}
