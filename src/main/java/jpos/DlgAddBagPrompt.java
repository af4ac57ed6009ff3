/*
 * Builds a modal choice of bag SKUs to show before payment. jbInit reads the active SKUs of the
 * given bag styles and makes one button per SKU, and each button adds one unit of its SKU to the
 * sales table and then closes through okDialog. The caller shows the dialog and afterwards reads
 * getContinueAfterDialog, which only okDialog in this class sets true, so a bag button or No bag
 * lets payment go on.
 */
package jpos;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JPanel;

import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;

/**
 * Offers the bag styles before payment: a button per bag SKU adds that bag to the sale and goes
 * on to payment, "No bag" goes on without one, and cancel stops the payment.
 */
public class DlgAddBagPrompt extends PosDialog {

    LabelSubHeading lMessage = new LabelSubHeading();
    Vector<DialogButton> bagButtons = new Vector<DialogButton>();
    DialogButton bNoBag = new DialogButton("");
    DialogButton bCancel = new DialogButton("");
    private FrSales frSales;
    /**
     * Read by the caller after the dialog closes; false until okDialog runs.
     */
    private boolean continueAfterDialog = false;

    public DlgAddBagPrompt(FrSales owner, Vector<Long> bagStyleIdxs) {
        super(owner, SP.getRS("Bag_Prompt_Title"), true);
        frSales = owner;
        // A failure while building, such as an SQL error from the SKU query, is logged instead of
        // thrown, so the caller still gets a dialog.
        try {
            jbInit(bagStyleIdxs);
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit(Vector<Long> bagStyleIdxs) throws SQLException {
        JPanel panel = new JPanel(new GridBagLayout());
        lMessage.setText(SP.getRS("Bag_Prompt_Message"));
        panel.add(lMessage, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(15, 15, 10, 15), 0, 0));
        // One placeholder per style idx, e.g. three idxs give "?,?,?", so the idxs are bound as
        // parameters through toArray rather than written into the SQL.
        String in = String.join(",", Collections.nCopies(bagStyleIdxs.size(), "?"));
        // Joins each style to its colours and their SKUs and keeps only active SKUs. Sorting by
        // description, then size sequence, keeps a style's sizes together in size order.
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT K.SKUIDX, S.DESCRIP, K.SIZECODE, K.PRICE FROM STYLE S, CLR C, SKU K "
                + "WHERE C.STYLEIDX = S.STYLEIDX AND K.CLRIDX = C.CLRIDX AND K.\"ACTIVE\" = 1 AND S.STYLEIDX IN (" + in + ") "
                + "ORDER BY S.DESCRIP, K.SIZE_SEQ", bagStyleIdxs.toArray())) {
            while (sql.next()) {
                // Copied to a final local so each button's listener adds its own SKU, not the last
                // one read.
                final long skuidx = sql.getLong(1);
                // The label is the description, the size code and the price in the store currency
                // format.
                DialogButton b = new DialogButton(sql.getString(2) + " " + sql.getString(3) + "  "
                        + sParams.storeCurrency.format(sql.getDouble(4)));
                b.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        addBag(skuidx);
                    }
                });
                bagButtons.add(b);
                // The row is the count after adding, so the first bag goes in row 1 under the
                // message in row 0. With two bags they fill rows 1 and 2, and the No bag and
                // cancel row goes under them in row 3.
                panel.add(b, new GridBagConstraints(0, bagButtons.size(), 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 15, 5, 15), 0, 0));
            }
        }
        bNoBag.setText(SP.getRS("No_Bag"));
        bNoBag.addActionListener(new ActionListener() {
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
        JPanel buttons = new JPanel(new GridBagLayout());
        buttons.add(bNoBag, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 5), 0, 0));
        buttons.add(bCancel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 5), 0, 0));
        panel.add(buttons, new GridBagConstraints(0, bagButtons.size() + 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(10, 15, 15, 15), 0, 0));
        setContentPane(panel);
        pack();
        PosUtils.centreWindow(this);
    }

    /**
     * Adds one unit of the SKU before closing, so the bag is on the lines when payment starts.
     */
    private void addBag(long skuidx) {
        ((PaSales) frSales.paBody).tblStyles.addSku(skuidx, 1, false, true);
        okDialog();
    }

    /** Goes on to payment. */
    public void okDialog() {
        continueAfterDialog = true;
        dispose();
    }

    /** False stops the payment. */
    public boolean getContinueAfterDialog() {
        return continueAfterDialog;
    }
}
