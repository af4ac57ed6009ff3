/*
 * Collects the amount of an account tender and, when SP.sParams.bAccountPayRefs is set, an
 * employee name and a purchase order number. setRetTranP must be called before the dialog opens:
 * initDialog prefills from that RetTranP and okDialog writes back to it, while setMaxAmt and
 * setPayIn supply the cap and the credit-check bypass. okDialog rounds the amount with the pay
 * type, caps it, requires an employee name when those fields show, stores the amount and an
 * AccountPayment, and closes only when payIn is set or creditCheck passes. creditCheck asks the
 * server for the customer or falls back to an offline authorisation dialog.
 */
package jpos.pay;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import jpos.DecimalField;
import jpos.DlgMessage;
import jpos.DlgOfflineCredCheck;
import jpos.FrSales;
import jpos.PaSales;
import jpos.PosFocusTraversalPolicy;
import jpos.PosUtils;
import jpos.SP;
import jpos.basscom.DecBuffer;
import jpos.ui.Colours;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class AccountPaymentDlg extends PayDialog {

    private LabelNormal lBalance = new LabelNormal();
    private TouchTextField dfBalance = new TouchTextField();
    private LabelSubHeading lAmount = new LabelSubHeading();
    private LabelSubHeading lEmpName = new LabelSubHeading();
    private TouchTextField dfEmpName = new TouchTextField();
    private LabelSubHeading lPurchOrder = new LabelSubHeading();
    private TouchTextField dfPurchOrder = new TouchTextField();
    private DecimalField dfAmount = new DecimalField(SP.sParams.storeCurrency);
    private DialogButton bOk = new DialogButton("", this);
    private DialogButton bCancel = new DialogButton("", this);

    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private RetTranP retTranP;
    /**
     * Upper bound on the amount, checked in okDialog. It stays 0.0 unless setMaxAmt is called, and
     * then any positive amount is refused.
     */
    private double maxAmount;
    /** Money paid onto the account (setPayIn) lowers its balance: it is not credit checked. */
    private boolean payIn;
    /**
     * Overwritten from SP.sParams.bAccountPayRefs in setupCommonUI, so the initial true matters
     * only before that runs. It chooses the layout and whether okDialog demands an employee name.
     */
    private boolean enabledAccountMetadata = true;

    /**
     * Used both as the field width and as the character limit that the document listeners enforce.
     */
    public static final int MAX_LENGTH_EMPLOYEE_NAME = 250;
    public static final int MAX_LENGTH_PURCHASE_ORDER_NUMBER = 250;

    /**
     * A failure while building the UI is logged, and the dialog is still returned, possibly only
     * partly laid out.
     */
    public AccountPaymentDlg(FrSales pParent, String pTitle) {
        super(pParent, pTitle);
        try {
            jbInit();
            pack();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit() throws Exception {
        // Must run first, because it sets enabledAccountMetadata, which the branch below reads.
        setupCommonUI();

        if (enabledAccountMetadata) {
            withMetaDataUI();
        } else {
            withoutMetaDataUI();
        }

    }

    private void setupCommonUI() throws DataConversionException {
        enabledAccountMetadata = SP.sParams.bAccountPayRefs;

        panelAll.setLayout(gridBagLayout1);

        lBalance.setText(SP.getRS("current_account_balance"));

        dfBalance.setDisabledTextColor(Colours.BLACK);
        dfBalance.setEnabled(false);
        dfBalance.setHorizontalAlignment(SwingConstants.RIGHT);
        dfBalance.setFieldWidth(137);

        lAmount.setText(SP.getRS("enter_amount_to_pay"));

        dfAmount.setHorizontalAlignment(SwingConstants.RIGHT);
        dfAmount.setFieldWidth(137);

        setOkButton(bOk);
        setCancelButton(bCancel);
    }

    /**
     * Layout without the employee and purchase-order rows: the balance row, then the amount label
     * and field spanning both columns, then OK and Cancel.
     */
    private void withoutMetaDataUI() {
        this.getContentPane().add(panelAll);
        panelAll.add(lBalance, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                20, 20, 10, 10), 0, 0));
        panelAll.add(dfBalance, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(
                20, 10, 10, 20), 0, 0));
        panelAll.add(lAmount, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
                20, 20, 10, 20), 0, 0));
        panelAll.add(dfAmount, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
                10, 20, 10, 20), 0, 0));
        panelAll.add(bOk, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
                10, 20, 20, 10), 0, 0));
        panelAll.add(bCancel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(
                10, 10, 20, 20), 0, 0));

        // Gives the traversal policy a list holding only the amount field.
        this.setFocusCycleRoot(true);
        Vector<Component> v = new Vector<Component>();
        v.add(dfAmount);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        this.setFocusTraversalPolicy(ftp);
    }

    /**
     * Two-column grid with labels in column 0 and fields in column 1 stretching horizontally. The
     * rows are balance, amount, employee name and purchase order, with the buttons in row 4.
     */
    private void withMetaDataUI() {
        lEmpName.setText(SP.getRS("employee_name"));
        lPurchOrder.setText(SP.getRS("purchase_order_number"));

        dfEmpName.setHorizontalAlignment(SwingConstants.LEFT);
        dfEmpName.setFieldWidth(MAX_LENGTH_EMPLOYEE_NAME);

        dfPurchOrder.setHorizontalAlignment(SwingConstants.LEFT);
        dfPurchOrder.setFieldWidth(MAX_LENGTH_PURCHASE_ORDER_NUMBER);

        this.getContentPane().add(panelAll);
        panelAll.add(lBalance, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,
                20, 5, 10), 0, 0));
        panelAll.add(dfBalance, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 10, 5, 20), 0, 0));
        panelAll.add(lAmount, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,
                20, 5, 20), 0, 0));
        panelAll.add(dfAmount, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 20, 5, 20), 0, 0));

        panelAll.add(lEmpName, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,
                20, 5, 20), 0, 0));
        panelAll.add(dfEmpName, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 20, 5, 20), 0, 0));

        panelAll.add(lPurchOrder, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,
                20, 5, 20), 0, 0));
        panelAll.add(dfPurchOrder, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 20, 5, 20), 0, 0));

        panelAll.add(bOk, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(10, 20, 10, 10), 0, 0));

        panelAll.add(bCancel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(10, 10, 10, 20), 0, 0));

        // Insert, remove and attribute-change events are all routed to checkLength, so every edit
        // re-checks the length.
        dfEmpName.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                checkLength();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                checkLength();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                checkLength();
            }

            private void checkLength() {
                // Fires once the text passes 250 characters. For example, pasting 300 characters
                // shows the message and then cuts the text to its first 250.
                if (dfEmpName.getText().length() > MAX_LENGTH_EMPLOYEE_NAME) {
                    DlgMessage.showMessage(AccountPaymentDlg.this,
                            MessageFormat.format(SP.getRS("max_length_account_tender"), "Employee Name", MAX_LENGTH_EMPLOYEE_NAME),
                            SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);

                    // The cut is deferred because a Swing document may not be changed from inside
                    // its own listener notification. The setText it runs fires the listener again,
                    // but at exactly 250 characters no message appears.
                    SwingUtilities.invokeLater(() -> dfEmpName.setText(dfEmpName.getText().substring(0, MAX_LENGTH_EMPLOYEE_NAME)));
                }
            }
        });

        dfPurchOrder.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                checkLength();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                checkLength();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                checkLength();
            }

            private void checkLength() {
                // Same limit check as the employee name field, using its own label text in the
                // message and MAX_LENGTH_PURCHASE_ORDER_NUMBER.
                if (dfPurchOrder.getText().length() > MAX_LENGTH_PURCHASE_ORDER_NUMBER) {
                    DlgMessage.showMessage(AccountPaymentDlg.this,
                            MessageFormat.format(SP.getRS("max_length_account_tender"), "Purchase order number", MAX_LENGTH_PURCHASE_ORDER_NUMBER),
                            SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);

                    // Deferred for the same reason as the employee name cut, and the resulting
                    // setText stays at the limit, so it does not trigger the message again.
                    SwingUtilities.invokeLater(() -> dfPurchOrder.setText(dfPurchOrder.getText().substring(0, MAX_LENGTH_PURCHASE_ORDER_NUMBER)));
                }
            }
        });
    }

    /**
     * Must be set before initDialog or okDialog, which both read it without a null check.
     */
    public void setRetTranP(RetTranP pRetTranP) {
        retTranP = pRetTranP;
    }

    public void setMaxAmt(double pMaxAmount) {
        maxAmount = pMaxAmount;
    }

    public void setPayIn(boolean pPayIn) {
        payIn = pPayIn;
    }

    @Override
    public boolean initDialog() {
        // Each opening prefills the amount from the RetTranP and empties the two reference fields,
        // so text from an earlier tender is not carried over.
        dfAmount.setText(retTranP.getAmount());
        dfEmpName.setText("");
        dfPurchOrder.setText("");
        Object[] objs = new Object[1];
        // The pay type code fills the {0} placeholder of the amount label text.
        objs[0] = retTranP.getPayType().code;
        lAmount.setText(MessageFormat.format(SP.getRS("enter_amt_to_pay"), objs));

        /** Display the account balance, currently hidden. */
        DecBuffer custBalance = PayUtils.getBalance(this, frSales);
        boolean bShowAccountBalance = false;
        lBalance.setVisible(bShowAccountBalance);
        dfBalance.setVisible(bShowAccountBalance);
        if ((custBalance.isNull()) || (!bShowAccountBalance)) {
            dfBalance.setText(SP.getRS("not_available"));
        } else {
            dfBalance
                    .setText(SP.sParams.storeCurrency.formatDetailNoScale(custBalance
                            .doubleValue()));
        }
        // Repacks so the dialog fits the label text set above.
        pack();
        return super.initDialog();
    }

    @Override
    public void okDialog() {
        // When rounding changes the value, the rounded amount is written back and the method
        // returns, so the user sees it and must press OK again. Example: if roundAmt turns 10.03
        // into 10.05, the first OK shows 10.05 and the second OK goes on.
        double amountRnd = retTranP.getPayType().roundAmt(dfAmount.getDouble());
        if (amountRnd != dfAmount.getDouble()) {
            dfAmount.setText(amountRnd);
        } else {
            // An amount equal to maxAmount passes. Example: with a maximum of 500 and 650 entered,
            // the message shows, the field is reset to 500 and selected, and the dialog stays
            // open.
            if (amountRnd > maxAmount) {
                DlgMessage.showMessage(this,
                        SP.getRS("max_account_amount"),
                        SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);
                dfAmount.setText(maxAmount);
                dfAmount.selectAll();
                return;
            }

            if (enabledAccountMetadata) {
                // The purchase order may be blank; only an empty or whitespace-only employee name
                // blocks the payment.
                if (validAccountInputs()) {
                    retTranP.setAccountDetail(new AccountPayment(dfEmpName.getText(), dfPurchOrder.getText()));
                    setRetTranPData(amountRnd);
                }
            } else {
                setRetTranPData(amountRnd);
            }

        }
    }

    /**
     * Shows the error message itself, so callers only need the boolean.
     */
    private boolean validAccountInputs() {
        if (dfEmpName.getText().trim().isEmpty()) {
            DlgMessage.showMessage(this,
                    SP.getRS("no_employeename"),
                    SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    private void setRetTranPData(double amountRnd) {
        // The amount is stored before the credit check because creditCheck reads it back through
        // retTranP.getAmount(). If the check fails, the dialog stays open with that amount already
        // on retTranP.
        retTranP.setAmount(amountRnd);
        retTranP.setAccountDetail(new AccountPayment(dfEmpName.getText(), dfPurchOrder.getText()));

        // The dialog closes only when the credit check passes (a payment onto the account is not checked).
        if (payIn || creditCheck(this, frSales, retTranP)) {
            super.okDialog();
        }
    }

    @Override
    public boolean myKeyPressed(KeyEvent k) {
        return false;
    }

    @Override
    public boolean getResult() {
        return result;
    }

    /**
     * Uses only its arguments and the shared SP.sParams, overwriting SP.sParams.root with the
     * customer XML. A person without a custidx attribute fails at once, with no message.
     */
    public static boolean creditCheck(JDialog dlgParent, FrSales frSales,
                                      RetTranP retTranP) {
        boolean bRetVal = false;
        Element person = frSales.getPerson();

        if (person.getAttribute("custidx") != null) {
            // get Customer off server
            SP.sParams.root = SP.sParams.OnlineQueryProvider.getOnlineQuery(
                    "cust", person.getAttribute("custidx").getValue()).getXML();
            // When the query yields no XML, the offline dialog writes text into sbResult.
            // "<CANCEL>" means refused, and any other text counts as approved and is recorded on
            // retTranP as the authoriser.
            if (SP.sParams.root == null) {
                StringBuffer sbResult = new StringBuffer();
                DlgOfflineCredCheck dlgOffline = new DlgOfflineCredCheck(
                        frSales, dlgParent, SP.getRS("offline_credit_check"),
                        true, sbResult);
                dlgOffline.setVisible(true);
                if (sbResult.toString().equals("<CANCEL>")) {
                    bRetVal = false;
                } else {
                    // Authorised
                    retTranP.setAuthorisedBy(sbResult.toString());
                    bRetVal = true;
                }
            } else {
                // Works on a copy so later writes to the shared SP.sParams.root do not alter the
                // element passed to PaSales. A reply without custidx is reported as missing
                // customer details.
                Element cust = (Element) SP.sParams.root.clone();
                if (cust.getAttribute("custidx") == null) {
                    DlgMessage.showMessage(dlgParent,
                            SP.getRS("no_cust_dets"), SP.getRS("Error"),
                            JOptionPane.ERROR_MESSAGE);
                    bRetVal = false;
                } else {
                    // The decision is left to PaSales.creditCheck, given the amount already stored
                    // on retTranP.
                    if (((PaSales) frSales.paBody).creditCheck(dlgParent, cust,
                            false, false, true, retTranP.getAmount())) {
                        bRetVal = true;
                    } else
                        bRetVal = false;
                }
            }
        } else {
            bRetVal = false;
        }
        return bRetVal;
    }


}
