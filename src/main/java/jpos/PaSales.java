/*
 * Implements the main item-entry panel of a point-of-sale sales frame, whose behaviour and layout
 * change with frParent.frameType. Scanned or searched codes go through a style, then colour, then
 * size search cascade into insertStyleLine, which either adds the item to tblStyles or treats the
 * code as a voucher, loyalty card, transaction lookup or points-partner card. Every change to the
 * table model calls update(), which recomputes the total, switches the footer button captions and
 * refreshes the outstanding balance. The payment, layby, special-order, cancellation,
 * customer-order and history actions each check the table and the person attached to the frame
 * before handing the due amounts to the shared DoPayments instance. While those actions run they
 * set the processing flag, which blocks barcode searches until their finally block clears it.
 */
package jpos;

import ReceiptPrinter.Receipt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import jpos.associations.Association;
import jpos.basscom.swing.BJTextField;
import jpos.basscom.swing.event.BSearchListener;
import jpos.basscom.swing.event.BValidateListener;
import jpos.coupons.DlgApplyCoupon;
import jpos.custorder.CurrentOrder;
import jpos.custorder.DeliveryInfo.DeliveryOptions;
import jpos.custorder.DeliveryInfoDlg;
import jpos.custorder.DeliveryMethods;
import jpos.custorder.DespatchFactory;
import jpos.custorder.DespatchInfo;
import jpos.custorder.DespatchInfo.DespatchType;
import jpos.custorder.DlgBookingSummary;
import jpos.custorder.DlgCancelItems;
import jpos.custorder.DlgDeliveryOptions;
import jpos.custorder.DlgPacking;
import jpos.custorder.DlgShipCurrent;
import jpos.custorder.FTDProductRestriction;
import jpos.custorder.IDespatcher;
import jpos.custorder.scanpack.DlgScanPack;
import jpos.pay.DoPayments;
import jpos.person.PersonDlgProxy;
import jpos.pointspartner.PointsPartner;
import jpos.rewards.RewardsUtils;
import jpos.searchfields.BarcodeSearchField;
import jpos.searchfields.ClrSearchField;
import jpos.searchfields.HintTextField;
import jpos.searchfields.SearchPanel;
import jpos.searchfields.SizeSearchField;
import jpos.searchfields.TransactionSearchField;
import jpos.tillbalance.TillBalanceUtils;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;
import jpos.voucher.VoucherGatewayManager;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

public class PaSales extends javax.swing.JPanel {
    /**
     * Evaluated once when the panel is created. jbInit uses it to decide whether frame type 12
     * shows the reference field, and payment() and pack() use it to decide whether delivery
     * options and the reference column are offered.
     */
    boolean hasDeliveryMethods = DeliveryMethods.deliveryMethodsExist();

    /**
     * Both flags are reset at the start of every payment() call. orderModified becomes true only
     * after a store despatch has been packed successfully, and LockOrder() stores the frame's lock
     * result in orderLocked.
     */
    boolean orderLocked = false;
    boolean orderModified = false;

    /**
     * Guards tfCust_actionSearch against running twice at once, because both the search listener
     * and the validate listener of tfCust call it.
     */
    boolean searchingCustomer = false;
    /**
     * Set by checkTransactionForOpenPayPayments. update() resets it to false whenever the total
     * changes.
     */
    boolean paidWithOpenpay = false;
    /**
     * Vhidx of the transaction that was loaded when the table last became non-empty with a changed
     * total. A value of 0 means the Openpay check is skipped.
     */
    long lastId = 0;

    /**
     * Created in the constructor from the parent frame, which therefore has to be an FrSales.
     * payment() recreates it if it is ever null.
     */
    DoPayments doPayments;
    /**
     * Last step of the search cascade. Its idx is a skuidx, so validation looks up that SKU's
     * default barcode and queues it for insertion.
     */
    SizeSearchField tfSize =
        new SizeSearchField() {
            // the idx is the skuidx
            // search for code from skuidx
            public void actionValidate() {
                super.actionValidate();
                String barcode = "";
                // If the SKU has no DEFAULT_BARCODE row, barcode stays empty, and insertStyleLine
                // does not accept an empty value as a product.
                try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT DB.CODE FROM DEFAULT_BARCODE DB WHERE DB.SKUIDX = " + getidx())) {
                    if (sql.next())
                        barcode = sql.getString(1);
                } catch (SQLException e) {
                    PosUtils.logError(e);
                }
                // Clearing before setting the text makes the entry field show the resolved barcode
                // while insertion waits on the event queue.
                tfBarcode.clear();
                tfBarcode.setText(barcode);
                insertStyleLineLater(barcode);
            }
        };

    /**
     * Middle step of the cascade. Its idx is a clridx, and the query lists that colour's SKUs
     * together with their default barcodes.
     */
    ClrSearchField tfClr =
        new ClrSearchField() {
            // the idx is the clridx
            // search for sku from clridx
            public void actionValidate() {
                super.actionValidate();
                try (SqlQuery sql =
                        new SqlQuery(
                            sParams.conn, "SELECT K.SKUIDX, DB.CODE FROM SKU K, DEFAULT_BARCODE DB WHERE DB.SKUIDX = K.SKUIDX AND K.CLRIDX = "
                                + getidx())) {
                    // With no rows nothing happens, so a colour with no barcoded SKUs leaves the
                    // entry field unchanged.
                    if (sql.next()) {
                        String barcode = sql.getString(2);
                        // A second next() is how one SKU is told apart from several without
                        // counting. With several SKUs the size search opens, scoped to the colour
                        // and labelled with the barcode text and the colour name.
                        if (sql.next())
                            // more than one sku for this clr
                            // search for size
                            tfSize.search(getidx(), tfBarcode.getText(), getText());
                        else {
                            // only one sku for this clr
                            // get the barcode
                            tfBarcode.clear();
                            tfBarcode.setText(barcode);
                            insertStyleLineLater(barcode);
                        }
                    }
                } catch (Exception e) {
                    PosUtils.logError(e);
                }
            }
        };

    /**
     * Main entry field. Pressing Enter goes through tfBarcode_actionPerformed, while actionSearch
     * opens a style search whose validation walks from style to colour to SKU.
     */
    BarcodeSearchField tfBarcode =
        new BarcodeSearchField(TouchTextField.FontSize.LARGE) {
            // the idx is the styleidx
            // search for clr from styleidx
            public void actionSearch() {
                // A search is ignored when nobody is logged in or while a payment-style flow has
                // processing set.
                if (frParent.isLoggedIn(true) && !processing) {
                    // A transaction already paid with Openpay may not take further items, so the
                    // search ends with an error dialog.
                    checkTransactionForOpenPayPayments();

                    if (paidWithOpenpay) {
                        DlgMessage.showMessage(frParent, StoreParams.res.getString("Openpay_Exchange_Denied_Error"),
                            StoreParams.res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    // The search flag tells actionValidate that validation came from this search.
                    // Validations from other triggers return at once without any database lookups.
                    search = true;
                    // The invalid-barcode marker left by a failed insert must not be used as
                    // search text.
                    if (getText().equals(StoreParams.invalidBarcode))
                        setText("");
                    super.actionSearch();
                    requestFocus();
                    selectAll();
                    search = false;
                }
            }

            public void actionValidate() {
                if (!search)
                    return;
                // Reset before any lookup, so each search runs the cascade at most one time.
                search = false;
                if (!getText().equals(StoreParams.invalidBarcode))  // check the text before it gets overwritten with a valid barcode
                    super.actionValidate();
                try (SqlQuery sqlClr =
                        new SqlQuery(sParams.conn, "SELECT C.CLRIDX, C.CLRNAME FROM CLR C WHERE C.STYLEIDX = " + getidx())) {
                    // A style with no CLR rows leaves everything unchanged. A style with exactly
                    // one colour skips the colour picker and goes straight to counting that
                    // colour's SKUs.
                    if (sqlClr.next()) {
                        // at least one clr for this style
                        long clridx = sqlClr.getLong(1);
                        String clrname = sqlClr.getString(2);
                        // With several colours the colour search opens, scoped to this styleidx.
                        // Its own validation then continues the cascade.
                        if (sqlClr.next())
                            // more than one clr for this style
                            // search for clr
                            tfClr.search(getidx(), getText());
                        else {
                            // only one clr for this style
                            // check the number of skus for this clr
                            try (SqlQuery sqlBarcode =
                                    new SqlQuery(
                                        sParams.conn, "SELECT K.SKUIDX, DB.CODE FROM SKU K, DEFAULT_BARCODE DB WHERE DB.SKUIDX = K.SKUIDX AND K.CLRIDX = "
                                            + clridx)) {
                                if (sqlBarcode.next()) {
                                    String barcode = sqlBarcode.getString(2);
                                    // Same one-or-many test as in tfClr: several SKUs open the
                                    // size picker for the single colour, while one SKU inserts its
                                    // barcode directly.
                                    if (sqlBarcode.next())
                                        // more than one sku for this clr
                                        // search for size
                                        tfSize.search(clridx, getText(), clrname);
                                    else {
                                        // one sku for this clr
                                        // get the barcode
                                        tfBarcode.clear();
                                        setText(barcode);
                                        insertStyleLineLater(barcode);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    PosUtils.logError(e);
                }
            }
        };
    /**
     * Wraps tfBarcode for layout. It is added to the grid cell that tfClr and tfSize share, and
     * those two are hidden at the end of jbInit.
     */
    private SearchPanel barcodeSearchPanel = new SearchPanel(tfBarcode);
    private boolean search = false;

    /**
     * True while payment(), layby(), specialOrder(), the cancel methods or the history methods
     * run. Each of them resets it in a finally block, so early returns clear it too.
     */
    private boolean processing = false;
    /**
     * Hidden search over held (incomplete, unpaid) transactions. Its filter depends on the frame
     * type and is set in jbInit.
     */
    BJTextField tfHeldSales = new BJTextField();
    /**
     * Secondary transaction search, kept invisible. For frame type 10 its cache is set up, and for
     * frame types 12 and 1 some columns are hidden and results are sorted descending.
     */
    TransactionSearchField tfSecSearch = new TransactionSearchField();

    public StyleTable tblStyles;
    private TotalsTable tblTotals;
    /**
     * Total due as of the last update(). The next update compares against it to tell whether the
     * total changed.
     */
    private double totalNet;
    /**
     * Outstanding-balance row. It is added to the layout for frame types 12 and 1 and starts
     * invisible.
     */
    protected JPanel pOSBalance = new JPanel();
    protected DecimalField tfOSBalance;
    private LabelSubHeading lOSBalance = new LabelSubHeading();

    /**
     * These dialog references are non-null only while their dialog is open. addDisc,
     * changeSalesRep and changeAssoc do nothing when their dialog is already showing.
     */
    DlgDisc dlgDisc;
    SRepByLine dlgSrep;
    AssocByLine dlgAssoc;

    JPanel panelPerson = new JPanel(new GridBagLayout());
    LabelSubHeading lPerson = new LabelSubHeading();
    LabelSubHeading lRewards = new LabelSubHeading();
    LabelSubHeading lGift = new LabelSubHeading();
    LabelSubHeading lCoupons = new LabelSubHeading();
    GridBagLayout gridBagLayout = new GridBagLayout();

    /**
     * cancLayby and cancSpecialOrder are true only around the doPayment call of the matching
     * cancel method.
     */
    boolean cancLayby = false;
    boolean cancSpecialOrder = false;
    LabelSubHeading lFeedBack = new LabelSubHeading();
    PosFrame frParent;
    LabelSubHeading lSalesRep = new LabelSubHeading();
    /**
     * When the table is not editable and this line is set, payment() uses its net amount as the
     * due for laybys and special orders instead of the table total.
     */
    StyleLine oldLBSOCancFee = null;
    LabelSubHeading lCust = new LabelSubHeading();
    LabelSubHeading lCustDets = new LabelSubHeading();

    /**
     * Customer search field used by frame type 10. Choosing a customer runs tfCust_actionSearch.
     */
    public HintTextField tfCust = new HintTextField(SP.getRS("Search_F12"), TouchTextField.FontSize.LARGE);
    private SearchPanel custSearchPanel = new SearchPanel(tfCust);
    /**
     * Set from setDolChecked inside creditCheck. Once true, the non-account credit-limit test in
     * creditCheck is skipped on later calls.
     */
    boolean crDolChecked = false;
    /**
     * Customer order number, or reference. pack() passes its text into the scan-pack dialog and
     * copies the edited reference back for customer pickups.
     */
    public StringField tfCustOrderNum = new StringField(30, TouchTextField.FontSize.LARGE);
    LabelSubHeading lCustOrderNum = new LabelSubHeading();
    StoreParams sParams;
    /**
     * Filled by loadFTDProdRestriction and read by validateFTDRestrictions, so it must be loaded
     * before any line is validated.
     */
    private Vector<FTDProductRestriction> ftdProdRestrictions;

    /**
     * The parent must be an FrSales, because DoPayments and many methods cast it. An exception in
     * jbInit is only logged, which can leave the panel partly built.
     */
    public PaSales(PosFrame pfrParent) {
        frParent = pfrParent;
        doPayments = new DoPayments((FrSales) frParent);
        sParams = frParent.sParams;
        try {
            jbInit();
        } catch (Exception el) {
            PosUtils.logError(el);
        }
    }

    /**
     * Builds the tables, focus order, listeners and grid layout. The customer, reference,
     * held-sales and balance widgets depend on frParent.frameType.
     */
    protected void jbInit() throws Exception {
        // tblStyles must exist before the totals model, which reads its model and totals.
        tblStyles = new StyleTable(frParent, null);
        GridBagConstraints panelOSBalanceConstraints =
            new GridBagConstraints(
                4, 5, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
        GridBagConstraints lOSBalanceConstraints =
            new GridBagConstraints(
                0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(1, 0, 5, 10), 0, 0);
        GridBagConstraints tfOSBalanceConstraints =
            new GridBagConstraints(
                1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(1, 0, 5, 10), 0, 0);

        // The totals table shows a single data row, row 0. Each frame type puts the total label in
        // column 1 and its totals in its own columns. For type 1, for example, the quantity
        // excluding fees goes in column 6, the discount in 12 and the due in 13, and every other
        // cell is an empty string.
        TotalsTableModel totalsTableModel =
            new TotalsTableModel(tblStyles.getModel()) {
                public Object getValueAt(int row, int col) {
                    if (row != 0)
                        return "";
                    else {
                        switch (frParent.frameType) {
                            case 1:
                                switch (col) {
                                    case 1:
                                        return StoreParams.totalText;
                                    case 6:
                                        return new PosDouble(tblStyles.getQtyIgnoreFees());
                                    case 12:
                                        return new PosDouble(tblStyles.getDisc());
                                    case 13:
                                        return new PosDouble(tblStyles.getDue());
                                    default:
                                        return "";
                                }
                            case 10:
                                switch (col) {
                                    case 1:
                                        return StoreParams.totalText;
                                    case 6:
                                        return new PosDouble(tblStyles.getQty());
                                    case 8:
                                        return new PosDouble(tblStyles.getDisc());
                                    case 9:
                                        return new PosDouble(tblStyles.getDue());
                                    default:
                                        return "";
                                }
                            case 12:
                                switch (col) {
                                    case 1:
                                        return StoreParams.totalText;
                                    case 6:
                                        return new PosDouble(tblStyles.getOutstandingQty());
                                    case 8:
                                        return new PosDouble(tblStyles.getOutstandingPackedQty());
                                    case 9:
                                        return new PosDouble(tblStyles.getTakenQty());
                                    case 10:
                                        return new PosDouble(tblStyles.getPickUpQty());
                                    case 14:
                                        return new PosDouble(tblStyles.getDisc());
                                    case 15:
                                        return new PosDouble(tblStyles.getDue());
                                    default:
                                        return "";
                                }
                            default:
                                return "";
                        }
                    }
                }
            };
        tblTotals = new TotalsTable(frParent, tblStyles, totalsTableModel);
        setFocusCycleRoot(true);
        // Components in the order the focus traversal policy cycles through them.
        Vector<Component> v = new Vector<Component>();
        if (frParent.frameType == 10) {
            v.add(tfCust);
            v.add(tfCustOrderNum);
            v.add(tfBarcode);
            v.add(tblStyles);
            v.add(frParent.paHead.signInButton);
        }
        // The checks for 10 and 12 are separate ifs, so frame type 10 gets its own entries
        // followed by those of the final else.
        if (frParent.frameType == 12) {
            v.add(tfBarcode);
            v.add(tfCustOrderNum);
            v.add(tblStyles);
            v.add(tfBarcode);
            v.add(frParent.paHead.signInButton);
        } else {
            v.add(tfBarcode);
            v.add(tblStyles);
            v.add(tfBarcode);
            v.add(frParent.paHead.signInButton);
        }
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        setFocusTraversalPolicy(ftp);

        // Every model change, such as an added line, an edit or a deletion, recalculates totals
        // and button captions through update().
        tblStyles.addTableModelListener(
            new TableModelListener() {
                public void tableChanged(TableModelEvent e) {
                    update();
                }
            });

        setLayout(gridBagLayout);
        tfBarcode.addFocusListener(
            new FocusAdapter() {
                public void focusGained(FocusEvent e) {
                    tfBarcode_focusGained(e);
                }
            });
        tfBarcode.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    tfBarcode_actionPerformed(e);
                }
            });
        setPreferredSize(new Dimension(787, 271));
        lPerson.setLabelWidth(250);
        lPerson.setHorizontalAlignment(SwingConstants.RIGHT);
        lPerson.setVerticalAlignment(SwingConstants.CENTER);
        // The rewards, gift and coupon icons start hidden. Clicking one opens the matching frame
        // prompt.
        lRewards.setVisible(false);
        lRewards.setIcon(new ImageIcon(SP.sParams.imagepath + "RewardsIconSmall.png"));
        lRewards.setVerticalAlignment(SwingConstants.CENTER);
        lRewards.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    ((FrSales) frParent).promptForLoyaltyAmounts(true, false);
                }
            });

        lGift.setVisible(false);
        lGift.setIcon(new ImageIcon(SP.sParams.imagepath + "GiftIconSmall.png"));
        lGift.setVerticalAlignment(SwingConstants.CENTER);
        lGift.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    ((FrSales) frParent).promptForRewardsGift(true);
                }
            });

        lCoupons.setVisible(false);
        lCoupons.setIcon(new ImageIcon(SP.sParams.imagepath + "CouponIconSmall.png"));
        lCoupons.setVerticalAlignment(SwingConstants.CENTER);
        lCoupons.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    FrSales sales = (FrSales) frParent;
                    if (sales.isLoggedIn(true)) {
                        DlgApplyCoupon couponDlg = new DlgApplyCoupon(sales, sales.getCouponCode());
                        couponDlg.setVisible(true);
                        // The coupon code is replaced only when the dialog was accepted and the
                        // trimmed code differs, ignoring case, from the current one.
                        if (couponDlg.getAccepted() && !couponDlg.getCode().trim().equalsIgnoreCase(sales.getCouponCode()))
                            sales.setCouponCode(couponDlg.getCode());
                    }
                    // Focus returns to the sale even when the coupon dialog was not opened because
                    // nobody was logged in.
                    sales.setFocus();
                }
            });

        lFeedBack.setLabelWidth(400);
        lSalesRep.setHorizontalAlignment(SwingConstants.RIGHT);

        pOSBalance.setLayout(gridBagLayout);
        pOSBalance.setVisible(false);
        // Display only. update() writes the outstanding balance into it.
        tfOSBalance = new DecimalField(sParams.storeCurrency);
        tfOSBalance.setEnabled(false);
        tfOSBalance.setFieldWidth(110);

        lOSBalance.setHorizontalAlignment(SwingConstants.RIGHT);
        lOSBalance.setText(StoreParams.res.getString("OSBalance") + " ");

        panelPerson.add(lPerson,
            new GridBagConstraints(
                0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 10), 0, 0));
        panelPerson.add(lCoupons,
            new GridBagConstraints(
                1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 0, 10), 0, 0));

        panelPerson.add(lGift,
            new GridBagConstraints(
                2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 0, 10), 0, 0));

        panelPerson.add(lRewards, 
            new GridBagConstraints( 
                3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));

        // tfClr, tfSize and barcodeSearchPanel occupy the same cell (0,2). The first two are
        // hidden at the end of jbInit, and the cascade shows them when they are needed.
        add(
            tfClr,
            new GridBagConstraints(
                0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
        add(tfSize,
            new GridBagConstraints(
                0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
        add(barcodeSearchPanel,
            new GridBagConstraints(
                0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));

        add(lFeedBack,
            new GridBagConstraints(
                2, 2, 2, 1, 3.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));
        add(tfSecSearch,
            new GridBagConstraints(
                3, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(20, 0, 0, 0), 0, 0));

        add(panelPerson,
            new GridBagConstraints(
                4, 2, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        add(tblStyles.getScrollPane(),
            new GridBagConstraints(
                0, 3, 6, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));

        add(tblTotals.getScrollPane(),
            new GridBagConstraints(
                0, 4, 6, 1, 1.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));

        add(lSalesRep,
            new GridBagConstraints(
                3, 5, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        tfSecSearch.setVisible(false);
        // Frame type 10 puts the customer search, order number and customer details in row 0. The
        // item table stays read-only until a customer is chosen in tfCust_actionSearch.
        if (frParent.frameType == 10) {
            lCust.setText(StoreParams.res.getString("Customer") + " ");
            lCustDets.setHorizontalAlignment(SwingConstants.RIGHT);
            tfCust.setFieldWidth(140);
            tfCustOrderNum.setFieldWidth(140);
            lCustOrderNum.setText(StoreParams.res.getString("Customer_Order_") + " ");

            // Search and validate both run the same handler. The searchingCustomer flag stops the
            // second call while the first is still running.
            tfCust.addBSearchListener(new BSearchListener() {
                    @Override
                    public void actionSearch() {
                        tfCust_actionSearch();
                    }

                    @Override
                    public void actionShiftSearch() {
                    }
                });
            tfCust.addBValidateListener(new BValidateListener() {
                    @Override
                    public void actionValidate() {
                        tfCust_actionSearch();
                    }
                });
            tfCust.addFocusListener(new FocusAdapter() {
                    public void focusGained(FocusEvent e) {
                        tfCust_focusGained(e);
                    }
                });

            add(lCust,
                new GridBagConstraints(
                    0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
            add(custSearchPanel,
                new GridBagConstraints(
                    1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
            add(lCustOrderNum,
                new GridBagConstraints(
                    2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            add(tfCustOrderNum,
                new GridBagConstraints(
                    3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
            add(lCustDets,
                new GridBagConstraints(
                    4, 0, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 10), 0,
                    0));

            // The customer list is limited to active customers that are not listed in WHSE_CUST.
            tfCust.setCache(
                sParams.cacher, sParams.iconn, 421, "561", "", "C.\"ACTIVE\"=1 AND C.CUSTIDX NOT IN (SELECT CUSTIDX FROM WHSE_CUST)");
            tfCust.setSearchKey(KeyEvent.VK_F12); // Popup window F12
            // Enter triggers the search as well as F12.
            tfCust.searchWithEnter(true);
            tblStyles.setEditable(false);

            tfSecSearch.setCache(
                sParams.cacher, sParams.iconn, 461, "601,602,603", "", "A.FAMT-A.FPAID>0 AND H.TR_TYPE = 556"
                    + sParams.sWhseRefSecWhereRETAIL);
        } else if (frParent.frameType == 12) {
            // The reference field appears here when floor-to-door ordering is unavailable.
            // Otherwise pack() hides the reference inside the scan-pack dialog under the same
            // condition.
            if (!hasDeliveryMethods
                    || !SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.CREATE_FLOOR_TO_DOOR_ORDERS)) {
                tfCustOrderNum.setFieldWidth(140);
                lCustOrderNum.setText(StoreParams.res.getString("Reference_") + " ");
                add(lCustOrderNum,
                    new GridBagConstraints(
                        2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
                add(tfCustOrderNum,
                    new GridBagConstraints(
                        3, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
            }
            add(tfHeldSales,
                new GridBagConstraints(
                    1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(20, 0, 0, 0), 0, 0));
            // Held sales are headers that are not complete, have no RET_TRANP payment rows and are
            // of type 714.
            tfHeldSales.setCache(
                sParams.cacher, 622, "887,888,889,890,891,892", "", "H.COMPLETE = 0 AND NOT EXISTS (SELECT 1 FROM RET_TRANP P WHERE P.VHIDX = H.VHIDX) AND H.TR_TYPE = 714");
            tfHeldSales.setVisible(false);

            tfSecSearch.hideSearchCols(new String[] { "'O' || W.STORENO || H.DOCKET_NUMBER", "R.CODE" });
            tfSecSearch.setSearchOrderBy("DESC");
            // The outstanding-balance panel sits under the totals table for this frame type.
            add(pOSBalance, panelOSBalanceConstraints);
            pOSBalance.add(lOSBalance, lOSBalanceConstraints);
            pOSBalance.add(tfOSBalance, tfOSBalanceConstraints);
        } else if (frParent.frameType == 1) {
            add(tfHeldSales,
                new GridBagConstraints(
                    1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(20, 0, 0, 0), 0, 0));
            // For frame type 1 the held-sales filter accepts types 239, 240 and 243 instead.
            tfHeldSales.setCache(
                sParams.cacher, 622, "887,888,889,890,891,892", "",
                "H.COMPLETE = 0 AND NOT EXISTS (SELECT 1 FROM RET_TRANP P WHERE P.VHIDX = H.VHIDX) AND H.TR_TYPE IN (239, 240, 243)");
            tfSecSearch.hideSearchCols(new String[] { "'L' || W.STORENO || H.TRANS_NUMBER", "R.CODE" });
            tfSecSearch.setSearchOrderBy("DESC");
            tfHeldSales.setVisible(false);
            tfSecSearch.setTitleExt("- " + StoreParams.res.getString("Layby"));
            add(pOSBalance, panelOSBalanceConstraints);
            pOSBalance.add(lOSBalance, lOSBalanceConstraints);
            pOSBalance.add(tfOSBalance, tfOSBalanceConstraints);
        }
        // Hidden here so that only the barcode panel shows in their shared cell until the cascade
        // needs them.
        tfClr.setVisible(false);
        tfSize.setVisible(false);
    }

    /**
     * Sets paidWithOpenpay when any RET_TRANP row of payment type 850 exists for lastId. When
     * lastId is 0 the flag is left as it is. A SQL error is logged and leaves the flag false,
     * because it was reset just before.
     */
    protected void checkTransactionForOpenPayPayments() {
        if (lastId > 0L) {
            paidWithOpenpay = false;
            try (SqlQuery sql =
                    new SqlQuery(
                        sParams.conn, "SELECT (1) FROM RET_TRANP WHERE PAYMENT_TYPEIDX = 850 AND VHIDX = " + lastId)) { // Openpay
                if (sql.next())
                    paidWithOpenpay = true;
            } catch (SQLException e) {
                PosUtils.logError(e);
            }
        }
    }

    /**
     * invokeLater queues the insert to run after the current event finishes, and then puts focus
     * back on the entry field with its text selected.
     */
    private void insertStyleLineLater(final String barcode) {
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    insertStyleLine(barcode);
                    tfBarcode.requestFocus();
                    tfBarcode.selectAll();
                }
            });
    }

    private boolean insertStyleLine(String barcode) {
        if (!frParent.isLoggedIn(true)) {
            tfBarcode.clear();
            return false;
        }
        // A cell still being edited is committed first, so its value is not lost when a row is
        // added.
        if (tblStyles.isEditing())
            tblStyles.getCellEditor().stopCellEditing();
        // The Openpay check runs again here because this method is also reached directly through
        // Enter, not only through the search.
        checkTransactionForOpenPayPayments();
        if (paidWithOpenpay) {
            DlgMessage.showMessage(frParent, StoreParams.res.getString("Openpay_Exchange_Denied_Error"),
                StoreParams.res.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        FrSales frSales = (FrSales) frParent;
        // Empty codes, the invalid marker itself, and anything isProductBarcode rejects all take
        // the prefix-parsing branch.
        if (barcode.equals("")
                || barcode.equals(StoreParams.invalidBarcode)
                || !PosUtils.isProductBarcode(barcode)) { // possible system eans
            // A valid gateway voucher is added through addEAN like a product. A return of -1 means
            // the table refused it. The third argument is false only for frame type 10.
            if (barcode != "" && (!barcode.equals(StoreParams.invalidBarcode)) && VoucherGatewayManager.getInstance().isValidGatewayVoucher(barcode)) {
                if (tblStyles.addEAN(barcode, true, frParent.frameType != 10) == -1) {
                    tfBarcode.setText(StoreParams.invalidBarcode);
                    tfBarcode.selectAll();
                    return false;
                }
                tfBarcode.clear();
                return true;
            } else if (barcode.length() > 3 && barcode.substring(0, 1).toUpperCase().equals("L") && frParent.vhidx == -1) { // loyalty card
                if (frParent.frameType == 10 // not allowed
                        ) {
                    tfBarcode.setText(StoreParams.invalidBarcode);
                    tfBarcode.selectAll();
                    return false;
                } else if (TransTypes.isSpecialOrder(frParent.transType) && !tblStyles.canEditSpecialOrder()) {
                    tfBarcode.setText(StoreParams.invalidBarcode);
                    tfBarcode.selectAll();
                    return false;
                }

                if (!checkChangeOrder(frParent.transType)) {
                    tfBarcode.clear();
                    return false;
                } else {
                    // A lookup result without a peridx counts as an unknown card.
                    Element person = frSales.getPersonByLoyalty(barcode);
                    if (!XMLUtils.hasValue(person, "peridx")) { //invalid card
                        tfBarcode.setText(StoreParams.invalidBarcode);
                        tfBarcode.selectAll();
                        return false;
                    }
                    // The person, attached cards and loyalty discounts are all reset before this
                    // card is added, so a previous card's discounts do not stay on the lines.
                    frSales.person = new Element("person");
                    frSales.clearAttachedLoyaltyCards();
                    tblStyles.removeAllLoyaltyDiscounts();

                    frSales.addLoyalty(barcode, person);

                    // beginUpdate followed by endUpdate refreshes the table after the cards are
                    // attached.
                    if (frSales.getPerson().getAttribute("peridx") != null) {
                        frSales.addAllLoyaltyCards(false);
                        tblStyles.beginUpdate();
                        tblStyles.endUpdate();
                    }
                    tfBarcode.clear();
                    return true;
                }
            } else if (barcode.length() > 2 && barcode.substring(0, 1).toUpperCase().equals("D")) {
                if (!frSales.populate(barcode.substring(1), false)) {
                    tfBarcode.setText(StoreParams.invalidBarcode);
                    tfBarcode.selectAll();
                    return false;
                }

                tfBarcode.clear();
                return true;
            } else if (barcode.length() > 1
                    && barcode.substring(0, 1).toUpperCase().equals("I")
                    && (!barcode.equals(StoreParams.invalidBarcode))) {
                if (!frSales.populate(barcode.substring(1), true, false)) {
                    tfBarcode.setText(StoreParams.invalidBarcode);
                    tfBarcode.selectAll();
                    return false;
                } else {
                    tfBarcode.clear();
                    return true;
                }
            } else {
                // Now look at Point Partners
                PointsPartner match;
                // Points-partner cards are recognised only in frame types 1 and 12, when no stored
                // transaction or docket is loaded and a partner's barcode pattern matches.
                // setMembership writes the success or error text into message.
                if ((frParent.frameType == 1
                            || frParent.frameType == 12)
                        && (frParent.vhidx == -1 || frParent.docknum == null)
                        && !barcode.equals("")
                        && !barcode.equals(StoreParams.invalidBarcode)
                        && (match = frSales.pointsPartners.getPartnerFromBarcode(barcode)) != null) {
                    // set the points partner membership from the barcode
                    StringBuilder message = new StringBuilder();
                    if (!frSales.pointsPartners.setMembership(match, barcode, message)) {
                        frParent.paHead.showErrorMessage(message.toString());
                        tfBarcode.setText(StoreParams.invalidBarcode);
                        tfBarcode.selectAll();
                        return false;
                    } else {
                        tfBarcode.clear();
                        frParent.paHead.showSuccessMessage(message.toString());
                        return true;
                    }
                } else {
                    tfBarcode.setText(StoreParams.invalidBarcode);
                    tfBarcode.selectAll();
                    return false;
                }
            }
        } else {
            // Product barcodes are refused, with the field cleared, for non-editable special
            // orders, refunds of floor-to-door orders, updates of existing web orders, orders on
            // hold, and orders owned by another store.
            if (TransTypes.isSpecialOrder(frParent.transType) && !tblStyles.canEditSpecialOrder()) {
                Object[] objs = new Object[] { "\n" };
                DlgMessage.showMessage(
                    frParent,
                    MessageFormat.format(StoreParams.res.getString("cant_modify_special_orders"), objs),
                    StoreParams.res.getString("Stop"), JOptionPane.ERROR_MESSAGE);
                tfBarcode.clear();
                return false;
            } else if (((FrSales) frParent).isRefundFloorToDoorOrder()) {
                DlgMessage.showMessage(
                    frParent, StoreParams.res.getString("cannot_insert_item_on_refund_order"), StoreParams.res.getString("Stop"),
                    JOptionPane.ERROR_MESSAGE);
                tfBarcode.clear();
                return false;
            } else if (((FrSales) frParent).isWebOrderUpdate()) {
                DlgMessage.showMessage(
                    frParent, MessageFormat.format(SP.getRS("cannot_insert_item_on_existing_web_order"), "\n"), SP.getRS("Stop"),
                    JOptionPane.ERROR_MESSAGE);
                tfBarcode.clear();
                return false;
            } else if (((FrSales) frParent).isCustOrderOnHold()) {
                DlgMessage.showMessage(frParent, MessageFormat.format(SP.getRS("Cannot_insert_item_on_hold_order"), "\n"),
                        SP.getRS("Stop"), JOptionPane.ERROR_MESSAGE);
                tfBarcode.clear();
                return false;
            } else if (!checkChangeOrder(frParent.transType)) {
                tfBarcode.clear();
                return false;
            }
            // addEAN returns -1 when it refuses the barcode. The invalid marker is then left
            // selected so the next scan replaces it.
            if (tblStyles.addEAN(barcode, true, frParent.frameType != 10) == -1) {
                tfBarcode.setText(StoreParams.invalidBarcode);
                tfBarcode.selectAll();
                return false;
            }
            tfBarcode.clear();
            return true;
        }
    }

    /**
     * Handles Enter in the entry field with a wait cursor around the insert. On failure
     * insertStyleLine has already selected the invalid marker, so refocusing is needed only on
     * success.
     */
    protected void tfBarcode_actionPerformed(ActionEvent e) {
        frParent.setCursor(StoreParams.waitCursor);
        if (insertStyleLine(tfBarcode.getText())) {
            tfBarcode.requestFocus();
            tfBarcode.selectAll();
        }
        frParent.setCursor(StoreParams.normalCursor);
    }

    /**
     * Runs on every table model change. The previous total is kept in due and totalNet is
     * recomputed. Transaction type, reason, footer captions, lastId and the balance change only
     * when the total differs. For example, going from 0 to 50 switches the footer buttons to their
     * new-order captions and records the current vhidx in lastId.
     */
    protected void update() {
        double due = totalNet;
        if (tblStyles.getRowCount() > 0) {
            totalNet = tblStyles.getDue();
        } else {
            totalNet = 0;
        }

        if (frParent.transType == 239)
            tblStyles.checkShowSpecialOrderCols();
        // Special orders that already have a docket number become non-editable, and everything
        // else is editable.
        if (TransTypes.isSpecialOrder(frParent.transType) && frParent.docknum != null)
            tblStyles.setEditSpecialOrder(false);
        else
            tblStyles.setEditSpecialOrder(true);
        if (due != totalNet) {
            // When a loaded order's total changes from a non-zero value, type 242 becomes 241 and
            // type 245 becomes 244. The reason code is then set from the resulting type.
            if (frParent.transType == 242 && due != 0) {
                frParent.setTransType(241);
            } else
                if (frParent.transType == 245 && due != 0) {
                frParent.setTransType(244);
            }

            if (frParent.transType == 242 || frParent.transType == 241)
                tblStyles.setReason("568");
            else if (frParent.transType == 245 || frParent.transType == 244)
                tblStyles.setReason("644");
            // lastId follows the current transaction whenever lines exist. An emptied table sets
            // it to 0, which turns off the Openpay check.
            lastId = 0L;
            paidWithOpenpay = false;
            if (tblStyles.getRowCount() > 0) {
                lastId = frParent.getVhidx();

                ((PaSalesFoot) ((FrSales) frParent).paFoot).bLayBy.setText(StoreParams.res.getString("F6_New_Layby"));
                ((PaSalesFoot) ((FrSales) frParent).paFoot).bLayBy.setMessage(StatusBar.status_LaybyNew);
                ((PaSalesFoot) ((FrSales) frParent).paFoot).bSpecialOrder.setText(StoreParams.res.getString("F5_NewSpecialOrder"));
                ((PaSalesFoot) ((FrSales) frParent).paFoot).bSpecialOrder.setMessage(StatusBar.status_SpecialOrderNew);
                ((PaSalesFoot) ((FrSales) frParent).paFoot).bHold.setText(StoreParams.res.getString("Hold_Sale"));
                ((PaSalesFoot) ((FrSales) frParent).paFoot).bHold.setMessage(StatusBar.status_HoldSale);
            } else {
                ((PaSalesFoot) ((FrSales) frParent).paFoot).bLayBy.setText(StoreParams.res.getString("F6_Layby"));
                ((PaSalesFoot) ((FrSales) frParent).paFoot).bLayBy.setMessage(StatusBar.status_LaybySearch);
                ((PaSalesFoot) ((FrSales) frParent).paFoot).bSpecialOrder.setText(StoreParams.res.getString("F5_SpecialOrders"));
                ((PaSalesFoot) ((FrSales) frParent).paFoot).bSpecialOrder.setMessage(StatusBar.status_SpecialOrderSearch);
                ((PaSalesFoot) ((FrSales) frParent).paFoot).bHold.setText(StoreParams.res.getString("Recall_Sale"));
                ((PaSalesFoot) ((FrSales) frParent).paFoot).bHold.setMessage(StatusBar.status_RecallSale);
            }

            ((FrSales) frParent).setReturnEnabled();
            // Outstanding balance equals due minus what was already paid on the order, for example
            // 200 − 50 = 150. It shows 0 when the order is being completed or cancelled.
            if ((!((FrSales) frParent).lbsoComplete) && (!((FrSales) frParent).lbsoCancel))
                tfOSBalance.setText(tblStyles.getDue() - ((FrSales) frParent).totPaidOrder);
            else
                tfOSBalance.setText(0.0);
        }
    }

    /**
     * Applies associations chosen through the frame to style lines. At least one selected row must
     * be a StyleLine. With more than one style line, AssocByLine writes the scope, "selected" or
     * "all", into the buffer. A single style line always uses "selected".
     */
    public void changeAssoc() {
        if (tblStyles.getRowCount() > 0 && dlgAssoc == null) {
            Vector<Association> associations = null;
            boolean canceled = false;
            if (tblStyles.isEditing())
                tblStyles.getCellEditor().stopCellEditing();

            StringBuffer assocChangeType = new StringBuffer();
            int styleCnt = 0;
            for (int i = 0; i < tblStyles.getRowCount(); i++) {
                if (tblStyles.getItemAt(i) instanceof StyleLine)
                    styleCnt++;
            }
            boolean productSelected = false;
            int[] listRows = tblStyles.getSelectedRows();
            for (int i = 0; i < listRows.length; i++) {
                if (tblStyles.getItemAt(listRows[i]) instanceof StyleLine) {
                    productSelected = true;
                    break;
                }
            }
            if (!productSelected) {
                return;
            }

            if (styleCnt > 1) {
                dlgAssoc = new AssocByLine(frParent, true, assocChangeType);
                dlgAssoc.setVisible(true);
                // A cancelled scope dialog skips the rest of the method, and the dialog reference
                // is cleared so the action can be started again.
                if (dlgAssoc.canceled) {
                    canceled = true;
                }
                dlgAssoc = null;
            } else {
                assocChangeType.append("selected");
            }

            if (!canceled) {
                associations = ((FrSales) frParent).changeAssociationByLine(tblStyles, assocChangeType);
                if (associations == null)
                    return;

                // check the associations selected to see if they all contain no values
                // if they do then there is no reason to continue
                boolean isNulls = true;
                // hasValue becomes true when any non-null association has a non-zero ascID. It is
                // passed to setAssociations for every row.
                boolean hasValue = false;
                for (Association assoc : associations) {
                    if (assoc != null) {
                        isNulls = false;
                        if (assoc.getAscID() != 0L)
                            hasValue = true;
                    }
                }
                if (isNulls) {
                    // nothing there --> move along
                    return;
                }

                if (assocChangeType.toString().equals("selected")) {
                    int selRows[] = tblStyles.getSelectedRows();
                    // With nothing selected, row 0 receives the change if it is a style line.
                    if (selRows.length == 0 && tblStyles.getRowCount() > 0) {
                        if (tblStyles.getItemAt(0) instanceof StyleLine) {
                            tblStyles.model.setAssociations(0, associations, hasValue);
                            fireSalesRepUpdated(0);
                        }
                    } else {
                        for (int i = 0; i < selRows.length; i++) {
                            if (tblStyles.getItemAt(selRows[i]) instanceof StyleLine) {
                                tblStyles.model.setAssociations(selRows[i], associations, hasValue);
                                fireSalesRepUpdated(selRows[i]);
                            }
                        }
                    }
                } else if (assocChangeType.toString().equals("all")) {
                    for (int i = 0; i < tblStyles.getRowCount(); i++) {
                        if (tblStyles.getItemAt(i) instanceof StyleLine) {
                            tblStyles.model.setAssociations(i, associations, hasValue);
                            fireSalesRepUpdated(i);
                        }
                    }
                } else {
                    // Any scope other than "selected" or "all" applies nothing.
                    return; // cancel
                }
                // associations have been applied --> reset them
                ((FrSales) frParent).associations = new Vector<Association>();
            } else {
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Same scope handling as changeAssoc, but no selected row is required. changeSalesRepByLine
     * receives true when the scope is "all" or every row is selected. For example, 3 rows all
     * selected under "selected" pass true and are still updated row by row.
     */
    protected void changeSalesRep() {
        if (tblStyles.getRowCount() > 0 && dlgSrep == null) {
            SalesRep sRep = null;
            boolean canceled = false;
            if (tblStyles.isEditing())
                tblStyles.getCellEditor().stopCellEditing();

            StringBuffer sRepChangeType = new StringBuffer();
            int styleCnt = 0;
            for (int i = 0; i < tblStyles.getRowCount(); i++) {
                if (tblStyles.getItemAt(i) instanceof StyleLine)
                    styleCnt++;
            }
            if (styleCnt > 1) {
                dlgSrep = new SRepByLine(frParent, true, sRepChangeType);
                dlgSrep.setVisible(true);
                if (dlgSrep.canceled) {
                    canceled = true;
                }
                dlgSrep = null;
            } else {
                sRepChangeType.append("selected");
            }
            if (canceled) {
                return;
            }
            if (sRepChangeType.toString().equals("all") || tblStyles.getSelectedRows().length == tblStyles.getRowCount()) {
                sRep = ((FrSales) frParent).changeSalesRepByLine(true);
            } else {
                sRep = ((FrSales) frParent).changeSalesRepByLine(false);
            }
            // A null rep means the frame's rep selection was cancelled, so nothing changes.
            if (sRep == null)
                return;
            if (sRepChangeType.toString().equals("selected")) {
                int selRows[] = tblStyles.getSelectedRows();
                if (selRows.length == 0 && tblStyles.getRowCount() > 0) {
                    if (tblStyles.getItemAt(0) instanceof StyleLine) {
                        tblStyles.model.setSalesRep(0, sRep.getPeridx(), sRep.getName());
                        fireSalesRepUpdated(0);
                    }
                } else {
                    for (int i = 0; i < selRows.length; i++) {
                        if (tblStyles.getItemAt(selRows[i]) instanceof StyleLine) {
                            tblStyles.model.setSalesRep(selRows[i], sRep.getPeridx(), sRep.getName());
                            fireSalesRepUpdated(selRows[i]);
                        }
                    }
                }
            } else if (sRepChangeType.toString().equals("all")) {
                for (int i = 0; i < tblStyles.getRowCount(); i++) {
                    if (tblStyles.getItemAt(i) instanceof StyleLine) {
                        tblStyles.model.setSalesRep(i, sRep.getPeridx(), sRep.getName());
                        fireSalesRepUpdated(i);
                    }
                }
            } else {
                return; // cancel
            }
        }
    }

    /**
     * Fires an update for the sales rep column of row i, only for types 239, 714 and 556. Other types get no
     * event.
     */
    public void fireSalesRepUpdated(int i) {
        if (frParent.transType == 239) {
            tblStyles.model.fireTableCellUpdated(i, StyleTableModel.SALES_SALESREP);
        } else if (frParent.transType == 714)
            tblStyles.model.fireTableCellUpdated(i, StyleTableModel.CUST_ORDERS_SALESREP);
        else if (frParent.transType == 556)
            tblStyles.model.fireTableCellUpdated(i, StyleTableModel.DEBTOR_SALES_SALESREP);
    }

    /**
     * Applies one discount type to the lines in scope. A choice of discount is required. With
     * several types the list repeats until it is cancelled or the user picks one they may use,
     * since manager-only types need security 11122 or an override user. A single type is used
     * without a list when allowed, and with no types nothing happens.
     */
    protected void addDisc() {
        if (tblStyles.getRowCount() > 0 && dlgDisc == null) {
            if (tblStyles.isEditing())
                tblStyles.getCellEditor().stopCellEditing();

            StringBuffer discType = new StringBuffer();
            int styleCnt = 0;
            for (int i = 0; i < tblStyles.getRowCount(); i++) {
                if (tblStyles.getItemAt(i) instanceof StyleLine)
                    styleCnt++;
            }
            if (styleCnt > 1) {
                dlgDisc = new DlgDisc(frParent, true, discType);
                dlgDisc.setVisible(true);
                // The discount scope dialog has no cancel flag check. A buffer left as neither
                // "selected" nor "all" ends the method at the cancel branch.
                dlgDisc = null;
            } else {
                discType.append("selected");
            }
            Vector<StyleLine> styleLines = new Vector<StyleLine>();
            if (discType.toString().equals("selected")) {
                int selRows[] = tblStyles.getSelectedRows();
                if (selRows.length == 0 && tblStyles.getRowCount() > 0) {
                    if (tblStyles.getItemAt(0) instanceof StyleLine)
                        styleLines.add((StyleLine) tblStyles.getItemAt(0));
                } else {
                    for (int i = 0; i < selRows.length; i++) {
                        if (tblStyles.getItemAt(selRows[i]) instanceof StyleLine)
                            styleLines.add((StyleLine) tblStyles.getItemAt(selRows[i]));
                    }
                }
            } else if (discType.toString().equals("all")) {
                for (int i = 0; i < tblStyles.getRowCount(); i++) {
                    if (tblStyles.getItemAt(i) instanceof StyleLine)
                        styleLines.add((StyleLine) tblStyles.getItemAt(i));
                }
            } else {
                return; // cancel
            }

            Discount discReas = null;
            Security.OverrideUser overrideUser = new Security.OverrideUser();
            if (((FrSales) frParent).discTypes.size() > 1) {
                // The list dialog is made extra wide when any discount type has the
                // no-further-discounts flag.
                boolean extraWide = false;
                for (Discount d : ((FrSales) frParent).discTypes) {
                    if (d.getNoFurtherDiscounts()) {
                        extraWide = true;
                        break;
                    }
                }
                Object[] discs = ((FrSales) frParent).discTypes.toArray();
                while ((discReas =
                        (Discount) DlgList.showDialog(
                            frParent, StoreParams.res.getString("sel_disc"), StoreParams.res.getString("Discount1"), discs, discs[0],
                            extraWide)) != null && discReas.getManagerOnly()
                        && !Security.hasSecurity(frParent, 11122L, frParent.getUser().getMemidx(), 0, true, overrideUser))
                    DlgMessage.showMessage(
                        frParent, StoreParams.res.getString("no_security"), StoreParams.res.getString("Discount1"), JOptionPane.DEFAULT_OPTION,
                        JOptionPane.ERROR_MESSAGE);
            } else if (((FrSales) frParent).discTypes.size() == 1) {
                Discount availableDisc = ((FrSales) frParent).discTypes.elementAt(0);
                if (!availableDisc.getManagerOnly()
                        || Security.hasSecurity(
                            frParent, 11122L, frParent.getUser().getMemidx(), 0, true, overrideUser))
                    discReas = availableDisc;
            }
            if (discReas == null)
                return;

            // When a manager override approved the discount, the override user is recorded as a
            // SalesRep with it.
            tblStyles.addDisc(discReas, styleLines, overrideUser.getUser() == null ? null : new SalesRep(overrideUser.getUser()));
            if (sParams.useDisplayDevice) {
                sParams.displayDevice.discountChange(tblStyles.getDisc());
            }
        }
    }

    protected Vector<Object> delLines() {
        return tblStyles.delLines();
    }

    /**
     * With positive quantity this validates the sale and starts a layby payment. With nothing on
     * the sale it opens the layby search (type 240) instead. Checks run in this order: trading
     * allowed, special-order result, gift vouchers, recalls, rewards, gifts, minimum, bags,
     * person, minimum again, admin-fee SKU.
     */
    protected void layby() {
        processing = true;
        try {
            if (tblStyles.getQty() > 0) {
                if (tblStyles.isEditing())
                    tblStyles.getCellEditor().stopCellEditing();

                if (!TillBalanceUtils.canTrade()) {
                    DlgMessage.showMessage(frParent, StoreParams.res.getString("start_of_day_required_before_trading"),
                        StoreParams.res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // checkTableForSpecialOrder results 1 and 3 block a layby. specialOrder() and
                // payment() test the same result with other values.
                int nCheck = tblStyles.checkTableForSpecialOrder();
                if (nCheck == 1 || nCheck == 3) {
                    DlgMessage.showMessage(frParent, StoreParams.res.getString("no_sale"), StoreParams.res.getString("Error"),
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (tblStyles.checkTableForGiftVouchers()) {
                    DlgMessage.showMessage(frParent, StoreParams.res.getString("gift_vouchers_on_layby"),
                        StoreParams.res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (!((FrSales) frParent).lbsoCancel && !((FrSales) frParent).lbsoComplete &&
                    tblStyles.checkForRecalledProduct()) {
                    return;
                }
                if(RewardsUtils.usingAp21RetailRewards() && tblStyles.getLoyaltyTotal(Reference.REWARDS) > 0.00) {
                    DlgMessage.showMessage(frParent, SP.getRS("rewards_on_layby"), SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (RewardsUtils.usingAp21RetailRewards() && tblStyles.getGifts().size() > 0) {
                    DlgMessage.showMessage(frParent, SP.getRS("gifts_on_layby"), SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // For example, a due of 40 with a minimum of 50 shows the minimum formatted in the
                // store currency and stops.
                if (tblStyles.getDue() < sParams.getMinLbSale()) {
                    Object[] objs = new Object[] { sParams.storeCurrency.formatDetailNoScale(sParams.getMinLbSale()) };
                    DlgMessage.showMessage(
                        frParent, MessageFormat.format(StoreParams.res.getString("Layby_Minimum1"), objs),
                        StoreParams.res.getString("Layby_Minimum"), JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // The bag prompt is skipped for types 242 and 241.
                if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.PROMPT_FOR_BAGS)
                        && frParent.transType != 242
                        && frParent.transType != 241) {
                    if (!continueAfterBagPrompt()) {
                        frParent.setCursor(StoreParams.normalCursor);
                        frParent.setFocus();
                        return;
                    }
                }

                // attachPerson can open a person dialog. If there is still no peridx afterwards,
                // the user did not choose anyone and the layby stops.
                if (((FrSales) frParent).getPerson().getAttribute("peridx") == null) {
                    ((FrSales) frParent).attachPerson("", false);
                    if (((FrSales) frParent).getPerson().getAttribute("peridx") == null)
                        return;
                }

                // Repeated after the person is attached, so the due as it stands after
                // attachPerson is what gets tested.
                if (tblStyles.getDue() < sParams.getMinLbSale()) {
                    Object[] objs = new Object[] { sParams.storeCurrency.formatDetailNoScale(sParams.getMinLbSale()) };
                    DlgMessage.showMessage(
                        frParent, MessageFormat.format(StoreParams.res.getString("Layby_Minimum1"), objs),
                        StoreParams.res.getString("Layby_Minimum"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (((FrSales) frParent).getPerson().getAttribute("peridx") != null) {
                    // The configured admin fee is negated here and negated again when passed on,
                    // so a fee of 5 becomes −5 and reaches setOrderDepositDets as 5. The StyleLine
                    // built below only tests that the fee SKU is valid; it is not added to the
                    // table here.
                    double lbAdminFee = sParams.getLBAdminFee(tblStyles.getDue()) * -1;
                    if (lbAdminFee != 0) {
                        if (sParams.lbAdminFeeSku <= 0) {
                            Object[] objs = new Object[] { "\n" };
                            DlgMessage.showMessage(
                                frParent, MessageFormat.format(StoreParams.res.getString("no_layby_admin_fee"), objs),
                                StoreParams.res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        StyleLine adminStyle = new StyleLine(sParams.lbAdminFeeSku, 1.0, sParams);
                        if (!adminStyle.isValid()) {
                            Object[] objs = new Object[] { "\n" };
                            DlgMessage.showMessage(
                                frParent, MessageFormat.format(StoreParams.res.getString("layby_admin_fee_not_exported"), objs),
                                StoreParams.res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                    }
                    ((FrSales) frParent).updatePersonDisplayText();
                    // Existing orders of type 242 or 241 keep their type. A new layby becomes type
                    // 240 and records this store as its from-warehouse.
                    if (frParent.transType != 242
                            && frParent.transType != 241) {
                        frParent.setTransType(240);
                        ((FrSales) frParent).setFromWidx(sParams.getStoreIdx());
                    }
                    lFeedBack.setText(StoreParams.res.getString("Layby"));
                    String title = StoreParams.res.getString("Layby");
                    ((FrSales) frParent).dueDate = sParams.getLDueDate(((FrSales) frParent).dateCalc);
                    if (((FrSales) frParent).nextPayDate == null) {
                        ((FrSales) frParent).setPaymentDate();
                    }
                    if (((FrSales) frParent).dueDate != null) {
                        PosDateFormatter dateFormatter =
                            new PosDateFormatter(
                                new Timestamp(((FrSales) frParent).dueDate.getTime()), DateFormat.SHORT, DateFormat.SHORT, 0);
                        title = title + StoreParams.res.getString("_Due") + " " + dateFormatter.toString();
                    }
                    doPayments.setOrderDepositDets(tblStyles.getDue(), -lbAdminFee);
                    // The result of doPayment is not checked. The panel goes back to type 239 and
                    // clears the feedback label whichever way payment ended.
                    doPayments.doPayment(title, frParent.transType);
                    frParent.setCursor(StoreParams.normalCursor);
                    frParent.setTransType(239);
                    lFeedBack.setText("");
                }
            } else
                ((FrSales) frParent).secSearch(240, "");
        } finally {
            processing = false;
        }
    }

    /**
     * Mirrors layby() for special orders. Differences: security 11135 is needed, results 0 and 3
     * block, there is no minimum or bag prompt, the new type is 243, and old payment XML is
     * cleared before payment. With nothing on the sale the special-order search (243) opens.
     */
    protected void specialOrder() {
        processing = true;
        try {
            if (tblStyles.getQty() > 0) {
                if (!frParent.hasSecurity(11135L, 0)) {
                    DlgMessage.showMessage(frParent, StoreParams.res.getString("no_create_special_orders_security"),
                        StoreParams.res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (tblStyles.isEditing())
                    tblStyles.getCellEditor().stopCellEditing();

                if (!TillBalanceUtils.canTrade()) {
                    DlgMessage.showMessage(frParent, StoreParams.res.getString("start_of_day_required_before_trading"),
                        StoreParams.res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                int nCheck = tblStyles.checkTableForSpecialOrder();
                if (nCheck == 0 || nCheck == 3) {
                    DlgMessage.showMessage(frParent, StoreParams.res.getString("no_special_order"), StoreParams.res.getString("Error"),
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (tblStyles.checkTableForGiftVouchers()) {
                    DlgMessage.showMessage(frParent, StoreParams.res.getString("gift_vouchers_on_special_order"),
                        StoreParams.res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (!((FrSales) frParent).lbsoCancel && !((FrSales) frParent).lbsoComplete &&
                    tblStyles.checkForRecalledProduct()) {
                    return;
                }
                if (RewardsUtils.usingAp21RetailRewards() && (tblStyles.getLoyaltyTotal(Reference.REWARDS) > 0.00)) {
                    DlgMessage.showMessage(frParent, SP.getRS("rewards_on_special_order"), SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (RewardsUtils.usingAp21RetailRewards() && tblStyles.getGifts().size() > 0) {
                    DlgMessage.showMessage(frParent, SP.getRS("gifts_on_special_order"), SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (((FrSales) frParent).getPerson().getAttribute("peridx") == null) {
                    ((FrSales) frParent).attachPerson("", false);
                    if (((FrSales) frParent).getPerson().getAttribute("peridx") == null)
                        return;
                }
                if (((FrSales) frParent).getPerson().getAttribute("peridx") != null) {
                    double specialOrdAdminFee = sParams.getSpecOrdAdminFee(tblStyles.getDue()) * -1;
                    if (specialOrdAdminFee != 0) {
                        if (sParams.specOrdAdminFeeSku <= 0) {
                            Object[] objs = new Object[] { "\n" };
                            DlgMessage.showMessage(
                                frParent, MessageFormat.format(StoreParams.res.getString("no_special_order_admin_fee"), objs),
                                StoreParams.res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        StyleLine adminStyle = new StyleLine(sParams.specOrdAdminFeeSku, 1.0, sParams);
                        if (!adminStyle.isValid()) {
                            Object[] objs = new Object[] { "\n" };
                            DlgMessage.showMessage(
                                frParent,
                                MessageFormat.format(StoreParams.res.getString("special_order_admin_fee_not_exported"), objs),
                                StoreParams.res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                    }
                    ((FrSales) frParent).updatePersonDisplayText();
                    if (frParent.transType != 245
                            && frParent.transType != 244) {
                        frParent.setTransType(243);
                        ((FrSales) frParent).setFromWidx(sParams.getStoreIdx());
                    }

                    lFeedBack.setText(StoreParams.res.getString("SpecialOrder"));
                    String title = StoreParams.res.getString("SpecialOrder");
                    doPayments.setOrderDepositDets(tblStyles.getDue(), -specialOrdAdminFee);
                    // Passing null makes the special-order payment start without earlier payment
                    // XML.
                    doPayments.setXMLOldRetTranPs(null);
                    doPayments.doPayment(title, frParent.transType);
                    frParent.setCursor(StoreParams.normalCursor);
                    frParent.setTransType(239);
                    lFeedBack.setText("");
                }
            } else
                ((FrSales) frParent).secSearch(243, "");
        } finally {
            processing = false;
        }
    }

    protected void searchCustOrders() {
        ((FrSales) frParent).secSearch(714, "");
    }

    /**
     * Cancels a loaded layby of type 242 or 241 owned by this store while the table is editable.
     * In all other cases nothing happens apart from the trading and ownership messages.
     */
    protected void cancelLayby() {
        processing = true;
        try {
            if (!TillBalanceUtils.canTrade()) {
                DlgMessage.showMessage(frParent, StoreParams.res.getString("start_of_day_required_before_trading"),
                    StoreParams.res.getString("Stop"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            if ((frParent.transType == 242 || frParent.transType == 241)
                    && ((FrSales) frParent).getFromWidx() != sParams.getStoreIdx()) {
                DlgMessage.showMessage(
                    frParent, StoreParams.res.getString("layby_cancel_message"), StoreParams.res.getString("layby_cancel_title"),
                    JOptionPane.WARNING_MESSAGE);
                return;
            } else
                if ((frParent.transType == 242 || frParent.transType == 241)
                        && tblStyles.isEditable()) {
                if (tblStyles.isEditing())
                    tblStyles.getCellEditor().stopCellEditing();

                double lbAdminFee = 0;
                // The admin fee line's net is left out of the base for the cancel fee.
                StyleLine lbAdminFeeStyle = tblStyles.getStyle(sParams.lbAdminFeeSku);
                if (lbAdminFeeStyle != null)
                    lbAdminFee = lbAdminFeeStyle.getNet();
                double nPaid = 0;
                if (((FrSales) frParent).transRoot != null
                        && ((FrSales) frParent).transRoot.getChildren("payments") != null) {
                    List<?> oldTenders = ((FrSales) frParent).transRoot.getChildren("payments");
                    nPaid = getLBSOPaid(oldTenders);
                }

                // The cancel fee is negated and capped at what was already paid. For example, due
                // 300 with an admin line of 10 gives getLBCancFee(290). If that returns 20 but
                // only 15 was paid, cancFee becomes −15.
                double cancFee = sParams.getLBCancFee(tblStyles.getDue() - lbAdminFee) * -1;
                if ((cancFee * -1) > nPaid)
                    cancFee = nPaid * -1;
                if (cancFee != 0) {
                    if (sParams.lbCancFeeSku <= 0) {
                        Object[] objs = new Object[] { "\n" };
                        DlgMessage.showMessage(
                            frParent, MessageFormat.format(StoreParams.res.getString("no_layby_canc_fee"), objs),
                            "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    StyleLine cancStyle = new StyleLine(sParams.lbCancFeeSku, 1.0, sParams);
                    if (!cancStyle.isValid()) {
                        Object[] objs = new Object[] { "\n" };
                        DlgMessage.showMessage(
                            frParent, MessageFormat.format(StoreParams.res.getString("layby_canc_fee_not_exported"), objs),
                            "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
                frParent.setCursor(StoreParams.waitCursor);
                cancLayby = true;
                ((FrSales) frParent).setLaybyCancelling(true);
                // The type is switched to 241 and all quantities are set to 0 while the cancel
                // payment runs. setQtys() is called once doPayment returns.
                int transtype = frParent.transType;
                frParent.setTransType(241);
                tblStyles.setQtys(0.0);
                frParent.setCursor(StoreParams.normalCursor);
                doPayments.setOrderCancelDets(-cancFee, lbAdminFee, ((FrSales) frParent).transRoot);
                doPayments.doPayment(StoreParams.res.getString("Cancel_Layby"), frParent.transType);
                tblStyles.setQtys();
                // The previous type is restored only when payment left the type at 241 and it
                // differs from what it was before.
                if (transtype != frParent.transType && frParent.transType == 241)
                    frParent.setTransType(transtype);
                cancLayby = false;
                ((FrSales) frParent).setLaybyCancelling(false);
                frParent.setFocus();
            }
        } finally {
            processing = false;
        }
    }

    /**
     * Special-order version of cancelLayby: types 245 and 244, security 11135, and the
     * special-order fee SKUs and messages. It does not call setLaybyCancelling.
     */
    protected void cancelSpecialOrder() {
        processing = true;
        try {
            if (!frParent.hasSecurity(11135L, 0)) {
                DlgMessage.showMessage(frParent, StoreParams.res.getString("no_cancel_special_orders_security"),
                    StoreParams.res.getString("Stop"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (!TillBalanceUtils.canTrade()) {
                DlgMessage.showMessage(frParent, StoreParams.res.getString("start_of_day_required_before_trading"),
                    StoreParams.res.getString("Stop"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            if ((frParent.transType == 245 || frParent.transType == 244)
                    && ((FrSales) frParent).getFromWidx() != sParams.getStoreIdx()) {
                DlgMessage.showMessage(
                    frParent, StoreParams.res.getString("specialorder_cancel_message"),
                    StoreParams.res.getString("specialorder_cancel_title"), JOptionPane.WARNING_MESSAGE);
                return;
            } else
                if ((frParent.transType == 245
                        || frParent.transType == 244) && tblStyles.isEditable()) {
                if (tblStyles.isEditing())
                    tblStyles.getCellEditor().stopCellEditing();
                double spAdminFee = 0;
                StyleLine spAdminFeeStyle = tblStyles.getStyle(sParams.specOrdAdminFeeSku);
                if (spAdminFeeStyle != null)
                    spAdminFee = spAdminFeeStyle.getNet();
                double nPaid = 0;
                if (((FrSales) frParent).transRoot != null
                        && ((FrSales) frParent).transRoot.getChildren("payments") != null) {
                    List<?> oldTenders = ((FrSales) frParent).transRoot.getChildren("payments");
                    nPaid = getLBSOPaid(oldTenders);
                }
                double cancFee = sParams.getSpecOrdCancFee(tblStyles.getDue() - spAdminFee) * -1;
                if ((cancFee * -1) > nPaid)
                    cancFee = nPaid * -1;
                if (cancFee != 0) {
                    if (sParams.specOrdCancFeeSku <= 0) {
                        Object[] objs = new Object[] { "\n" };
                        DlgMessage.showMessage(
                            frParent, MessageFormat.format(StoreParams.res.getString("no_special_order_canc_fee"), objs),
                            StoreParams.res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    StyleLine cancStyle = new StyleLine(sParams.specOrdCancFeeSku, 1.0, sParams);
                    if (!cancStyle.isValid()) {
                        Object[] objs = new Object[] { "\n" };
                        DlgMessage.showMessage(
                            frParent, MessageFormat.format(StoreParams.res.getString("special_order_canc_fee_not_exported"), objs),
                            StoreParams.res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
                frParent.setCursor(StoreParams.waitCursor);
                cancSpecialOrder = true;
                int transtype = frParent.transType;
                frParent.setTransType(244);
                tblStyles.setQtys(0.0);
                frParent.setCursor(StoreParams.normalCursor);
                doPayments.setOrderCancelDets(-cancFee, spAdminFee, ((FrSales) frParent).transRoot);
                doPayments.doPayment(StoreParams.res.getString("Cancel_Special_Order"), frParent.transType);
                tblStyles.setQtys();
                if (transtype != frParent.transType && frParent.transType == 244)
                    frParent.setTransType(transtype);
                cancSpecialOrder = false;
                frParent.setFocus();
            }
        } finally {
            processing = false;
        }
    }

    /**
     * Sums the amounts already paid from the children of every payments element. Tenders whose
     * payment_typeidx is one of the five listed are skipped, and tenders with no such attribute
     * count as type 0 and are included. For example, 50 as type 1 plus 20 as type 456 gives 50. A
     * parse error is logged and ends that payments element, keeping the amounts already added.
     */
    protected double getLBSOPaid(List<?> oldTenders) {
        double nPayAmt = 0;
        Iterator<?> payments = oldTenders.iterator();
        while (payments.hasNext()) {
            try {
                Element nextPayments = (Element) payments.next();

                Iterator<?> tender = nextPayments.getChildren().iterator();
                while (tender.hasNext()) {
                    Element nextTender = (Element) tender.next();

                    Attribute rcidx = nextTender.getAttribute("payment_typeidx");
                    long nPayType = 0;
                    if (rcidx != null) {
                        nPayType = rcidx.getLongValue();
                    }
                    // these payment types are not counted as paid
                    if ((nPayType != 456L)
                        && (nPayType != 457L)
                        && (nPayType != 642L)
                        && (nPayType != 643L)
                        && (nPayType != 647L)
                    ) {
                        nPayAmt += PosUtils.doubleValInternal(nextTender.getText());
                    }
                }
            } catch (Exception e) {
                PosUtils.logError(e);
            }
        }
        return nPayAmt;
    }

    /**
     * Central payment flow. It runs the general checks first, then the type-specific steps for
     * 239, 714 and 715, then loyalty, rewards, tax, points-partner and per-frame checks, and
     * finally calls doPayment with the due that was computed. Every early exit restores the cursor
     * and focus, and processing is cleared in finally.
     */
    protected void payment() {
        processing = true;
        orderLocked = false;
        orderModified = false;

        try {
            FrSales frSales = (FrSales) frParent;
            // The order timestamp is captured before anything changes. After a successful frame
            // type 12 payment it is sent with the order-modified update.
            String currentOrderTimeStamp = GetCurrentOrderTimeStamp();

            if (!TillBalanceUtils.canTrade()) {
                DlgMessage.showMessage(frParent, StoreParams.res.getString("start_of_day_required_before_trading"),
                    StoreParams.res.getString("Stop"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (!SalesRep.isSalesRepValid(frSales.salesRep)) {
                DlgMessage.showMessage(frParent, SP.getRS("invalid_sales_rep"), SP.getRS("Stop"), JOptionPane.ERROR_MESSAGE);
                return;
            }

            boolean itemBought = false;
            if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.PROMPT_FOR_BAGS)) {
                // Only a line with positive quantity counts as a purchase, so a sale made up
                // purely of returns skips the bag prompt.
                for (StyleLine sl : tblStyles.getStyleLines()) {
                    if (sl.getQty() > 0) {
                        itemBought = true;
                        break;
                    }
                }

                if (frParent.transType == 239 && itemBought) {
                    if (!continueAfterBagPrompt()) {
                        frParent.setCursor(StoreParams.normalCursor);
                        frParent.setFocus();
                        return;
                    }
                }
            }

            // Empty table with no docket outside frame types 10 and 12: this becomes an account
            // payment with nothing due. The person must be an account customer. If attachPerson
            // loaded another transaction (vhidx changed), the flow stops.
            if (frSales.frameType != 12 && frSales.frameType != 10
                    && tblStyles.getRowCount() == 0 && frParent.docknum == null) {
                if (frSales.getPerson().getAttribute("peridx") == null) {
                    long startVhidx = frParent.vhidx;
                    frSales.attachPerson(StoreParams.res.getString("AccountPerson"), false);
                    if (frSales.getPerson().getAttribute("peridx") == null || frParent.vhidx != startVhidx) {
                        frParent.setCursor(StoreParams.normalCursor);
                        frParent.setFocus();
                        return;
                    }
                }
                if (!frSales.isAccountCustomer()) {
                    DlgMessage.showMessage(frParent, StoreParams.res.getString("not_account_customer"),
                        StoreParams.res.getString("Stop"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                String title = StoreParams.res.getString("AccountPayment");
                frParent.setCursor(StoreParams.normalCursor);
                doPayments.setPaymentDue(0.0);
                doPayments.setXMLOldRetTranPsNull();
                doPayments.doPayment(title, frParent.transType);
                if (frParent.frameType == 1)
                    frParent.setTransType(239);
                return;
            }
            // Nothing to pay, so return without a message. The wait cursor has not been set yet.
            if (tblStyles.allZeroQtys() && frParent.docknum == null) {
                return;
            }

            frParent.setCursor(StoreParams.waitCursor);
            if (tblStyles.isEditing())
                tblStyles.getCellEditor().stopCellEditing();
            // Recalled products are checked for new sales (239 without a docket) and for open
            // laybys, special orders and customer orders that are not being cancelled or
            // completed.
            if (((frParent.transType == 239 && frParent.docknum == null)
                    || ((TransTypes.isLayby(frParent.transType)
                            || TransTypes.isSpecialOrder(frParent.transType)
                            || TransTypes.isCustOrder(frParent.transType))
                        && !frSales.lbsoCancel
                        && !frSales.lbsoComplete))
                    && tblStyles.checkForRecalledProduct()) {
                frParent.setCursor(StoreParams.normalCursor);
                frParent.setFocus();
                return;
            }
            if (tblStyles.checkForGiftVouchersWithZeroPrice()) {
                DlgMessage.showMessage(frParent, StoreParams.res.getString("GiftVoucherZeroPrice"),
                    StoreParams.res.getString("Stop"), JOptionPane.ERROR_MESSAGE);
                frParent.setCursor(StoreParams.normalCursor);
                frParent.setFocus();
                return;
            }
            int nCheck = tblStyles.checkTableForSpecialOrder();
            if (frParent.transType == 239) {
                if (nCheck == 1 || nCheck == 3) {
                    DlgMessage.showMessage(frParent, StoreParams.res.getString("no_sale"), StoreParams.res.getString("Stop"),
                        JOptionPane.ERROR_MESSAGE);
                    frParent.setCursor(StoreParams.normalCursor);
                    frParent.setFocus();
                    return;
                }
                // An exchange is refused when the original transaction holds Afterpay payments.
                if (frSales.isExchange() && doPayments.hasAfterpayHistory(frSales.transRoot)) {
                    DlgMessage.showMessage(frParent, SP.getRS("afterpay_no_exchange"), SP.getRS("Payment"), JOptionPane.ERROR_MESSAGE);
                    frParent.setCursor(StoreParams.normalCursor);
                    frParent.setFocus();
                    return;
                }
                // When the setting forces a customer for returns and any quantity is negative, a
                // customer must be attached in the same transaction.
                if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.FORCE_CUSTOMER_ENTRY_FOR_RETURNS)
                        && tblStyles.hasNegQtys()) {
                    if (frSales.getPerson().getAttribute("peridx") == null) {
                        long startVhidx = frParent.vhidx;
                        frSales.attachPerson("", true);
                        if (frSales.getPerson().getAttribute("peridx") == null || frParent.vhidx != startVhidx) {
                            frParent.setCursor(StoreParams.normalCursor);
                            frParent.setFocus();
                            return;
                        }
                    }
                }
                // With promptForPerson set to 1 the user is asked for a person, but declining does
                // not stop payment. Only a change of vhidx does.
                if (sParams.promptForPerson == 1
                        && (frParent.vhidx == -1 || frParent.docknum == null)
                        && frSales.getPerson().getAttribute("peridx") == null) {
                    long startVhidx = frParent.vhidx;
                    frSales.attachPerson("", false);
                    if (frParent.vhidx != startVhidx) {
                        frParent.setCursor(StoreParams.normalCursor);
                        frParent.setFocus();
                        return;
                    }
                }
            } else if (frParent.transType == 714) {
                if (frSales.getPerson().getAttribute("peridx") == null) {
                    long startVhidx = frParent.vhidx;
                    frSales.attachPerson("", false);
                    if (frSales.getPerson().getAttribute("peridx") == null || frParent.vhidx != startVhidx) {
                        frParent.setCursor(StoreParams.normalCursor);
                        frParent.setFocus();
                        return;
                    }
                }

                // When delivery methods exist and floor-to-door is enabled, the delivery options
                // dialog opens, pre-filled from the person unless the user has already edited the
                // delivery details.
                if (hasDeliveryMethods && SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.CREATE_FLOOR_TO_DOOR_ORDERS)) {
                    if (frSales.getPerson() != null && !frSales.deliveryInfo.isUserEdited()) {
                        frSales.deliveryInfo.populateFromPerson(frSales.getPerson());
                    }

                    DlgDeliveryOptions typeDlg = new DlgDeliveryOptions(frParent, frSales.deliveryInfo, tblStyles.getOutstandingStockedQty());
                    typeDlg.setVisible(true);

                    boolean result = typeDlg.getResult();
                    if (!result) {
                        frParent.setCursor(StoreParams.normalCursor);
                        frParent.setFocus();
                        return;
                    }

                    // A split order, or a ship-from location confirmed by getShipFromLocation,
                    // continues. For DELIVERY with FTD restrictions switched on, every non-freight
                    // line must pass validateFTDRestrictions.
                    if (frSales.deliveryInfo.getDeliveryOption() == DeliveryOptions.SPLIT
                            || getShipFromLocation(frSales)) {
                        if (sParams.bApplyFTDRestrictions && frSales.deliveryInfo.getDeliveryOption() == DeliveryOptions.DELIVERY) {
                            loadFTDProdRestriction();
                            for (StyleLine sl : tblStyles.getStyleLines()) {
                                if (sl.getSkuidx() != PosUtils.getFreightSku())
                                    if (validateFTDRestrictions(sl)) {
                                        frParent.setCursor(StoreParams.normalCursor);
                                        frParent.setFocus();
                                        return;
                                    }
                            }
                        }
                    } else {
                        frParent.setCursor(StoreParams.normalCursor);
                        frParent.setFocus();
                        return;
                    }
                } else {
                    // Without delivery features every customer order is a customer pickup.
                    frSales.deliveryInfo.setDeliveryOption(DeliveryOptions.CUSTOMER_PICKUP);
                }

                // Pickups and splits go through scan-pack first. getShipFromLocation always
                // returns true for pickup, so for SPLIT it can ask a second time. A pure delivery
                // clears any packed quantities instead.
                if (frSales.deliveryInfo.getDeliveryOption() == DeliveryOptions.CUSTOMER_PICKUP ||
                        frSales.deliveryInfo.getDeliveryOption() == DeliveryOptions.SPLIT) {
                    if (!pack()) {
                        frParent.setCursor(StoreParams.normalCursor);
                        frParent.setFocus();
                        return;
                    }

                    if (!getShipFromLocation(frSales)) {
                        frParent.setCursor(StoreParams.normalCursor);
                        frParent.setFocus();
                        return;
                    }
                } else {
                    tblStyles.clearPacked();
                }

                if (frSales.deliveryInfo.getDeliveryOption() == DeliveryOptions.DELIVERY ||
                        frSales.deliveryInfo.getDeliveryOption() == DeliveryOptions.SPLIT) {
                    // For example, 5 outstanding stocked units with 2 packed for pickup leave 3 to
                    // deliver.
                    int totalOutstQty = tblStyles.getOutstandingStockedQty();
                    int deliverQty = totalOutstQty - tblStyles.getPickupStockedQty();

                    // For a split, FTD restrictions apply to lines that have nothing packed or are
                    // only partly packed. Fully packed lines are picked up and skipped.
                    if (frSales.deliveryInfo.getDeliveryOption() == DeliveryOptions.SPLIT) {
                        loadFTDProdRestriction();
                        for (StyleLine sl : tblStyles.getStyleLines()) {
                            if (sl.getSkuidx() != PosUtils.getFreightSku()) {
                                if (sl.getOutstandingPackedQty() == 0) {
                                    if (validateFTDRestrictions(sl)) {
                                        frParent.setCursor(StoreParams.normalCursor);
                                        frParent.setFocus();
                                        return;
                                    }
                                } else if (sl.getOutstandingPackedQty() != sl.getQty()) {
                                    if (validateFTDRestrictions(sl)) {
                                        frParent.setCursor(StoreParams.normalCursor);
                                        frParent.setFocus();
                                        return;
                                    }
                                }
                            }
                        }
                    }

                    // A cancelled delivery dialog stops payment. An exception from the dialog is
                    // logged and the flow continues to the freight step.
                    try (DeliveryInfoDlg deliveryInfoDlg = new DeliveryInfoDlg(frParent, frSales.deliveryInfo, deliverQty, totalOutstQty)) {
                        deliveryInfoDlg.setVisible(true);

                        boolean deliveryInfoAccepted = deliveryInfoDlg.getResult();
                        if (!deliveryInfoAccepted) {
                            frParent.setCursor(StoreParams.normalCursor);
                            frParent.setFocus();
                            return;
                        }
                    } catch (Exception e) {
                        PosUtils.logError(e);
                    }

                    // Add the delivery fees
                    addFreight(frSales.deliveryInfo.getDeliveryMethod().getPrice().doubleValue());
                } else {
                    // a pickup carries no freight, from a delivery chosen before
                    addFreight(0);
                }
            } else if (frParent.transType == 715) {
                // An order owned by another store can be paid here only when that warehouse exists
                // in the local data.
                long ownerWidx = frSales.getOwnerWidx();
                if (ownerWidx > 0 && ownerWidx != sParams.getStoreIdx() && !OmniChannel.warehouseExistsLocally(ownerWidx)) {
                    DlgMessage.showMessage(frParent, SP.getRS("Owner_Not_Exists_Local"), SP.getRS("Error"), JOptionPane.ERROR_MESSAGE);
                    frParent.setCursor(StoreParams.normalCursor);
                    frParent.setFocus();
                    return;
                }

                // Refunds of floor-to-door orders cancel items first. When no stocked quantity is
                // outstanding, non-stocked lines are cancelled too, and then items are reassigned.
                // Other type 715 orders from this store go through scan-pack.
                if (frSales.isRefundFloorToDoorOrder()) {
                    if (!cancelItems()) {
                        frParent.setCursor(StoreParams.normalCursor);
                        frParent.setFocus();
                        return;
                    }

                    if (tblStyles.getStockedOutstandingQty() == 0) {
                        tblStyles.cancelNonStocked();
                    }

                    if (!frSales.reassignItemsForRefund()) {
                        frParent.setCursor(StoreParams.normalCursor);
                        frParent.setFocus();
                        return;
                    }
                } else {
                    if (frSales.getFromWidx() == sParams.getStoreIdx()) {
                        if (!pack()) {
                            frParent.setCursor(StoreParams.normalCursor);
                            frParent.setFocus();
                            return;
                        }
                    }
                }
            }
            if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.AUTO_PROMPT_FOR_LOYALTY_AMOUNT)) {
                frSales.promptForLoyaltyAmounts(false, true);
            }

            if (RewardsUtils.usingAp21RetailRewards() && (frParent.transType == 239 || frParent.transType == 714)
                    && frSales.getPerson().getAttribute("peridx") != null) {
                int availableGifts = 0;
                if (frSales.rewardsApiManager.getAccount() != null) {
                    // Gifts still available equal the account's gifts minus those already on the
                    // sale. For example, 3 − 1 = 2 triggers the question. Answering yes opens the
                    // gift prompt and ends this payment attempt.
                    availableGifts = frSales.rewardsApiManager.getAccount().getAvailableGifts().size() - tblStyles.getGifts().size();
                }

                if (availableGifts > 0) {
                    if (DlgMessage.showMessage(frParent, StoreParams.res.getString("Gift_Available"),
                            StoreParams.res.getString("Gift_Available_Title"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION) {
                        frSales.promptForRewardsGift(true);
                        frParent.setCursor(StoreParams.normalCursor);
                        frParent.setFocus();
                        return;
                    }
                }
            }

            frSales.attachedLoyaltyCards.requestRewardsRedemption(frSales);

            // A failed external tax lookup stops payment before any amount is taken.
            if (!tblStyles.externalTaxLookup(true)) {
                frParent.setCursor(StoreParams.normalCursor);
                frParent.setFocus();
                return;
            }

            // The due is read after tax lookup so it includes any tax changes. A points-partner
            // prompt appears for positive dues when the always-prompt option is set and no partner
            // is attached yet.
            double due = tblStyles.getDue();
            if ((frParent.transType == 239
                    || frParent.transType == 714)
                    && due > 0
                    && frSales.pointsPartners.isAlwaysPrompt()
                    && (frParent.vhidx == -1 || frParent.docknum == null)
                    && frSales.pointsPartners.getCurrentPartner() == null) {
                frSales.pointsPartners.promptForMembershipNumber(frSales);
            }

            String title = StoreParams.res.getString("Payment");
            double lbsoAdminFee = 0;
            // Laybys repeat the special-order and gift-voucher checks because a loaded layby
            // reaches here without layby(). The admin fee line's net is passed to the payment.
            if (TransTypes.isLayby(frParent.transType)) {
                if (nCheck == 1 || nCheck == 3) {
                    DlgMessage.showMessage(frParent, StoreParams.res.getString("no_sale"), StoreParams.res.getString("Stop"),
                        JOptionPane.ERROR_MESSAGE);
                    frParent.setCursor(StoreParams.normalCursor);
                    frParent.setFocus();
                    return;
                }
                if (tblStyles.checkTableForGiftVouchers()) {
                    DlgMessage.showMessage(frParent, StoreParams.res.getString("gift_vouchers_on_layby"),
                        StoreParams.res.getString("Stop"), JOptionPane.ERROR_MESSAGE);
                    frParent.setCursor(StoreParams.normalCursor);
                    frParent.setFocus();
                    return;
                }
                StyleLine lbAdminFeeStyle = tblStyles.getStyle(sParams.lbAdminFeeSku);
                if (lbAdminFeeStyle != null)
                    lbsoAdminFee = lbAdminFeeStyle.getNet();
                title = StoreParams.res.getString("Layby");
                if (!frSales.lbsoComplete) {
                    if (frSales.dueDate != null) {
                        PosDateFormatter dateFormatter =
                            new PosDateFormatter(
                                new Timestamp(frSales.dueDate.getTime()), DateFormat.SHORT, DateFormat.SHORT, 0);
                        title = title + StoreParams.res.getString("_Due") + " " + dateFormatter.toString();
                    }
                    if (frSales.nextPayDate == null) {
                        frSales.setPaymentDate();
                    }
                }
                // With a non-editable table and a stored cancel-fee line, that line's net replaces
                // the table due.
                if (!tblStyles.isEditable() && oldLBSOCancFee != null)
                    due = oldLBSOCancFee.getNet();
            } else if (TransTypes.isSpecialOrder(frParent.transType)) {
                if (nCheck == 0 || nCheck == 3) {
                    DlgMessage.showMessage(frParent, StoreParams.res.getString("no_special_order"), StoreParams.res.getString("Stop"),
                        JOptionPane.ERROR_MESSAGE);
                    frParent.setCursor(StoreParams.normalCursor);
                    frParent.setFocus();
                    return;
                }
                if (tblStyles.checkTableForGiftVouchers()) {
                    DlgMessage.showMessage(frParent, StoreParams.res.getString("gift_vouchers_on_special_order"),
                        StoreParams.res.getString("Stop"), JOptionPane.ERROR_MESSAGE);
                    frParent.setCursor(StoreParams.normalCursor);
                    frParent.setFocus();
                    return;
                }
                StyleLine specOrdAdminFeeStyle = tblStyles.getStyle(sParams.specOrdAdminFeeSku);
                if (specOrdAdminFeeStyle != null)
                    lbsoAdminFee = specOrdAdminFeeStyle.getNet();
                title = StoreParams.res.getString("SpecialOrder");
                if (!tblStyles.isEditable() && oldLBSOCancFee != null)
                    due = oldLBSOCancFee.getNet();
            } else if (frParent.frameType == 10) {
                if (nCheck == 1 || nCheck == 3) {
                    DlgMessage.showMessage(frParent, StoreParams.res.getString("no_sale"), StoreParams.res.getString("Stop"),
                        JOptionPane.ERROR_MESSAGE);
                    frParent.setCursor(StoreParams.normalCursor);
                    frParent.setFocus();
                    return;
                }
                if (frParent.docknum == null && tblStyles.checkForRecalledProduct()) {
                    frParent.setCursor(StoreParams.normalCursor);
                    frParent.setFocus();
                    return;
                }
                if (frSales.getPerson().getAttribute("peridx") == null) {
                    DlgMessage.showMessage(
                        frParent, StoreParams.res.getString("enter_cust"), StoreParams.res.getString("no_cust"), JOptionPane.WARNING_MESSAGE);
                    frParent.setCursor(StoreParams.normalCursor);
                    frParent.setFocus();
                    return;
                }
                if (frParent.transnum == null) {
                    if (!refresh(true)) {
                        frParent.setCursor(StoreParams.normalCursor);
                        frParent.setFocus();
                        return;
                    }
                    due = tblStyles.getDue();
                }
            } else if (frParent.frameType == 12) {
                if (nCheck == 1 || nCheck == 3) {
                    DlgMessage.showMessage(frParent, StoreParams.res.getString("no_sale"), StoreParams.res.getString("Stop"),
                        JOptionPane.ERROR_MESSAGE);
                    frParent.setCursor(StoreParams.normalCursor);
                    frParent.setFocus();
                    return;
                }
                if (frParent.docknum == null && tblStyles.checkForRecalledProduct()) {
                    frParent.setCursor(StoreParams.normalCursor);
                    frParent.setFocus();
                    return;
                }
                // For store despatch of a non-refund order, non-stocked lines are packed and the
                // remaining stock is despatched. Everything outstanding must be packed unless the
                // user holds security 2781. The despatcher must have credentials, and a failed
                // packing clears the pickup quantities again.
                if (!frSales.isRefundFloorToDoorOrder()) {
                    if (frSales.despatchInfo != null && frSales.despatchInfo.getDespatchType() == DespatchType.STORE_DESPATCH) {
                        // Packed non stock items
                        tblStyles.packNonStocked();
                    }

                    if (frSales.despatchInfo != null 
                            && frSales.despatchInfo.getDespatchType() == DespatchType.STORE_DESPATCH 
                            && tblStyles.getOutstandingQty() > 0) {
                        // remaining stock can be shipped
                        if (!checkChangeOrder(frParent.transType)) {
                            frParent.setCursor(StoreParams.normalCursor);
                            frParent.setFocus();
                            return;
                        }

                        tblStyles.clearPickUp();

                        if (tblStyles.getCustOrdPackedStkQty() == 0) {
                            DlgMessage.showMessage(
                                frParent, StoreParams.res.getString("Nothing_Packed"), StoreParams.res.getString("Stop"),
                                JOptionPane.ERROR_MESSAGE);
                            frParent.setCursor(StoreParams.normalCursor);
                            frParent.setFocus();
                            return;
                        }

                        if (!frParent.getSecurity(2781L)[0]
                                && tblStyles.getOutstandingPackedQty() != tblStyles.getOutstandingQty()) {
                            DlgMessage.showMessage(
                                frParent, StoreParams.res.getString("Must_Pack_All"), StoreParams.res.getString("Stop"),
                                JOptionPane.ERROR_MESSAGE);
                            frParent.setCursor(StoreParams.normalCursor);
                            frParent.setFocus();
                            return;
                        }

                        tblStyles.pickupRemaining();

                        IDespatcher despatcher = DespatchFactory.getDespatcher(String.valueOf(frParent.vhidx));
                        if (despatcher == null) {
                            frParent.setCursor(StoreParams.normalCursor);
                            frParent.setFocus();
                            return;
                        } else if (!despatcher.hasCredentials()) {
                            DlgMessage.showMessage(
                                frParent, StoreParams.res.getString("Despatch_Interface_Has_No_Credentials"),
                                StoreParams.res.getString("Stop"), JOptionPane.ERROR_MESSAGE);
                            frParent.setCursor(StoreParams.normalCursor);
                            frParent.setFocus();
                            return;
                        }

                        frSales.despatchInfo.setGoodsValue(tblStyles.getPickupDue());
                        frSales.despatchInfo.setNonStockedValue(tblStyles.getNonStockedDue());
                        frSales.despatchInfo.setFreightValue(tblStyles.getFreightValue());

                        DlgPacking dlgPacking = new DlgPacking(frParent, frSales.despatchInfo, despatcher);
                        dlgPacking.setVisible(true);

                        if (!frSales.despatchInfo.getDespatchSuccessful()) {
                            custOrderClearPickUp();
                            frParent.setCursor(StoreParams.normalCursor);
                            frParent.setFocus();
                            return;
                        }

                        if (despatcher.showBookingSummary()) {
                            DlgBookingSummary dlgBookingSummary = new DlgBookingSummary(frParent, frSales.despatchInfo, despatcher);
                            dlgBookingSummary.setVisible(true);
                        }

                        // Marks that this payment followed a successful despatch.
                        orderModified = true;
                    } else if ((!frSales.isRefundFloorToDoorOrder()) && frSales.despatchInfo != null 
                            && frSales.despatchInfo.getDespatchType() == DespatchType.CUSTOMER_PICKUP 
                            && frSales.despatchInfo.getTransactionModifiedStatus() == DespatchInfo.OrderModifiedStatus.ORDER_MODIFIED) {
                        DlgMessage.showMessage(frParent, StoreParams.res.getString("Order_Modified_Message"), StoreParams.res.getString("Order_Modified"), JOptionPane.ERROR_MESSAGE);
                        frParent.voidTrans(false);
                        frParent.setCursor(StoreParams.normalCursor);
                        return;
                    }
                }

                title = StoreParams.res.getString("Customer_Order");
            }
            // A coupon that changed no line is reported and removed before payment.
            if (frSales.getCoupon() != null && !tblStyles.isCouponUsed()) {
                DlgMessage.showMessage(
                    frParent, SP.getRS("Coupons_DidNotAffectTransaction_Text", "\n", frSales.getCoupon().getName(),
                        frSales.getCoupon().getCode()), SP.getRS("Coupons_DidNotAffectTransaction_Title"),
                    JOptionPane.WARNING_MESSAGE);
                frSales.setCouponCode("");
            }
            if (doPayments == null)
                doPayments = new DoPayments(frSales);
            frParent.setCursor(StoreParams.normalCursor);
            // Order types pass due, pickup due, taken due, admin fee and the transaction XML.
            // Plain sales pass the due and, unless this is a recalled sale, the earlier payments.
            if (TransTypes.isLayby(frParent.transType)
                    || TransTypes.isSpecialOrder(frParent.transType)
                    || TransTypes.isCustOrder(frParent.transType)) {
                doPayments.setOrderPaymentDets(due, tblStyles.getPickupDue(), tblStyles.getTakenDue(), lbsoAdminFee, frSales.transRoot);
            } else {
                doPayments.setPaymentDue(due);
                if (!frSales.isRecallSale())
                    doPayments.setXMLOldRetTranPs(frSales.transRoot);
            }

            if (sParams.useDisplayDevice && frParent.frameType == 1) {
                sParams.displayDevice.showPaymentTotal(tblStyles.getDisc(), due);
            }
            // Only a completed payment triggers the display thank-you and, for frame type 12, the
            // order-modified update.
            if (doPayments.doPayment(title, frParent.transType)) {
                if (sParams.useDisplayDevice && frParent.frameType == 1) {
                    sParams.displayDevice.ambushNextWelcomeWithAThankyou();
                }
                if (frParent.frameType == 12) {
                    updateCustomerOrderModifiedStatus(currentOrderTimeStamp);
                }
            }
        } finally {
            processing = false;
        }
    }

    /**
     * Reads the Timestamp of the frame's current order. A null current order throws a
     * NullPointerException here, at the start of payment().
     */
    public String GetCurrentOrderTimeStamp() {
        FrSales frSales = (FrSales) frParent;
        CurrentOrder currentOrder = frSales.GetCurrentOrder();
        return currentOrder.Timestamp;
    }

    public boolean LockOrder() {
        FrSales frSales = (FrSales) frParent;
        orderLocked = frSales.GetLock();
        return orderLocked;
    }

    /**
     * No freight SKU configured (value 0 or less) means nothing happens. A positive amount reuses
     * the freight line or adds one with quantity 1, then sets its price, for example 12.50. An
     * amount of 0 or less deletes an existing freight line. beginUpdate and endUpdate refresh the
     * totals.
     */
    public void addFreight(double amount) {
        long freightSku = PosUtils.getFreightSku();
        if (freightSku > 0) {
            StyleLine freightLine = tblStyles.getStyle(freightSku);
            if (amount > 0) {
                if (freightLine == null) {
                    freightLine = new StyleLine(freightSku, 1.0, sParams);
                    tblStyles.addStyleLine(freightLine);
                }

                freightLine.setPrice(amount);
            } else {
                if (freightLine != null) {
                    tblStyles.deleteLine(freightLine);
                }
            }

            tblStyles.beginUpdate();
            tblStyles.endUpdate();
        }
    }

    /**
     * Sends the "corder_modified" online query for a store despatch with a known warehouse and
     * original vhidx, or for any customer pickup. && binds tighter than ||, so the pickup case
     * needs no warehouse.
     */
    private void updateCustomerOrderModifiedStatus(String currentOrderTimeStamp) {
        FrSales frSales = (FrSales)frParent;
        DespatchInfo dispatchInfo = frSales.despatchInfo;
        long widx = frSales.getFromWidx();
        if (widx > 0 && dispatchInfo != null && dispatchInfo.getOriginalVhidx() > 0 && dispatchInfo.getDespatchType() == DespatchInfo.DespatchType.STORE_DESPATCH 
            || dispatchInfo != null && dispatchInfo.getDespatchType() == DespatchInfo.DespatchType.CUSTOMER_PICKUP) {

            // Parameters are original vhidx, member idx, warehouse idx and timestamp, for example
            // "1001,7,3,ts". With no timestamp the string ends with the trailing comma.
            String parameters = dispatchInfo.getOriginalVhidx() + "," + frParent.getUser().getMemidx() + "," + widx + ",";
            if(currentOrderTimeStamp != null && !currentOrderTimeStamp.isEmpty()) {
                parameters += currentOrderTimeStamp;
            }

            SP.sParams.root = (SP.sParams.OnlineQueryProvider.getOnlineQuery("corder_modified", parameters)).getXML();
        }
    }

    /**
     * Selecting all on focus lets the next scan replace what is in the field.
     */
    void tfBarcode_focusGained(FocusEvent e) {
        tfBarcode.selectAll();
        frParent.setStatusMsg(StatusBar.status_EANSales);
    }

    void tfCust_focusGained(FocusEvent e) {
        frParent.setStatusMsg(StatusBar.status_Cust);
    }

    /**
     * Handles a chosen customer. An idx of -1 or 0 clears the person and locks the table.
     * Otherwise the customer is fetched online, credit-checked, and a pickup person is chosen and
     * linked before the table is unlocked and the customer becomes transRoot.
     */
    void tfCust_actionSearch() {
        if (!searchingCustomer) {
            searchingCustomer = true;
            try {
                if (tfCust.getidx() != -1 && tfCust.getidx() != 0) {
                    lCustDets.setText(tfCust.getDesc());
                    sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("cust", tfCust.getidxStr()).getXML();
                    // No online response means the customer cannot be used, so the transaction is
                    // voided and focus returns to the field.
                    if (sParams.root == null) {
                        DlgMessage.showMessage(
                            frParent, StoreParams.res.getString("must_be_online"),
                            StoreParams.res.getString("Offline"), JOptionPane.DEFAULT_OPTION,
                            JOptionPane.ERROR_MESSAGE);
                        frParent.voidTrans(false);
                        tfCust.requestFocus();
                        return;
                    }
                    // Works on a copy, so the person added below and the later use as transRoot do
                    // not change the element held in sParams.root.
                    Element cust = (Element) sParams.root.clone();
                    if (cust.getAttribute("custidx") == null) {
                        DlgMessage.showMessage(
                            frParent, StoreParams.res.getString("no_cust_dets"), StoreParams.res.getString("Error"),
                            JOptionPane.ERROR_MESSAGE);
                        frParent.voidTrans(false);
                    } else if (creditCheck(frParent, cust, true, true, false, 0.0)) {
                        try {
                            try (
                                PersonDlgProxy permaint =
                                    new PersonDlgProxy(frParent, SP.getRS("Pickup_Person"), ((FrSales) frParent).getPerson(),
                                        frParent.getSecurity(11106L), new boolean[]{false, false, false, false},
                                        tfCust.getidx(), false)) {
                                permaint.suppressOmneoPersonMaint(true);
                                permaint.setVisible(true);
                            }

                        } catch (Exception ex) {
                            PosUtils.logError(ex);
                        }
                        // No peridx after the dialog means no pickup person was chosen, so
                        // everything is reset to the empty state.
                        if (((FrSales) frParent).getPerson().getAttribute("peridx") == null) {
                            lCustDets.setText("");
                            tblStyles.setEditable(false);
                            tfCust.clear();
                            tfCust.requestFocus();
                            ((FrSales) frParent).transRoot = null;
                        } else {
                            // the person may still be in the customer found before
                            ((FrSales) frParent).getPerson().detach();
                            // For a peridx below -1, the PERSON row's CUSTIDX is updated in the
                            // database before the person is attached. A SQL error skips attaching
                            // the person to cust.
                            if (PosUtils.longVal(((FrSales) frParent).getPerson().getAttribute("peridx").getValue()) < -1) {
                                try (Statement stmt = sParams.getStmt()) {
                                    stmt.executeUpdate(
                                        "UPDATE PERSON SET CUSTIDX = " + tfCust.getidx() + " WHERE PERIDX = "
                                            + ((FrSales) frParent).getPerson().getAttribute("peridx").getValue());
                                    cust.addContent(((FrSales) frParent).getPerson());
                                } catch (SQLException e) {
                                    PosUtils.logError(e);
                                }
                            } else
                                cust.addContent(((FrSales) frParent).getPerson());
                            ((FrSales) frParent).setPerson(((FrSales) frParent).getPerson());
                            if (frParent.frameType != 10) {
                                ((FrSales) frParent).addAllLoyaltyCards(true);
                                tblStyles.beginUpdate();
                                tblStyles.endUpdate();
                            }
                            try {
                                // Note types are keyed to this customer before its note children
                                // are added to the frame.
                                for (int i = 0; i < ((FrSales) frParent).custNoteTypes.size(); i++)
                                    ((FrSales) frParent).custNoteTypes.elementAt(i).setKeyIdx(
                                        cust.getAttribute("custidx").getLongValue(), false);
                                frParent.addNotes((((FrSales) frParent).custNoteTypes), cust.getChildren("note"));
                            } catch (DataConversionException e) {
                                PosUtils.logError(e);
                            }
                            frParent.setEditable(true);
                            ((FrSales) frParent).transRoot = cust;
                        }
                    } else
                        frParent.voidTrans(false);
                } else {
                    ((FrSales) frParent).setPerson(new Element("person"));
                    lCustDets.setText("");
                    tblStyles.setEditable(false);
                }
            } finally {
                searchingCustomer = false;
            }
        }
    }

    /**
     * Runs the checks in order: order suspension, delivery suspension (skipped for account
     * payments), credit limit, then credit days. Level 2 suspension always refuses. Level 1 needs
     * security 2084 and promptContinue, then asks. It returns true without a question only when no
     * crday attribute exists. A conversion error is logged and allows the sale.
     */
    public boolean creditCheck(
        Window parentWindow,
        Element root,
        boolean setDolChecked,
        boolean promptContinue,
        boolean bFromAccountPay,
        double nPurchaseVal) {
        // Title used for the contact-head-office refusals: Warning when continuing is not offered,
        // Cannot_Continue otherwise.
        String msgTitle = !promptContinue ? StoreParams.res.getString("Warning") : StoreParams.res.getString("Cannot_Continue");
        try {
            if (root.getAttribute("suspord") != null) {
                if (root.getAttribute("suspord").getIntValue() == 2) {
                    if (bFromAccountPay) {
                        Object[] objs = new Object[] { "\n" };
                        DlgMessage.showMessage(
                            parentWindow, MessageFormat.format(StoreParams.res.getString("cust_susp_perm"), objs),
                            StoreParams.res.getString("Cannot_Continue"), JOptionPane.DEFAULT_OPTION,
                            JOptionPane.ERROR_MESSAGE);
                        return false;
                    } else {
                        Object[] objs = new Object[] { "\n" };
                        DlgMessage.showMessage(
                            parentWindow,
                            MessageFormat.format(StoreParams.res.getString("ord_stat_susp_perm"), objs),
                            StoreParams.res.getString("Cannot_Continue"), JOptionPane.DEFAULT_OPTION,
                            JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                } else if (root.getAttribute("suspord").getIntValue() == 1) {
                    if (!frParent.hasSecurity(2084L, 0) || !promptContinue) {
                        if (bFromAccountPay) {
                            Object[] objs = new Object[] { "\n" };
                            DlgMessage.showMessage(
                                parentWindow, MessageFormat.format(StoreParams.res.getString("cust_susp"), objs),
                                StoreParams.res.getString("Cannot_Continue"), JOptionPane.DEFAULT_OPTION,
                                JOptionPane.ERROR_MESSAGE);
                            return false;
                        } else {
                            Object[] objs = new Object[] { "\n" };
                            DlgMessage.showMessage(
                                parentWindow,
                                MessageFormat.format(StoreParams.res.getString("ord_stat_susp_contact_ho"), objs),
                                msgTitle, JOptionPane.DEFAULT_OPTION,
                                JOptionPane.ERROR_MESSAGE);
                            return false;
                        }
                    } else {
                        // Note: even though promptContinue would be true but if bFromAccountPay == true then it will go to the credit limit check anyway
                        if (bFromAccountPay) {
                            Object[] objs = new Object[] { "\n" };
                            if (DlgMessage.showMessage(
                                parentWindow,
                                MessageFormat.format(StoreParams.res.getString("ord_stat_susp_continue"), objs),
                                StoreParams.res.getString("Warning"), JOptionPane.OK_CANCEL_OPTION,
                                JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
                                return false;
                        } else {
                            Object[] objs = new Object[] { "\n" };
                            if (DlgMessage.showMessage(
                                parentWindow,
                                MessageFormat.format(StoreParams.res.getString("ord_stat_susp_continue"), objs),
                                StoreParams.res.getString("Warning"), JOptionPane.OK_CANCEL_OPTION,
                                JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
                                return false;
                        }
                    }
                }
            }
            // Delivery suspension is not checked for account payments.
            if (!bFromAccountPay && root.getAttribute("suspdel") != null) {
                if (root.getAttribute("suspdel").getIntValue() == 2) {
                    Object[] objs = new Object[] { "\n" };
                    DlgMessage.showMessage(
                        parentWindow, MessageFormat.format(StoreParams.res.getString("del_stat_susp_perm"), objs),
                        StoreParams.res.getString("Cannot_Continue"), JOptionPane.DEFAULT_OPTION,
                        JOptionPane.ERROR_MESSAGE);
                    return false;
                } else if (root.getAttribute("suspdel").getIntValue() == 1) {
                    if (!frParent.hasSecurity(2084L, 0) || !promptContinue) {
                        Object[] objs = new Object[] { "\n" };
                        DlgMessage.showMessage(
                            parentWindow, MessageFormat.format(StoreParams.res.getString("del_stat_susp_contact_ho"), objs),
                            msgTitle, JOptionPane.DEFAULT_OPTION,
                            JOptionPane.ERROR_MESSAGE);
                        return false;
                    } else {
                        Object[] objs = new Object[] { "\n" };
                        if (DlgMessage.showMessage(
                            parentWindow, MessageFormat.format(StoreParams.res.getString("del_stat_susp_continue"), objs),
                            StoreParams.res.getString("Warning"), JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
                            return false;
                    }
                }
            }
            // A zero or missing limit skips this check. For account payments the purchase is
            // added, so a limit of 1000 with balance 900 and purchase 150 gives 1050 and exceeds
            // it. Security 11136 is then needed, and 11149 additionally shows the figures in the
            // question.
            if (root.getAttribute("crdol") != null && root.getAttribute("crdol").getDoubleValue() != 0) {
                if (bFromAccountPay) {
                    if (root.getAttribute("crdol").getDoubleValue() < root.getAttribute("balance").getDoubleValue() + nPurchaseVal) {
                        if (!frParent.hasSecurity(11136L, 0)) {
                            Object[] objs = new Object[] { "\n" };
                            DlgMessage.showMessage(
                                parentWindow,
                                MessageFormat.format(StoreParams.res.getString("cred_lim_exc_contact_ho"), objs), msgTitle,
                                JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
                            return false;
                        } else if (frParent.hasSecurity(11149L, 0)) {
                            if (DlgMessage.showMessage(
                                parentWindow,
                                StoreParams.res.getString("cust_bal_gr")
                                    + "\n"
                                    + StoreParams.res.getString("cust_bal")
                                    + " "
                                    + sParams.storeCurrency.formatDetailNoScale(
                                        root.getAttribute("balance").getDoubleValue() + nPurchaseVal) + "\n"
                                    + StoreParams.res.getString("cred_lim")
                                    + " "
                                    + sParams.storeCurrency.formatDetailNoScale(root.getAttribute("crdol").getDoubleValue()) + "\n"
                                    + StoreParams.res.getString("Continue_"),
                                StoreParams.res.getString("Warning"), JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
                                return false;
                        } else {
                            if (DlgMessage.showMessage(
                                parentWindow,
                                StoreParams.res.getString("cust_bal_gr") + "\n" + StoreParams.res.getString("Continue_"),
                                StoreParams.res.getString("Warning"), JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
                                return false;
                        }
                    }
                } else if (root.getAttribute("crdol").getDoubleValue() < root.getAttribute("balance").getDoubleValue()
                        && !crDolChecked) {
                    // The flag is set before the outcome is known, so with setDolChecked true
                    // later calls skip the limit test even when this one refuses.
                    crDolChecked = setDolChecked;
                    if (!frParent.hasSecurity(2084L, 0) || !promptContinue) {
                        Object[] objs = new Object[] { "\n" };
                        DlgMessage.showMessage(
                            parentWindow, MessageFormat.format(StoreParams.res.getString("cred_lim_exc_contact_ho"), objs),
                            msgTitle, JOptionPane.DEFAULT_OPTION,
                            JOptionPane.ERROR_MESSAGE);
                        return false;
                    } else if (frParent.hasSecurity(11149L, 0)) {
                        if (DlgMessage.showMessage(
                            parentWindow,
                            StoreParams.res.getString("cust_bal_gr")
                                + "\n"
                                + StoreParams.res.getString("cust_bal")
                                + " "
                                + sParams.storeCurrency.formatDetailNoScale(root.getAttribute("balance").getDoubleValue())
                                + "\n"
                                + StoreParams.res.getString("cred_lim")
                                + " "
                                + sParams.storeCurrency.formatDetailNoScale(root.getAttribute("crdol").getDoubleValue()) + "\n"
                                + StoreParams.res.getString("Continue_"),
                            StoreParams.res.getString("Warning"), JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
                            return false;
                    } else {
                        if (DlgMessage.showMessage(
                            parentWindow,
                            StoreParams.res.getString("cust_bal_gr") + "\n" + StoreParams.res.getString("Continue_"),
                            StoreParams.res.getString("Warning"), JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
                            return false;
                    }
                }
            }
            // Any crday attribute, whatever its value, leads to the credit-days question or
            // refusal.
            if (root.getAttribute("crday") == null) {
                return true;
            } else if (bFromAccountPay) {
                if (frParent.hasSecurity(11137L, 0)) {
                    Object[] objs = new Object[] { "\n" };
                    if (DlgMessage.showMessage(
                        parentWindow,
                        MessageFormat.format(StoreParams.res.getString("cred_days_exc_continue"), objs),
                        StoreParams.res.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
                        return false;
                    else
                        return true;
                } else {
                    Object[] objs = new Object[] { "\n" };
                    DlgMessage.showMessage(
                        parentWindow, MessageFormat.format(StoreParams.res.getString("cred_days_exc_contact_ho"), objs), msgTitle,
                        JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            } else if (frParent.hasSecurity(2084L, 0) && promptContinue) {
                Object[] objs = new Object[] { "\n" };
                if (DlgMessage.showMessage(
                    parentWindow, MessageFormat.format(StoreParams.res.getString("cred_days_exc_continue"), objs),
                    StoreParams.res.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
                    return false;
                else
                    return true;
            } else {
                Object[] objs = new Object[] { "\n" };
                DlgMessage.showMessage(
                    parentWindow, MessageFormat.format(StoreParams.res.getString("cred_days_exc_contact_ho"), objs), msgTitle,
                    JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } catch (DataConversionException e) {
            PosUtils.logError(e);
            return true;
        }
    }

    /**
     * Re-prices the lines through the online "price" query, using "custidx@memidx@idxs", then
     * credit-checks the new balance. An all-zero table skips the query, and no response counts as
     * success. Any exception shows a price error and returns false.
     */
    protected boolean refresh(boolean promptContinue) {
        if (!tblStyles.allZeroQtys())
            try {
                sParams.root =
                    sParams.OnlineQueryProvider.getOnlineQuery(
                        "price", tfCust.getidx() + "@" + frParent.getUser().getMemidx() + "@" + tblStyles.getIdxs(3))
                        .getXML();
                if (sParams.root == null) // ignore the disconnection
                    return true;
                List<?> skus = sParams.root.getChild("prices").getChildren("sku");
                for (int i = 0; i < skus.size(); i++) {
                    Element sku = (Element) skus.get(i);
                    // When setPriceDets reports a change and the price is above 0, the customer
                    // field is disabled.
                    if (tblStyles.setPriceDets(
                        sku.getAttribute("skuidx").getLongValue(), (sku.getAttribute("price") == null ? 0 : sku.getAttribute(
                            "price").getDoubleValue()), (sku.getAttribute("orig_price") == null ? 0 : sku.getAttribute("orig_price")
                            .getDoubleValue()), (sku.getAttribute("tax") == null ? 0 : sku.getAttribute("tax").getDoubleValue()),
                        (sku.getAttribute("discount") == null ? 0 : sku.getAttribute("discount").getDoubleValue()), true)
                            && sku.getAttribute("price").getDoubleValue() > 0)
                        tfCust.setEnabled(false);
                }
                // The balance attribute is raised by this sale's due, with up to 4 decimals,
                // before the credit check. For example, 100 + 25.5 becomes "125.5".
                if (sParams.root.getAttribute("balance") != null) {
                    DecimalFormat df = new DecimalFormat("#");
                    df.setMaximumFractionDigits(4);
                    sParams.root.getAttribute("balance").setValue(
                        df.format(sParams.root.getAttribute("balance").getDoubleValue() + tblStyles.getDue()));
                }
                // setDolChecked is false here, so this check does not mark the limit as seen.
                if (creditCheck(frParent, sParams.root, false, promptContinue, false, 0.0))
                    return true;
                return false;
            } catch (Exception e) {
                DlgMessage.showMessage(
                    frParent, StoreParams.res.getString("error_updating_price"), StoreParams.res.getString("Error"),
                    JOptionPane.ERROR_MESSAGE);
                PosUtils.logError(e);
                return false;
            }
        else
            return true;
    }

    /**
     * Types 242, 245 and 715 whose from-warehouse is another store get a type-specific message and
     * return false. Every other type returns true without a message.
     */
    public boolean checkChangeOrder(int nType) {
        boolean canChange = true;
        if ((nType == 242
                    || nType == 245
                    || nType == 715)
                && ((FrSales) frParent).getFromWidx() != sParams.getStoreIdx()) {
            if (nType == 242)
                DlgMessage.showMessage(
                    frParent, StoreParams.res.getString("layby_change"), StoreParams.res.getString("Stop"),
                    JOptionPane.WARNING_MESSAGE);
            else if (nType == 245)
                DlgMessage.showMessage(
                    frParent, StoreParams.res.getString("specialorder_change"), StoreParams.res.getString("Stop"),
                    JOptionPane.WARNING_MESSAGE);
            else if (nType == 715)
                DlgMessage.showMessage(
                    frParent, StoreParams.res.getString("custorder_change"), StoreParams.res.getString("Stop"),
                    JOptionPane.WARNING_MESSAGE);
            canChange = false;
        }
        return canChange;
    }

    /**
     * With no rows to cancel the dialog is skipped and true is returned. The table is refreshed
     * either way.
     */
    protected boolean cancelItems() {
        boolean result = true;

        DlgCancelItems dlgCancelItems = new DlgCancelItems(frParent, tblStyles.getStyleLines());

        if (dlgCancelItems.getRowCount() > 0) {
            dlgCancelItems.setVisible(true);

            if (!dlgCancelItems.getResult()) {
                result = false;
            }
        }

        tblStyles.model.fireTableDataChanged();

        return result;
    }

    /**
     * Opens scan-pack for customer orders and returns false when it is cancelled. For type 714 a
     * missing option becomes CUSTOMER_PICKUP and DELIVERY becomes SPLIT before the dialog. Packing
     * everything for pickup turns the option into CUSTOMER_PICKUP. For type 715 the option follows
     * the despatch type. No rows means true.
     */
    protected boolean pack() {
        boolean result = true;

        FrSales frSales = (FrSales)frParent;

        if (frParent.transType == 714) {
            if (frSales.deliveryInfo.getDeliveryOption() == null) {
                frSales.deliveryInfo.setDeliveryOption(DeliveryOptions.CUSTOMER_PICKUP);
            } else if (frSales.deliveryInfo.getDeliveryOption() == DeliveryOptions.DELIVERY) {
                frSales.deliveryInfo.setDeliveryOption(DeliveryOptions.SPLIT);
            }

            DlgScanPack dlgScanPack;
            // The reference column is hidden under the same condition that makes jbInit show the
            // reference field on the panel.
            boolean hideReference = !hasDeliveryMethods ||
                    !SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.CREATE_FLOOR_TO_DOOR_ORDERS);
            dlgScanPack = new DlgScanPack(frParent, tblStyles.getStyleLines(), frSales.deliveryInfo.getDeliveryOption(), true, hideReference);
            dlgScanPack.setCustomerReference(tfCustOrderNum.getText());

            if (dlgScanPack.getRowCount() > 0) {
                dlgScanPack.setVisible(true);

                if (frSales.deliveryInfo.getDeliveryOption() == DeliveryOptions.CUSTOMER_PICKUP) {
                    tfCustOrderNum.setText(dlgScanPack.getCustomerReference());
                }

                if (dlgScanPack.isFullyPickedUp()) {
                    frSales.deliveryInfo.setDeliveryOption(DeliveryOptions.CUSTOMER_PICKUP);
                }

                if (!dlgScanPack.getResult()) {
                    result = false;
                }
            }
        } else if (frParent.transType == 715) {
            DeliveryOptions option = (frSales.despatchInfo != null && frSales.despatchInfo.getDespatchType() == DespatchType.STORE_DESPATCH)
                    ? DeliveryOptions.DELIVERY
                    : DeliveryOptions.CUSTOMER_PICKUP;
            DlgScanPack dlgScanPack = new DlgScanPack(frParent, tblStyles.getStyleLines(), option, false, true);

            if (dlgScanPack.getRowCount() > 0) {
                dlgScanPack.setVisible(true);

                if (!dlgScanPack.getResult()) {
                    result = false;
                }
            }
        }

        tblStyles.model.fireTableDataChanged();

        return result;
    }

    /**
     * The layby and customer-order checks are separate ifs, but their types never overlap, so each
     * type opens at most one history.
     */
    protected void history() {
        if (frParent.transType == 242
                || frParent.transType == 241
                || frParent.transType == 245
                || frParent.transType == 244) {
            laybyHistory();
        }
        if (frParent.transType == 715) {
            custOrderHistory();
        } else if (frParent.transType == 239) {
            paymentHistory();
        }
    }

    protected void laybyHistory() {
        processing = true;
        try {
            if (((FrSales) frParent).nextPayDate == null) {
                ((FrSales) frParent).setPaymentDate();
            }
            double due = tblStyles.getDue();
            // The history is editable only when the frame is editable and the order belongs to
            // this store.
            doPayments.doOrderHistory(
                (((FrSales) frParent).editable && ((FrSales) frParent).getFromWidx() == SP.sParams.getStoreIdx()),
                ((FrSales) frParent).lbsoCancel, frParent.transType, due, ((FrSales) frParent).transRoot);
        } catch (Exception e) {
            PosUtils.logError(e);
        } finally {
            processing = false;
        }
    }

    protected void custOrderHistory() {
        processing = true;
        try {
            double due = tblStyles.getDue();
            doPayments.doOrderHistory(false, false, frParent.transType, due, ((FrSales) frParent).transRoot);
        } catch (Exception e) {
            PosUtils.logError(e);
        } finally {
            processing = false;
        }
    }

    protected void paymentHistory() {
        processing = true;
        try {
            double due = tblStyles.getDue();
            doPayments.doPaymentHistory(due, ((FrSales) frParent).transRoot);
        } catch (Exception e) {
            PosUtils.logError(e);
        } finally {
            processing = false;
        }
    }

    /**
     * Without a docket the new order is simply voided. A stored order asks for confirmation,
     * cancels the remaining items and goes straight into payment() to settle them.
     */
    protected void custOrderCancelRemaining() {
        if (!TillBalanceUtils.canTrade()) {
            DlgMessage.showMessage(frParent, StoreParams.res.getString("start_of_day_required_before_trading"),
                StoreParams.res.getString("Stop"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (checkChangeOrder(frParent.transType)) {
            if (frParent.docknum == null) {
                frParent.voidTrans(false);
            } else {
                if (DlgMessage.showMessage(
                    frParent, MessageFormat.format(StoreParams.res.getString("Cancel_Remaining_Items_Message"), "\n"),
                    StoreParams.res.getString("Cancel_Remaining_Items_Title"), JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                    tblStyles.cancelRemaining();
                    payment();
                }
            }
        }
    }

    /**
     * The pack, pickup and clear helpers change the table only for orders this store may change,
     * and return false otherwise.
     */
    protected boolean custOrderPackRemaining() {
        if (checkChangeOrder(frParent.transType)) {
            tblStyles.packRemaining();
            return true;
        }
        return false;
    }

    protected boolean custOrderPickUpRemaining() {
        if (checkChangeOrder(frParent.transType)) {
            tblStyles.pickupRemaining();
            return true;
        }
        return false;
    }

    protected boolean custOrderClearPickUp() {
        if (checkChangeOrder(frParent.transType)) {
            tblStyles.clearPickUp();
            return true;
        }
        return false;
    }

    /**
     * Prints the pick list for the loaded transaction and closes the printer object afterwards.
     * Nothing happens without a transaction.
     */
    protected void printCustOrderPickList() {
        if (((FrSales)frParent).transRoot != null) {
            Receipt r1 = new Receipt(frParent, StoreParams.res.getString("Printing_Picklist"), false, sParams.getDocketConnection(), 0L, false);
            r1.printCustOrderPicklist(((FrSales)frParent).transRoot);
            r1.close();
        }
    }

	/**
	 * Labels are reprinted only for store despatches. A failure shows the despatcher's own error
	 * text.
	 */
	protected void reprintLabels() {
        if (((FrSales)frParent).despatchInfo != null 
                && ((FrSales)frParent).despatchInfo.getDespatchType() == DespatchType.STORE_DESPATCH) {
			IDespatcher despatcher =  DespatchFactory.getDespatcher();
			boolean result = despatcher.reprintLabels(((FrSales)frParent).despatchInfo);
			if (!result) {
				DlgMessage.showMessage(frParent, despatcher.getPrintError(), SP.getRS("Reprint_Labels"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

    /**
     * The setting text becomes the WHERE condition for bag styles after '@' is turned into '=', so
     * "STYLECODE @ 'BAG'" becomes "STYLECODE = 'BAG'". No bag styles, or a bag already on the sale
     * with positive quantity, returns true. Otherwise the dialog decides, and any error returns
     * false.
     */
    private boolean continueAfterBagPrompt() {
        String ref = SystemSettings.getInstance().getText(SystemSettings.SystemSetting.PROMPT_FOR_BAGS);
        ref = ref.replace('@', '=').trim();

        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT STYLEIDX FROM STYLE WHERE ACTIVE = 1 AND " + ref)) {
            Vector<Long> bagStyles = new Vector<Long>();
            while (sql.next()) {
                bagStyles.add(sql.getLong(1));
            }

            if (bagStyles.size() == 0) {
                return true;
            }

            // a bag is already on the sale
            for (StyleLine sl : tblStyles.getStyleLines()) {
                if (sl.getQty() > 0) {
                    if (bagStyles.contains(sl.getStyleidx())) {
                        return true;
                    }
                }
            }

            DlgAddBagPrompt addBag =  new DlgAddBagPrompt((FrSales)frParent, bagStyles);
            addBag.setVisible(true);
            return addBag.getContinueAfterDialog();
        } catch (Exception e) {
            PosUtils.logError(e);
            frParent.setCursor(StoreParams.normalCursor);
            frParent.setFocus();
            return false;
        }
    }

    /**
     * Returns true unless ship-from-current-store is on and the option is not pickup. DELIVERY and
     * SPLIT then return the DlgShipCurrent result, and any other value, including null, returns
     * false.
     */
    private boolean getShipFromLocation(FrSales frSales) {
        if (sParams.bShipFromCurrentStore && frSales.deliveryInfo.getDeliveryOption() != DeliveryOptions.CUSTOMER_PICKUP) {
            if (frSales.deliveryInfo.getDeliveryOption() == DeliveryOptions.DELIVERY 
                    || frSales.deliveryInfo.getDeliveryOption() == DeliveryOptions.SPLIT) {
                if (sParams.bShipFromCurrentStore) {
                    DlgShipCurrent shipCurrentDlg = new DlgShipCurrent(frParent, frSales.despatchInfo);
                    shipCurrentDlg.setVisible(true);
                    return shipCurrentDlg.getResult();
                }
            } else {
                return false;
            }
        }

        return true;
    }

	/**
	 * Rebuilds the restriction list on every call. Each FTD_MINSPEND row is kept when this store's
	 * WHSE column named by STOREREFCOL equals STOREREF. An error on one row is logged and only
	 * that row is skipped.
	 */
	private Vector<FTDProductRestriction> loadFTDProdRestriction() {
		ftdProdRestrictions = new Vector<FTDProductRestriction>();
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT F.STOREREFCOL, F.STOREREF, F.PRODREFCOL, F.PRODREF, F.MINSPEND, F.ERRORMESSAGE FROM FTD_MINSPEND F")) {
			while (sql.next()) {
				String storeRefCol = sql.getString("STOREREFCOL");
				int storeRef = sql.getInt("STOREREF");
				try (SqlQuery sql2 = new SqlQuery(SP.sParams.conn, "SELECT WIDX, " + storeRefCol + " FROM WHSE  WHERE WIDX = " + sParams.store.getWidx())) {
					while (sql2.next()) {
						int whseRef = sql2.getInt(storeRefCol);
						if (whseRef == storeRef)
							ftdProdRestrictions.add(
									new FTDProductRestriction(
											sql.getString("STOREREFCOL"),
											sql.getInt("STOREREF"),
											sql.getString("PRODREFCOL"),
											sql.getInt("PRODREF"),
											sql.getDouble("MINSPEND"),
											sql.getString("ERRORMESSAGE")));
					}
				} catch (Exception e1) {
					PosUtils.logError(e1);
				}
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}

		return ftdProdRestrictions;
	}

    /**
     * Returns true, after showing a message, at the first restriction the line fails, and false
     * when all pass or none are loaded. The style must have each restriction's product value, and
     * its price must reach the minimum spend. The discounted price is compared when the line has a
     * non-loyalty discount, so price 30 with discount 10 against a minimum of 25 fails.
     */
    private boolean validateFTDRestrictions(StyleLine sl) {
		for (FTDProductRestriction fpr : ftdProdRestrictions) {
			double price = sl.getPrice();
			double discountedPrice = sl.getPrice() - sl.getDisc();
			try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT " + fpr.getProdRefCol() + " FROM STYLE  WHERE STYLEIDX= " + sl.getStyleidx())) {
				while (sql.next()) {
					if (sql.getInt(fpr.getProdRefCol()) != fpr.getProdRef()) {
						DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("ftd_product_not_available"), sl.stylecode), StoreParams.res.getString("Stop"), JOptionPane.ERROR_MESSAGE);
						return true;
					} else if ((sl.hasNonLoyaltyDisc() ? discountedPrice : price) < fpr.getMinspend()) {
						DlgMessage.showMessage(frParent, fpr.getErrorMessage(), StoreParams.res.getString("Stop"), JOptionPane.ERROR_MESSAGE);
						return true;
					}
				}
			} catch (Exception e1) {
				PosUtils.logError(e1);
			}
		}

		return false;
    }
}
