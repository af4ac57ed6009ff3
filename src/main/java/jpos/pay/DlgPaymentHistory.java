/*
 * Shows up to fifty earlier tenders in a read-only table and lets the user deliver the receipt of
 * the selected payment again. The constructor lays out the dialog, then load picks one filter in
 * this order: the loaded order's transaction number and store when an order state is given, else
 * the loaded transaction's vhidx, else the attached person, else this store and till. Each table
 * row records its header vhidx in vhidxs at the same index, and resendReceipt uses that index to
 * find the transaction to print or email.
 */
package jpos.pay;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import jpos.DlgMessage;
import jpos.FrSales;
import jpos.PosDateFormatter;
import jpos.PosDialog;
import jpos.PosTable;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;
import jpos.pay.PayUtils.ReceiptDeliveryMethod;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;

import org.jdom.Element;

/**
 * The earlier payments (one row a tender, newest first) of the loaded transaction, else of the
 * attached person, else of this till. The receipt of the selected payment can be printed or
 * emailed again.
 */
public class DlgPaymentHistory extends PosDialog {
    /**
     * load stops adding rows once the model holds this many, so with the newest-first ordering
     * only the latest fifty tenders appear.
     */
    private static final int MAX_ROWS = 50;
    /**
     * The three sets overlap, so a combined method such as EMAIL_AND_PRINT_AND_PRINT_GIFT belongs
     * to all of them and triggers each matching delivery in resendReceipt.
     */
    private static final EnumSet<ReceiptDeliveryMethod> PRINT = EnumSet.of(ReceiptDeliveryMethod.PRINT_ONLY,
            ReceiptDeliveryMethod.EMAIL_AND_PRINT, ReceiptDeliveryMethod.PRINT_AND_PRINT_GIFT,
            ReceiptDeliveryMethod.EMAIL_AND_PRINT_AND_PRINT_GIFT);
    private static final EnumSet<ReceiptDeliveryMethod> GIFT = EnumSet.of(ReceiptDeliveryMethod.PRINT_GIFT_ONLY,
            ReceiptDeliveryMethod.EMAIL_AND_PRINT_GIFT, ReceiptDeliveryMethod.PRINT_AND_PRINT_GIFT,
            ReceiptDeliveryMethod.EMAIL_AND_PRINT_AND_PRINT_GIFT);
    private static final EnumSet<ReceiptDeliveryMethod> EMAIL = EnumSet.of(ReceiptDeliveryMethod.EMAIL_ONLY,
            ReceiptDeliveryMethod.EMAIL_AND_PRINT, ReceiptDeliveryMethod.EMAIL_AND_PRINT_GIFT,
            ReceiptDeliveryMethod.EMAIL_AND_PRINT_AND_PRINT_GIFT);

    LabelSubHeading lDue = new LabelSubHeading();
    LabelSubHeading lState = new LabelSubHeading();
    /**
     * No cell can be edited in place; the table only lists and selects.
     */
    DefaultTableModel model = new DefaultTableModel(new String[] { SP.getRS("History_Date"), SP.getRS("History_Docket"),
            SP.getRS("Payment"), SP.getRS("Pay_Amount") }, 0) {
        public boolean isCellEditable(int row, int col) {
            return false;
        }
    };
    PosTable table = new PosTable(this, model);
    DialogButton bReceipt = new DialogButton("", this);
    DialogButton bClose = new DialogButton("", this);
    /**
     * Kept parallel to the model: table row i belongs to the header vhidxs.get(i), and both are
     * filled together in load.
     */
    private Vector<Long> vhidxs = new Vector<Long>();
    private FrSales frSales;
    /** The state of the loaded order; null when the history is not an order's. */
    private String orderState;

    /**
     * With no order state, no state line is shown and load uses the vhidx, person or till filter.
     */
    public DlgPaymentHistory(FrSales pFrSales, double due, Element transRoot) {
        this(pFrSales, due, transRoot, null);
    }

    /**
     * With orderState, the history of the loaded order: the payments of all its transactions, its
     * state shown under the due.
     */
    DlgPaymentHistory(FrSales pFrSales, double due, Element transRoot, String orderState) {
        super(pFrSales, SP.getRS("Payment_History"), true);
        frSales = pFrSales;
        this.orderState = orderState;
        // A failure in layout or loading is only logged; the dialog still opens, possibly with an
        // empty or partly filled table.
        try {
            jbInit(due);
            load();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit(double due) {
        JPanel panel = new JPanel(new GridBagLayout());
        // The due is fixed at construction and shown as given; it is not recomputed from the rows.
        lDue.setText(SP.getRS("Outstanding") + " " + sParams.storeCurrency.format(due));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        bReceipt.setText(SP.getRS("Resend_Receipt"));
        bReceipt.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                resendReceipt();
            }
        });
        bClose.setText(SP.getRS("Done"));
        bClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelDialog();
            }
        });
        JScrollPane sp = new JScrollPane(table);
        sp.setPreferredSize(new java.awt.Dimension(640, 300));
        panel.add(lDue, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(10, 15, 5, 15), 0, 0));
        // The state label takes row 1 only for an order; otherwise row 1 stays empty and the table
        // still sits at row 2.
        if (orderState != null) {
            lState.setText(orderState);
            panel.add(lState, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 15, 5, 15), 0, 0));
        }
        panel.add(sp, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 15, 5, 15), 0, 0));
        panel.add(bReceipt, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(10, 15, 15, 5), 0, 0));
        panel.add(bClose, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(10, 5, 15, 15), 0, 0));
        setContentPane(panel);
        pack();
        PosUtils.centreWindow(this);
    }

    private void load() throws SQLException {
        // JDOM returns null when the attribute is absent, which moves the filter on to the till
        // when there is no loaded transaction.
        String peridx = frSales.getPerson().getAttributeValue("peridx");
        String where;
        Object[] params;
        if (orderState != null) {
            where = "H.TRANS_NUMBER = ? AND H.WIDX = ?";
            params = new Object[] { frSales.transnum, frSales.getFromWidx() };
        } else if (frSales.vhidx > 0) {
            where = "H.VHIDX = ?";
            params = new Object[] { frSales.vhidx };
        } else if (peridx != null) {
            where = "H.PERIDX = ?";
            params = new Object[] { PosUtils.longVal(peridx) };
        } else {
            where = "H.WIDX = ? AND H.TILLNUM = ?";
            params = new Object[] { sParams.getStoreIdx(), sParams.tillnum };
        }
        // Ordering by VHIDX descending, then VPIDX, lists the newest transaction first and its
        // tenders in the order they were saved; every value goes in as a parameter, and where is
        // one of the fixed texts above.
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT H.VHIDX, H.TRANS_DATE, H.DOCKET_NUMBER, T.NAME, P.AMOUNT "
                + "FROM RET_TRANH H, RET_TRANP P, PAYMENT_TYPES T WHERE P.VHIDX = H.VHIDX AND T.PAYMENT_TYPEIDX = P.PAYMENT_TYPEIDX AND "
                + where + " ORDER BY H.VHIDX DESC, P.VPIDX", params)) {
            // sql.next() runs before the row check, so at the cap one more row is fetched but not
            // added. A transaction paid with cash and card gives two rows with the same vhidx.
            while (sql.next() && model.getRowCount() < MAX_ROWS) {
                vhidxs.add(sql.getLong(1));
                model.addRow(new Object[] { new PosDateFormatter(sql.getTimestamp(2)).toString(), sql.getString(3), sql.getString(4),
                        sParams.storeCurrency.format(sql.getDouble(5)) });
            }
        }
        // Selecting the first row lets Resend Receipt act at once; with no rows nothing is
        // selected and resendReceipt shows the no-rows message.
        if (model.getRowCount() > 0)
            table.setRowSelectionInterval(0, 0);
    }

    /** Delivers the receipt of the selected payment again, as the customer chooses. */
    private void resendReceipt() {
        int row = table.getSelectedRow();
        if (row < 0) {
            DlgMessage.showMessage(this, SP.getRS("No_rows_selected"), getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Rows of one transaction share a vhidx, so any of its tender rows resends the same
        // receipt.
        long vhidx = vhidxs.get(row);
        try {
            String email = "", phone = "";
            // An inner join on PERIDX: a sale with no person gives no row, leaving email and phone
            // empty.
            try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT P.EMAIL, P.PHONE FROM RET_TRANH H, PERSON P "
                    + "WHERE P.PERIDX = H.PERIDX AND H.VHIDX = ?", vhidx)) {
                if (sql.next()) {
                    email = StringUtils.nullToEmpty(sql.getString(1));
                    phone = StringUtils.nullToEmpty(sql.getString(2));
                }
            }
            // An empty email preselects print only; otherwise email only is offered first.
            ReceiptReDeliveryMethodDlg dlg = new ReceiptReDeliveryMethodDlg(frSales, email.isEmpty()
                    ? ReceiptDeliveryMethod.PRINT_ONLY : ReceiptDeliveryMethod.EMAIL_ONLY, true, true, email, phone, null);
            ReceiptDeliveryMethod method = dlg.getDeliveryMethod();
            // A null method ends without delivering anything.
            if (method == null)
                return;
            // Separate ifs, not else-if, so a combined method prints, prints a gift copy and
            // emails, in that order.
            if (PRINT.contains(method))
                PayUtils.printDocket(frSales, vhidx, false);
            if (GIFT.contains(method))
                PayUtils.printDocket(frSales, vhidx, true);
            // Sends to the address the dialog returns rather than the one read above.
            if (EMAIL.contains(method))
                PayUtils.emailDocket(dlg.getEmail(), vhidx);
        } catch (Exception e) {
            // A failure in the query or in any delivery is logged and reported with one generic
            // message; deliveries already done before it stay done.
            PosUtils.logError(e);
            DlgMessage.showMessage(this, SP.getRS("unexpected_error"), SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);
        }
    }
}
