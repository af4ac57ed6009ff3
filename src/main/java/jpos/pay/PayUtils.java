package jpos.pay;

import java.io.IOException;
import java.sql.SQLException;

import javax.swing.JDialog;

import jpos.FrSales;
import jpos.PosDateFormatter;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.basscom.DecBuffer;

import org.jdom.Element;

import ReceiptPrinter.Receipt;
import standin.MailServer;

/**
 * Tender helpers: the customer's account balance and the docket of a saved transaction, printed
 * or emailed.
 */
public class PayUtils {

    /**
     * How the customer wants the receipt.
     */
    public enum ReceiptDeliveryMethod {
        EMAIL_ONLY,
        EMAIL_AND_PRINT,
        PRINT_ONLY,
        PRINT_GIFT_ONLY,
        EMAIL_AND_PRINT_GIFT,
        PRINT_AND_PRINT_GIFT,
        EMAIL_AND_PRINT_AND_PRINT_GIFT
    }

    /**
     * Account balance of the sale's customer from the head office; the buffer is null when the
     * person has no account or the head office cannot be reached.
     */
    public static DecBuffer getBalance(JDialog parent, FrSales frSales) {
        String custidx = frSales.getPerson().getAttributeValue("custidx");
        if (custidx == null)
            return new DecBuffer(null);
        Element cust = SP.sParams.OnlineQueryProvider.getOnlineQuery("cust", custidx).getXML();
        if (cust == null || cust.getAttribute("balance") == null)
            return new DecBuffer(null);
        return new DecBuffer(PosUtils.doubleValInternal(cust.getAttributeValue("balance")));
    }

    /**
     * The docket of a saved transaction: its lines, total, tenders and change. A gift docket
     * shows the lines without amounts. A customer order pickup (715) shows the quantities taken
     * with their value (a cancelled line its quantity and value) and, as total, what it charges:
     * the order's due less what was paid before, with the order's tax in the same share.
     */
    public static String getDocketText(long vhidx, boolean gift) throws SQLException {
        StoreParams sp = SP.sParams;
        StringBuilder t = new StringBuilder();
        String rule = "----------------------------------------\n";
        double total = 0, tax = 0, change = 0;
        boolean pickup = false;
        try (SqlQuery h = new SqlQuery(sp.conn, "SELECT * FROM RET_TRANH WHERE VHIDX = ?", vhidx)) {
            if (!h.next())
                return "";
            t.append(sp.store.getTradeName()).append('\n');
            if (gift)
                t.append(SP.getRS("Gift_Receipt")).append('\n');
            t.append(line(SP.getRS("Docket_No", h.getString("DOCKET_NUMBER")), h.getString("TILLNUM")));
            t.append(new PosDateFormatter(h.getTimestamp("TRANS_DATE")).toString()).append('\n').append(rule);
            total = h.getDouble("NET");
            tax = h.getDouble("TAX");
            pickup = h.getInt("TR_TYPE") == 715;
        }
        if (pickup)
            try (SqlQuery p = new SqlQuery(sp.conn, "SELECT COALESCE(SUM(P.AMOUNT), 0) FROM RET_TRANH H, RET_TRANH X, RET_TRANP P "
                    + "WHERE H.VHIDX = ? AND X.TRANS_NUMBER = H.TRANS_NUMBER AND X.TR_TYPE IN (714, 715) AND X.VHIDX < H.VHIDX "
                    + "AND P.VHIDX = X.VHIDX", vhidx)) {
                p.next();
                // the order's tax in the share of the order that this transaction charges
                if (total != 0)
                    tax = sp.rnd(tax * (total - p.getDouble(1)) / total);
                total -= p.getDouble(1);
            }
        try (SqlQuery d = new SqlQuery(sp.conn, "SELECT * FROM RET_TRAND WHERE VHIDX = ? ORDER BY SEQUENCE_NUMBER", vhidx)) {
            while (d.next()) {
                String desc = StringUtils.nullToEmpty(d.getString("DESCRIP1")) + " " + StringUtils.nullToEmpty(d.getString("DESCRIP2"));
                if (d.getInt("LINE_TYPE") >= 6) {
                    if (!gift)
                        t.append(line("    " + desc.trim(), sp.storeCurrency.format(d.getDouble("NET"))));
                } else {
                    // a pickup line (nothing cancelled on it) shows the quantity taken
                    boolean taking = pickup && d.getDouble("QTY") == 0;
                    double taken = d.getDouble("TAKEN_QTY");
                    String qty = StoreParams.qtyFormat.format(taking ? taken : d.getDouble("QTY")) + " x " + desc.trim();
                    // before its discount, printed on the line below it
                    t.append(gift ? qty + "\n" : line(qty, sp.storeCurrency.format(taking ? sp.rnd(taken * d.getDouble("PRICE"))
                            : d.getDouble("NET") + d.getDouble("DISCOUNT"))));
                }
            }
        }
        if (gift)
            return t.toString();
        t.append(rule).append(line(SP.getRS("Docket_Total"), sp.storeCurrency.format(total)));
        t.append(line(SP.getRS("Docket_Tax"), sp.storeCurrency.format(tax)));
        try (SqlQuery p = new SqlQuery(sp.conn, "SELECT T.NAME, P.AMOUNT, P.CHANGE_AMT, P.REFERENCE FROM RET_TRANP P, PAYMENT_TYPES T "
                + "WHERE T.PAYMENT_TYPEIDX = P.PAYMENT_TYPEIDX AND P.VHIDX = ? ORDER BY P.VPIDX", vhidx)) {
            while (p.next()) {
                String ref = p.getString(4) == null ? "" : " " + p.getString(4);
                t.append(line(p.getString(1) + ref, sp.storeCurrency.format(p.getDouble(2) + p.getDouble(3))));
                change += p.getDouble(3);
            }
        }
        if (change != 0)
            t.append(line(SP.getRS("Docket_Change"), sp.storeCurrency.format(change)));
        return t.toString();
    }

    private static String line(String left, String right) {
        return String.format("%-28s%12s%n", left, right);
    }

    /**
     * Prints the docket (or gift docket) of a saved transaction on the receipt printer.
     */
    public static void printDocket(PosFrame frame, long vhidx, boolean gift) throws SQLException {
        Receipt receipt = new Receipt(frame, SP.getRS("Printing_Docket"), false, SP.sParams.getDocketConnection(), vhidx, false);
        receipt.print(getDocketText(vhidx, gift));
        receipt.close();
    }

    /**
     * Emails the docket of a saved transaction.
     */
    public static void emailDocket(String email, long vhidx) throws SQLException, IOException {
        MailServer.send(email, SP.getRS("Receipt_Email_Subject", SP.sParams.store.getTradeName()), getDocketText(vhidx, false));
    }
}
