package jpos.voucher;

import java.sql.SQLException;
import java.util.Vector;

import jpos.DlgMessage;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import javax.swing.JOptionPane;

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
     * Takes a scanned or generated voucher number: a card of the voucher gateway not yet
     * activated, or a number of a store voucher type not yet issued. A refused number is told to
     * the user and leaves no voucher.
     */
    public void processNumber(String number) {
        baseVoucher = null;
        String num = number == null ? "" : number.trim();
        if (num.isEmpty()) {
            return;
        }
        String error;
        try {
            error = check(num);
        } catch (SQLException e) {
            PosUtils.logError(e);
            error = SP.getRS("Voucher_Check_Failed");
        }
        if (error != null) {
            DlgMessage.showMessage(frParent, error, SP.getRS("Issue_Voucher"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Sets the voucher for a valid number; else the reason it is refused.
     */
    private String check(String num) throws SQLException {
        if (existingNumbers.contains(num)) {
            return SP.getRS("Voucher_On_Sale", num);
        }
        VoucherGatewayManager manager = VoucherGatewayManager.getInstance();
        if (manager.isValidGatewayVoucher(num)) {
            if (manager.getGateway().isActivated(num)) {
                return SP.getRS("Voucher_Already_Issued", num);
            }
            baseVoucher = new BaseVoucher(num);
            return null;
        }
        VoucherType type = VoucherType.forNumber(num);
        if (type == null) {
            return SP.getRS("Voucher_Number_Invalid", num);
        }
        if (VoucherUtils.isIssued(num)) {
            return SP.getRS("Voucher_Already_Issued", num);
        }
        baseVoucher = new Voucher(num, type);
        return null;
    }

    /**
     * A digital voucher of the gateway for the recipient, with a new number from the gateway.
     */
    void issueDigital(String firstName, String surname, String email, String pmessage) throws SQLException {
        baseVoucher = new BaseVoucher(VoucherGatewayManager.getInstance().getGateway().newDigitalVoucherNumber());
        digital = true;
        recipientFirstName = firstName;
        recipientSurname = surname;
        recipientEmail = email;
        message = pmessage;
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
