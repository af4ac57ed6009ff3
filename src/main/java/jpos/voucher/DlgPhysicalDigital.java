/*
 * A dialog that lets the user issue a voucher either as a physical card or as a digital one.
 * Physical hands the same adapter to a modal number-entry dialog and then closes. Digital checks
 * the recipient's details here and asks the adapter to issue a gateway voucher. This dialog closes
 * only after that issue succeeds. The caller reads the result from the adapter it passed in, not
 * from this dialog.
 */
package jpos.voucher;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import jpos.DlgMessage;
import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.TouchTextField;

/**
 * Choice of a physical voucher (its number is then entered in DlgVoucherIssue) or a digital one
 * of the gateway for the recipient entered here; fills the adapter.
 */
public class DlgPhysicalDigital extends PosDialog {
    LabelNormal lPrompt = new LabelNormal();
    LabelNormal lFirstName = new LabelNormal();
    LabelNormal lSurname = new LabelNormal();
    LabelNormal lEmail = new LabelNormal();
    LabelNormal lMessage = new LabelNormal();
    TouchTextField tfFirstName = new TouchTextField();
    TouchTextField tfSurname = new TouchTextField();
    TouchTextField tfEmail = new TouchTextField();
    TouchTextField tfMessage = new TouchTextField();
    DialogButton bPhysical = new DialogButton("");
    DialogButton bDigital = new DialogButton("");
    DialogButton bCancel = new DialogButton("");
    /**
     * Shared with DlgVoucherIssue on the physical path, so both paths fill the same voucher and
     * recipient state.
     */
    private VoucherIssueAdapter adapter;

    /**
     * An exception while building the layout is only logged, so the dialog can still be shown with
     * missing parts.
     */
    public DlgPhysicalDigital(PosFrame owner, String title, VoucherIssueAdapter adapter, boolean modal) {
        super(owner, title, modal);
        this.adapter = adapter;
        try {
            jbInit();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit() throws Exception {
        JPanel panel = new JPanel(new GridBagLayout());
        // All visible text comes from SP.getRS resource keys, so changing wording means changing
        // the resources, not this code.
        lPrompt.setText(SP.getRS("Physical_or_Digital"));
        lFirstName.setText(SP.getRS("First_Name"));
        lSurname.setText(SP.getRS("Surname"));
        lEmail.setText(SP.getRS("Email_Address"));
        lMessage.setText(SP.getRS("Voucher_Message"));
        // Only the first field gets a width, but all four fields fill the same columns
        // horizontally, so its 300 pixels set the column width and the other three stretch to
        // match it.
        tfFirstName.setFieldWidth(300);
        bPhysical.setText(SP.getRS("Physical"));
        bDigital.setText(SP.getRS("Digital"));
        bCancel.setText(SP.getRS("Cancel"));
        bPhysical.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                physical();
            }
        });
        bDigital.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Digital goes through okDialog, which checks the input and may leave the dialog
                // open.
                okDialog();
            }
        });
        bCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelDialog();
            }
        });
        panel.add(lPrompt, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(10, 10, 10, 10), 0, 0));
        LabelNormal[] labels = { lFirstName, lSurname, lEmail, lMessage };
        TouchTextField[] fields = { tfFirstName, tfSurname, tfEmail, tfMessage };
        // Label i and field i share grid row i + 1, so the four pairs take rows 1 to 4 below the
        // prompt on row 0, leaving row 5 for the buttons.
        for (int i = 0; i < labels.length; i++) {
            panel.add(labels[i], new GridBagConstraints(0, i + 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
            panel.add(fields[i], new GridBagConstraints(1, i + 1, 3, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 10), 0, 0));
        }
        // The three buttons sit in columns 1 to 3, under the three-column span of the fields.
        panel.add(bPhysical, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(10, 0, 10, 5), 0, 0));
        panel.add(bDigital, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(10, 0, 10, 5), 0, 0));
        panel.add(bCancel, new GridBagConstraints(3, 5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(10, 0, 10, 10), 0, 0));
        setContentPane(panel);
        // Tab order starts on Physical, then runs through the recipient fields, then Digital and
        // Cancel; the labels are left out of it.
        Vector<Component> order = new Vector<Component>();
        order.add(bPhysical);
        order.add(tfFirstName);
        order.add(tfSurname);
        order.add(tfEmail);
        order.add(tfMessage);
        order.add(bDigital);
        order.add(bCancel);
        setFocusTraversalPolicy(new PosFocusTraversalPolicy(order));
        // pack fixes the dialog's final size before centreWindow positions it, so the two calls
        // must stay in this order.
        pack();
        PosUtils.centreWindow(this);
    }

    /**
     * A physical voucher: its number is entered (or scanned) next.
     */
    private void physical() {
        // The number dialog is modal, so setVisible blocks until it closes. Then both dialogs are
        // disposed, whether or not a number was accepted, and the adapter keeps whatever voucher
        // the number dialog left in it.
        DlgVoucherIssue d = new DlgVoucherIssue(frParent, getTitle(), adapter);
        d.setVisible(true);
        d.dispose();
        dispose();
    }

    /**
     * A digital voucher: needs the recipient's names and a valid email address; the gateway gives
     * its number.
     */
    public void okDialog() {
        // The email is trimmed once and used both for validation and for the issued voucher.
        String email = tfEmail.getText().trim();
        // A blank first name or surname, such as "  ", which trims to empty, or an email the
        // validator rejects, shows one combined message and keeps the dialog open; the voucher
        // message may be empty.
        if (tfFirstName.getText().trim().isEmpty() || tfSurname.getText().trim().isEmpty()
                || !sParams.getEmailValidator().validate(email)) {
            DlgMessage.showMessage(this, SP.getRS("Recipient_Required"), getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            // If the gateway call fails, for example because VoucherGatewayManager.getGateway
            // finds no gateway configured, the exception happens before the adapter assigns its
            // voucher. The adapter is then left as it was, and the dialog stays open after the
            // error message.
            adapter.issueDigital(tfFirstName.getText().trim(), tfSurname.getText().trim(), email, tfMessage.getText().trim());
        } catch (SQLException e) {
            PosUtils.logError(e);
            DlgMessage.showMessage(this, SP.getRS("Voucher_Check_Failed"), getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Reached only after a successful issue, so a closed Digital path always means the adapter
        // now holds a digital voucher.
        dispose();
    }
}
