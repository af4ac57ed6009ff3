package jpos.pay;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import jpos.DecimalField;
import jpos.DlgMessage;
import jpos.FrSales;
import jpos.PosUtils;
import jpos.SP;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelStrong;
import standin.CardTerminal;

/**
 * The payment dialog of a sale: shows the due, what is paid and what remains, and takes tenders
 * by pay type until nothing remains. Cash paid past the remainder gives change; card and Afterpay
 * go through the card terminal; account opens the account tender dialog. Cancelling reverses the
 * card payments taken.
 */
public class DlgPayment extends PayDialog {
    LabelNormal lDue = new LabelNormal();
    LabelNormal lPaid = new LabelNormal();
    LabelNormal lRemaining = new LabelNormal();
    LabelNormal lAmount = new LabelNormal();
    LabelStrong dfDue = new LabelStrong();
    LabelStrong dfPaid = new LabelStrong();
    LabelStrong dfRemaining = new LabelStrong();
    DecimalField dfAmount = new DecimalField(SP.sParams.storeCurrency);
    JPanel panelTypes = new JPanel(new GridBagLayout());
    DefaultListModel<String> tenderList = new DefaultListModel<String>();
    JList<String> lTenders = new JList<String>(tenderList);
    DialogButton bCancel = new DialogButton("", this);
    DialogButton bPart = new DialogButton("", this);
    private double due;
    /** What a part payment (setPartPayment) must at least reach. */
    private double minPart;
    private Vector<RetTranP> tenders;
    private Vector<String> earlier;

    /**
     * Tenders taken go into tenders; earlier holds the texts of the transaction's earlier
     * payments, shown above them.
     */
    public DlgPayment(FrSales pParent, String pTitle, double pDue, Vector<RetTranP> pTenders, Vector<String> pEarlier) {
        super(pParent, pTitle);
        due = pDue;
        tenders = pTenders;
        earlier = pEarlier;
        try {
            jbInit();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit() throws Exception {
        panelAll.setLayout(new GridBagLayout());
        lDue.setText(SP.getRS("Pay_Due"));
        lPaid.setText(SP.getRS("Pay_Paid"));
        lRemaining.setText(SP.getRS("Pay_Remaining"));
        lAmount.setText(SP.getRS("Pay_Amount"));
        dfAmount.setHorizontalAlignment(SwingConstants.RIGHT);
        dfAmount.setFieldWidth(160);
        setCancelButton(bCancel);
        final Vector<PayType> payTypes = PayType.getPayTypes();
        for (final PayType type : payTypes) {
            DialogButton b = new DialogButton(type.name, this);
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    tender(type);
                }
            });
            panelTypes.add(b, new GridBagConstraints(panelTypes.getComponentCount() % 3, panelTypes.getComponentCount() / 3, 1, 1,
                    1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
        }
        // Enter in the amount tenders the first pay type (cash).
        dfAmount.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (payTypes.size() > 0)
                    tender(payTypes.get(0));
            }
        });
        JScrollPane spTenders = new JScrollPane(lTenders);
        spTenders.setPreferredSize(new java.awt.Dimension(420, 120));
        LabelNormal[] labels = { lDue, lPaid, lRemaining, lAmount };
        java.awt.Component[] values = { dfDue, dfPaid, dfRemaining, dfAmount };
        for (int i = 0; i < labels.length; i++) {
            panelAll.add(labels[i], new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(5, 15, 5, 10), 0, 0));
            panelAll.add(values[i], new GridBagConstraints(1, i, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                    new Insets(5, 10, 5, 15), 0, 0));
        }
        panelAll.add(panelTypes, new GridBagConstraints(0, 5, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(10, 12, 5, 12), 0, 0));
        panelAll.add(spTenders, new GridBagConstraints(0, 6, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 15, 5, 15), 0, 0));
        panelAll.add(bCancel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(10, 10, 15, 15), 0, 0));
        bPart.setText(SP.getRS("Pay_Part"));
        bPart.setVisible(false);
        bPart.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                partPaid();
            }
        });
        panelAll.add(bPart, new GridBagConstraints(0, 7, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(10, 15, 15, 10), 0, 0));
        setContentPane(panelAll);
        showTenders();
        pack();
        PosUtils.centreWindow(this);
    }

    /** What is left to pay, to the cent. */
    double getRemaining() {
        double paid = 0;
        for (RetTranP t : tenders)
            paid += t.getAmount();
        return SP.sParams.rnd(due - paid);
    }

    private void showTenders() {
        tenderList.clear();
        for (String text : earlier)
            tenderList.addElement(text);
        for (RetTranP t : tenders) {
            String text = t.getPayType().name + "  " + SP.sParams.storeCurrency.format(t.getAmount())
                    + (t.getReference() == null ? "" : "  " + t.getReference());
            if (t.getChange() != 0)
                text += "  " + SP.getRS("Change_Due", SP.sParams.storeCurrency.format(t.getChange()));
            tenderList.addElement(text);
        }
        dfDue.setText(SP.sParams.storeCurrency.format(due));
        dfPaid.setText(SP.sParams.storeCurrency.format(due - getRemaining()));
        dfRemaining.setText(SP.sParams.storeCurrency.format(getRemaining()));
        dfAmount.setText(getRemaining());
        dfAmount.selectAll();
    }

    /**
     * Takes the amount in the field by this pay type. The amount must lie between 0 and what
     * remains, except that cash may pay past a positive remainder and gives the rest as change.
     */
    private void tender(PayType type) {
        double remaining = getRemaining();
        double amount = type.roundAmt(dfAmount.getDouble());
        if (amount == 0)
            return;
        boolean change = type.kind.equals(PayType.CASH) && remaining > 0 && amount > remaining;
        if (!change && outOfRange(amount, remaining)) {
            DlgMessage.showMessage(this, SP.getRS("amount_over_remaining"), getTitle(), JOptionPane.ERROR_MESSAGE);
            dfAmount.setText(remaining);
            return;
        }
        RetTranP tender = new RetTranP(type, change ? remaining : amount);
        if (change)
            tender.setChange(SP.sParams.rnd(amount - remaining));
        if (type.kind.equals(PayType.CARD) || type.kind.equals(PayType.AFTERPAY)) {
            String approval = CardTerminal.transact(amount);
            if (approval == null) {
                DlgMessage.showMessage(this, SP.getRS("card_declined"), getTitle(), JOptionPane.ERROR_MESSAGE);
                return;
            }
            tender.setReference(approval);
        } else if (type.kind.equals(PayType.ACCOUNT)) {
            if (!frSales.isAccountCustomer()) {
                DlgMessage.showMessage(this, SP.getRS("not_account_customer"), SP.getRS("Stop"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            AccountPaymentDlg dlg = new AccountPaymentDlg(frSales, type.name);
            dlg.setRetTranP(tender);
            // the dialog checks the size of the amount; its sign is checked once it closes
            dlg.setMaxAmt(Math.abs(remaining));
            if (dlg.initDialog()) {
                PosUtils.centreWindow(dlg);
                dlg.setVisible(true);
            }
            if (!dlg.getResult())
                return;
            if (outOfRange(tender.getAmount(), remaining)) {
                DlgMessage.showMessage(this, SP.getRS("amount_over_remaining"), getTitle(), JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        tenders.add(tender);
        showTenders();
        if (getRemaining() == 0)
            okDialog();
    }

    /** True when the amount does not lie between 0 and what remains, on its side of 0. */
    private static boolean outOfRange(double amount, double remaining) {
        return amount * remaining <= 0 || Math.abs(amount) > Math.abs(remaining);
    }

    /**
     * An order (layby, special order, customer order) may be paid in part: Done ends the payment
     * once something, and at least min, is paid.
     */
    public void setPartPayment(double min) {
        minPart = min;
        bPart.setVisible(true);
        pack();
        PosUtils.centreWindow(this);
    }

    private void partPaid() {
        double paid = SP.sParams.rnd(due - getRemaining());
        if (paid <= 0 || paid < minPart) {
            DlgMessage.showMessage(this, SP.getRS("Pay_Part_Minimum", SP.sParams.storeCurrency.format(Math.max(minPart, 0.01))),
                    getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        okDialog();
    }

    /** Cancelling gives back the card payments already taken. */
    public void cancelDialog() {
        reverseCardPayments(tenders);
        tenders.clear();
        super.cancelDialog();
    }

    /** Gives back through the card terminal what the card and Afterpay tenders took. */
    static void reverseCardPayments(Vector<RetTranP> tenders) {
        for (RetTranP t : tenders)
            if (t.getPayType().kind.equals(PayType.CARD) || t.getPayType().kind.equals(PayType.AFTERPAY))
                CardTerminal.transact(-t.getAmount());
    }
}
