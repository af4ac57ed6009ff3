package jpos.pay;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Vector;

import jpos.DlgMessage;
import jpos.FrSales;
import jpos.PaSales;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.StyleLine;
import jpos.StyleTable;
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
            DlgMessage.showMessage(frSales, SP.getRS("payment_not_saved"), SP.getRS("Error"), 0);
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
            DlgMessage.showMessage(frSales, SP.getRS("Change_Due", SP.sParams.storeCurrency.format(change)), title, 1);
        paymentDue = 0;
        oldRetTranPs = null;
        frSales.voidTrans(false);
        return true;
    }

    /**
     * The amount the customer pays onto the account (at most the balance owed, when known); null
     * when cancelled or refused.
     */
    private RetTranP accountPayment(String title) throws SQLException {
        PayType type = PayType.getPayType(PayType.ACCOUNT);
        if (type == null) {
            DlgMessage.showMessage(frSales, SP.getRS("no_pay_type", PayType.ACCOUNT), SP.getRS("Stop"), 0);
            return null;
        }
        DecBuffer balance = PayUtils.getBalance(null, frSales);
        RetTranP account = new RetTranP(type, balance.isNull() ? 0 : Math.max(balance.doubleValue(), 0));
        AccountPaymentDlg dlg = new AccountPaymentDlg(frSales, title);
        dlg.setRetTranP(account);
        dlg.setMaxAmt(balance.isNull() ? Double.MAX_VALUE : balance.doubleValue());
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
        conn.setAutoCommit(false);
        try {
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
                    + "MYFIT_SESSION_ID, SELF_FIT, COMPLETE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, ?, ?, ?, ?, ?, ?)")) {
                ps.setLong(1, vhidx);
                ps.setInt(2, transType);
                ps.setString(3, docket);
                ps.setString(4, docket);
                ps.setLong(5, sp.getStoreIdx());
                ps.setString(6, sp.tillnum);
                ps.setLong(7, frSales.getUser().getMemidx());
                setIdx(ps, 8, person.getAttributeValue("peridx"));
                setIdx(ps, 9, person.getAttributeValue("custidx"));
                setIdx(ps, 10, frSales.salesRep.getPeridx() == 0 ? null : String.valueOf(frSales.salesRep.getPeridx()));
                ps.setDouble(11, table.getDue());
                ps.setDouble(12, table.getTax());
                ps.setDouble(13, table.getDisc());
                ps.setString(14, frSales.getMyFitSessionId());
                ps.setLong(15, frSales.selfFit);
                ps.setInt(16, complete ? 1 : 0);
                ps.executeUpdate();
            }
            table.db_insertLines(transType);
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
            // new gateway vouchers are activated last: a refusal leaves the sale unsaved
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

    private static void setIdx(PreparedStatement ps, int i, String idx) throws SQLException {
        if (idx == null || idx.trim().isEmpty())
            ps.setNull(i, Types.BIGINT);
        else
            ps.setLong(i, PosUtils.longVal(idx));
    }

    public void setPaymentDue(double due) {
        paymentDue = due;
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

    public void setOrderDepositDets(double due, double adminFee) {
        throw new UnsupportedOperationException("not yet");
    }

    public void setOrderCancelDets(double cancFee, double adminFee, Element transRoot) {
        throw new UnsupportedOperationException("not yet");
    }

    public void setOrderPaymentDets(double due, double pickupDue, double takenDue, double adminFee, Element transRoot) {
        throw new UnsupportedOperationException("not yet");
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

    public void doOrderHistory(boolean editable, boolean cancelled, int transType, double due, Element transRoot) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * Lists the earlier payments of the loaded transaction, else of the attached person, else of
     * this till; a receipt can be delivered again from the list.
     */
    public void doPaymentHistory(double due, Element transRoot) {
        new DlgPaymentHistory(frSales, due, transRoot).setVisible(true);
    }
}
