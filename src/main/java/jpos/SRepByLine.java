/*
 * Builds a modal-or-not dialog with a title and three buttons laid out in one row under it. Each
 * button ends the dialog: the selected and all buttons call choose, which overwrites the caller's
 * StringBuffer with the chosen word, and cancel only sets canceled. F7 and F8 reach the same
 * handlers through doClick. After the dialog closes, the caller reads the buffer and canceled to
 * learn the result.
 */
package jpos;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;

/**
 * Asks whether a sales rep goes on the selected lines or on all; writes "selected" or "all" into
 * the buffer. Cancel leaves the buffer as it was and sets canceled.
 */
public class SRepByLine extends PosDialog {
    JPanel panel = new JPanel(new GridBagLayout());
    DialogButton bSelected = new DialogButton("");
    DialogButton bAll = new DialogButton("");
    DialogButton bCancel = new DialogButton("");
    LabelSubHeading lTitle = new LabelSubHeading();
    /** The caller's buffer; the choice is written into it in place. */
    StringBuffer srepType;
    /**
     * Set only by cancelDialog, so it stays false after either choice; a caller that sees false
     * can rely on the buffer holding "selected" or "all".
     */
    boolean canceled = false;

    public SRepByLine(PosFrame owner, boolean modal, StringBuffer srepType) {
        super(owner, StoreParams.res.getString("Change_Sales_Rep"), modal);
        this.srepType = srepType;
        // A failure while building the layout is logged and not rethrown, so the dialog object is
        // still created, possibly with missing parts.
        try {
            jbInit();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    /** F7 and F8 act as the selected and all buttons. */
    protected boolean myKeyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_F7)
            bSelected.doClick();
        else if (e.getKeyCode() == KeyEvent.VK_F8)
            bAll.doClick();
        else
            return false;
        return true;
    }

    /** Only the buttons close the dialog. */
    public void okDialog() {
    }

    void jbInit() throws Exception {
        bSelected.setText(StoreParams.res.getString("sel_lines"));
        bSelected.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                choose("selected");
            }
        });
        bAll.setText(StoreParams.res.getString("apply_all"));
        bAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                choose("all");
            }
        });
        bCancel.setText(StoreParams.res.getString("Cancel"));
        bCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelDialog();
            }
        });
        lTitle.setText(StoreParams.res.getString("sel_SRep_method"));
        getContentPane().add(panel, BorderLayout.CENTER);
        // The title spans all three columns (gridwidth 3) so it sits centred above the button row.
        panel.add(lTitle, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(10, 10, 5, 10), 0, 0));
        // With equal x weights, anchoring the left button EAST and the right one WEST pulls the
        // three buttons together toward the middle.
        panel.add(bSelected, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        panel.add(bAll, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        panel.add(bCancel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        // Packing first gives the window its final size, which centring needs to place it
        // correctly.
        pack();
        PosUtils.centreWindow(this);
    }

    public void cancelDialog() {
        canceled = true;
        dispose();
    }

    void choose(String type) {
        // The whole old content is replaced, so a buffer holding "selected" becomes exactly "all",
        // not a mix of the two; the caller keeps the same buffer object.
        srepType.replace(0, srepType.length(), type);
        dispose();
    }
}
