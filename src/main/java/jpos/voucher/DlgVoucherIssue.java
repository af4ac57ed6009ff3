/*
 * A modal dialog for entering the number of a voucher being issued. OK, or Enter in the field,
 * hands the raw text to the adapter, which trims it, checks it and shows any refusal itself. The
 * dialog closes only when the adapter then holds a voucher. Otherwise the text is selected for
 * re-entry. Cancel is left to PosDialog.cancelDialog.
 */
package jpos.voucher;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JPanel;

import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.TouchTextField;

/**
 * Entry of the number of a voucher being issued (typed or scanned); fills the adapter. A number
 * the adapter refuses keeps the dialog open.
 */
public class DlgVoucherIssue extends PosDialog {
    LabelNormal lNumber = new LabelNormal();
    TouchTextField tfNumber = new TouchTextField();
    DialogButton bOK = new DialogButton("");
    DialogButton bCancel = new DialogButton("");
    private VoucherIssueAdapter adapter;

    public DlgVoucherIssue(PosFrame owner, String title, VoucherIssueAdapter adapter) {
        // Always modal, so a caller's setVisible blocks until this dialog closes, as
        // DlgPhysicalDigital.physical relies on.
        super(owner, title, true);
        this.adapter = adapter;
        try {
            jbInit();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit() throws Exception {
        JPanel panel = new JPanel(new GridBagLayout());
        lNumber.setText(SP.getRS("Voucher_Number"));
        tfNumber.setFieldWidth(250);
        bOK.setText(SP.getRS("OK"));
        bCancel.setText(SP.getRS("Cancel"));
        // One listener serves both OK and Enter in the text field, so each path runs the same
        // check.
        ActionListener ok = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okDialog();
            }
        };
        tfNumber.addActionListener(ok);
        bOK.addActionListener(ok);
        bCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelDialog();
            }
        });
        panel.add(lNumber, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(10, 10, 5, 10), 0, 0));
        // The field spans columns 1 and 2, over the OK and Cancel buttons on row 1.
        panel.add(tfNumber, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(10, 0, 5, 10), 0, 0));
        panel.add(bOK, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(10, 0, 10, 5), 0, 0));
        panel.add(bCancel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(10, 0, 10, 10), 0, 0));
        setContentPane(panel);
        Vector<Component> order = new Vector<Component>();
        // Focus goes from the number field to OK and then Cancel.
        order.add(tfNumber);
        order.add(bOK);
        order.add(bCancel);
        setFocusTraversalPolicy(new PosFocusTraversalPolicy(order));
        pack();
        PosUtils.centreWindow(this);
    }

    public void okDialog() {
        // processNumber clears the adapter's voucher before checking, so a non-null voucher always
        // means this exact number was accepted. Empty or blank text is ignored without any
        // message, and the dialog stays open.
        adapter.processNumber(tfNumber.getText());
        if (adapter.getBaseVoucher() != null) {
            dispose();
        } else {
            // Selecting the refused text lets the next typed or scanned number replace it rather
            // than add to it.
            tfNumber.selectAll();
            tfNumber.requestFocusInWindow();
        }
    }
}
