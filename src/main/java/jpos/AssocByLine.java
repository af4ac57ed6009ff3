/*
 * A dialog that asks whether an association applies to the selected lines or to all lines. The
 * caller's StringBuffer is overwritten in place with "selected" or "all", and the caller reads the
 * choice from that same buffer after the dialog is disposed. Cancel leaves the buffer as it was
 * and sets canceled instead. F7 and F8 click the two choice buttons, and each button reaches its
 * handler through its own adapter class.
 */
package jpos;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;

public class AssocByLine extends PosDialog {
    JPanel panel = new JPanel();
    DialogButton bSelected = new DialogButton("");
    DialogButton bAll = new DialogButton("");
    DialogButton bCancel = new DialogButton("");
    LabelSubHeading lTitle = new LabelSubHeading();
    GridBagLayout gridBagLayout = new GridBagLayout();
    /**
     * Only the cancel handler sets this; it stays false when either choice button closes the
     * dialog.
     */
    boolean canceled = false;
    /**
     * This buffer belongs to the caller, so the handlers change its contents instead of
     * reassigning the field.
     */
    StringBuffer assocType;


    public AssocByLine(PosFrame _frame, boolean modal, StringBuffer _assocType) {
        super(_frame, StoreParams.res.getString("assoc"), modal);
        assocType = _assocType;
        try {
            // Errors while building the components are logged rather than thrown, so construction
            // still completes.
            jbInit();
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
    }


    /**
     * Returns true only for F7 and F8, which marks the key as handled; any other key returns
     * false.
     */
    protected boolean myKeyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_F7)
            bSelected.doClick();
        else if (e.getKeyCode() == KeyEvent.VK_F8)
            bAll.doClick();
        else return false;
        return true;
    }

    public void okDialog() {
    }

    public void cancelDialog() {
        bCancel.doClick();
    }

    void jbInit() throws Exception {
        panel.setLayout(gridBagLayout);
        bSelected.setText(StoreParams.res.getString("sel_lines"));
        bSelected.addActionListener(new AssocByLine_bSelected_actionAdapter(this));
        bAll.setText(StoreParams.res.getString("apply_all"));
        bAll.addActionListener(new AssocByLine_bAll_actionAdapter(this));
        bCancel.setText(StoreParams.res.getString("Cancel"));
        bCancel.addActionListener(new AssocByLine_bCancel_actionAdapter(this));
        lTitle.setText(StoreParams.res.getString("sel_Assoc_method"));
        getContentPane().add(panel, BorderLayout.CENTER);
        // Row 0 holds the title across all three columns, and row 1 holds the buttons with equal
        // weight. The buttons are anchored east, center and west, so they gather toward the
        // middle.
        panel.add(bSelected, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        panel.add(bAll, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        panel.add(bCancel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        panel.add(lTitle, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 5, 10), 0, 0));
        pack();
        PosUtils.centreWindow(this);
    }


    void bAll_actionPerformed(ActionEvent e) {
        assocType.replace(0, assocType.length(), "all");
        dispose();
    }

    void bSelected_actionPerformed(ActionEvent e) {
        assocType.replace(0, assocType.length(), "selected");
        dispose();
    }

    void bCancel_actionPerformed(ActionEvent e) {
        // assocType is not touched on cancel; callers must check canceled rather than the buffer.
        dispose();
        canceled = true;
    }
}
