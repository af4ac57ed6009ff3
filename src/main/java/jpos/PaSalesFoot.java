/*
 * Builds the button footer of the FrSales sales screen and passes each button press on to that
 * frame or to its PaSales body. The constructor casts the given frame to FrSales and keeps it with
 * its StoreParams. jbInit then wires a listener to each button and lays the buttons out on a
 * GridBagLayout, choosing the layout by the frame's frameType (1, 10 or 12). Two nested sub-panels
 * hold the association, coupon and self-fit controls. Most handlers check sales.isLoggedIn(true),
 * often disable their button while the work runs, then re-enable it and hand focus back to the
 * sales frame. setButtons, setSelfFit and changeAttachPersonButton let callers change button
 * state, labels and icons as the transaction changes.
 */
package jpos;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import jpos.coupons.DlgApplyCoupon;
import jpos.fitsession.FITSessionScreen;
import jpos.ui.FormButton;
import jpos.ui.FormCompleteButton;
import jpos.ui.LabelNormal;

/**
 * This class comprises of the buttons within FrSales.
 */
public class PaSalesFoot extends JPanel
{
    /**
     * Payment button, shared by every frame type. Frame type 12 relabels it for packing at the end
     * of jbInit, and bPayment_actionPerformed disables it while a payment is processed.
     */
    protected FormCompleteButton bPayment = new FormCompleteButton(
    StoreParams.res.getString("Enter_the_payment"));
    /**
     * Opens discount entry on the PaSales body; jbInit disables it for frame type 10 straight
     * after laying that screen out.
     */
    protected FormButton bDisc = new FormButton(StoreParams.res.getString("Enter_a_discount"));
    /**
     * Deletes lines through sales.delLines(), which decides itself which lines are affected.
     */
    protected FormButton bDelete = new FormButton(StoreParams.res.getString("Delete_the_selected"));
    /**
     * Shown only when sParams.bUsingLaybys is set, both in jbInit and in the first and third
     * branches of setButtons.
     */
    protected FormButton bLayBy = new FormButton(StatusBar.status_LaybySearch);
    /**
     * The button's current label doubles as its mode: bSpecialOrder_actionPerformed compares the
     * text with the cancel label to choose between cancelling and starting a special order, and
     * setButtons switches that label.
     */
    protected FormButton bSpecialOrder = new FormButton(StatusBar.status_SpecialOrderSearch);
    /**
     * Voids the current transaction through sales.voidTrans.
     */
    protected FormButton bReset = new FormButton(StoreParams.res.getString("Clear_the_current"));
    /**
     * Placed in the same grid cell as bLayBy; the first three branches of setButtons make at most
     * one of the two visible.
     */
    protected FormButton bCancelLayBy = new FormButton(StoreParams.res.getString("Cancel_this_Layby"));
    /**
     * Starts a return of the selected style lines after bReturn_actionPerformed has remapped and
     * checked the selection.
     */
    protected FormButton bReturn = new FormButton(StoreParams.res.getString("Return_the_item_s_on"));
    /**
     * Calls sales.HoldRecall(); setButtons enables it only for transaction type 239 and disables
     * it for the others it handles.
     */
    protected FormButton bHold = new FormButton(StatusBar.status_RecallSale);
    /**
     * Its label switches between attach and change through changeAttachPersonButton, and jbInit
     * starts it in attach mode.
     */
    protected FormButton bPerson = new FormButton(StoreParams.res.getString("attach_person"));
    
    /**
     * Protected against repeated presses by the reserveExecuting flag and a 5000 ms multi-click
     * threshold. setButtons ties its visibility to Settings.isScreenEnabled(11).
     */
    protected FormButton bReserve = new FormButton(StoreParams.res.getString("Reserve_Stock"));
    
    // Debtor sale
    protected FormButton bAccountSearch = new FormButton(StoreParams.res.getString("Debtor_Sale_Search"));
    /**
     * Laid out only for frame type 10, where it spans rows 1 and 2 of column index 3, beside the
     * payment button.
     */
    protected FormCompleteButton bRefresh = new FormCompleteButton(StoreParams.res.getString("Refresh"));
    /**
     * Added to the layout only when sParams.kitOrderEntry is set and disabled otherwise. Its
     * handler acts only for frame types 10 and 12.
     */
    protected FormButton bKit = new FormButton(StoreParams.res.getString("Kit_entry"));
    
    /**
     * Opens the past history on the PaSales body; it is laid out for frame types 1 and 12.
     */
    protected FormButton bHistory = new FormButton(StoreParams.res.getString("F8_payment_history"));
    
    /**
     * Changes the sales rep either line by line or for the whole sale, depending on
     * sParams.bAllowSalesRepByLine.
     */
    protected FormButton bChangeSalesRep = new FormButton(StoreParams.res.getString("Change_Sales_Rep"));
    
    // Customer Order
    protected FormButton bCustOrder = new FormButton(StatusBar.status_CustOrderSearch);
    /**
     * Cancels what remains of a customer order; it is laid out only for frame type 12, in the last
     * column of row 2.
     */
    protected FormButton bCancelCustOrder = new FormButton(StatusBar.status_CancelCustOrder);
    /**
     * Prints the customer order pick list; it is laid out only for frame type 12, in the first
     * row.
     */
    protected FormButton bPrintPickList = new FormButton(StatusBar.status_PrintPickList);
    /**
     * Starts disabled in jbInit and is laid out only when the SHIP_FROM_STORE setting is above
     * zero.
     */
    protected FormButton bReprintLabels = new FormButton(StatusBar.status_ReprintLabels);
    /**
     * Starts disabled in jbInit and is laid out only when the SHIP_FROM_STORE setting is above
     * zero. Its handler re-enables it in a finally block even if reassignment throws.
     */
    protected FormButton bReassignOrder = new FormButton(StatusBar.status_ReassignOrder);
    /**
     * Opens the coupon dialog. It is visible only when couponsEnabled is set, and every branch of
     * setButtons applies that visibility again.
     */
    protected FormButton bCoupon = new FormButton(StatusBar.status_ApplyCoupon);
    /**
     * Coupon label in the middle sub-panel. Its text starts empty and its width is set to the
     * coupon button's width in jbInit.
     */
    protected LabelNormal lCoupon = new LabelNormal();
    // Order On Hold Label
    protected LabelNormal lOnHold = new LabelNormal();
    // Self fit
    protected FormButton bSelfFit = new FormButton(StoreParams.res.getString("Self_Fit"));
    /**
     * Opens the fit session screen. It is added beside self fit only when sParams.bMyFit is set.
     */
    protected FormButton bMyFitSessions = new FormButton(StoreParams.res.getString("My_Fit_Sessions_Button"));

    // Association
    protected FormButton bAssociation = new FormButton(StoreParams.res.getString("Associations"));
    
    // common component
    protected StatusBar statusBar = new StatusBar();
    // instance vars
    private FrSales sales;
    /**
     * Taken from the sales frame in the constructor; jbInit and setButtons read its feature flags
     * (laybys, special orders, kit entry, My Fit, association and sales rep by line).
     */
    private StoreParams sParams;
    /**
     * Layout of this panel itself; the two sub-panels each have their own GridBagLayout.
     */
    private GridBagLayout gridBagLayout = new GridBagLayout();
    /**
     * Set while sales.reserveStk() runs so that a second reserve press arriving during that call
     * is ignored. It is reset in a finally block.
     */
    private boolean reserveExecuting = false;
    /**
     * Read once when the panel is built: coupon controls exist only if the REDEEM_COUPONS_AT_POS
     * number is above zero, so a later change to that setting takes effect only on a new
     * PaSalesFoot.
     */
    private boolean couponsEnabled = SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.REDEEM_COUPONS_AT_POS) > 0;

    /**
     * RnCm names row n and column m of the button grid (gridx m-1, gridy n-1). Outer edges get 5
     * pixel insets and inner edges 2, so this top left cell has top and left insets of 5.
     */
    private GridBagConstraints R1C1 =
        new GridBagConstraints(
            0,
            0,
            1,
            1,
            0.0,
            0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(5, 5, 2, 2),
            0,
            0);
    /**
     * Row 1, column 2: a top inset of 5 for the first row, with 2 on every other side.
     */
    private GridBagConstraints R1C2 =
    new GridBagConstraints(
            1,
            0,
            1,
            1,
            0.0,
            0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(5, 2, 2, 2),
            0,
            0);
    /**
     * Row 1, column 3: same insets as R1C2; only gridx differs.
     */
    private GridBagConstraints R1C3 =
        new GridBagConstraints(
            2,
            0,
            1,
            1,
            0.0,
            0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(5, 2, 2, 2),
            0,
            0);
    /**
     * The fourth column carries weightx 1.0, so spare panel width goes to that column. With WEST
     * anchor and no fill, the buttons keep their natural size at the left of the stretched cell.
     * The right inset of 5 closes the grid's outer edge.
     */
    private GridBagConstraints R1C4 =
        new GridBagConstraints(
            3,
            0,
            1,
            1,
            1.0,
            0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(5, 2, 2, 5),
            0,
            0);
    /**
     * Middle row, first column: a left inset of 5 for the outer edge and 2 elsewhere.
     */
    private GridBagConstraints R2C1 =
        new GridBagConstraints(
            0,
            1,
            1,
            1,
            0.0,
            0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(2, 5, 2, 2),
            0,
            0);
    /**
     * Middle row, inner column: 2 pixel insets on all sides.
     */
    private GridBagConstraints R2C2 =
        new GridBagConstraints(
            1,
            1,
            1,
            1,
            0.0,
            0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(2, 2, 2, 2),
            0,
            0);
    /**
     * Middle row, third column, for frame types 1 and 12; frame type 10 uses R2C3Debtor for this
     * cell instead.
     */
    private GridBagConstraints R2C3 =
        new GridBagConstraints(
            2,
            1,
            1,
            1,
            0.0,
            0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(2, 2, 2, 2),
            0,
            0);
    /**
     * Middle row, fourth column, with weightx 1.0 like the other fourth-column cells so that
     * column absorbs extra width.
     */
    private GridBagConstraints R2C4 =
        new GridBagConstraints(
            3,
            1,
            1,
            1,
            1.0,
            0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(2, 2, 2, 5),
            0,
            0);
  
    /**
     * Bottom button row (gridy 2): a bottom inset of 5, with the status bar row below it.
     */
    private GridBagConstraints R3C1 =
        new GridBagConstraints(
            0,
            2,
            1,
            1,
            0.0,
            0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(2, 5, 5, 2),
            0,
            0);
    /**
     * Bottom row, second column: a bottom inset of 5, 2 elsewhere.
     */
    private GridBagConstraints R3C2 =
        new GridBagConstraints(
            1,
            2,
            1,
            1,
            0.0,
            0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(2, 2, 5, 2),
            0,
            0);
    /**
     * Bottom row, third column, for frame types 1 and 12.
     */
    private GridBagConstraints R3C3 =
        new GridBagConstraints(
            2,
            2,
            1,
            1,
            0.0,
            0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(2, 2, 5, 2),
            0,
            0);
    /**
     * Bottom row, fourth column, with weightx 1.0 and the right and bottom outer insets of 5.
     */
    private GridBagConstraints R3C4 =
        new GridBagConstraints(
            3,
            2,
            1,
            1,
            1.0,
            0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(2, 2, 5, 5),
            0,
            0);

    // Debtor different layout
    private GridBagConstraints R2C3Debtor =
        new GridBagConstraints(
            2,
            1,
            1,
            1,
            1.0,
            0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(2, 2, 2, 2),
            0,
            0);
    /**
     * Frame type 10 places nothing with weight in the fourth column, so these debtor variants give
     * column index 2 weightx 1.0 and the spare width goes there.
     */
    private GridBagConstraints R3C3Debtor =
        new GridBagConstraints(
            2,
            2,
            1,
            1,
            1.0,
            0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(2, 2, 5, 2),
            0,
            0);
    
    //MIddle Group 
    private JPanel middleGroupPanel = new JPanel(new GridBagLayout());
    /**
     * Places the middle sub-panel at column index 3, row 1, anchored EAST and stretched
     * vertically. This is the same grid cell as R2C4.
     */
    private GridBagConstraints middleGroupConstraints =
        new GridBagConstraints(
            3,
            1,
            1,
            1,
            0.0,
            0.0,
            GridBagConstraints.EAST,
            GridBagConstraints.VERTICAL,
            new Insets(2, 5, 5, 5),
            0,
            0);
    
    /**
     * Association button at the left of the middle sub-panel. Fill BOTH and ipadx 5 widen it by 5
     * pixels beyond its minimum width.
     */
    private GridBagConstraints AssociationFlagConstraints =
        new GridBagConstraints(
            0,
            0,
            1,
            1,
            0.0,
            0.0,
            GridBagConstraints.EAST,
            GridBagConstraints.BOTH,
            new Insets(2, 5, 5, 5),
            5,
            0);
    
    /**
     * Coupon label to the right of the association button, in column 1 of the middle sub-panel.
     */
    private GridBagConstraints couponLabelConstraints =
        new GridBagConstraints(
            1,
            0,
            1,
            1,
            0.0,
            0.0,
            GridBagConstraints.EAST,
            GridBagConstraints.VERTICAL,
            new Insets(2, 5, 5, 5),
            0,
            0);
    
    
    //Payment
    private GridBagConstraints paymentConstraints =
        new GridBagConstraints(
            4,
            1,
            1,
            2,
            0.0,
            0.0,
            GridBagConstraints.EAST,
            GridBagConstraints.BOTH,
            new Insets(2, 5, 5, 5),
            0,
            0);
    
    /**
     * Refresh button for frame type 10: column index 3, spanning rows 1 and 2 (gridheight 2) and
     * filling both ways.
     */
    private GridBagConstraints refreshConstraints =
        new GridBagConstraints(
            3,
            1,
            1,
            2,
            0.0,
            0.0,
            GridBagConstraints.EAST,
            GridBagConstraints.BOTH,
            new Insets(2, 5, 5, 5),
            0,
            0);
    
    /**
     * Status bar on row 3, spanning all five columns (gridwidth 5) and filling horizontally under
     * every button.
     */
    private GridBagConstraints statusBarConstraints =
        new GridBagConstraints(
            0,
            3,
            5,
            1,
            0.0,
            0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL,
            new Insets(5, 0, 0, 0),
            0,
            0);
    
    //On Hold 
    private GridBagConstraints onHoldLabelConstraints =
        new GridBagConstraints(
            3,
            1,
            1,
            1,
            0.0,
            0.5d,
            GridBagConstraints.EAST,
            GridBagConstraints.VERTICAL,
            new Insets(2, 5, 5, 5),
            0,
            0);
    
  // Bottom Group 
    private JPanel bottomGroupPanel = new JPanel(new GridBagLayout());
    /**
     * Places the bottom sub-panel at column index 3, row 2, anchored EAST. This is the same grid
     * cell as R3C4.
     */
    private GridBagConstraints bottomGroupConstraints =
        new GridBagConstraints(
            3,
            2,
            1,
            1,
            0.0,
            0.0,
            GridBagConstraints.EAST,
            GridBagConstraints.NONE,
            new Insets(2, 5, 5, 5),
            0,
            0);
    
    /**
     * Self fit button in column 1 of the bottom sub-panel. Column 0 is taken by bMyFitSessions,
     * added at the end of jbInit.
     */
    private GridBagConstraints SelfFitFlagConstraints =
        new GridBagConstraints(
            1,
            0,
            1,
            1,
            0.0,
            0.0,
            GridBagConstraints.EAST,
            GridBagConstraints.BOTH,
            new Insets(2, 5, 5, 5),
            5,
            0);
    
    /**
     * Coupon button in column 2 of the bottom sub-panel, right of self fit, without fill.
     */
    private GridBagConstraints couponButtonConstraints =
        new GridBagConstraints(
            2,
            0,
            1,
            1,
            0.0,
            0.0,
            GridBagConstraints.EAST,
            GridBagConstraints.NONE,
            new Insets(2, 5, 5, 5),
            0,
            0);
    
    /**
     * Self fit icons, built from the image path in SP.sParams.imagepath. imgChecked marks selfFit
     * == 1 and imgUnchecked any other value.
     */
    private ImageIcon imgChecked = new ImageIcon(SP.sParams.imagepath + "tick32x32.png");
    private ImageIcon imgUnchecked = new ImageIcon(SP.sParams.imagepath + "unchecked.png");
    
    /**
     * Only an FrSales frame is usable here, because the cast is the first step. If the cast or
     * jbInit throws, the exception is logged and the panel is left with whatever components had
     * been added up to that point.
     */
    public PaSalesFoot(PosFrame pFrame)
    {
        try
        {
            // sales must be set before jbInit, which reads sales.frameType and sParams while it
            // builds the layout.
            sales = (FrSales) pFrame;
            sParams = sales.sParams;
            jbInit();
        }
        catch (Exception e)
        {
            // Errors are logged, not rethrown, so construction always returns a panel, possibly an
            // empty or partial one.
            PosUtils.logError(e);
        }
    }
    /**
     * Sets the layout of the components on the frame
     * 
     * @throws Exception
     *             Any Exceptions thrown
     */
    private void jbInit() throws Exception 
    {
        // set up the components
        bPayment.setText(StoreParams.res.getString("F9_Payment"));
        // Each listener below only forwards to the matching *_actionPerformed method, so the logic
        // lives in those package-level methods.
        bPayment.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bPayment_actionPerformed(e);
            }
        });
        
        bHistory.setText(StoreParams.res.getString("F8_payment_history"));
        bHistory.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		bHistory_actionPerformed(e);
        	}
        });
        
        bChangeSalesRep.setText(StoreParams.res.getString("Alt_S_Change_Sales_Rep"));
        bChangeSalesRep.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		bChangeSalesRep_actionPerformed(e);
        	}
        });
        
        bRefresh.setText(StoreParams.res.getString("F6_Refresh"));
        bRefresh.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		bRefresh_actionPerformed(e);
        	}
        });
        
        bKit.setText(StoreParams.res.getString("Alt+K_Kit"));
        bKit.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		bKit_actionPerformed(e);
        	}
        });
        
        bDisc.setText(StoreParams.res.getString("F4_Discount"));
        bDisc.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bDisc_actionPerformed(e);
            }
        });
        bDelete.setText(StoreParams.res.getString("F2_Delete"));
        bDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bDelete_actionPerformed(e);
            }
        });
        bLayBy.setText(StoreParams.res.getString("F6_Layby"));
        // Layby buttons are hidden from the start when laybys are not in use; setButtons later
        // applies the same flag.
        bLayBy.setVisible(sParams.bUsingLaybys);
        bLayBy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bLayBy_actionPerformed(e);
            }
        });
        bSpecialOrder.setText(StoreParams.res.getString("F5_SpecialOrders"));
        bSpecialOrder.setVisible(sParams.bUsingSpecialOrders);
        bSpecialOrder.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bSpecialOrder_actionPerformed(e);
            }
        });
        // Cust Order
        bCustOrder.setText(StoreParams.res.getString("F5_CustOrderSearch"));
        bCustOrder.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bCustOrder_actionPerformed(e);
            }
        });
        bCancelCustOrder.setText(StoreParams.res.getString("F6_Cancel_Order"));
        bCancelCustOrder.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bCancelCustOrder_actionPerformed(e);
            }
        });
        bPrintPickList.setText(StoreParams.res.getString("F7_Print_Picklist"));
        bPrintPickList.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bPrintPickList_actionPerformed(e);
            }
        });
        
        // Reassign starts disabled; its own handler sets it back to enabled after each use.
        bReassignOrder.setEnabled(false);
        bReassignOrder.setText(StoreParams.res.getString("Alt_R_Reassign_Order"));
        bReassignOrder.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bReassignOrder_actionPerformed(e);
            }
        });
        
        // Reprint labels also starts disabled, like reassign.
        bReprintLabels.setEnabled(false);
        bReprintLabels.setText(StoreParams.res.getString("Reprint_Labels"));
        bReprintLabels.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bReprintLabels_actionPerformed(e);
            }
        });
        
        bReset.setText(StoreParams.res.getString("F3_Reset"));
        bReset.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bReset_actionPerformed(e);
            }
        });
        bCancelLayBy.setText(StoreParams.res.getString("F6_Cancel_LB"));
        
        bCancelLayBy.setVisible(sParams.bUsingLaybys);
        bCancelLayBy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bCancelLayBy_actionPerformed(e);
            }
        });
        bReturn.setText(StoreParams.res.getString("F7_Return"));
        bReturn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bReturn_actionPerformed(e);
            }
        });
        bHold.setText(StoreParams.res.getString("Recall_Sale"));
        bHold.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bHold_actionPerformed(e);
            }
        });
        // Sets the initial attach-mode label on bPerson before its listener is added.
        changeAttachPersonButton(false);

        bPerson.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bPerson_actionPerformed(e);
            }
        });
        bReserve.setText(StoreParams.res.getString("AltZ"));
        // Together with the reserveExecuting flag and the disable during the call, this threshold
        // limits repeated reserve requests from fast clicking.
        bReserve.setMultiClickThreshhold(5000);
        bReserve.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bReserve_actionPerformed(e);
            }
        });
        //Debtor. Account search 
        bAccountSearch.setText(StoreParams.res.getString("F5_Search"));
        bAccountSearch.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		bAccountSearch_actionPerformed(e);
        	}
        });
        
        // Coupon button and label
        bCoupon.setText(SP.getRS("Coupons_ApplyCouponButton_Text"));
        bCoupon.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bCoupon_actionPerformed(e);
            }
        });
        // When coupons are off the coupon button and label stay hidden, and jbInit never adds them
        // to a sub-panel.
        bCoupon.setVisible(this.couponsEnabled);
        
        // Sizes the label to the coupon button's width.
        lCoupon.setLabelWidth(bCoupon.getButtonWidth());
        lCoupon.setHorizontalAlignment(LabelNormal.CENTER);
        lCoupon.setVerticalAlignment(LabelNormal.BOTTOM);
        lCoupon.setText("");
        lCoupon.setVisible(this.couponsEnabled);
        
        // "Order On Hold" Label
        lOnHold.setHorizontalAlignment(LabelNormal.CENTER);
        lOnHold.setVerticalAlignment(LabelNormal.BOTTOM);
        lOnHold.setText(StoreParams.res.getString("Order_On_Hold_Title"));
        // The on-hold label is added only for frame type 12 and starts hidden.
        lOnHold.setVisible(false);
        
        //Self Fit flag
        bSelfFit.setText(StoreParams.res.getString("Self_Fit"));
        // Self fit flag image
        bSelfFit.setIcon(imgChecked);
        // The icon starts as checked whatever sales.selfFit holds, until setSelfFit or a press
        // changes it.
        bSelfFit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bSelfFit_actionPerformed(e);
            }
        });
        bMyFitSessions.setText(StoreParams.res.getString("My_Fit_Sessions_Button"));
        // Opens the fit session screen only after the login check, passing the results of
        // sales.getSecurity for two ids; focus returns to the sales frame in either case.
        bMyFitSessions.addActionListener(e -> {
            if (sales.isLoggedIn(true))
                new FITSessionScreen(sales, sales.getSecurity(11160L), sales.getSecurity(11161L)).setVisible(true);
            sales.setFocus();
        });
        
       bAssociation.setText(StoreParams.res.getString("Associations"));
       bAssociation.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
           bAssociation_actionPerformed(e);
        }
       }); 
        // Add components
        this.setLayout(gridBagLayout);
        // The status bar is added first for every frame type. A frame type other than 1, 10 or 12
        // gets only the status bar, plus the fit sessions button in a sub-panel that is never
        // shown.
        this.add(statusBar, statusBarConstraints);
        // Frame type 1 lays out the full set of sale buttons in the three-row grid, with the
        // sub-panels and payment at the right.
        if (sales.frameType == 1)
        {
            this.add(bSpecialOrder, R1C1);
            this.add(bChangeSalesRep, R1C2);
            this.add(bHistory, R1C3);
            // Layby and cancel layby sit in the same cell; setButtons decides which of them is
            // visible.
            this.add(bLayBy, R2C1);
            this.add(bCancelLayBy, R2C1); // shares the cell with bLayBy
            this.add(bReturn, R2C2);
            this.add(bHold, R2C3);
            this.add(bReserve, R2C4);
            this.add(bDisc, R3C1);
            this.add(bReset, R3C2);
            this.add(bDelete, R3C3);
            // bPerson fills the R3C4 cell, which is also the cell given to the bottom sub-panel
            // below.
            this.add(bPerson, R3C4);
            // only add the association button if association by line is allowed
            if (sParams.bAllowAssociationByLine) {
                // Association is added to the middle sub-panel only when
                // sParams.bAllowAssociationByLine is set; otherwise the button is never laid out.
                middleGroupPanel.add(bAssociation, AssociationFlagConstraints);
            }
            // Self fit is added to the bottom sub-panel only when sParams.bMyFit is set.
            if (sParams.bMyFit)
                bottomGroupPanel.add(bSelfFit, SelfFitFlagConstraints);
            // The coupon label goes in the middle sub-panel and the coupon button in the bottom
            // one, so they stack in the right-hand column.
            if (this.couponsEnabled) {
                middleGroupPanel.add(lCoupon, couponLabelConstraints);
                bottomGroupPanel.add(bCoupon, couponButtonConstraints);
            }
            // Both sub-panels are added even if empty, using their EAST anchored constraints.
            this.add(middleGroupPanel,middleGroupConstraints);
            this.add(bottomGroupPanel,bottomGroupConstraints);
            // Payment takes column index 4 across rows 1 and 2.
            this.add(bPayment, paymentConstraints);
        }
        else if (sales.frameType == 10)
        {
            // Frame type 10 uses only rows 2 and 3 of the grid, with refresh and payment at the
            // right.
            this.add(bAccountSearch, R2C1);
            this.add(bReturn, R2C2);
            // Kit entry uses the debtor constraints so column index 2 keeps weightx 1.0.
            if (sParams.kitOrderEntry) this.add(bKit, R2C3Debtor);
            else
            {
                bKit.setEnabled(false);
                // An empty label holds the R2C3Debtor cell when kit entry is off, so the debtor
                // layout keeps the same shape.
                this.add(new LabelNormal(), R2C3Debtor);
            }
            this.add(bDisc, R3C1);
            this.add(bReset, R3C2);
            this.add(bDelete, R3C3Debtor);
            // Refresh sits at column index 3, to the left of the payment button, both spanning two
            // rows.
            this.add(bRefresh, refreshConstraints);
            this.add(bPayment, paymentConstraints);

            // discount is disabled on the debtor sale screen
            bDisc.setEnabled(false);
        }
        else if (sales.frameType == 12)
        {

            this.add(bCustOrder, R1C1);
            this.add(bChangeSalesRep, R1C2);
            this.add(bHistory, R1C3);
            this.add(bPrintPickList, R1C4);
            
            // Reassign and reprint labels are laid out only when the SHIP_FROM_STORE setting is
            // above zero; otherwise their cells stay empty.
            if ((SystemSettings.getInstance().getNumber(SystemSettings.SystemSetting.SHIP_FROM_STORE) > 0)) {
                this.add(bReassignOrder, R2C1);
                this.add(bReprintLabels, R2C2);
            }
            
            // When kit entry is off, the kit button is disabled and its cell is left empty, unlike
            // frame type 10, which adds a placeholder.
            if (sParams.kitOrderEntry) this.add(bKit, R2C3);
            else
            {
                bKit.setEnabled(false);
            }
             // Cancel customer order takes the R2C4 cell, which the middle sub-panel and the
             // on-hold label also occupy.
             this.add(bCancelCustOrder, R2C4);
            this.add(bDisc, R3C1);
            this.add(bReset, R3C2);
            this.add(bDelete, R3C3);
            this.add(bPerson, R3C4);
            // only add the association button if association by line is allowed
            if (sParams.bAllowAssociationByLine) {
                // Association by line is handled the same way as on frame type 1.
                middleGroupPanel.add(bAssociation, AssociationFlagConstraints); 
            }
            // Self fit is added only when My Fit is on, as on frame type 1.
            if (sParams.bMyFit)
                bottomGroupPanel.add(bSelfFit, SelfFitFlagConstraints);
            if (this.couponsEnabled) {
                middleGroupPanel.add(lCoupon, couponLabelConstraints);
                bottomGroupPanel.add(bCoupon, couponButtonConstraints);
            }
             this.add(middleGroupPanel,middleGroupConstraints);
             this.add(bottomGroupPanel,bottomGroupConstraints);
           //Add Order on Hold label to form.
            this.add(lOnHold, onHoldLabelConstraints);
            // Payment is added last for this frame, then relabelled for pack and pay.
            this.add(bPayment, paymentConstraints);
            // payment button becomes pack and pay
            bPayment.setText(StoreParams.res.getString("F9_Pack_Pay"));
        }
        // Runs for every frame type, but the bottom sub-panel is laid out only for frame types 1
        // and 12, so the button appears only there. Column 0 puts it left of self fit.
        if (sParams.bMyFit) // beside self fit, on the screens that show it
            bottomGroupPanel.add(bMyFitSessions, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(2, 5, 5, 5), 5, 0));
    }

    /**
     * Payment runs through several checks in order: the button must be enabled, the customer order
     * must not be on hold, the user must be logged in with no modal child open, return quantities
     * must be valid on frame type 1, and any over-return must be confirmed. Only then does
     * payment() run on the PaSales body.
     */
    void bPayment_actionPerformed(ActionEvent e)
    {
    	// Skips all the work when the button is disabled, so a call that arrives while payment is
    	// running or not allowed does nothing.
    	if(bPayment.isEnabled())
    	{
    	    // Check if packing an order that has been held, this is
            // not allowed.
            if (sales.isCustOrderOnHold()) {
                // Packing a held order is refused with an information message. This early return
                // skips the setFocus call at the end.
                DlgMessage.showMessage(sales,
                    StoreParams.res.getString("Cannot_Pack_On_Hold_Order"),
                        StoreParams.res.getString("Error"), JOptionPane.INFORMATION_MESSAGE);
                    return;
            }
            // Nothing happens unless the user is logged in and no modal child window is open;
            // focus is still returned below.
            if (sales.isLoggedIn(true) && !sales.isModalChildVisible())
            {
            	 // The return quantity check applies only to frame type 1, and only when
            	 // confirmReturnMode() reports return mode.
            	 if (sales.frameType == 1)
                 {
                     if (((PaSales) sales.paBody).tblStyles.confirmReturnMode())
                     {
                         if (!((PaSales) sales.paBody).tblStyles.isQtyValid())
                         {
                             // Invalid return quantities stop the payment here, before the
                             // over-return check.
                             DlgMessage.showMessage(sales, StoreParams.res.getString("No_Valid_Qty"));
                             return;
                         }
                     }
                 }
                 // The body is cast to PaSales on every frame type, so the over-return check below
                 // runs for debtor and customer order screens too.
                 PaSales saleBody = ((PaSales) sales.paBody);
                 // check proposed qtys against sold to date and display
                 // warning if proposed will overreturn
                 boolean overReturn = !saleBody.tblStyles.validateTransactionForOverReturns();
                 // validateTransactionForOverReturns returns false when proposed quantities exceed
                 // those sold to date; the override dialog then lists every error from
                 // getAllTransactionReturnErrors.
                 if (overReturn)
                 {
                     DlgReturnOverride override = new DlgReturnOverride(sales,
                             saleBody.tblStyles.getAllTransactionReturnErrors());
                     override.setVisible(true);
                     // The result is read right after setVisible returns. false cancels the
                     // payment, and the cursor and focus are restored before returning.
                     boolean result = override.getResult();
                     if (!result) {
                         sales.setCursor(StoreParams.normalCursor);
                         sales.setFocus();
                         return;
                    }
                 }
                // The button is disabled while payment() runs so it cannot start twice. Afterwards
                // it takes the value of sales.editable rather than simply becoming enabled again.
                bPayment.setEnabled(false);
                ((PaSales) sales.paBody).payment();
                bPayment.setEnabled(sales.editable);
            }
            // send focus back
            sales.setFocus();
    	}
        
    }

    /**
     * Adds a discount through the PaSales body after the login check; focus is returned either
     * way.
     */
    void bDisc_actionPerformed(ActionEvent e)
    {
        if (sales.isLoggedIn(true))
            ((PaSales) sales.paBody).addDisc();
        sales.setFocus();
    }

    /**
     * Deletes through sales.delLines after the login check; focus returns even when the user is
     * not logged in.
     */
    void bDelete_actionPerformed(ActionEvent e)
    {
        if (sales.isLoggedIn(true))
            sales.delLines();
        sales.setFocus();
    }

    /**
     * Starts layby processing on the PaSales body.
     */
    void bLayBy_actionPerformed(ActionEvent e)
    {
        if (sales.isLoggedIn(true))
        {
            // The button is disabled for the duration of layby(). It is re-enabled only if layby()
            // returns normally.
            bLayBy.setEnabled(false);
            ((PaSales) sales.paBody).layby();
            bLayBy.setEnabled(true);
        }
        sales.setFocus();
    }

    /**
     * Chooses between cancelling and starting a special order by the button's current label, which
     * setButtons sets for the transaction type.
     */
    void bSpecialOrder_actionPerformed(ActionEvent e)
    {
        if (sales.isLoggedIn(true))
        {
            bSpecialOrder.setEnabled(false);
            // When setButtons has set the cancel label (types 245 and 244) this cancels; with any
            // other text it opens the special order search.
            if (bSpecialOrder.getText().equals(
                StoreParams.res.getString("F5_CancelSpecialOrder")))
                ((PaSales) sales.paBody).cancelSpecialOrder();
            else
                ((PaSales) sales.paBody).specialOrder();
            bSpecialOrder.setEnabled(true);
        }
        sales.setFocus();
    }

    /**
     * Voids the transaction with all three flags set.
     */
    void bReset_actionPerformed(ActionEvent e)
    {
        // Unlike the other handlers, there is no isLoggedIn check and no setFocus call here.
        sales.voidTrans(true, true, true);
    }

    /**
     * Cancels the layby through the PaSales body, with the button disabled during the call.
     */
    void bCancelLayBy_actionPerformed(ActionEvent e)
    {
        if (sales.isLoggedIn(true))
        {
            bCancelLayBy.setEnabled(false);
            ((PaSales) sales.paBody).cancelLayby();
            bCancelLayBy.setEnabled(true);
        }
        sales.setFocus();
    }

    /**
     * Builds the set of rows to return. With exactly one style line, row 0 is selected. Otherwise
     * any selected discount or note row is swapped for its parent style line. The selection is
     * then rejected if it is empty, holds a gift voucher or holds return lines, and the rest goes
     * to sales.returnGoods.
     */
    void bReturn_actionPerformed(ActionEvent e)
    {
        if (sales.isLoggedIn(true))
        {
            // Select the Style Line if there is only one
            int numStyles = 0;
            // Counts StyleLine rows and stops once a second is found, since only whether the count
            // is exactly one matters.
            for (int i = 0; i < ((PaSales) sales.paBody).tblStyles.getRowCount(); i++)
            {
                if (((PaSales) sales.paBody).tblStyles.getItemAt(i) instanceof StyleLine)
                    numStyles++;
                if (numStyles > 1)
                    break;
            }
            // setRowSelectionInterval replaces the whole selection with row 0.
            if (numStyles == 1)
            {
                ((PaSales) sales.paBody).tblStyles.setRowSelectionInterval(0, 0);
            }
            else
            {
                // If any rows selected are Disc Lines or Notes, deselect
                // and select the parent style line instead, found from the
                // line's index within its style line object.
                int[] rows = ((PaSales) sales.paBody).tblStyles.getSelectedRows();
                // Rows sit in this order under each style line: the style line, then its discount
                // lines, then its notes. That order gives the offset back to the parent.
                Object line;
                int discNum, numNotesDiscs;

                // rows is a copy taken before the loop, so changing the selection inside the loop
                // does not change what is visited.
                for (int i : rows)
                {
                    line = ((PaSales) sales.paBody).tblStyles.getItemAt(i);
                    // Example: a style on row 5 with discount lines on rows 6 and 7; the discount
                    // on row 7 has index 1, so the parent row is 7 - 1 - 1 = 5.
                    if (line instanceof DiscLine)
                    {
                        // get index of line in discs collection of the style
                        discNum = ((DiscLine) line).getStyleParent().getDiscLines().indexOf(line);
                        // add i- (discnum + 1) - style line
                        ((PaSales) sales.paBody).tblStyles.addRowSelectionInterval(i - discNum - 1,
                                i - discNum - 1);
                        // remove disc line
                        ((PaSales) sales.paBody).tblStyles.removeRowSelectionInterval(i, i);
                    }
                    else if (line instanceof Note)
                    {
                        // get index of line in notes collection of the style
                        // plus the number of disc lines of the style
                        numNotesDiscs = ((Note) line).styleParent.getDiscLines().size()
                                + ((Note) line).styleParent.getNotes().indexOf(line);
                        // add i- (discs + (numnotes + 1)) - style line
                        ((PaSales) sales.paBody).tblStyles.addRowSelectionInterval(i - numNotesDiscs - 1,
                                i - numNotesDiscs - 1);
                        // remove note line
                        ((PaSales) sales.paBody).tblStyles.removeRowSelectionInterval(i, i);
                    }
                }
            }

            // The selection is read again after the remapping, so the checks below see style lines
            // in place of discount and note rows.
            int[] rows = ((PaSales) sales.paBody).tblStyles.getSelectedRows();
            // An empty selection shows a message and returns without calling setFocus.
            if (rows.length == 0)
            {
                DlgMessage.showMessage(sales, StoreParams.res.getString("You_must_select_a"),
                    StoreParams.res.getString("No_rows_selected"), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // Check for gift vouchers amongst lines about to be returned
            if (sales.checkGiftVoucherLines(rows))
            {
                // Gift voucher lines are refused as a whole; no partial return is made.
                DlgMessage.showMessage(sales, StoreParams.res.getString("cannot_return_vouchers"),
                    StoreParams.res.getString("Error"), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // Check for return lines amongst lines about to be returned
            if (sales.checkReturnLines(rows))
            {
                // Lines that are already returns are refused too, again without calling setFocus.
                DlgMessage.showMessage(sales, StoreParams.res.getString("cannot_return_returns"),
                    StoreParams.res.getString("Error"), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // Only a selection that passed all three checks reaches returnGoods.
            sales.returnGoods(rows);
        }
        sales.setFocus();
    }

    /**
     * Sets the buttons for the given transaction type
     * 
     * @param tr_type
     */
    void setButtons(int tr_type)
    {
        // Each branch sets a fixed button state for one or two transaction type codes. Any other
        // code leaves every button as it was. Every branch shows the coupon controls again
        // according to couponsEnabled.
        if (tr_type == 239)
        {
            bSpecialOrder.setText(StoreParams.res.getString("F5_SpecialOrders"));
            bSpecialOrder.setMessage(StatusBar.status_SpecialOrderSearch);
            bSpecialOrder.setEnabled(true);
            bCancelLayBy.setVisible(false);
            bReturn.setVisible(true);
            bLayBy.setVisible(sParams.bUsingLaybys);
            bLayBy.setEnabled(true);
            bHold.setVisible(true);
            bHold.setEnabled(true);
            // Reserve visibility depends on Settings.isScreenEnabled(11) in this branch only; the
            // other branches just disable it.
            bReserve.setVisible(Settings.isScreenEnabled(11));
            bReserve.setEnabled(true);
            bPerson.setVisible(true);
            bPerson.setEnabled(true);
            lCoupon.setVisible(this.couponsEnabled);
            bCoupon.setVisible(this.couponsEnabled);
            ((PaSales) sales.paBody).pOSBalance.setVisible(false);
        }
        else if (tr_type == 242 || tr_type == 241)
        {
            // For types 242 and 241, special order is reset to search mode but disabled, the layby
            // button gives way to cancel layby, and the balance panel is shown.
            bSpecialOrder.setText(StoreParams.res.getString("F5_SpecialOrders"));
            bSpecialOrder.setMessage(StatusBar.status_SpecialOrderSearch);
            bSpecialOrder.setEnabled(false);
            bCancelLayBy.setVisible(sParams.bUsingLaybys);
            bLayBy.setVisible(false);
            bLayBy.setEnabled(true);
            bHold.setEnabled(false);
            bReserve.setEnabled(false);
            bPerson.setEnabled(false);
            lCoupon.setVisible(this.couponsEnabled);
            bCoupon.setVisible(this.couponsEnabled);
            ((PaSales) sales.paBody).pOSBalance.setVisible(true);
            // Return is enabled only when sales.lbsoComplete is set.
            if (sales.lbsoComplete)
                bReturn.setEnabled(true);
            else
                bReturn.setEnabled(false);
        }
        else if (tr_type == 245 || tr_type == 244)
        {
            // For types 245 and 244 the special order button is switched to cancel mode, and
            // bSpecialOrder_actionPerformed reads that label back to choose cancelSpecialOrder.
            bSpecialOrder.setText(StoreParams.res.getString("F5_CancelSpecialOrder"));
            bSpecialOrder.setMessage(StatusBar.status_SpecialOrderCancel);
            bSpecialOrder.setEnabled(true);
            bCancelLayBy.setVisible(false);
            // Return, hold, reserve and person are all disabled for these types.
            bReturn.setEnabled(false);
            
            bLayBy.setVisible(sParams.bUsingLaybys);
            bLayBy.setEnabled(false);
            bHold.setEnabled(false);
            bReserve.setEnabled(false);
            bPerson.setEnabled(false);
            lCoupon.setVisible(this.couponsEnabled);
            bCoupon.setVisible(this.couponsEnabled);
            ((PaSales) sales.paBody).pOSBalance.setVisible(true);
        }
        else if (tr_type == 714)
        {
            // Types 714 and 715 set the same state except bPerson, which is enabled only for 714.
            bCustOrder.setEnabled(true);
            bReturn.setEnabled(false);
            bHold.setEnabled(false);
            bPerson.setEnabled(true);
            lCoupon.setVisible(this.couponsEnabled);
            bCoupon.setVisible(this.couponsEnabled);
            ((PaSales) sales.paBody).pOSBalance.setVisible(true);
        }
        else if (tr_type == 715)
        {
            // Like 714, except that the person button is disabled.
            bCustOrder.setEnabled(true);
            bReturn.setEnabled(false);
            bHold.setEnabled(false);
            bPerson.setEnabled(false);
            lCoupon.setVisible(this.couponsEnabled);
            bCoupon.setVisible(this.couponsEnabled);
            ((PaSales) sales.paBody).pOSBalance.setVisible(true);
        }
    }

    /**
     * Hands hold and recall to sales.HoldRecall after the login check.
     */
    void bHold_actionPerformed(ActionEvent e)
    {
        if (sales.isLoggedIn(true))
            sales.HoldRecall();
        sales.setFocus();
    }

    /**
     * Chooses between attaching a new person and changing the person on the existing transaction.
     */
    void bPerson_actionPerformed(ActionEvent e)
    {
        if (sales.isLoggedIn(true))
        {
            
            // A new attach is used for a recalled sale with an invalid person, a returning sale, a
            // missing transRoot, or a missing or empty vhidx attribute. The null checks are
            // ordered so getAttributeValue is never called on a null transRoot.
            if ((sales.isRecallSale() && !sales.isPersonValid()) || sales.isReturningSale() || sales.transRoot == null 
                    || sales.transRoot.getAttributeValue("vhidx") == null || sales.transRoot.getAttributeValue("vhidx").isEmpty()) {
                // Attaches with an empty string and false.
                sales.attachPerson("", false);
            } else {
                // Reached only when transRoot exists and has a non-empty vhidx, on a sale that is
                // neither returning nor a recall with an invalid person.
                sales.changePersonOnExistingTransaction();
            }
        }
        
        sales.setFocus();
    }

    /**
     * Runs sales.reserveStk() at most once at a time. A press while reserveExecuting is true only
     * moves focus.
     */
    void bReserve_actionPerformed(ActionEvent e)
    {
        if (sales.isLoggedIn(true) && !reserveExecuting)
        {
            try
            {
                // The flag and the disabled button are set before the call and cleared in finally,
                // so an exception from reserveStk does not leave reserve locked.
                reserveExecuting = true;
                bReserve.setEnabled(false);
                sales.reserveStk();
            }
            finally
            {
                reserveExecuting = false;
                bReserve.setEnabled(true);
            }
        }
        sales.setFocus();
    }

    void bHistory_actionPerformed(ActionEvent e)
    {
        if (sales.isLoggedIn(true))
        {
            // show the past history
            ((PaSales) sales.paBody).history();
        }
        sales.setFocus();
    }
    /**
     * Picks line-by-line or whole-sale rep change from sParams.bAllowSalesRepByLine.
     */
    void bChangeSalesRep_actionPerformed(ActionEvent e)
    {
        if (sales.isLoggedIn(true))
        {
            // only show line by line change sales rep if toggled
            if (sParams.bAllowSalesRepByLine)
                ((PaSales) sales.paBody).changeSalesRep();
            else
                sales.changeSalesRep();
        }
        sales.setFocus();
    }

    /**
     * Refreshes the PaSales body with false after the login check.
     */
    void bRefresh_actionPerformed(ActionEvent e)
    {
    	if (sales.isLoggedIn(true)) 
    	{
            ((PaSales) sales.paBody).refresh(false);
        }
        sales.setFocus();
    }

    /**
     * Runs kit entry for the matching frame type; any frame type other than 10 or 12 does nothing
     * but return focus.
     */
    void bKit_actionPerformed(ActionEvent e)
    {
    	if (sales.isLoggedIn(true))
    	{
    		if (sales.frameType == 10)
    		{
    			sales.kitEntryDebtor();
    		}
    		else if (sales.frameType == 12)
    		{
    			sales.kitEntryCustOrder();
    		}
    	}
    	sales.setFocus();
    }

    // Debtor account search
    void bAccountSearch_actionPerformed(ActionEvent e)
    {
        // Opens the search through sales.secSearch with 556, an empty string and false, after the
        // login check.
        if (sales.isLoggedIn(true)) sales.secSearch(556, "", false);
        sales.setFocus();
    }

    /**
     * Opens DlgApplyCoupon with the current coupon code and stores the result only when it is
     * accepted and differs from the current one.
     */
    void bCoupon_actionPerformed(ActionEvent e)
    {
        if (sales.isLoggedIn(true))
        {
        DlgApplyCoupon couponDlg = new DlgApplyCoupon(sales, sales.getCouponCode());
        
        couponDlg.setVisible(true);
        
        // The comparison trims the entered code and ignores case, so re-entering the same code
        // with other spacing or case changes nothing. A null current code always counts as
        // different.
        if (couponDlg.getAccepted() && !couponDlg.getCode().trim()
                .equalsIgnoreCase(sales.getCouponCode()))
        {
            // The code is stored as returned by getCode(), not in the trimmed form used for the
            // comparison.
            sales.setCouponCode(couponDlg.getCode());
        }
        }
            sales.setFocus();
    }
    /**
     * The search button is disabled while searchCustOrders() runs and re-enabled only if it
     * returns normally.
     */
    void bCustOrder_actionPerformed(ActionEvent e)
    {
        if (sales.isLoggedIn(true))
        {
            bCustOrder.setEnabled(false);
            ((PaSales) sales.paBody).searchCustOrders();
            bCustOrder.setEnabled(true);
        }
        sales.setFocus();
    }
    
    /**
     * Cancels what remains of the customer order, with the button disabled during the call.
     */
    void bCancelCustOrder_actionPerformed(ActionEvent e) {
        if (sales.isLoggedIn(true))
        {
            bCancelCustOrder.setEnabled(false);
            ((PaSales) sales.paBody).custOrderCancelRemaining();
            
            bCancelCustOrder.setEnabled(true);
        }
        sales.setFocus();
    }
    /**
     * Prints the pick list, with the button disabled during the call.
     */
    void bPrintPickList_actionPerformed(ActionEvent e)
    {
        if (sales.isLoggedIn(true))
        {
            bPrintPickList.setEnabled(false);
            ((PaSales) sales.paBody).printCustOrderPickList();
            bPrintPickList.setEnabled(true);
        }
        sales.setFocus();
    }
    /**
     * Reassigns the despatch location. The finally block re-enables the button even if the call
     * throws, which also enables it after its initial disabled state.
     */
    void bReassignOrder_actionPerformed(ActionEvent e)
    {
        if (sales.isLoggedIn(true))
        {
            bReassignOrder.setEnabled(false);
            try
            {
                sales.reassignDespatchLocation();
            }
            finally
            {
                bReassignOrder.setEnabled(true);
            }
        }
        sales.setFocus();
    }
    /**
     * Reprints labels on the PaSales body, with the button re-enabled in finally like reassign.
     */
    void bReprintLabels_actionPerformed(ActionEvent e)
    {
        if (sales.isLoggedIn(true))
        {
            bReprintLabels.setEnabled(false);
            try
            {
                ((PaSales) sales.paBody).reprintLabels();
            }
            finally
            {
                bReprintLabels.setEnabled(true);
            }
        }
        sales.setFocus();
    }
    
    /**
     * Toggles the self fit flag in the sales object
     */
    void bSelfFit_actionPerformed(ActionEvent e)
    {
        // Any selfFit value other than 1, not only 0, switches to 1. The icon follows the new
        // value, and no login check is made.
        if (sales.selfFit == 1)
        {
            sales.selfFit = 0;
            this.bSelfFit.setIcon(this.imgUnchecked);
        }
        else
        {
            sales.selfFit = 1;
            this.bSelfFit.setIcon(this.imgChecked);
        }
        
        sales.setFocus();
    }
    
    /**
     * Association by line button pressed
     */
    void bAssociation_actionPerformed(ActionEvent e)
    {
        if (sales.isLoggedIn(true))
            ((PaSales) sales.paBody).changeAssoc();
        sales.setFocus();
    }

    /**
     * Sets the self fit value
     */
    public void setSelfFit(long selffit)
    {
    	// Stores the value as given; only exactly 1 shows the checked icon, and every other value
    	// shows unchecked.
    	sales.selfFit = selffit;
        if (sales.selfFit == 1)
        {
            this.bSelfFit.setIcon(this.imgChecked);
        }
        else
        {
            this.bSelfFit.setIcon(this.imgUnchecked);
        }
    }
    // Change button text depending on whether a person is attached
    public void changeAttachPersonButton(boolean changeMode) {
        // Changes only the label text; the click handler makes its own choice between attaching
        // and changing.
        if (changeMode) {
            bPerson.setText(StoreParams.res.getString("AltC_Change_Person"));
        } else {
            bPerson.setText(StoreParams.res.getString("AltC"));
        }
    }
}
