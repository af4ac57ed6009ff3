/*
 * Lists the stocked lines that still have items outstanding in a table and, on OK, takes the
 * chosen cancel quantities off those lines. Rows are added in the constructor in the same order as
 * the private lines vector, so model row i always refers to lines.get(i). The Cancel Qty column
 * starts at 0 and can be typed or filled with every outstanding quantity by Cancel All. okDialog
 * checks every row before it changes any line, then sets the result to true.
 */
package jpos.custorder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableModel;

import jpos.DlgMessage;
import jpos.PosDialog;
import jpos.PosFrame;
import jpos.PosTable;
import jpos.PosUtils;
import jpos.SP;
import jpos.StyleLine;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;

/**
 * Choice of the order items to cancel: the stocked lines with items outstanding, each with the
 * quantity to cancel (typed, or all with Cancel All). OK takes the cancelled items off the lines.
 */
public class DlgCancelItems extends PosDialog {
    /**
     * Column indices into the model; columns from OUTSTANDING onward hold numbers and only CANCEL
     * is editable.
     */
    private static final int OUTSTANDING = 4, CANCEL = 5;

    LabelSubHeading lMessage = new LabelSubHeading();
    DefaultTableModel model = new DefaultTableModel(new String[] { SP.getRS("Code"), SP.getRS("Description"),
        SP.getRS("Colour"), SP.getRS("Size"), SP.getRS("Outstanding"), SP.getRS("Cancel_Qty") }, 0) {
        public Class<?> getColumnClass(int col) {
            // Declaring the numeric columns as Double makes the table edit and return them as
            // numbers, which okDialog then casts to Number.
            return col >= OUTSTANDING ? Double.class : String.class;
        }

        public boolean isCellEditable(int row, int col) {
            return col == CANCEL;
        }
    };
    PosTable table = new PosTable(this, model);
    DialogButton bAll = new DialogButton("", this);
    DialogButton bOk = new DialogButton("", this);
    DialogButton bCancel = new DialogButton("", this);
    private Vector<StyleLine> lines = new Vector<StyleLine>();
    private boolean result = false;

    public DlgCancelItems(PosFrame owner, Vector<StyleLine> lines) {
        super(owner, SP.getRS("Cancel_Items"), true);
        for (StyleLine line : lines) {
            // Only stocked lines (stock flag 1) with a positive outstanding quantity are offered;
            // any other line stays out of both the model and the lines vector.
            if (line.getStkFlag() == 1 && line.getOutstandingQty() > 0) {
                this.lines.add(line);
                model.addRow(new Object[] { line.stylecode, line.styledesc, line.clrcode, line.size, line.getOutstandingQty(), 0.0 });
            }
        }
        try {
            jbInit();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit() {
        JPanel panel = new JPanel(new GridBagLayout());
        lMessage.setText(SP.getRS("Cancel_Items_Message"));
        bAll.setText(SP.getRS("Cancel_All"));
        bAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                for (int row = 0; row < model.getRowCount(); row++) {
                    // Copies each row's outstanding quantity into its cancel cell, so OK then
                    // cancels everything outstanding.
                    model.setValueAt(model.getValueAt(row, OUTSTANDING), row, CANCEL);
                }
            }
        });
        bOk.setText(SP.getRS("OK"));
        bOk.addActionListener(new ActionListener() {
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
        table.getScrollPane().setPreferredSize(new Dimension(680, 220));
        JPanel buttons = new JPanel();
        buttons.add(bAll);
        buttons.add(bOk);
        buttons.add(bCancel);
        panel.add(lMessage, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(10, 15, 5, 15), 0, 0));
        panel.add(table.getScrollPane(), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 15, 5, 15), 0, 0));
        panel.add(buttons, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 10, 10, 10), 0, 0));
        setContentPane(panel);
        pack();
        PosUtils.centreWindow(this);
    }

    /** Cancels the items when each quantity lies between 0 and what is outstanding. */
    public void okDialog() {
        // Ends any edit in progress so a quantity still being typed is stored in the model before
        // it is read.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        for (int row = 0; row < lines.size(); row++) {
            double cancel = ((Number) model.getValueAt(row, CANCEL)).doubleValue();
            // All rows are checked before any line changes, so one bad value leaves every line as
            // it was and keeps the dialog open.
            if (cancel < 0 || cancel > lines.get(row).getOutstandingQty()) {
                DlgMessage.showMessage(this, SP.getRS("Invalid_Cancel_Qty", lines.get(row).stylecode), getTitle(), JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        for (int row = 0; row < lines.size(); row++) {
            StyleLine line = lines.get(row);
            // Cancelling reduces the ordered quantity; for example qty 5 with 2 cancelled becomes
            // 3.
            line.setQty(line.getQty() - ((Number) model.getValueAt(row, CANCEL)).doubleValue());
            // The packed quantity is capped at the new quantity: with 4 packed and qty now 3,
            // packed becomes 3.
            line.setPackedQty(Math.min(line.getPackedQty(), line.getQty()));
            // Pick-up is capped at the outstanding quantity read after the two setters above, so
            // the order of these three steps matters.
            line.setPickUpQty(Math.min(line.getPickUpQty(), line.getOutstandingQty()));
        }
        result = true;
        dispose();
    }

    /**
     * Number of lines that can be cancelled.
     */
    public int getRowCount() {
        // Counts the filtered lines, so 0 means no stocked line had anything outstanding.
        return lines.size();
    }

    /**
     * false when cancelled.
     */
    public boolean getResult() {
        return result;
    }
}
