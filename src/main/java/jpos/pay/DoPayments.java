package jpos.pay;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jpos.DlgMessage;
import jpos.FrSales;
import jpos.PaSales;
import jpos.PosDateFormatter;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.StyleLine;
import jpos.StyleTable;
import jpos.TransTypes;
import jpos.basscom.DecBuffer;

import org.jdom.Element;

/**
 * Runs the tender screens for the sale of the frame it is bound to, saves the paid transaction
 * (RET_TRANH header, RET_TRAND lines, RET_TRANP tenders), prints its docket and clears the sale.
 */
public class DoPayments {
    private FrSales frSales;
    private double paymentDue;
    /** Tender elements (@payment_typeidx, text = amount) of the loaded transaction; null = none. */
    private List<Element> oldRetTranPs;
    /** The order payment set by a setOrder...Dets (0 = a sale): saved with the order's values. */
    private int orderKind;
    private static final int DEPOSIT = 1, PAYMENT = 2, CANCEL = 3;
    /** Paid on the order before; an order's part payment must reach minPayment. */
    private double orderPaid, minPayment;
    /** The admin or cancel fee line saved with the lines (not in the table); null = none. */
    private StyleLine feeLine;

    public DoPayments(FrSales pFrSales) {
        frSales = pFrSales;
    }

    /**
     * Takes the payment and saves the sale; true = paid and saved. With no lines and nothing due
     * this is an account payment: money the attached account customer pays onto the account,
     * entered in the account tender dialog and then taken like a sale's due.
     */
    public boolean doPayment(String title, int transType) {
        StyleTable table = ((PaSales) frSales.paBody).tblStyles;
        Vector<RetTranP> tenders = new Vector<RetTranP>();
        RetTranP account = null;
        double due = paymentDue;
        long vhidx;
        try {
            if (due == 0 && table.getRowCount() == 0) {
                account = accountPayment(title);
                if (account == null)
                    return false;
                due = account.getAmount();
            }
            if (due != 0) {
                DlgPayment dlg = new DlgPayment(frSales, title, due, tenders, getOldTenderTexts());
                if (orderKind == DEPOSIT || orderKind == PAYMENT)
                    dlg.setPartPayment(minPayment);
                dlg.setVisible(true);
                if (!dlg.getResult())
                    return false;
            }
            if (account != null) {
                // the account is credited with what was paid
                account.setAmount(-due);
                tenders.add(0, account);
            }
            vhidx = save(transType, tenders, true);
        } catch (SQLException e) {
            PosUtils.logError(e);
            // the sale is not saved: the card payments taken are given back
            DlgPayment.reverseCardPayments(tenders);
            DlgMessage.showMessage(frSales, SP.getRS("payment_not_saved"), SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        try {
            PayUtils.printDocket(frSales, vhidx, false);
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
        double change = 0;
        for (RetTranP t : tenders)
            change += t.getChange();
        if (change != 0)
            DlgMessage.showMessage(frSales, SP.getRS("Change_Due", SP.sParams.storeCurrency.format(change)), title, JOptionPane.INFORMATION_MESSAGE);
        paymentDue = 0;
        oldRetTranPs = null;
        // a customer order stays on screen until payment() has told the head office of its change
        if (TransTypes.isCustOrder(transType))
            SwingUtilities.invokeLater(() -> frSales.voidTrans(false));
        else
            frSales.voidTrans(false);
        return true;
    }

    /**
     * The amount the customer pays onto the account (at most the balance owed, when known; not
     * credit checked, as it lowers the balance); null when cancelled.
     */
    private RetTranP accountPayment(String title) throws SQLException {
        PayType type = PayType.getPayType(PayType.ACCOUNT);
        if (type == null) {
            DlgMessage.showMessage(frSales, SP.getRS("no_pay_type", PayType.ACCOUNT), SP.getRS("Stop"), JOptionPane.ERROR_MESSAGE);
            return null;
        }
        DecBuffer balance = PayUtils.getBalance(null, frSales);
        RetTranP account = new RetTranP(type, balance.isNull() ? 0 : Math.max(balance.doubleValue(), 0));
        AccountPaymentDlg dlg = new AccountPaymentDlg(frSales, title);
        dlg.setRetTranP(account);
        dlg.setMaxAmt(balance.isNull() ? Double.MAX_VALUE : balance.doubleValue());
        dlg.setPayIn(true);
        if (dlg.initDialog()) {
            PosUtils.centreWindow(dlg);
            dlg.setVisible(true);
        }
        return dlg.getResult() && account.getAmount() > 0 ? account : null;
    }

    /**
     * Saves the lines of the sale as a held sale: not complete and without tenders; the new vhidx.
     */
    public long hold(int transType) throws SQLException {
        // a held sale is no order payment (one may have been started and cancelled)
        setPaymentDue(0);
        return save(transType, new Vector<RetTranP>(), false);
    }

    /**
     * Saves the sale as one database transaction on sParams.conn (the lines read the header id
     * as XRET_TRANH.CURRVAL of that connection); the new vhidx. A recalled held sale is replaced
     * by the one saved.
     */
    private long save(int transType, Vector<RetTranP> tenders, boolean complete) throws SQLException {
        StoreParams sp = SP.sParams;
        Connection conn = sp.conn;
        StyleTable table = ((PaSales) frSales.paBody).tblStyles;
        Element person = frSales.getPerson();
        double net = table.getDue() + (feeLine == null ? 0 : feeLine.getNet()), paid = orderPaid;
        for (RetTranP t : tenders)
            paid += t.getAmount();
        boolean paidUp = sp.rnd(net - paid) == 0;
        // a debtor sale is its account customer's: the one found (transRoot is its account) or of the loaded sale
        String custidx = transType == 556 && frSales.transRoot != null ? frSales.transRoot.getAttributeValue("custidx")
                : person.getAttributeValue("custidx");
        conn.setAutoCommit(false);
        try {
            // a loaded customer order is locked for the save, unless it was changed elsewhere since
            if (TransTypes.isCustOrder(transType) && !((PaSales) frSales.paBody).LockOrder())
                throw new SQLException("Customer order " + frSales.transnum + " was changed elsewhere");
            if (frSales.isRecallSale()) {
                for (String held : new String[] { "RET_TRAND", "RET_TRANH" }) {
                    try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + held + " WHERE VHIDX = ?")) {
                        ps.setLong(1, frSales.vhidx);
                        ps.executeUpdate();
                    }
                }
            }
            long vhidx = sp.nextVal("XRET_TRANH");
            String docket = String.valueOf(sp.nextVal("XDOCKET"));
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO RET_TRANH (VHIDX, TR_TYPE, DOCKET_NUMBER, "
                    + "TRANS_NUMBER, WIDX, TILLNUM, MEMIDX, PERIDX, CUSTIDX, SALESREP_PERIDX, TRANS_DATE, NET, TAX, DISCOUNT, "
                    + "MYFIT_SESSION_ID, SELF_FIT, COMPLETE, DUE_DATE, NEXT_PAY_DATE, DEPOSIT, LBSO_CANCEL, CUST_ORDER_NUM) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setLong(1, vhidx);
                ps.setInt(2, transType);
                ps.setString(3, docket);
                // the later transactions of an order carry its number
                ps.setString(4, orderKind != 0 && frSales.transnum != null ? frSales.transnum : docket);
                ps.setLong(5, sp.getStoreIdx());
                ps.setString(6, sp.tillnum);
                ps.setLong(7, frSales.getUser().getMemidx());
                setIdx(ps, 8, person.getAttributeValue("peridx"));
                setIdx(ps, 9, custidx);
                setIdx(ps, 10, frSales.salesRep.getPeridx() == 0 ? null : String.valueOf(frSales.salesRep.getPeridx()));
                ps.setDouble(11, net);
                ps.setDouble(12, table.getTax() + (feeLine == null ? 0 : feeLine.getTax()));
                ps.setDouble(13, table.getDisc());
                ps.setString(14, frSales.getMyFitSessionId());
                ps.setLong(15, frSales.selfFit);
                // a new order stays open until paid up
                ps.setInt(16, complete && !(orderKind == DEPOSIT && !paidUp) ? 1 : 0);
                ps.setDate(17, orderKind == 0 || frSales.dueDate == null ? null : new java.sql.Date(frSales.dueDate.getTime()));
                ps.setDate(18, orderKind == 0 || frSales.nextPayDate == null ? null : new java.sql.Date(frSales.nextPayDate.getTime()));
                ps.setDouble(19, orderKind != 0 && orderPaid == 0 ? paid : 0);
                ps.setInt(20, orderKind == CANCEL ? 1 : 0);
                // the customer's order number of a debtor sale
                ps.setString(21, transType == 556 ? ((PaSales) frSales.paBody).tfCustOrderNum.getText().trim() : null);
                ps.executeUpdate();
            }
            table.db_insertLines(transType);
            if (feeLine != null)
                feeLine.db_insertline();
            // a layby or special order is complete once paid up or cancelled
            if ((orderKind == PAYMENT && paidUp || orderKind == CANCEL)
                    && (TransTypes.isLayby(transType) || TransTypes.isSpecialOrder(transType)))
                try (PreparedStatement ps = conn.prepareStatement("UPDATE RET_TRANH SET COMPLETE = 1 WHERE VHIDX = ?")) {
                    ps.setLong(1, frSales.vhidx);
                    ps.executeUpdate();
                }
            if (transType == 556)
                insertAccountAmounts(vhidx, custidx, net, tenders);
            for (RetTranP t : tenders) {
                try (PreparedStatement ps = conn.prepareStatement("INSERT INTO RET_TRANP (VPIDX, VHIDX, PAYMENT_TYPEIDX, AMOUNT, "
                        + "CHANGE_AMT, REFERENCE, EMPLOYEE_NAME, PURCHASE_ORDER, AUTHORISED_BY) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                    ps.setLong(1, sp.nextVal("XRET_TRANP"));
                    ps.setLong(2, vhidx);
                    ps.setLong(3, t.getPayType().idx);
                    ps.setDouble(4, t.getAmount());
                    ps.setDouble(5, t.getChange());
                    ps.setString(6, t.getReference());
                    ps.setString(7, t.getAccountDetail() == null ? null : t.getAccountDetail().getEmployeeName());
                    ps.setString(8, t.getAccountDetail() == null ? null : t.getAccountDetail().getPurchaseOrder());
                    ps.setString(9, t.getAuthorisedBy());
                    ps.executeUpdate();
                }
            }
            // a customer order is complete once everything is taken and paid
            if (TransTypes.isCustOrder(transType))
                frSales.saveCustOrder(vhidx, paidUp && table.getOutstandingQty() == table.getPickUpQty());
            // new gateway vouchers are activated last, once paid (not on hold): a refusal leaves the sale unsaved
            if (complete)
                for (StyleLine line : table.getNewGatewayVoucherLines())
                    line.activateGatewayVoucher();
            conn.commit();
            return vhidx;
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } finally {
            conn.setAutoCommit(true);
        }
    }

    /**
     * The debtor sale's amount (FAMT) and what of it was paid other than on account (FPAID).
     */
    private static void insertAccountAmounts(long vhidx, String custidx, double due, Vector<RetTranP> tenders)
            throws SQLException {
        double paid = 0;
        for (RetTranP t : tenders)
            if (!t.getPayType().kind.equals(PayType.ACCOUNT))
                paid += t.getAmount();
        try (PreparedStatement ps = SP.sParams.conn.prepareStatement("INSERT INTO ACCOUNT_AMOUNTS (VHIDX, CUSTIDX, FAMT, FPAID) "
                + "VALUES (?, ?, ?, ?)")) {
            ps.setLong(1, vhidx);
            ps.setLong(2, PosUtils.longVal(custidx));
            ps.setDouble(3, due);
            ps.setDouble(4, SP.sParams.rnd(paid));
            ps.executeUpdate();
        }
    }

    private static void setIdx(PreparedStatement ps, int i, String idx) throws SQLException {
        if (idx == null || idx.trim().isEmpty())
            ps.setNull(i, Types.BIGINT);
        else
            ps.setLong(i, PosUtils.longVal(idx));
    }

    public void setPaymentDue(double due) {
        paymentDue = due;
        orderKind = 0;
        feeLine = null;
    }

    /**
     * The tenders of the loaded transaction (the tender children of its payments elements), shown
     * in the payment dialog as earlier payments.
     */
    @SuppressWarnings("unchecked")
    public void setXMLOldRetTranPs(Element transRoot) {
        oldRetTranPs = new Vector<Element>();
        if (transRoot != null)
            for (Element payments : (List<Element>) transRoot.getChildren("payments"))
                oldRetTranPs.addAll(payments.getChildren());
    }

    public void setXMLOldRetTranPsNull() {
        oldRetTranPs = null;
    }

    private Vector<String> getOldTenderTexts() throws SQLException {
        Vector<String> texts = new Vector<String>();
        if (oldRetTranPs != null)
            for (Element tender : oldRetTranPs)
                texts.add(SP.getRS("Earlier_Payment", payTypeName(tender.getAttributeValue("payment_typeidx")),
                        SP.sParams.storeCurrency.format(PosUtils.doubleValInternal(tender.getText()))));
        return texts;
    }

    private static String payTypeName(String idx) throws SQLException {
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT NAME FROM PAYMENT_TYPES WHERE PAYMENT_TYPEIDX = ?", PosUtils.longVal(idx))) {
            return sql.next() ? sql.getString(1) : String.valueOf(idx);
        }
    }

    /**
     * A new layby or special order of this due: its admin fee line is saved with the lines and the
     * deposit taken must at least pay the fee.
     */
    public void setOrderDepositDets(double due, double adminFee) {
        orderKind = DEPOSIT;
        orderPaid = 0;
        minPayment = adminFee;
        feeLine = adminFee == 0 ? null : feeLine(TransTypes.isLayby(frSales.transType) ? SP.sParams.lbAdminFeeSku
                : SP.sParams.specOrdAdminFeeSku, adminFee);
        paymentDue = SP.sParams.rnd(due + adminFee);
        oldRetTranPs = null;
    }

    /**
     * Cancels the loaded layby or special order (its lines set to 0): the admin fee stays (its line
     * keeps its qty) and so does the cancel fee, as far as the payments cover them; the rest of
     * what was paid is refunded. The cancel fee line is saved with the lines.
     */
    public void setOrderCancelDets(double cancFee, double adminFee, Element transRoot) {
        StoreParams sp = SP.sParams;
        boolean layby = TransTypes.isLayby(frSales.transType);
        StyleTable table = ((PaSales) frSales.paBody).tblStyles;
        StyleLine admin = table.getStyle(layby ? sp.lbAdminFeeSku : sp.specOrdAdminFeeSku);
        if (admin != null) {
            // the original qty; the caller puts back the last qty afterwards
            admin.setQty(admin.getQty(StyleLine.QTY_ORIG));
            admin.setQty(4, admin.getQty());
        }
        orderKind = CANCEL;
        setXMLOldRetTranPs(transRoot);
        orderPaid = paid(transRoot);
        double kept = sp.rnd(Math.max(0, Math.min(cancFee, orderPaid - adminFee)));
        feeLine = kept == 0 ? null : feeLine(layby ? sp.lbCancFeeSku : sp.specOrdCancFeeSku, kept);
        paymentDue = sp.rnd(table.getDue() + kept - orderPaid);
    }

    /**
     * A payment on an order of this due (the loaded one, or a new one when transRoot is null): what
     * remains after its earlier payments is due. A part payment must at least cover the admin fee
     * and the goods picked up now and taken before.
     */
    public void setOrderPaymentDets(double due, double pickupDue, double takenDue, double adminFee, Element transRoot) {
        orderKind = PAYMENT;
        feeLine = null;
        setXMLOldRetTranPs(transRoot);
        orderPaid = paid(transRoot);
        minPayment = Math.max(0, Math.max(adminFee, pickupDue + takenDue) - orderPaid);
        paymentDue = SP.sParams.rnd(due - orderPaid);
    }

    /** A line of the fee sku at this price. */
    private static StyleLine feeLine(long skuidx, double fee) {
        StyleLine line = new StyleLine(skuidx, 1.0, SP.sParams);
        line.setPrice(fee);
        return line;
    }

    /** The sum of the tenders of the payments of transRoot (null: 0). */
    @SuppressWarnings("unchecked")
    private static double paid(Element transRoot) {
        double paid = 0;
        if (transRoot != null)
            for (Element payments : (List<Element>) transRoot.getChildren("payments"))
                for (Element tender : (List<Element>) payments.getChildren())
                    paid += PosUtils.doubleValInternal(tender.getText());
        return SP.sParams.rnd(paid);
    }

    /**
     * True when the loaded transaction was paid (in part) by a pay type of kind AFTERPAY.
     */
    @SuppressWarnings("unchecked")
    public boolean hasAfterpayHistory(Element transRoot) {
        if (transRoot == null)
            return false;
        for (Element payments : (List<Element>) transRoot.getChildren("payments"))
            for (Element tender : (List<Element>) payments.getChildren()) {
                try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT 1 FROM PAYMENT_TYPES WHERE PAYMENT_TYPEIDX = ? AND KIND = ?",
                        PosUtils.longVal(tender.getAttributeValue("payment_typeidx")), PayType.AFTERPAY)) {
                    if (sql.next())
                        return true;
                } catch (SQLException e) {
                    PosUtils.logError(e);
                }
            }
        return false;
    }

    /**
     * The payments of the whole loaded order, what remains to pay (nothing once cancelled) and its
     * state: cancelled, complete, or its due and next payment dates. Receipts are sent again only
     * when editable.
     */
    public void doOrderHistory(boolean editable, boolean cancelled, int transType, double due, Element transRoot) {
        String state = SP.getRS(TransTypes.isLayby(transType) ? "Layby" : TransTypes.isSpecialOrder(transType) ? "SpecialOrder"
                : "Customer_Order") + ": ";
        if (cancelled)
            state += SP.getRS("Order_Cancelled");
        else if (frSales.lbsoComplete)
            state += SP.getRS("Order_Complete");
        else
            state += SP.getRS("Order_Dates", date(frSales.dueDate), date(frSales.nextPayDate));
        DlgPaymentHistory dlg = new DlgPaymentHistory(frSales, cancelled ? 0 : SP.sParams.rnd(due - paid(transRoot)), transRoot, state);
        dlg.bReceipt.setEnabled(editable);
        dlg.setVisible(true);
    }

    private static String date(java.util.Date date) {
        return date == null ? "-" : new PosDateFormatter(new java.sql.Timestamp(date.getTime()), DateFormat.SHORT, DateFormat.SHORT, 0).toString();
    }

    /**
     * Lists the earlier payments of the loaded transaction, else of the attached person, else of
     * this till; a receipt can be delivered again from the list.
     */
    public void doPaymentHistory(double due, Element transRoot) {
        // a sale loaded only to be seen owes nothing
        new DlgPaymentHistory(frSales, frSales.editable ? due : 0, transRoot).setVisible(true);
    }
}
