/*
 * Lets the user enter a membership card number and put a points partner membership on the sale.
 * Enter in the field or OK runs okDialog, which finds the partner through PointsPartners, then
 * asks it to set the membership. On success the message shows in the sales header and the dialog
 * closes. On a refusal or an unknown card, the reason shows in red and the dialog stays open. Skip
 * calls cancelDialog.
 */
package jpos.pointspartner;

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
 * Asks at payment for the membership card of a points partner. OK takes a card of a partner that
 * the partner accepts (shown in the header) and closes; otherwise the reason shows and the dialog
 * stays. Skip goes on without a membership.
 */
public class DlgPointsPartner extends PosDialog {
    private FrSales frSales;
    private PointsPartners partners;
    private LabelSubHeading lPrompt = new LabelSubHeading();
    TouchTextField tfNumber = new TouchTextField();
    LabelNormal lError = new LabelNormal();
    DialogButton bOK = new DialogButton("");
    DialogButton bSkip = new DialogButton("");

    public DlgPointsPartner(FrSales frSales, PointsPartners partners) {
        super(frSales, SP.getRS("Points_Partner"), true);
        this.frSales = frSales;
        this.partners = partners;
        // Builds the layout only after the constructor has stored the fields that the listeners
        // use.
        jbInit();
    }

    private void jbInit() {
        lPrompt.setText(SP.getRS("Points_Partner_Prompt"));
        tfNumber.setFieldWidth(300);
        // The field's action runs the same check as OK.
        tfNumber.addActionListener(e -> okDialog());
        lError.setForeground(java.awt.Color.RED);
        bOK.setText(SP.getRS("OK"));
        bOK.addActionListener(e -> okDialog());
        bSkip.setText(SP.getRS("Skip"));
        bSkip.addActionListener(e -> cancelDialog());
        JPanel panel = new JPanel(new GridBagLayout());
        // Prompt, field and error span both columns. Column 0 gets all the spare width and OK is
        // anchored east in it, so OK and Skip sit together at the right.
        panel.add(lPrompt, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(10, 10, 5, 10), 0, 0));
        panel.add(tfNumber, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 10, 5, 10), 0, 0));
        panel.add(lError, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 10, 5, 10), 0, 0));
        panel.add(bOK, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 10, 10, 5), 0, 0));
        panel.add(bSkip, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 10, 10), 0, 0));
        getContentPane().add(panel);
        // Packing first gives the dialog its final size, which centring needs.
        pack();
        PosUtils.centreWindow(this);
    }

    public void okDialog() {
        // Trimmed so stray spaces do not break the prefix match.
        String number = tfNumber.getText().trim();
        PointsPartner partner = partners.getPartnerFromBarcode(number);
        // setMembership fills this with the success text or the refusal.
        StringBuilder message = new StringBuilder();
        // null covers both a number that no partner prefix matches and a failed lookup.
        if (partner == null) {
            lError.setText(SP.getRS("Points_Partner_Unknown"));
        } else if (partners.setMembership(partner, number, message)) {
            frSales.paHead.showSuccessMessage(message.toString());
            dispose();
        } else {
            lError.setText(message.toString());
        }
        // Runs on every outcome. Selecting the text lets the next entry replace it.
        tfNumber.selectAll();
        tfNumber.requestFocusInWindow();
    }
}
