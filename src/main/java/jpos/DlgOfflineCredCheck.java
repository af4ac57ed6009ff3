/*
 * Runs a sign-in dialog whose outcome goes back through a StringBuffer the caller owns. The
 * constructor sets that buffer to "<CANCEL>" before building the form, so any way of closing other
 * than a good sign-in leaves a refusal in it. OK checks the code and password with User.signIn; on
 * success it replaces the buffer's text with the user's code and disposes. Cancel writes
 * "<CANCEL>" again. The caller reads the buffer once the dialog has closed, which for a modal
 * dialog is when setVisible returns.
 */
package jpos;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

/**
 * Offline credit authorisation: while the head office cannot check the account, a user signs in
 * to authorise it. The authoriser's code is written into result, or "<CANCEL>".
 */
public class DlgOfflineCredCheck extends PosDialog {

    LabelSubHeading lMessage = new LabelSubHeading();
    LabelNormal lCode = new LabelNormal();
    LabelNormal lPassword = new LabelNormal();
    TouchTextField tfCode = new TouchTextField();
    JPasswordField tfPassword = new JPasswordField();
    DialogButton bOK = new DialogButton("");
    DialogButton bCancel = new DialogButton("");
    private StringBuffer result;

    public DlgOfflineCredCheck(FrSales frSales, JDialog parent, String title, boolean modal, StringBuffer result) {
        // With no parent dialog the sales frame becomes the owner, so the dialog can be opened
        // from either kind of window.
        super(parent == null ? frSales : parent, title, modal);
        this.result = result;
        // Refused until someone signs in.
        result.setLength(0);
        result.append("<CANCEL>");
        try {
            // A failure while building the form is only logged; the dialog still exists and the
            // buffer still says "<CANCEL>".
            jbInit();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit() throws Exception {
        JPanel panel = new JPanel(new GridBagLayout());
        lMessage.setText(SP.getRS("offline_credit_authorise"));
        lCode.setText(SP.getRS("User_Code"));
        lPassword.setText(SP.getRS("Password"));
        tfCode.setFieldWidth(200);
        tfPassword.setColumns(16);
        bOK.setText(SP.getRS("OK"));
        bCancel.setText(SP.getRS("Cancel"));
        bOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okDialog();
            }
        });
        bCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelDialog();
            }
        });
        // Row 0 holds the message across all three columns. The code and password fields span
        // columns 1-2 and take the spare width (weightx 1). OK and Cancel sit under them in
        // columns 1 and 2.
        panel.add(lMessage, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(10, 10, 10, 10), 0, 0));
        panel.add(lCode, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 10, 5, 10), 0, 0));
        panel.add(tfCode, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 5, 10), 0, 0));
        panel.add(lPassword, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 10, 5, 10), 0, 0));
        panel.add(tfPassword, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 5, 10), 0, 0));
        panel.add(bOK, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(10, 0, 10, 5), 0, 0));
        panel.add(bCancel, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(10, 0, 10, 10), 0, 0));
        setContentPane(panel);
        pack();
        PosUtils.centreWindow(this);
    }

    /** Only a user who signs in with code and password authorises. */
    public void okDialog() {
        User user = null;
        try {
            // The code is trimmed but the password is passed exactly as typed. An SQLException is
            // logged and leaves user null, so it is handled as a failed sign-in.
            user = User.signIn(sParams.conn, tfCode.getText().trim(), new String(tfPassword.getPassword()));
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
        if (user == null) {
            DlgMessage.showMessage(this, SP.getRS("Invalid_Sign_In"), getTitle(), JOptionPane.ERROR_MESSAGE);
            // Only the password is cleared, so the same code can be retried. The dialog stays open
            // with the buffer still holding "<CANCEL>".
            tfPassword.setText("");
            return;
        }
        // The buffer is cleared first so it holds only the authoriser's code, not "<CANCEL>"
        // followed by the code.
        result.setLength(0);
        result.append(user.getCode());
        dispose();
    }

    public void cancelDialog() {
        // Cancel overwrites whatever the buffer holds with the refusal before closing.
        result.setLength(0);
        result.append("<CANCEL>");
        dispose();
    }
}
