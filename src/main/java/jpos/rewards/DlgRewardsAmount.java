/*
 * Asks how much of a rewards balance to spend, from 0 up to max. The title is the program name,
 * the heading shows the balance and the limit, and the field starts at the current amount. OK or
 * Enter runs okDialog, which rounds and range-checks the input. It stores the amount and closes
 * only when the input is valid, so getAmount stays -1 after Cancel or an unfinished dialog.
 */
package jpos.rewards;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

import jpos.DecimalField;
import jpos.FrSales;
import jpos.PosDialog;
import jpos.PosUtils;
import jpos.SP;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;

/**
 * Asks how much of the customer's rewards to spend on the sale, from 0 (none) up to the most
 * allowed; another amount shows why not and the dialog stays.
 */
public class DlgRewardsAmount extends PosDialog {
    /**
     * Upper bound. It is compared only after rounding.
     */
    private double max;
    /** The amount chosen; -1 when cancelled. */
    private double amount = -1;
    private LabelSubHeading lBalance = new LabelSubHeading();
    DecimalField tfAmount = new DecimalField(SP.sParams.storeCurrency);
    LabelNormal lError = new LabelNormal();
    DialogButton bOK = new DialogButton("");
    DialogButton bCancel = new DialogButton("");

    public DlgRewardsAmount(FrSales frSales, String programName, double balance, double max, double current) {
        super(frSales, programName, true);
        this.max = max;
        lBalance.setText(SP.getRS("Rewards_Balance", SP.sParams.storeCurrency.format(balance), SP.sParams.storeCurrency.format(max)));
        // Prefilled, so pressing OK without typing keeps the current amount.
        tfAmount.setText(current);
        tfAmount.setFieldWidth(150);
        tfAmount.addActionListener(e -> okDialog());
        lError.setForeground(Color.RED);
        bOK.setText(SP.getRS("OK"));
        bOK.addActionListener(e -> okDialog());
        bCancel.setText(SP.getRS("Cancel"));
        bCancel.addActionListener(e -> cancelDialog());
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(lBalance, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(10, 10, 5, 10), 0, 0));
        // NONE keeps the field at its 150-pixel width, while the error row stretches.
        panel.add(tfAmount, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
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

    public void okDialog() {
        double typed = tfAmount.getDouble();
        // The negative test uses the raw value, so even a tiny negative input is refused. The max
        // test rounds both sides the same way, so input that rounds to the rounded max passes even
        // if its raw value is slightly higher.
        if (typed < 0 || SP.sParams.rnd(typed) > SP.sParams.rnd(max)) {
            lError.setText(SP.getRS("Rewards_Amount_Range", SP.sParams.storeCurrency.format(max)));
            // amount is not touched, so a rejected entry leaves it as before.
            tfAmount.requestFocusInWindow();
            return;
        }
        // Stores the rounded figure, the same one the check used.
        amount = SP.sParams.rnd(typed);
        dispose();
    }

    /**
     * -1 means the dialog was cancelled. 0 is a valid choice meaning no rewards. Read this once
     * the dialog has closed.
     */
    public double getAmount() {
        return amount;
    }
}
