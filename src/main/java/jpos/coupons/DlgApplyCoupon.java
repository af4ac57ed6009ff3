/*
 * A dialog where the cashier types a coupon code, which okDialog checks with Coupon.find before
 * closing. The caller opens it with the sale's current code, then reads getAccepted and getCode
 * once it has closed. The OK button and the field's own action both lead to okDialog, while Cancel
 * goes to the inherited cancelDialog and leaves the code as it was.
 */
package jpos.coupons;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

import jpos.FrSales;
import jpos.PosDialog;
import jpos.PosUtils;
import jpos.SP;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

/**
 * Entry and check of a coupon code. OK accepts a code of an active coupon, or an empty code (no
 * coupon); an unknown code is refused and the dialog stays.
 */
public class DlgApplyCoupon extends PosDialog {
    /**
     * Only a successful okDialog sets this, so any other way of closing leaves it false.
     */
    private boolean accepted = false;
    /**
     * Starts as the caller's current code, so getCode gives the unchanged code after a cancel; OK
     * replaces it with the trimmed entry.
     */
    private String code;
    private LabelSubHeading lPrompt = new LabelSubHeading();
    TouchTextField tfCode = new TouchTextField();
    LabelNormal lError = new LabelNormal();
    DialogButton bOK = new DialogButton("");
    DialogButton bCancel = new DialogButton("");

    public DlgApplyCoupon(FrSales owner, String currentCode) {
        super(owner, SP.getRS("Coupons_ApplyCouponButton_Text"), true);
        code = currentCode;
        lPrompt.setText(SP.getRS("Coupon_Prompt"));
        tfCode.setText(currentCode);
        tfCode.setFieldWidth(250);
        // The field's action event (such as Enter) checks the code just as the OK button does.
        tfCode.addActionListener(e -> okDialog());
        lError.setForeground(Color.RED);
        bOK.setText(SP.getRS("OK"));
        bOK.addActionListener(e -> okDialog());
        bCancel.setText(SP.getRS("Cancel"));
        bCancel.addActionListener(e -> cancelDialog());
        // Prompt, field and error label each span both columns; OK and Cancel share the last row,
        // with OK anchored right in the wider first column so it sits beside Cancel.
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(lPrompt, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(10, 10, 5, 10), 0, 0));
        panel.add(tfCode, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 10, 5, 10), 0, 0));
        panel.add(lError, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 10, 5, 10), 0, 0));
        panel.add(bOK, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 10, 10, 5), 0, 0));
        panel.add(bCancel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 10, 10), 0, 0));
        getContentPane().add(panel);
        pack();
        PosUtils.centreWindow(this);
    }

    /**
     * Trims the entry before checking, so a code of only spaces counts as empty and clears the
     * coupon. Coupon.find ignores case and matches only active coupons, so "save10" is accepted
     * when an active coupon's code is SAVE10.
     */
    public void okDialog() {
        String typed = tfCode.getText().trim();
        // Coupon.find also returns null when its query fails, so a database error refuses the code
        // too; the text is selected for retyping and the dialog stays open.
        if (!typed.isEmpty() && Coupon.find(typed) == null) {
            lError.setText(SP.getRS("Coupon_Unknown", typed));
            tfCode.selectAll();
            tfCode.requestFocusInWindow();
            return;
        }
        // Stores the code as typed (trimmed), not the coupon's own spelling of it.
        code = typed;
        accepted = true;
        dispose();
    }

    /**
     * true when OK was pressed.
     */
    public boolean getAccepted() {
        return accepted;
    }

    /**
     * After OK, this is the accepted code, with empty meaning no coupon; otherwise it is the code
     * the dialog was opened with.
     */
    public String getCode() {
        return code;
    }
}
