/*
 * Shows a modal list of return errors grouped under their keys and asks whether to go ahead
 * anyway. The caller's map is copied into a TreeMap so keys print in sorted order, each followed
 * by its messages indented four spaces, in a read-only, unfocusable text area. Only the Override
 * button sets result to true. The caller reads it through getResult after the dialog closes, and
 * any other way of closing leaves it false.
 */
package jpos;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextArea;

/**
 * Lists the over-return errors per sku code (each with the earlier returns of its line) and lets
 * the user override them and go on to payment, or cancel the payment.
 */
public class DlgReturnOverride extends PosDialog {

    LabelSubHeading lMessage = new LabelSubHeading();
    TouchTextArea taErrors = new TouchTextArea();
    DialogButton bOverride = new DialogButton("");
    DialogButton bCancel = new DialogButton("");
    /**
     * False unless Override was pressed; nothing in the dialog sets it back to false.
     */
    private boolean result = false;

    public DlgReturnOverride(FrSales owner, Map<String, Vector<String>> errors) {
        super(owner, SP.getRS("Return_Override_Title"), true);
        try {
            jbInit(errors);
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit(Map<String, Vector<String>> errors) {
        lMessage.setText(SP.getRS("Return_Override_Message"));
        StringBuilder text = new StringBuilder();
        // Sorting happens on a copy, so the caller's map is not reordered. Keys sort as strings,
        // so "10" comes before "9".
        for (Map.Entry<String, Vector<String>> line : new TreeMap<String, Vector<String>>(errors).entrySet()) {
            text.append(line.getKey()).append('\n');
            for (String error : line.getValue())
                text.append("    ").append(error).append('\n');
        }
        // trim drops the newline after the last message; an empty map gives an empty text area.
        taErrors.setText(text.toString().trim());
        taErrors.setEditable(false);
        // Not focusable, so keyboard focus stays with the buttons while the text can still be
        // scrolled.
        taErrors.setFocusable(false);
        bOverride.setText(SP.getRS("Override"));
        bOverride.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okDialog();
            }
        });
        bCancel.setText(SP.getRS("Cancel"));
        bCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelDialog();
            }
        });
        JScrollPane spErrors = new JScrollPane(taErrors);
        spErrors.setPreferredSize(new Dimension(480, 180));
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(lMessage, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(15, 15, 5, 15), 0, 0));
        panel.add(spErrors, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 15, 5, 15), 0, 0));
        panel.add(bOverride, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(10, 15, 15, 5), 0, 0));
        panel.add(bCancel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(10, 5, 15, 15), 0, 0));
        setContentPane(panel);
        pack();
        PosUtils.centreWindow(this);
    }

    /** Override: go on to payment. */
    public void okDialog() {
        result = true;
        dispose();
    }

    /** True = override and continue. */
    public boolean getResult() {
        return result;
    }
}
