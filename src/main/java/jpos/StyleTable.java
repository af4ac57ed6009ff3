/*
 * Shows and edits the lines of a transaction (style lines, discount lines and notes held in a
 * StyleTableModel) as a Swing table whose column layout, editors and behaviour depend on the
 * parent frame's frameType. A model listener wraps every change in beginUpdate/endUpdate, and only
 * when the outermost pair closes does endUpdate refresh the rewards-return amount, run the
 * promotion engine and then the external tax lookup; bulk operations such as delLines and populate
 * hold an update open so that work runs once at their end. Lines enter through addEAN (with
 * voucher, card-fee and gift-only handling), addSku and populate, which rebuilds lines from a
 * transaction XML element, and discounts are grouped into MultiLineDisc objects kept in the discs
 * vector. Totals and quantities are summed row by row from the model, and the db_ methods write
 * the rows to the database. Columns are shown or hidden by setting their minimum, preferred and
 * maximum widths to fixed sizes or to zero.
 */
package jpos;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import jpos.Promotions.PromotionUtils;
import jpos.associations.Association;
import jpos.cardfee.CardFee;
import jpos.cardfee.CardFeeUtils;
import jpos.rewards.Gift;
import jpos.rewards.RewardsUtils;
import jpos.searchfields.HintTextField;
import jpos.taxlookup.ITaxLookup;
import jpos.taxlookup.TaxLookupDeliveryInfo;
import jpos.taxlookup.TaxLookupFactory;
import jpos.taxlookup.TaxLookupPerson;
import jpos.ui.Colours;
import jpos.voucher.BaseVoucher;
import jpos.voucher.DlgPhysicalDigital;
import jpos.voucher.DlgVoucherIssue;
import jpos.voucher.IVoucherGateway;
import jpos.voucher.Voucher;
import jpos.voucher.VoucherGatewayManager;
import jpos.voucher.VoucherIssueAdapter;
import jpos.voucher.VoucherUtils;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Column indices are fixed per frame type and mean different things in different layouts: the
 * price column, for example, is 9 in frame type 1, 7 in frame type 10 and 11 in frame type 12, as
 * setPriceDets and removeTax show, so any index change must be made in every method that names it.
 */
public class StyleTable extends PosTable
{
    /**
     * Pixel limits for quantity columns, applied by setQtyColumnWidth in maximum, preferred,
     * minimum order after the column has first been zeroed.
     */
    private static final int MIN_WIDTH_QTY = 70;
    private static final int PREF_WIDTH_QTY = 90;
    private static final int MAX_WIDTH_QTY = 130;
    /**
     * Limits for the columns setReturnQtyColumnWidth sizes (columns 7 and 8 in the sales layouts);
     * wider than plain quantity columns.
     */
    private static final int MIN_WIDTH_RET_QTY = 130;
    private static final int PREF_WIDTH_RET_QTY = 140;
    private static final int MAX_WIDTH_RET_QTY = 150;
    /**
     * Limits for the column setSalesRepColumnWidth sizes, column 5 in frame types 1, 10 and 12.
     */
    private static final int MIN_WIDTH_SALESREP = 130;
    private static final int PREF_WIDTH_SALESREP = 140;
    private static final int MAX_WIDTH_SALESREP = 150;
    /**
     * Minimum, preferred and maximum are all 25, so once shown the column setLinkColumnWidth sizes
     * (column 0) cannot be resized by the user.
     */
    private static final int MIN_WIDTH_LINK = 25;
    private static final int PREF_WIDTH_LINK = 25;
    private static final int MAX_WIDTH_LINK = 25;
    /**
     * Limits for money columns; setCurrencyColumnWidth and setPriceColumnWidthAfterRemovingTax
     * both use the minimum and maximum.
     */
    private static final int MIN_WIDTH_CURR = 70;
    private static final int PREF_WIDTH_CURR = 90;
    private static final int MAX_WIDTH_CURR = 150;
    /**
     * Preferred width given to the price column once removeTax retitles it; clear puts it back to
     * PREF_WIDTH_CURR.
     */
    private static final int PRICE_WIDTH_AFTER_REMOVING_TAX = 110;

    /**
     * Each MultiLineDisc currently applied in this table. setDisc and addDisc add to it; delLines,
     * deleteLoyaltiesAndPromos, deleteAllDiscounts and removeAllLoyaltyDiscounts take from it;
     * clear empties it; canAddLoyaltyDisc and setDisc search it to refuse or merge discounts.
     */
    private Vector<MultiLineDisc> discs = new Vector<MultiLineDisc>();

    /**
     * The same object passed to setModel in jbInit; when the constructor receives null, jbInit
     * builds a fresh StyleTableModel, so after construction this is never null unless jbInit threw
     * before reaching that point.
     */
    public StyleTableModel model;
    /**
     * Search text field used inside searchEd; F12 triggers its search.
     */
    private HintTextField searchField;
    private DefaultCellEditor searchEd;
    /**
     * Parent window cast to PosFrame in the constructor; its frameType picks the column layout and
     * gates most behaviour below, and several methods further cast it to FrSales.
     */
    protected PosFrame frParent;
    /**
     * Set by removeTax and cleared by clear, which then restores the price header text and width;
     * guards removeTax against stripping tax twice.
     */
    private boolean taxRemoved = false;
    /**
     * Set by populate when a loaded style element carries pos_vshidx; while it is true, populate
     * calls setLoadFromHOFlag(true) on each style line it loads, and nothing in this class sets it
     * back to false.
     */
    private boolean loadedFromHO = false;

    /**
     * Note types read in jbInit; showStyleNotes does nothing while this is empty, and notes whose
     * type is not here are dropped by Note.createNote returning null.
     */
    private Vector<NoteType> styleNoteTypes = new Vector<NoteType>();
    /**
     * Note types for notes attached to individual lines, used by populate when reading note
     * elements and by setNotes for the notes dialog; setNotes does nothing while it is empty.
     */
    private Vector<NoteType> detailNoteTypes = new Vector<NoteType>();

    /**
     * Nesting depth of beginUpdate/endUpdate pairs; endUpdate does its promotion and tax work only
     * when closing depth 1.
     */
    private int lockUpdate = 0;

    /**
     * One-shot price for the next voucher line added by addEAN in frame type 1 when the
     * refund-amount voucher setting applies; addEAN uses it in place of the amount due and resets
     * it to 0.
     */
    private double returnVoucherAmount = 0;

    /**
     * Returns the depth before the increment: the first call returns 0 and leaves lockUpdate at 1.
     * Each call must be matched by an endUpdate, normally in a finally block as delLines and
     * populate do, or promotions and tax lookup stop running.
     */
    public int beginUpdate()
    {
        return lockUpdate ++;
    }

    // Promotions and tax lookup are only re-run when the outermost update ends
    public int endUpdate()
    {
        // An endUpdate with no matching beginUpdate is logged and the count forced to 1, so this
        // call still does the outermost work and leaves the counter at 0 instead of going
        // negative.
        if (lockUpdate == 0)
        {
            PosUtils.logError(new Exception("StyleTable: Update count below 0"));
            lockUpdate = 1;
        }
        // Depth 1 means the outermost update is closing. lockUpdate is still 1 while the work
        // below runs, so any table events it fires open nested pairs at depth 2 and do not start
        // this work again.
        if (lockUpdate == 1)
        {
            if (frParent instanceof FrSales)
            {
                FrSales frSales = (FrSales) frParent;
                // For sales frames that return rewards, the returned rewards total is pushed to
                // the attached loyalty cards before promotions run; Math.max keeps it
                // non-negative, so a total of -3.50 is sent as 0.
                if (frSales.shouldReturnRewards())
                {
                    double rewardsReturned = this.getReturnedRewardsTotal();
                    frSales.attachedLoyaltyCards
                               .setRewardsReturnAmount(Math.max(rewardsReturned, 0));
                }
            }
            // Promotions run before the tax lookup so the lookup works on the lines and discounts
            // the promotion engine leaves; false stops the tax lookup from logging.
            processPromotions();
            externalTaxLookup(false);
        }
        // Returns the depth before the decrement, so the outermost call returns 1 and leaves
        // lockUpdate at 0.
        return lockUpdate --;
    }

    /**
     * Runs once when the class is loaded, so the discount engine is prepared before any table is
     * built or any promotion is processed.
     */
    static
    {
        PromotionUtils.preInitialiseDiscountEngine();
    }

    /**
     * Exceptions from jbInit are logged and swallowed, so a table can be returned with only part
     * of its columns, editors or model set up.
     */
    public StyleTable(PosFrame pFrame, StyleTableModel pmodel)
    {
        super(pFrame, pmodel);

        // The parent window must be a PosFrame; anything else fails this cast with a
        // ClassCastException before jbInit runs.
        frParent = (PosFrame)getParentWindow();

        try
        {
            jbInit(pmodel);
        }
        catch(Exception e)
        {
            PosUtils.logError(e);
        }
    }

    private void jbInit(StyleTableModel pmodel) throws Exception
    {
        // The search field's cache query is limited by an extra SQL filter to warehouses of type W
        // or the warehouse whose index is this store's index, inserted as a number into the filter
        // text.
        searchField = new HintTextField(SP.getRS("Search_F12"));
        searchField.setCache(sParams.cacher, 701, "", "", "AND (W.\"TYPE\" = 'W' " +
                "OR W.WIDX = " + sParams.getStoreIdx() + ") ", false);
        searchField.setSearchKey(KeyEvent.VK_F12);
        // With this on, the search shows its results even when only one matches instead of taking
        // it directly.
        searchField.setShowSearchForOneResult(true);
        // Every selection change refreshes the product image shown by the parent frame for the
        // newly selected row.
        this.getSelectionModel().addListSelectionListener
        (
            new
                    ListSelectionListener()
            {

                public void valueChanged(ListSelectionEvent e)
                {
                    RefreshImage();
                }
            }
        );

        // One click starts editing; this editor becomes the default for every String column and is
        // also set on column 14 in frame type 1.
        searchEd = new DefaultCellEditor(searchField);
        searchEd.setClickCountToStart(1);

        setDefaultEditor(String.class, searchEd);

        // Both note-type lists must be filled here, before any line is added, because
        // showStyleNotes, populate and setNotes rely on them.
        NoteType.readNoteTypes(styleNoteTypes, 99, 0, sParams);
        NoteType.readNoteTypes(detailNoteTypes, 315, 0, sParams);

        // The caller's model is kept when given so the table shares it with other code; a null one
        // is replaced by a new model built from the parent frame and store params.
        model = pmodel;
        if (model == null)
        {
            model = new StyleTableModel(frParent, sParams);
        }
        setModel(model);

        // Each model event runs checkUpdate inside its own update pair, so a single edit made
        // outside any open update ends with promotions and tax lookup; events fired while delLines
        // or populate hold an update open are handled at depth 2 and leave that work to the outer
        // endUpdate.
        addTableModelListener
        (
            new
                    TableModelListener()
            {
                public void tableChanged(TableModelEvent e)
                {
                    try
                    {
                        beginUpdate();
                        checkUpdate(e);
                    }
                    finally
                    {
                        endUpdate();
                    }
                }
            }
        );

        // Each case sets widths for the leading text columns, then sizes quantity and currency
        // columns, assigns editors, header alignment and number formats; frame types not listed
        // keep the column setup PosTable gives them.
        switch(frParent.frameType)
        {
            // Frame type 1 sales layout: the show/hide helpers decide columns 0 (link), 5 (sales
            // rep), 7 and 8 (return quantities) and 10 and 11 (extended tax); 6 holds quantity, 9
            // price, 13 receives updates when discounts change, 14 and 15 are hidden until
            // showDelToCol or showCostCol show them.
            case 1:
                columnModel.getColumn(1).setPreferredWidth(200);
                columnModel.getColumn(1).setMinWidth(95);
                columnModel.getColumn(1).setMaxWidth(300);
                columnModel.getColumn(2).setPreferredWidth(400);
                columnModel.getColumn(2).setMinWidth(130);
                columnModel.getColumn(2).setMaxWidth(700);
                columnModel.getColumn(3).setPreferredWidth(200);
                columnModel.getColumn(3).setMinWidth(75);
                columnModel.getColumn(3).setMaxWidth(400);
                columnModel.getColumn(4).setPreferredWidth(200);
                columnModel.getColumn(4).setMinWidth(75);
                columnModel.getColumn(4).setMaxWidth(200);

                // The show/hide helpers run after the fixed widths, so the zero widths they set
                // for hidden columns are the ones that stay.
                setQtyColumnWidth(6);
                setCurrencyColumnWidth(9);
                showOrHideRefundQtyColumns();
                showOrHideSalesRepColumns();
                showOrHideLinkColumns();
                showOrHideExtendedTaxColumns();

                setCurrencyColumnWidth(12);
                setCurrencyColumnWidth(13);

                // Column 2 takes the plain string editor here rather than the search editor set as
                // default for String columns.
                columnModel.getColumn(2).setCellEditor(stringEd);
                columnModel.getColumn(6).setCellEditor(qtyEd);
                columnModel.getColumn(9).setCellEditor(currEd);
                columnModel.getColumn(10).setCellEditor(extendedTaxEd);
                columnModel.getColumn(11).setCellEditor(currEd);

                // Column 14 is given the search editor even though showDelToCol(false) below hides
                // it until a line needs it.
                columnModel.getColumn(14).setCellEditor(searchEd);
                columnModel.getColumn(15).setCellEditor(currEd);

                columnModel.getColumn(5).setHeaderRenderer(headerCenterRen);
                columnModel.getColumn(0).setHeaderRenderer(headerCenterRen);
                columnModel.getColumn(1).setHeaderRenderer(headerLeftRen);
                columnModel.getColumn(2).setHeaderRenderer(headerLeftRen);
                columnModel.getColumn(3).setHeaderRenderer(headerLeftRen);
                columnModel.getColumn(4).setHeaderRenderer(headerCenterRen);
                columnModel.getColumn(6).setHeaderRenderer(headerCenterRen);
                columnModel.getColumn(8).setHeaderRenderer(headerCenterRen);
                columnModel.getColumn(7).setHeaderRenderer(headerCenterRen);
                columnModel.getColumn(9).setHeaderRenderer(headerRightRen);
                columnModel.getColumn(10).setHeaderRenderer(headerRightRen);
                columnModel.getColumn(11).setHeaderRenderer(headerRightRen);
                columnModel.getColumn(12).setHeaderRenderer(headerRightRen);
                columnModel.getColumn(13).setHeaderRenderer(headerRightRen);
                columnModel.getColumn(14).setHeaderRenderer(headerLeftRen);
                columnModel.getColumn(15).setHeaderRenderer(headerRightRen);

                // Cost and delivery columns start hidden; checkShowSpecialOrderCols shows them
                // when a line needs a cost change or a purchase order.
                showCostCol(false);
                showDelToCol(false);

                renderer.setColumnFormat(4, null, 0);
                renderer.setColumnFormat(6, StoreParams.qtyFormat, 0);
                renderer.setColumnFormat(8, StoreParams.qtyFormat, 0);
                renderer.setColumnFormat(7, StoreParams.qtyFormat, 0);
                renderer.setColumnFormat(9, sParams.currFormat, 4);
                renderer.setColumnFormat(10, StoreParams.extendedTaxFormat, 4);
                renderer.setColumnFormat(11, sParams.currFormat, 4);
                renderer.setColumnFormat(12, sParams.currFormat, 4);
                renderer.setColumnFormat(13, sParams.currFormat, 4);
                renderer.setColumnFormat(15, sParams.currFormat, 4);
                break;
            // Frame type 2 layout: quantity columns 4 and 5 are sized, only 5 is editable, and
            // showTrOutReqCol(false) at the end hides column 4 and tells the model the
            // transfer-request view is off.
            case 2:
                columnModel.getColumn(0).setPreferredWidth(200);
                columnModel.getColumn(0).setMinWidth(95);
                columnModel.getColumn(0).setMaxWidth(300);
                columnModel.getColumn(1).setPreferredWidth(400);
                columnModel.getColumn(1).setMinWidth(130);
                columnModel.getColumn(1).setMaxWidth(700);
                columnModel.getColumn(2).setPreferredWidth(200);
                columnModel.getColumn(2).setMinWidth(75);
                columnModel.getColumn(2).setMaxWidth(400);
                columnModel.getColumn(3).setPreferredWidth(200);
                columnModel.getColumn(3).setMinWidth(75);
                columnModel.getColumn(3).setMaxWidth(200);

                setQtyColumnWidth(4);
                setQtyColumnWidth(5);

                columnModel.getColumn(1).setCellEditor(stringEd);
                columnModel.getColumn(5).setCellEditor(qtyEd);

                columnModel.getColumn(0).setHeaderRenderer(headerLeftRen);
                columnModel.getColumn(1).setHeaderRenderer(headerLeftRen);
                columnModel.getColumn(2).setHeaderRenderer(headerLeftRen);
                columnModel.getColumn(3).setHeaderRenderer(headerCenterRen);
                columnModel.getColumn(4).setHeaderRenderer(headerCenterRen);
                columnModel.getColumn(5).setHeaderRenderer(headerRightRen);

                renderer.setColumnFormat(3, null, 0);
                renderer.setColumnFormat(4, StoreParams.qtyFormat, 0);
                renderer.setColumnFormat(5, StoreParams.qtyFormat, 0);

                showTrOutReqCol(false);
                break;
            // Frame type 3 layout with three quantity columns 4 to 6; only column 6 is editable,
            // and the renderer's print-zero option is turned on for this layout.
            case 3:
                columnModel.getColumn(0).setPreferredWidth(200);
                columnModel.getColumn(0).setMinWidth(95);
                columnModel.getColumn(0).setMaxWidth(300);
                columnModel.getColumn(1).setPreferredWidth(400);
                columnModel.getColumn(1).setMinWidth(130);
                columnModel.getColumn(1).setMaxWidth(700);
                columnModel.getColumn(2).setPreferredWidth(200);
                columnModel.getColumn(2).setMinWidth(75);
                columnModel.getColumn(2).setMaxWidth(400);
                columnModel.getColumn(3).setPreferredWidth(200);
                columnModel.getColumn(3).setMinWidth(75);
                columnModel.getColumn(3).setMaxWidth(200);

                setQtyColumnWidth(4);
                setQtyColumnWidth(5);
                setQtyColumnWidth(6);

                columnModel.getColumn(1).setCellEditor(stringEd);
                columnModel.getColumn(6).setCellEditor(qtyEd);

                columnModel.getColumn(0).setHeaderRenderer(headerLeftRen);
                columnModel.getColumn(1).setHeaderRenderer(headerLeftRen);
                columnModel.getColumn(2).setHeaderRenderer(headerLeftRen);
                columnModel.getColumn(3).setHeaderRenderer(headerCenterRen);
                columnModel.getColumn(4).setHeaderRenderer(headerCenterRen);
                columnModel.getColumn(5).setHeaderRenderer(headerCenterRen);
                columnModel.getColumn(6).setHeaderRenderer(headerCenterRen);

                renderer.setPrintZero(true);

                renderer.setColumnFormat(3, null, 0);
                renderer.setColumnFormat(4, StoreParams.qtyFormat, 0);
                renderer.setColumnFormat(5, StoreParams.qtyFormat, 0);
                renderer.setColumnFormat(6, StoreParams.qtyFormat, 0);
                break;
            // Frame type 5 layout: wider limits on column 0 and a single editable quantity column
            // 5; no string editor is assigned here.
            case 5:
                columnModel.getColumn(0).setPreferredWidth(200);
                columnModel.getColumn(0).setMinWidth(95);
                columnModel.getColumn(0).setMaxWidth(700);
                columnModel.getColumn(1).setPreferredWidth(100);
                columnModel.getColumn(1).setMinWidth(100);
                columnModel.getColumn(1).setMaxWidth(300);
                columnModel.getColumn(2).setPreferredWidth(400);
                columnModel.getColumn(2).setMinWidth(100);
                columnModel.getColumn(2).setMaxWidth(700);
                columnModel.getColumn(3).setPreferredWidth(200);
                columnModel.getColumn(3).setMinWidth(75);
                columnModel.getColumn(3).setMaxWidth(400);
                columnModel.getColumn(4).setPreferredWidth(200);
                columnModel.getColumn(4).setMinWidth(75);
                columnModel.getColumn(4).setMaxWidth(200);

                setQtyColumnWidth(5);

                columnModel.getColumn(5).setCellEditor(qtyEd);

                columnModel.getColumn(0).setHeaderRenderer(headerLeftRen);
                columnModel.getColumn(1).setHeaderRenderer(headerLeftRen);
                columnModel.getColumn(2).setHeaderRenderer(headerLeftRen);
                columnModel.getColumn(3).setHeaderRenderer(headerLeftRen);
                columnModel.getColumn(4).setHeaderRenderer(headerCenterRen);
                columnModel.getColumn(5).setHeaderRenderer(headerCenterRen);

                renderer.setPrintZero(true);
                renderer.setColumnFormat(5, StoreParams.qtyFormat, 0);
                break;
            // Frame type 9 layout: one quantity column 4, which is also the editable one.
            case 9:
                columnModel.getColumn(0).setPreferredWidth(200);
                columnModel.getColumn(0).setMinWidth(95);
                columnModel.getColumn(0).setMaxWidth(300);
                columnModel.getColumn(1).setPreferredWidth(400);
                columnModel.getColumn(1).setMinWidth(130);
                columnModel.getColumn(1).setMaxWidth(700);
                columnModel.getColumn(2).setPreferredWidth(200);
                columnModel.getColumn(2).setMinWidth(75);
                columnModel.getColumn(2).setMaxWidth(400);
                columnModel.getColumn(3).setPreferredWidth(200);
                columnModel.getColumn(3).setMinWidth(75);
                columnModel.getColumn(3).setMaxWidth(200);

                setQtyColumnWidth(4);
                columnModel.getColumn(1).setCellEditor(stringEd);
                columnModel.getColumn(4).setCellEditor(qtyEd);

                columnModel.getColumn(0).setHeaderRenderer(headerLeftRen);
                columnModel.getColumn(1).setHeaderRenderer(headerLeftRen);
                columnModel.getColumn(2).setHeaderRenderer(headerLeftRen);
                columnModel.getColumn(3).setHeaderRenderer(headerCenterRen);
                columnModel.getColumn(4).setHeaderRenderer(headerCenterRen);

                renderer.setColumnFormat(3, null, 0);
                renderer.setColumnFormat(4, StoreParams.qtyFormat, 0);
                break;
            // Frame type 10 layout: like frame type 1 without return-quantity or extended-tax
            // columns; price is column 7, and column 9 is the one refreshed when a discount
            // changes.
            case 10:
                columnModel.getColumn(1).setPreferredWidth(200);
                columnModel.getColumn(1).setMinWidth(95);
                columnModel.getColumn(1).setMaxWidth(300);
                columnModel.getColumn(2).setPreferredWidth(400);
                columnModel.getColumn(2).setMinWidth(130);
                columnModel.getColumn(2).setMaxWidth(700);
                columnModel.getColumn(3).setPreferredWidth(200);
                columnModel.getColumn(3).setMinWidth(75);
                columnModel.getColumn(3).setMaxWidth(400);
                columnModel.getColumn(4).setPreferredWidth(200);
                columnModel.getColumn(4).setMinWidth(75);
                columnModel.getColumn(4).setMaxWidth(200);

                setQtyColumnWidth(6);

                showOrHideSalesRepColumns();
                showOrHideLinkColumns();

                setCurrencyColumnWidth(7);
                setCurrencyColumnWidth(8);
                setCurrencyColumnWidth(9);

                columnModel.getColumn(2).setCellEditor(stringEd);
                columnModel.getColumn(6).setCellEditor(qtyEd);
                columnModel.getColumn(7).setCellEditor(currEd);

                columnModel.getColumn(5).setHeaderRenderer(headerCenterRen);
                columnModel.getColumn(0).setHeaderRenderer(headerCenterRen);
                columnModel.getColumn(1).setHeaderRenderer(headerLeftRen);
                columnModel.getColumn(2).setHeaderRenderer(headerLeftRen);
                columnModel.getColumn(3).setHeaderRenderer(headerLeftRen);

                columnModel.getColumn(4).setHeaderRenderer(headerCenterRen);
                columnModel.getColumn(6).setHeaderRenderer(headerCenterRen);
                columnModel.getColumn(7).setHeaderRenderer(headerRightRen);

                columnModel.getColumn(8).setHeaderRenderer(headerRightRen);
                columnModel.getColumn(9).setHeaderRenderer(headerRightRen);

                renderer.setColumnFormat(4, null, 0);
                renderer.setColumnFormat(6, StoreParams.qtyFormat, 0);
                renderer.setColumnFormat(7, sParams.currFormat, 4);
                renderer.setColumnFormat(8, sParams.currFormat, 4);
                renderer.setColumnFormat(9, sParams.currFormat, 4);
                break;
            // Frame type 12 layout: quantity columns 6, 8, 9 and 10 (10 hidden by
            // showPickupCol(false)), price 11, extended tax 12 and 13, and column 15 refreshed
            // when a discount changes.
            case 12:
                columnModel.getColumn(1).setPreferredWidth(200);
                columnModel.getColumn(1).setMinWidth(95);
                columnModel.getColumn(1).setMaxWidth(300);
                columnModel.getColumn(2).setPreferredWidth(400);
                columnModel.getColumn(2).setMinWidth(130);
                columnModel.getColumn(2).setMaxWidth(700);
                columnModel.getColumn(3).setPreferredWidth(200);
                columnModel.getColumn(3).setMinWidth(75);
                columnModel.getColumn(3).setMaxWidth(400);
                columnModel.getColumn(4).setPreferredWidth(200);
                columnModel.getColumn(4).setMinWidth(75);
                columnModel.getColumn(4).setMaxWidth(200);

                setQtyColumnWidth(6);
                setQtyColumnWidth(8);
                setQtyColumnWidth(9);
                showPickupCol(false);
                setCurrencyColumnWidth(11);
                showOrHideRefundQtyColumns();
                showOrHideSalesRepColumns();
                showOrHideLinkColumns();
                showOrHideExtendedTaxColumns();

                setCurrencyColumnWidth(14);
                setCurrencyColumnWidth(15);

                columnModel.getColumn(2).setCellEditor(stringEd);
                columnModel.getColumn(6).setCellEditor(qtyEd);
                columnModel.getColumn(8).setCellEditor(qtyEd);
                columnModel.getColumn(9).setCellEditor(qtyEd);
                columnModel.getColumn(10).setCellEditor(qtyEd);
                columnModel.getColumn(11).setCellEditor(currEd);
                columnModel.getColumn(12).setCellEditor(extendedTaxEd);
                columnModel.getColumn(13).setCellEditor(currEd);

                columnModel.getColumn(1).setHeaderRenderer(headerLeftRen);
                columnModel.getColumn(2).setHeaderRenderer(headerLeftRen);
                columnModel.getColumn(3).setHeaderRenderer(headerLeftRen);
                columnModel.getColumn(4).setHeaderRenderer(headerCenterRen);
                columnModel.getColumn(7).setHeaderRenderer(headerCenterRen);
                columnModel.getColumn(5).setHeaderRenderer(headerCenterRen);
                columnModel.getColumn(0).setHeaderRenderer(headerCenterRen);
                columnModel.getColumn(8).setHeaderRenderer(headerCenterRen);
                columnModel.getColumn(9).setHeaderRenderer(headerCenterRen);
                columnModel.getColumn(10).setHeaderRenderer(headerCenterRen);
                columnModel.getColumn(11).setHeaderRenderer(headerRightRen);
                columnModel.getColumn(12).setHeaderRenderer(headerRightRen);
                columnModel.getColumn(13).setHeaderRenderer(headerRightRen);
                columnModel.getColumn(14).setHeaderRenderer(headerRightRen);
                columnModel.getColumn(15).setHeaderRenderer(headerRightRen);

                renderer.setColumnFormat(4, null, 0);
                renderer.setColumnFormat(6, StoreParams.qtyFormat, 0);
                renderer.setColumnFormat(8, StoreParams.qtyFormat, 0);
                renderer.setColumnFormat(9, StoreParams.qtyFormat, 0);
                renderer.setColumnFormat(10, StoreParams.qtyFormat, 0);
                renderer.setColumnFormat(7, StoreParams.qtyFormat, 0);
                renderer.setColumnFormat(11, sParams.currFormat, 4);
                renderer.setColumnFormat(12, StoreParams.extendedTaxFormat, 4);
                renderer.setColumnFormat(13, sParams.currFormat, 4);
                renderer.setColumnFormat(14, sParams.currFormat, 4);
                renderer.setColumnFormat(15, sParams.currFormat, 4);
                break;
            default:
                break;
        }
        // With -1 every column is resized to fit the table, now that all limits for this layout
        // are in place.
        sizeColumnsToFit(-1);
    }

    /**
     * Chooses one of three states: extended tax off hides both rate and amount; on with tax lookup
     * shows only the amount (the lookup supplies it); on without lookup shows only the editable
     * rate. Frame type 12 uses columns 12 and 13, every other caller 10 and 11.
     */
    private void showOrHideExtendedTaxColumns()
    {
        int rateCol = 10;
        int amountCol = 11;

        if (frParent.frameType == 12)
        {
            rateCol = 12;
            amountCol = 13;
        }

        if (sParams.bUsingExtendedTax)
        {
            if (sParams.bUsingTaxLookup)
            {
                hideColumn(rateCol);
                setCurrencyColumnWidth(amountCol);
            }
            else
            {
                setCurrencyColumnWidth(rateCol);
                hideColumn(amountCol);
            }
        }
        else
        {
            hideColumn(rateCol);
            hideColumn(amountCol);
        }
    }

    public void setReturnVoucherAmount(double price)
    {
        returnVoucherAmount = price;
    }

    /**
     * Acts only for FrSales frames. Outside a returning sale it hides column 7 in frame type 12,
     * and columns 7 and 8 in frame types 1 and 10; in a returning sale both 7 and 8 get
     * return-quantity widths whatever the frame type.
     */
    public void showOrHideRefundQtyColumns()
    {
        if (frParent instanceof FrSales)
        {
            FrSales frSales = (FrSales) frParent;

            if (!frSales.isReturningSale())
            {
                if (frParent.frameType == 12)
                {
                    this.hideColumn(7);
                }
                if (frParent.frameType == 1 || frParent.frameType == 10)
                {
                    this.hideColumn(8);
                    this.hideColumn(7);
                }
            }
            else
            {
                this.setReturnQtyColumnWidth(7);
                this.setReturnQtyColumnWidth(8);
            }
        }
    }

    /**
     * Sizes or hides column 5 for FrSales frames of types 1, 10 and 12, depending on whether sales
     * reps may be set per line; other frames are left alone.
     */
    public void showOrHideSalesRepColumns()
    {
        if (frParent.sParams.bAllowSalesRepByLine)
        {
            if (frParent instanceof FrSales)
            {
                if (frParent.frameType == 12)
                {
                    this.setSalesRepColumnWidth(5);
                }

                if (frParent.frameType == 1)
                {
                    this.setSalesRepColumnWidth(5);
                }

                if (frParent.frameType == 10)
                {
                    this.setSalesRepColumnWidth(5);
                }
            }
        }
        else
        {
            if (frParent instanceof FrSales)
            {
                if (frParent.frameType == 12)
                {
                    this.hideColumn(5);
                }
                if (frParent.frameType == 1)
                {
                    this.hideColumn(5);
                }
                if (frParent.frameType == 10)
                {
                    this.hideColumn(5);
                }
            }
        }
    }

    /**
     * Same rule as showOrHideSalesRepColumns but for column 0, driven by whether associations may
     * be set per line.
     */
    public void showOrHideLinkColumns()
    {
        if (frParent.sParams.bAllowAssociationByLine)
        {
            if (frParent instanceof FrSales)
            {
                if (frParent.frameType == 12)
                {
                    this.setLinkColumnWidth(0);
                }

                if (frParent.frameType == 1)
                {
                    this.setLinkColumnWidth(0);
                }

                if (frParent.frameType == 10)
                {
                    this.setLinkColumnWidth(0);
                }
            }
        }
        else
        {
            if (frParent instanceof FrSales)
            {
                if (frParent.frameType == 12)
                {
                    this.hideColumn(0);
                }
                if (frParent.frameType == 1)
                {
                    this.hideColumn(0);
                }
                if (frParent.frameType == 10)
                {
                    this.hideColumn(0);
                }
            }
        }
    }

    /**
     * Shorthand that consolidates matching lines and shows the price.
     */
    public int addEAN(String EAN)
    {
        return addEAN(EAN, true, true);
    }

    public int addEAN(String EAN, boolean consolidate, boolean showPrice)
    {
        return addEAN(EAN, consolidate, showPrice, false);
    }

    /**
     * Returns the row of the added line, -1 when nothing was added (zero quantity or an unknown
     * barcode), or -2 when a line was added and then removed again by one of the checks below.
     */
    public int addEAN(String EAN, boolean consolidate, boolean showPrice, boolean isGiftVoucherCredNote)
    {
        // An optional quantity may follow the barcode after a comma
        double qty = 1;
        // Example: "ABC123,3" gives quantity 3 and barcode "ABC123"; "ABC123,-2" gives -2. Only
        // the first comma is used.
        if (EAN.indexOf(",") != -1)
        {
            qty = PosUtils.doubleValFormatted(EAN.substring(EAN.indexOf(",") + 1));
            EAN = EAN.substring(0, EAN.indexOf(","));
        }

        // A quantity of 0, including text after the comma that parses as 0, adds nothing.
        if (qty == 0)
        {
            return -1;
        }

        // The row count before adding lets the end of this method tell a newly appended row (index
        // above lastRow) from a scan merged into an existing line, so notes are shown only for
        // appended rows.
        int lastRow = model.getRowCount() - 1;
        int linenum = model.addEAN(this, EAN, qty, consolidate, showPrice);

        try
        {
            String voucherBarcode = null;
            // When the model does not recognise the barcode, the voucher gateway may map it to a
            // voucher SKU barcode; a non-null voucherBarcode later means the scanned text itself
            // is the voucher number.
            if (linenum <= -1)
            {
                voucherBarcode = VoucherGatewayManager.getInstance().getGatewayVoucherScanSkuBarcode(EAN);

                if (!StringUtils.isNullOrEmpty(voucherBarcode))
                {
                    linenum = model.addEAN(this, voucherBarcode, qty, consolidate, showPrice);
                }
            }

            // Checks below apply only when the row holds a StyleLine; discount lines and notes are
            // left as they are.
            if (linenum > -1 && model.getItemAt(linenum) instanceof StyleLine)
            {
                StyleLine newLine = (StyleLine) model.getItemAt(linenum);

                // Gift-only products are refused in frame types 1, 10 and 12: after the message
                // the line is deleted through delLine, which runs its own update pair.
                if (newLine.isGiftOnly() && (frParent.frameType == 1 || frParent.frameType == 10
                        || frParent.frameType == 12))
                {
                    DlgMessage.showMessage(frParent,
                                           MessageFormat
                                           .format(SP.getRS("Gift_Only_Message"),
                                                    "\n"),
                                           SP.getRS("Gift_Only_Title"),
                                           JOptionPane.
                                           INFORMATION_MESSAGE);
                    delLine(linenum, false, false);
                    linenum = -2;
                }

                else if (VoucherUtils.isVoucher(newLine.getSkuidx()))
                {
                    // Vouchers cannot be sold in frame types 10 and 12; each gets its own message
                    // before the line is removed.
                    if (frParent.frameType == 10
                            || frParent.frameType == 12)
                    {
                        DlgMessage.showMessage(frParent,
                                (frParent.frameType == 10) ?
                                        SP.getRS("no_giv_debtor") :
                                        SP.getRS("no_giv_cust_order"),
                                SP.getRS("Gift_Voucher"),
                                JOptionPane.INFORMATION_MESSAGE);
                        delLine(linenum, false, false);
                        linenum = -2;
                    }
                    else if (frParent.frameType == 1)
                    {
                        // Voucher numbers already on the table are collected before any dialog so
                        // the issue adapter can compare a new number against them.
                        Vector<String> vExistingVouchers = getAllVoucherNumbers();
                        // When the refund-amount setting is on and the sale is in credit with a
                        // zero-priced voucher, the voucher takes the credit as its price: a due of
                        // -45.00 becomes limitVoucherValue(45.00). A pending returnVoucherAmount
                        // replaces that and is then cleared.
                        if (SystemSettings.getInstance().getBoolean(
                                SystemSettings.SystemSetting.DEFAULT_VOUCHER_VALUE_TO_REFUND_AMOUNT))
                        {
                            double due = getDue();
                            if (due < 0 && newLine.getPrice() == 0)
                            {
                                newLine.getPriceBeforeUserChange();
                                double price = VoucherGatewayManager.getInstance().limitVoucherValue(Math.abs(due));

                                if (returnVoucherAmount != 0)
                                {
                                    price = returnVoucherAmount;
                                    returnVoucherAmount = 0;
                                }

                                newLine.setPrice(price);
                                model.fireTableCellUpdated(linenum, 1);
                            }
                        }

                        VoucherIssueAdapter voucherIssueAdapter = new VoucherIssueAdapter(frParent, vExistingVouchers);

                        // The voucher number comes from one of three places: the scanned text for
                        // a gateway scan, the next number of the credit-note gift voucher type, or
                        // an issue dialog. A next number of "0" means none was given, and the line
                        // is removed.
                        if (voucherBarcode != null)
                        {
                            voucherIssueAdapter.processNumber(EAN);
                        }
                        else if (VoucherUtils.usingCreditNoteGiftCards() && isGiftVoucherCredNote)
                        {
                            String vouchType = VoucherUtils.getCreditNoteGiftVoucherType();
                            String vouchNum = VoucherUtils.getNextVoucherNumber(vouchType).toString();
                            if(!"0".equals(vouchNum))
                            {
                                voucherIssueAdapter.processNumber(vouchNum);
                            }
                            else
                            {
                                model.delLine(linenum, frParent, false, false);
                                linenum = -2;
                            }
                        }
                        else
                        {
                            try
                            {
                                // The physical/digital chooser appears only when the gateway
                                // offers digital vouchers; when getting the gateway throws, the
                                // plain issue dialog is shown instead.
                                IVoucherGateway digGatewayCheck = VoucherGatewayManager.getInstance().getGateway();
                                if(digGatewayCheck.hasDigitalVouchers())
                                {
                                    DlgPhysicalDigital d = new DlgPhysicalDigital
                                            (frParent, SP.getRS("Issue_Voucher"), voucherIssueAdapter, true);
                                    d.setVisible(true);
                                    d.dispose();
                                }
                                else
                                {
                                    DlgVoucherIssue d = new DlgVoucherIssue(frParent, SP.getRS("Issue_Voucher"),voucherIssueAdapter);
                                    d.setVisible(true);
                                    d.dispose();
                                }
                            }
                            catch (Exception e)
                            {
                                DlgVoucherIssue d = new DlgVoucherIssue(frParent, SP.getRS("Issue_Voucher"),voucherIssueAdapter);
                                d.setVisible(true);
                                d.dispose();
                            }
                        }


                        // A dialog cancelled or closed without a number leaves a null or empty
                        // number, and the line is removed.
                        BaseVoucher voucher = voucherIssueAdapter.getBaseVoucher();
                        if (voucher == null || voucher.getNumber() == null || voucher.getNumber()
                                .equals(""))
                        {
                            model.delLine(linenum, frParent, false, false);
                            linenum = -2;
                        }
                        else
                        {
                            // A local Voucher stores its number with an expiry computed from its
                            // voucher type; any other BaseVoucher is a gateway voucher, handled in
                            // the else branch.
                            if(voucher instanceof Voucher)
                            {
                                newLine.setVoucher(voucher.getNumber(), ((Voucher) voucher).getVoucherType().calcExpirySold(), null, voucherIssueAdapter.IsDigital(), voucherIssueAdapter.GetRecipientEmail());
                                model.fireTableCellUpdated(linenum, 1);
                            }
                            else
                            {
                                try
                                {
                                    VoucherGatewayManager.getInstance().getGateway();

                                    // The gateway may cap the price: a line priced 600 with a cap
                                    // returning 500 is set to 500; an unchanged price is left
                                    // alone.
                                    double limitedPrice = VoucherGatewayManager.getInstance().limitVoucherValue(newLine.getPrice());

                                    if (limitedPrice != newLine.getPrice())
                                    {
                                        if (newLine.getPrice() == 0)
                                        {
                                            newLine.getPriceBeforeUserChange();
                                        }
                                        newLine.setPrice(limitedPrice);
                                    }

                                    if(voucherIssueAdapter.IsDigital())
                                    {
                                        newLine.setDigitalVoucherDetails(voucherIssueAdapter.GetRecipientFirstName(), voucherIssueAdapter.GetRecipientSurname(), voucherIssueAdapter.GetRecipientEmail(), voucherIssueAdapter.GetMessage());
                                    }

                                    newLine.setNewGatewayVoucherNum(voucher.getNumber());

                                    model.fireTableCellUpdated(linenum, 1);

                                }
                                catch (SQLException e)
                                {
                                    PosUtils.logError(e);
                                    model.delLine(linenum, frParent, false, false);
                                    linenum = -2;
                                }
                            }
                        }
                    }
                }
                else if (CardFeeUtils.isCardFee(newLine.getSkuidx()))
                {
                    if (processCardFee(newLine))
                    {
                        model.fireTableCellUpdated(linenum, 1);
                    }
                    else
                    {
                        model.delLine(linenum, frParent, false, false);
                        linenum = -2;
                    }
                }
                else
                {
                    // For ordinary lines in frame type 1 the customer display is told the SKU,
                    // price, whether this is a sale (quantity above 0) and the table's current
                    // total discount.
                    if (sParams.useDisplayDevice
                            && frParent.frameType == 1)
                    {
                        sParams.displayDevice
                                .productChange(newLine.getSkuidx(),
                                               newLine.getPrice(),
                                               qty > 0,
                                               getDisc());
                    }
                }
            }

            if (linenum > -1)
            {
                // Moves to the first editable cell of the kept line: editing is started, the cell
                // selected, then editing cancelled, so the cell is selected with no editor left
                // open.
                for (int col = 0; col < getColumnCount(); col ++)
                {
                    if (getModel().isCellEditable(linenum, col))
                    {
                        cellEdit(linenum, col);
                        changeSelection(linenum, col, false, false);
                        getCellEditor(linenum, col).cancelCellEditing();
                        break;
                    }
                }

                // Style notes are shown only in frame types 1, 10 and 12, and only for rows
                // appended by this scan.
                if (frParent.frameType == 1 || frParent.frameType == 10
                        || frParent.frameType == 12)
                {
                    if (linenum > lastRow)
                    {
                        showStyleNotes(linenum);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            PosUtils.logError(ex);
        }
        return linenum;
    }

    /**
     * Returns true to keep the card-fee line. Frame type 12 always refuses; frame types 1 and 10
     * need a fee chosen from a list; any other frame type keeps the line unchanged.
     */
    private boolean processCardFee(StyleLine newLine)
    {
        if (frParent.frameType == 12)
        {
            DlgMessage.showMessage(frParent, SP.getRS("no_card_fee_cust_order"),
                    SP.getRS("Card_Fee"), JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        else if (frParent.frameType == 1
                || frParent.frameType == 10)
        {
            // An empty fee list shows a message and falls through to return false, removing the
            // line.
            List<CardFee> cardFeesList = CardFeeUtils.getCardFees();
            if (cardFeesList.size() > 0)
            {
                Object[] cardFees = cardFeesList.toArray();
                // The first fee is preselected; a null result means the user cancelled, giving
                // false.
                Object cardFee = DlgList.showDialog(frParent,
                        SP.getRS("Select_Card_Fee"), SP.getRS("Card_Fee"),
                        cardFees, cardFees[0]);

                if (cardFee != null)
                {
                    double due = getDue();

                    newLine.getPriceBeforeUserChange();
                    // The fee is a percentage of the amount due: due 200.00 with a 1.5 percent fee
                    // gives 200.00 / 100 * 1.5 = 3.00.
                    newLine.setPrice(due / 100 * ((CardFee) cardFee).getFeePercent());
                    newLine.changeStyleDescription(MessageFormat.format(
                            SP.getRS("card_fee_style_desc"),
                            newLine.styledesc.trim(), cardFee.toString()));

                    return true;
                }
            }
            else
            {
                DlgMessage.showMessage(frParent,
                        SP.getRS("no_card_fees_message"),
                        SP.getRS("no_card_fees_title"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        }
        else
        {
            return true;
        }

        return false;
    }

    /**
     * Shows the notes stored for the line's style, only when the row holds a StyleLine and style
     * note types exist; the dialog opens only if at least one note survives createNote, and any
     * failure is logged rather than thrown.
     */
    private void showStyleNotes(int linenum)
    {
        try
        {
            if (linenum > -1 && linenum < model.getData().size() && model.getItemAt(linenum) instanceof StyleLine && styleNoteTypes.size() > 0)
            {
                Vector<Element> notesXml = Note.getNotes(((StyleLine) model.getItemAt(linenum)).getStyleidx(), "STYLE", sParams.conn);
                if (notesXml.size() > 0)
                {
                    Vector<Note> notes = new Vector<Note>();
                    for(int i=0; i<notesXml.size(); i++)
                    {
                        Note note = Note.createNote(notesXml.get(i), styleNoteTypes);
                        if (note != null)
                        {
                            notes.add(note);
                        }
                    }
                    if (notes.size() > 0)
                    {
                        DlgNotes dlgNotes = new DlgNotes(frParent, StoreParams.res.getString("Product_Notes"), true, null, notes, styleNoteTypes, true);
                        dlgNotes.setVisible(true);
                    }
                }
            }
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
        }
    }

    public boolean isEditable()
    {
        return model.isEditable();
    }

    /**
     * Returns the model's row index; populate treats -1 as failure and stops loading.
     */
    public int addSku(long sku, double qty, boolean oldLine, boolean bMergeQty)
    {
        int
                linenum = model.addSku(sku, qty, oldLine, bMergeQty);

        return linenum;
    }

    /**
     * The added row is selected so it becomes the current line.
     */
    public int addStyleLine(StyleLine row)
    {
        int
                rownum = model.addStyleLine(row);

        selectRow(rownum);
        return rownum;
    }

    /**
     * Called by populate after loading so each row's starting quantities are recorded.
     */
    public void initOrigQtys()
    {
        for (int i = 0; i < getRowCount(); i ++ )
        {
            model.initOrigQtys(i);
        }
    }

    public void setOrigQtys(double qty)
    {
        for (int i = 0; i < getRowCount(); i ++ )
        {
            model.setOrigQty(i, qty);
        }
    }

    public void setOrigQty(int row, double qty)
    {
        model.setOrigQty(row, qty);
    }

    public void setQtys(double qty)
    {
        for (int i = 0; i < getRowCount(); i ++ )
        {
            model.setQty(i, qty);
        }
    }

    /**
     * Puts every row back to the quantity stored by initOrigQtys or setOrigQty(s).
     */
    public void setQtysToOrig()
    {
        for (int i = 0; i < getRowCount(); i ++ )
        {
            model.setQty(i, model.getOrigQty(i));
        }
    }

    public void setQtys()
    {
        for (int i = 0; i < getRowCount(); i ++ )
        {
            model.setQty(i);
        }
    }

    public void setEditable(boolean ed)
    {
        model.setEditable(ed);
    }

    public void setEditSpecialOrder(boolean pbEditSpecialOrder)
    {
        model.setEditSpecialOrder(pbEditSpecialOrder);
    }

    public boolean canEditSpecialOrder()
    {
        return model.canEditSpecialOrder();
    }

    public void setNewRow(int row, boolean pnew)
    {
        model.setNewRow(row, pnew);
    }

    /**
     * Row amounts are added unrounded and rounded once with the store's rounding, so small per-row
     * fractions can change the total by a cent compared with rounding each row.
     */
    public double getDue()
    {
        double
                total = 0;
        for (int i = 0; i < getRowCount(); i ++ )
        {
            total += model.getDue(i);
        }
        return sParams.rnd(total);
    }

    public double getDueAvailableForManualLoyalty()
    {
        double
                total = 0;
        for (int i = 0; i < getRowCount(); i ++ )
        {
            total += model.getDueAvailableForManualLoyalty(i);
        }
        return sParams.rnd(total);
    }

    /**
     * Full-price-only accrual applies only with Ap21 retail rewards and an account whose current
     * tier asks for it; the model then decides per row which amount counts.
     */
    public double getDueApplicableForRewardsAccrual()
    {
        double total = 0;

        boolean accrueOnFullPriceOnly = false;

        if (frParent instanceof FrSales)
        {
            FrSales sales = (FrSales) frParent;

            accrueOnFullPriceOnly = RewardsUtils.usingAp21RetailRewards()
                && sales.rewardsApiManager.getAccount() != null && sales.rewardsApiManager
                    .getAccount().getCurrentTier().isAccrualOnFullPriceOnly();
        }

        for (int i = 0; i < getRowCount(); i ++ )
        {
            total += model.getDueApplicableForRewardsAccrual(i, accrueOnFullPriceOnly);
        }

        return sParams.rnd(total);
    }

    public double getPickupDue()
    {
        double
                total = 0;
        for (int i = 0; i < getRowCount(); i ++ )
        {
            total += model.getPickupDue(i);
        }
        return sParams.rnd(total);
    }

    /**
     * Adds the pickup amount of lines whose stock flag is 0; other row kinds are ignored.
     */
    public double getNonStockedDue()
    {
        double
                total = 0;
        for (int i = 0; i < getRowCount(); i ++ )
        {
            if (model.getRow(i) instanceof StyleLine
                    && ((StyleLine)model.getRow(i)).getStkFlag() == 0)
            {
                total += model.getPickupDue(i);
            }
        }
        return sParams.rnd(total);
    }

    /**
     * Adds the pickup amount of every line whose SKU is the freight SKU.
     */
    public double getFreightValue()
    {
        double
                total = 0;
        long skuidx = PosUtils.getFreightSku();
        for (int i = 0; i < getRowCount(); i ++ )
        {
            if (model.getRow(i) instanceof StyleLine
                    && ((StyleLine)model.getRow(i)).getSkuidx() == skuidx)
            {
                total += model.getPickupDue(i);
            }
        }
        return sParams.rnd(total);
    }

    public double getTakenDue()
    {
        double
                total = 0;
        for (int i = 0; i < getRowCount(); i ++ )
        {
            total += model.getTakenDue(i);
        }
        return sParams.rnd(total);
    }

    /**
     * Sums over the model's deleted rows, not the visible ones.
     */
    public double getDelDue()
    {
        double
                total = 0;
        for (int i = 0; i < model.getDelRowCnt(); i ++ )
        {
            total += model.getDelDue(i);
        }
        return sParams.rnd(total);
    }

    public double getGross()
    {
        double
                total = 0;
        for (int i = 0; i < getRowCount(); i ++ )
        {
            total += model.getGross(i);
        }
        return sParams.rnd(total);
    }

    public double getTax()
    {
        double
                total = 0;
        for (int i = 0; i < getRowCount(); i ++ )
        {
            total += model.getTax(i);
        }
        return sParams.rnd(total);
    }

    public double getDisc()
    {
        double
                total = 0;
        for (int i = 0; i < getRowCount(); i ++ )
        {
            total += model.getDisc(i);
        }
        return sParams.rnd(total);
    }

    public double getQty()
    {
        int
                tot = 0;
        for (int i = 0; i < getRowCount(); i ++ )
        {
            tot += model.getQty(i);
        }
        return tot;
    }

    public double getQtyIgnoreFees()
    {
        int
                tot = 0;
        for (int i = 0; i < getRowCount(); i ++ )
        {
            tot += model.getQtyIgnoreFees(i);
        }
        return tot;
    }

    public double getAvailQty()
    {
        int
                tot = 0;
        for (int i = 0; i < getRowCount(); i ++ )
        {
            tot += model.getAvailQty(i);
        }
        return tot;
    }

    /**
     * Adds the quantity of every style line that reports itself not valid.
     */
    public double getInvalidQty()
    {
        int
                tot = 0;
        for (int i = 0; i < getRowCount(); i ++ )
        {
            if(model.getRow(i) instanceof StyleLine && !((StyleLine) model.getRow(i)).isValid())
            {
                tot += model.getQty(i);
            }
        }
        return tot;
    }

    public double getReqQty()
    {
        int
                tot = 0;
        for (int i = 0; i < getRowCount(); i ++ )
        {
            tot += model.getReqQty(i);
        }
        return tot;
    }

    public double getOrigQty()
    {
        int
                tot = 0;
        for (int i = 0; i < getRowCount(); i ++ )
        {
            tot += model.getOrigQty(i);
        }
        return tot;
    }

    public double getPickUpQty()
    {
        int
                tot = 0;
        for (int i = 0; i < getRowCount(); i ++ )
        {
            tot += model.getPickUpQty(i);
        }
        return tot;
    }

    /**
     * Returns 0 outside customer orders; otherwise adds the packed quantity of stocked lines
     * (stock flag 1).
     */
    public int getPackedStockedQty()
    {
        int
                tot = 0;
        if (TransTypes.isCustOrder(frParent.transType))
        {
            for (int i = 0; i < getRowCount(); i ++ )
            {
                if (model.getRow(i) instanceof StyleLine
                        && ((StyleLine)model.getRow(i)).getStkFlag() == 1)
                {
                    tot += ((StyleLine)model.getRow(i)).getPackedQty();
                }
            }
        }
        return tot;
    }

    /**
     * For each stocked line of a customer order, packed minus taken: packed 5 and taken 2 add 3.
     */
    public int getCustOrdPackedStkQty()
    {
        int
                tot = 0;
        if (TransTypes.isCustOrder(frParent.transType))
        {
            for (int i = 0; i < getRowCount(); i ++ )
            {
                if (model.getRow(i) instanceof StyleLine
                        && ((StyleLine)model.getRow(i)).getStkFlag() == 1)
                {
                    tot += new BigDecimal(((StyleLine)model.getRow(i)).getPackedQty()
                                              - ((StyleLine)model.getRow(i)).getTakenQty())
                            .setScale(4).intValue();
                }
            }
        }
        return tot;
    }

    /**
     * As getCustOrdPackedStkQty but over every style line, stocked or not.
     */
    public int getCustOrdPackedQty()
    {
        int tot = 0;
        if (TransTypes.isCustOrder(frParent.transType))
        {
            for (int i = 0; i < getRowCount(); i ++ )
            {
                if (model.getRow(i) instanceof StyleLine)
                {
                    tot += new BigDecimal(((StyleLine)model.getRow(i)).getPackedQty()
                            - ((StyleLine)model.getRow(i)).getTakenQty()).setScale(4).intValue();
                }
            }
        }
        return tot;
    }

    /**
     * Returns 0 outside customer orders; otherwise adds the outstanding quantity of stocked lines.
     */
    public int getOutstandingStockedQty()
    {
        int
                tot = 0;
        if (TransTypes.isCustOrder(frParent.transType))
        {
            for (int i = 0; i < getRowCount(); i ++ )
            {
                if (model.getRow(i) instanceof StyleLine
                        && ((StyleLine)model.getRow(i)).getStkFlag() == 1)
                {
                    tot += ((StyleLine)model.getRow(i)).getOutstandingQty();
                }
            }
        }
        return tot;
    }

    /**
     * True outside customer orders and on an empty table; otherwise false as soon as any style
     * line's outstanding quantity differs from its outstanding packed quantity.
     */
    public boolean isFullyPacked()
    {
        boolean
                fullyPacked = true;
        if (TransTypes.isCustOrder(frParent.transType))
        {
            for (int i = 0; i < getRowCount(); i ++ )
            {
                if (model.getRow(i) instanceof StyleLine
                        && ((StyleLine)model.getRow(i)).getOutstandingQty()
                        != ((StyleLine)model.getRow(i)).getOutstandingPackedQty())
                {
                    fullyPacked = false;
                }
            }
        }
        return fullyPacked;
    }

    /**
     * Returns 0 outside customer orders; otherwise adds the pickup quantity of stocked lines.
     */
    public int getPickupStockedQty()
    {
        int tot = 0;
        if (TransTypes.isCustOrder(frParent.transType))
        {
            for (int i = 0; i < getRowCount(); i ++ )
            {
                if (model.getRow(i) instanceof StyleLine
                        && ((StyleLine)model.getRow(i)).getStkFlag() == 1)
                {
                    tot += ((StyleLine)model.getRow(i)).getPickUpQty();
                }
            }
        }
        return tot;
    }

    public double getPackedQty()
    {
        int
                tot = 0;
        for (int i = 0; i < getRowCount(); i ++ )
        {
            tot += model.getPackedQty(i);
        }
        return tot;
    }

    public double getOutstandingQty()
    {
        int
                tot = 0;
        for (int i = 0; i < getRowCount(); i ++ )
        {
            tot += model.getOutstandingQty(i);
        }
        return tot;
    }

    /**
     * Unlike getOutstandingStockedQty this has no customer-order check and runs for every
     * transaction type.
     */
    public double getStockedOutstandingQty()
    {
        int
                tot = 0;
        for (int i = 0; i < getRowCount(); i ++ )
        {
            if (model.getRow(i) instanceof StyleLine)
            {
                StyleLine line = (StyleLine)model.getRow(i);
                if (((StyleLine)model.getItemAt(i)).getStkFlag() == 1)
                {
                    tot += line.getOutstandingQty();
                }
            }
        }
        return tot;
    }

    public double getOutstandingPackedQty()
    {
        int
                tot = 0;
        for (int i = 0; i < getRowCount(); i ++ )
        {
            tot += model.getOutstandingPackedQty(i);
        }
        return tot;
    }

    public double getTakenQty()
    {
        int
                tot = 0;
        for (int i = 0; i < getRowCount(); i ++ )
        {
            tot += model.getTakenQty(i);
        }
        return tot;
    }

    public double getQty(int row)
    {
        return model.getQty(row);
    }

    public Object getItemAt(int row)
    {
        return model.getItemAt(row);
    }

    public StyleLine getStyle(long skuidx)
    {
        return model.getStyle(skuidx);
    }

    public double getReqQty(int row)
    {
        return model.getReqQty(row);
    }

    public double getOrigQty(int row)
    {
        return model.getOrigQty(row);
    }

    public String getBarcode(int row)
    {
        return model.getBarcode(row);
    }

    /**
     * The model's name and the header column's value are both set, then the header repainted, so
     * the new title shows at once.
     */
    public void setColumnName(int col, String name)
    {
        model.setColumnName(col, name);
        TableColumnModel
                tcm = tableHeader.getColumnModel();
        TableColumn
                tc = tcm.getColumn(col);
        tc.setHeaderValue(name);
        tableHeader.repaint();
    }

    protected void db_insertLines()
            throws SQLException
    {

        for (int i = 0; i < getRowCount(); i ++ )
        {
            model.db_insertLine(i);
        }
    }

    /**
     * Each row's quantity is backed up before it is written. Stock adjustment types write
     * adjustment lines; 242 and 245 write no lines here; other types write normal lines. For 241,
     * 244 and 715 the deleted rows are then written as adjustment lines as well.
     */
    public void db_insertLines(int transType) throws SQLException
    {
        int row = 0;

        for (row = 0; row < getRowCount(); row ++)
        {
            model.backupQtyBeforeSave(row);

            // Stock adjustment transaction types
            if (transType == 241
                    || transType == 244
                    || transType == 250
                    || transType == 251
                    || transType == 248
                    || transType == 558
                    || transType == 715)
            {
                model.db_insertLineAdj(row);
            }
            else if (transType != 242 && transType != 245)
            {
                model.db_insertLine(row);
            }
        }

        if (transType == 241
                || transType == 244
                || transType == 715)
        {
            for (int j = 0; j < model.getDelRowCnt(); j ++)
            {
                model.db_insertDelLineAdj(j);
            }
        }
    }

    /**
     * Order matters: rows are saved, deleted rows removed from the database, invalid zero-quantity
     * lines purged, and only then is the model's deleted list cleared, since the second loop reads
     * it.
     */
    protected void db_saveStkTake(long vhidx, long st_vshidx) throws SQLException
    {
        int i = 0;
        for(i=0; i < getRowCount(); i++)
        {
            model.db_saveStkTake(i, vhidx, st_vshidx);
        }

        for(i=0; i < model.getDelRowCnt(); i++)
        {
            model.db_delLine(i);
        }

        db_removeInvalidStkTakeLines(vhidx);
        model.clearDeleted();
    }

    // Removes zero-quantity stock take lines whose SKU is missing, inactive or not stocked
    private void db_removeInvalidStkTakeLines(long vhidx)
    {
        // A line is kept if its quantity is non-zero or its SKU joins through colour to a style
        // with stock flag 1 (null counted as 0) and the SKU is active. Errors are logged and not
        // thrown, so the stock take save goes on.
        try (Statement stmt = sParams.conn.createStatement())
        {
            StringBuilder query = new StringBuilder();

            query.append("DELETE FROM RET_STTD D ");
            query.append(  "WHERE D.QTY = 0 ");
            query.append(    "AND (D.SKUIDX IS NULL ");
            query.append(      "OR NOT EXISTS(");
            query.append(        "SELECT 1 FROM SKU K, CLR C, STYLE S ");
            query.append(          "WHERE S.STYLEIDX = C.STYLEIDX ");
            query.append(            "AND C.CLRIDX = K.CLRIDX ");
            query.append(            "AND K.SKUIDX = D.SKUIDX ");
            query.append(            "AND COALESCE(S.STKFLAG,0) = 1 ");
            query.append(            "AND K.\"ACTIVE\" = 1)) ");
            query.append( "AND VHIDX = " + vhidx);
            stmt.executeUpdate(query.toString());
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
        }
    }

    /**
     * The reason goes to both visible and deleted rows, so the deleted rows carry it when they are
     * written.
     */
    protected void setReason(String reasidx)
    {
        for (int i = 0; i < getRowCount(); i ++ )
        {
            model.setReason(i, reasidx);
        }
        for (int j = 0; j < model.getDelRowCnt(); j ++ )
        {
            model.setDelReason(j, reasidx);
        }
    }

    /**
     * Resets the table for a new transaction: any open edit is stopped first so its value is
     * committed before rows go, column visibility is reset for the frame type, then rows and
     * discounts are cleared and a tax-removed price header restored.
     */
    public void clear()
    {
        if (isEditing())
        {
            getCellEditor().stopCellEditing();
        }

        if (frParent.frameType == 1)
        {
            showCostCol(false);
            showDelToCol(false);
        }
        else if (frParent.frameType == 2)
        {
            showTrOutReqCol(false);
        }
        showOrHideRefundQtyColumns();
        showOrHideSalesRepColumns();
        showOrHideLinkColumns();
        clearSelection();
        model.clear();
        discs.clear();
        if (taxRemoved)
        {
            taxRemoved = false;
            if (frParent.frameType == 1)
            {
                setColumnName(9, SP.getRS("Price"));
                setCurrencyColumnWidth(9);
            }
            else if (frParent.frameType == 12)
            {
                setColumnName(11, SP.getRS("Price"));
                setCurrencyColumnWidth(11);
            }
        }
    }

    /**
     * True on an empty table as well as when every row has zero quantity.
     */
    public boolean allZeroQtys()
    {
        for (int i = 0; i < getRowCount(); i ++ )
        {
            if (model.isNonZeroQty(i))
            {
                return false;
            }
        }
        return true;
    }

    public boolean hasNegQtys()
    {
        for (int i = 0; i < getRowCount(); i ++ )
        {
            if (model.isNegQty(i))
            {
                return true;
            }
        }
        return false;
    }

    // True when the lines contain both positive and negative quantities
    public boolean isExchange()
    {
        // Example: quantities 2, 0, -1: after 2 prevSign is 1, the 0 row gives 0 * 1 = 0 and
        // leaves prevSign unchanged, and -1 * 1 = -1 returns true. A table of one sign, or with
        // only zero rows, returns false.
        boolean ret = false;
        double prevSign = 0;
        for (int i = 0; i < getRowCount(); i ++ )
        {
            if (Math.signum(model.getQty(i)) * prevSign == -1)
            {
                return true;
            }
            if (model.getQty(i) != 0)
            {
                prevSign = Math.signum(model.getQty(i));
            }
        }
        return ret;
    }

    /**
     * Deletes the selected rows, checking fee SKUs and keeping the deleted rows for saving.
     */
    public Vector<Object> delLines()
    {
        int[]
                rows = getSelectedRows();
        Vector<Integer>
                rowList = new Vector<Integer>();

        for (int i = 0; i < rows.length; i ++ )
        {
            rowList.add(rows[i]);
        }

        return delLines(rowList, true, true);
    }

    /**
     * Matches by identity (==), not equals, and deletes every row holding that object without fee
     * checks or keeping them as deleted.
     */
    public void deleteLine(Object deleteMe)
    {
        Vector<Integer> deleteList = new Vector<Integer>();
        for (int i = 0; i < getRowCount(); i ++ )
        {
            if (model.getRow(i) == deleteMe)
            {
                deleteList.add(i);
            }
        }
        if (deleteList.size() > 0)
        {
            delLines(deleteList, false, false);
        }
    }

    /**
     * One update pair covers the whole deletion, so promotions and tax lookup run once afterwards
     * when this is the outermost update. Returns every object the model removed, which can include
     * more than the requested rows.
     */
    public Vector<Object> delLines(Vector<Integer> rows, boolean checkFeeSku, boolean storeDeleted)
    {
        beginUpdate();
        try
        {
            // An open editor is cancelled first so it cannot write into a row that is about to
            // move or vanish.
            if (getCellEditor() != null)
            {
                getCellEditor().cancelCellEditing();
            }

            // Only new manual discounts may be deleted; they take all their sibling lines with them
            for (int i = rows.size() - 1; i >= 0; i --)
            {
                // Walks backwards so rows.remove(i) does not shift entries not yet visited.
                // Sibling rows added at the end lie above i and are not checked again. A rewards
                // discount on a line with a gift is kept.
                Object line = getItemAt(rows.elementAt(i));
                if (line instanceof DiscLine)
                {
                    DiscLine discLine = (DiscLine) line;

                    if (!discLine.isNew())
                    {
                        rows.remove(i);
                    }
                    else if (discLine.isRewardsDiscount() && discLine.getStyleParent().getGift() != null)
                    {
                        rows.remove(i);
                    }
                    else if (discLine.isManualDiscount())
                    {
                        for (int j = 0;
                                j < discLine.getDiscParent().getDiscLines().
                                size(); j ++)
                        {
                            Integer discRowNum = Integer.valueOf(model.rowNumOf
                                    (discLine.getDiscParent()
                                            .getDiscLines().elementAt(j)));
                            if (!rows.contains(discRowNum))
                            {
                                rows.add(discRowNum);
                            }
                        }
                        discs.remove(discLine.getDiscParent());
                    }
                    else
                    {
                        rows.remove(i);
                    }
                }
            }

            // Rows are sorted and deleted from the highest index down, so earlier indices stay
            // valid: for rows 2 and 5, row 5 goes first, then row 2.
            Object[]
                    sortedRows = rows.toArray();
            Arrays.sort(sortedRows);
            Vector<Object> delLines = new Vector<Object>();

            for (int i = sortedRows.length - 1; i >= 0; i --)
            {
                delLines.addAll(model.delLine(((Integer)sortedRows[i]).intValue(),
                        frParent, checkFeeSku, storeDeleted));
            }

            // Deleting a style line can change what a manual discount spanning several lines works
            // out to, so each removed style line has its discounts re-evaluated.
            for (int i = 0; i < delLines.size(); i++)
            {
                if (delLines.elementAt(i) instanceof StyleLine)
                {
                    chkDiscRateChg((StyleLine)delLines.elementAt(i));
                }
            }
            return delLines;
        }
        finally
        {
            endUpdate();
        }
    }

    public Vector<Object> delLine(int row, boolean checkFeeSku, boolean storeDeleted)
    {
        Vector<Integer> rowList = new Vector<Integer>();
        rowList.add(row);
        return delLines(rowList, checkFeeSku, storeDeleted);
    }

    /**
     * Strips new promotion and loyalty discounts, merges split lines back, and fires one
     * whole-table event, since the steps edit the model's data directly without row events.
     */
    public void cleanTableForDiscountEngine()
    {
        deleteLoyaltiesAndPromos();

        mergeSplitLines();

        model.fireTableDataChanged();
    }

    /**
     * Collects the rows first and removes them backwards so indices stay valid. Each new
     * non-manual discount line is detached from its style line and its MultiLineDisc, which is
     * also dropped from discs; dropping the same parent twice does nothing more.
     */
    private void deleteLoyaltiesAndPromos()
    {
        Vector<Integer>
                rowList = new Vector<Integer>();
        for (int i = 0; i < model.getData().size(); i ++)
        {
            if (model.getData().elementAt(i) instanceof DiscLine
                    && !((DiscLine)model.getData().elementAt(i)).isManualDiscount()
                    && ((DiscLine)model.getData().elementAt(i)).isNew())
            {
                rowList.add(i);
            }
        }

        if (this.getCellEditor() != null)
        {
            this.getCellEditor().cancelCellEditing();
        }
        for (int i = rowList.size() - 1; i >= 0; i --)
        {
            DiscLine
                    line = (DiscLine)getItemAt(rowList.elementAt(i));
            line.getStyleParent().removeDisc(line);
            line.getDiscParent().getDiscLines().remove(line);
            discs.remove(line.getDiscParent());
            model.getData().remove(line);
        }
    }

    /**
     * Like deleteLoyaltiesAndPromos but also removes new manual discounts; no table event is fired
     * here, so the caller must fire one.
     */
    public void deleteAllDiscounts()
    {
        Vector<Integer> rowList = new Vector<Integer>();

        for (int i = 0; i < model.getData().size(); i ++)
        {
            if (model.getData().elementAt(i) instanceof DiscLine
                    && ((DiscLine)model.getData().elementAt(i)).isNew())
            {
                rowList.add(i);
            }
        }

        if (this.getCellEditor() != null)
        {
            this.getCellEditor().cancelCellEditing();
        }

        for (int i = rowList.size() - 1; i >= 0; i --)
        {
            DiscLine
                    line = (DiscLine)getItemAt(rowList.elementAt(i));
            line.getStyleParent().removeDisc(line);
            line.getDiscParent().getDiscLines().remove(line);
            discs.remove(line.getDiscParent());
            model.getData().remove(line);
        }
    }

    // Folds new lines split from another line back into it when price and discounts match
    private void mergeSplitLines()
    {
        // Walks backwards so removing a line does not shift lines not yet visited. Example: a new
        // line of quantity 1 split from a line of 2 at the same price and with the same manual
        // discount is folded back, giving 3, with packed and pickup quantities summed and the new
        // line's discount lines removed.
        StyleLine styleLine = null;
        StyleLine splitFromStyleLine = null;
        for (int i = model.getData().size() - 1; i >= 0; i --)
        {
            if ((model.getData().elementAt(i) instanceof StyleLine) && ((StyleLine)model.getData().elementAt(i)).isNew())
            {
                styleLine = (StyleLine)model.getData().elementAt(i);
                splitFromStyleLine = styleLine.getSplitFromStyleLine();

                if (splitFromStyleLine != null
                        && splitFromStyleLine.getPrice() == styleLine.getPrice()
                        && hasSameDiscounts(styleLine, splitFromStyleLine))
                {
                    splitFromStyleLine.setQty(splitFromStyleLine.getQty()+styleLine.getQty());
                    splitFromStyleLine.setPackedQty(splitFromStyleLine.getPackedQty()+styleLine.getPackedQty());
                    splitFromStyleLine.setPickUpQty(splitFromStyleLine.getPickUpQty()+styleLine.getPickUpQty());

                    for (int j = styleLine.getDiscLines().size() - 1; j >= 0; j --)
                    {
                        DiscLine
                                line = styleLine.getDiscLines().elementAt(j);
                        styleLine.removeDisc(line);
                        line.getDiscParent().getDiscLines().remove(line);
                        model.getData().remove(line);
                    }
                    model.getData().remove(styleLine);
                }
            }
        }
    }

    /**
     * True when neither line has discounts, or both start with a manual discount line from the
     * same MultiLineDisc object; only the first discount line of each is compared.
     */
    private boolean hasSameDiscounts(StyleLine styleLine1, StyleLine styleLine2)
    {
        if (styleLine1.getDiscLines().size() == 0 && styleLine2.getDiscLines().size() == 0)
        {
            return true;
        }
        else if (styleLine1.getDiscLines().size() > 0 && styleLine2.getDiscLines().size() > 0
             &&  styleLine1.getDiscLines().elementAt(0).isManualDiscount()
             &&  styleLine2.getDiscLines().elementAt(0).isManualDiscount()
             &&  (styleLine1.getDiscLines().elementAt(0).getDiscParent() == styleLine2.getDiscLines().elementAt(0).getDiscParent()))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Rebuilds lines from a transaction element inside one update, so promotions and tax lookup
     * run once at the end. Returns false when addSku fails or any exception is thrown; endUpdate
     * runs in both cases and lines already added stay in the table.
     */
    public boolean populate(Element root)
    {
        beginUpdate();
        try
        {
            long rootTransactionType = XMLUtils.getLongValue(root, "tr_type");

            long laybyCancelIdx = -1;
            List<?> subtrans = root.getChildren("subtrans");
            Iterator<?> sit = subtrans.iterator();

            // When several subtrans elements are marked layby_cancel, the last one's vhidx is
            // used.
            while (sit.hasNext())
            {
                Element sub = (Element)sit.next();

                if (sub.getAttribute("layby_cancel") != null)
                {
                    laybyCancelIdx = sub.getAttribute("vhidx").getLongValue();
                }
            }

            boolean firstEntry = true;
            List<?> styles = root.getChildren("styles");
            Iterator<?> pit = styles.iterator();

            while (pit.hasNext())
            {
                Element styleshdr = (Element)pit.next();
                List<?> substyles = styleshdr.getChildren();

                // row holds the index of the most recent style line, so a discount element
                // attaches to the style element before it; discount elements must follow their
                // style element.
                int row = 0;

                Iterator<?> cit = substyles.iterator();

                boolean bTagAsOld = false;

                while (cit.hasNext())
                {
                    boolean bMerged = false;
                    Element ele = (Element)cit.next();

                    // From a cancelled layby only the positive style lines are loaded
                    if (styleshdr.getAttribute("vhidx") != null
                            && styleshdr.getAttribute("vhidx").getLongValue() ==
                            laybyCancelIdx
                            && ! (ele.getName().equals("style") &&
                                  (PosUtils.doubleValInternal(ele.getText()) > 0)))
                    {
                        continue;
                    }

                    // Outside recall, an element with orig_vshidx is folded into the line already
                    // holding that vshidx (quantity, taken and packed added); if none matches it
                    // is loaded as a new line. Non-style elements with orig_vshidx are always
                    // dropped.
                    if (ele.getAttribute("orig_vshidx") != null && !isRecall())
                    {
                        if (ele.getName().equals("style"))
                        {
                            double qty = PosUtils.doubleValInternal(ele.getText());

                            double taken = ele.getAttribute("taken") != null ?
                            ele.getAttribute("taken").getDoubleValue() : 0;
                            double packed = ele.getAttribute("packed") != null ?
                            ele.getAttribute("packed").getDoubleValue() : 0;

                            bMerged = mergeLines(ele.getAttribute("orig_vshidx").
                                    getLongValue(), qty, taken, packed);
                        }
                        else
                        {
                            bMerged = true;
                        }
                    }

                    if (!bMerged)
                    {
                        // An old held line keeps its recorded discounts on recall and is tagged as
                        // not new.
                        boolean
                        oldHeldLine = ele.getAttribute("old_held_value") != null &&
                                      ele.getAttribute("old_held_value").getIntValue() == 1;
                        double
                                totalReturnQty = 0.0;
                        double
                                origQty = 0.0;
                        if (ele.getName().equals("style"))
                        {
                            double
                                    qty = PosUtils.doubleValInternal(ele.getText());
                            // For transaction types 250, 251 and 248 the line is added with the
                            // quantity in descrip2 (0 if absent); the text quantity is written
                            // over it further down. For purchase orders the received quantity
                            // trecq is added to the text quantity.
                            if (root.getAttribute("tr_type") != null
                                && (root.getAttribute("tr_type").getLongValue()
                                    == 250
                                    || root.getAttribute("tr_type").getLongValue()
                                    == 251
                                    || root.getAttribute("tr_type").getLongValue()
                                    == 248))
                            {
                                qty = ele.getAttribute("descrip2") != null ?
                                        ele.getAttribute("descrip2").getDoubleValue() : 0;
                            }
                            else if (root.getName().equals("porder"))
                            {
                                qty += ele.getAttribute("trecq").getDoubleValue();
                            }
                            // Lines from a document with a docket number, or old held lines, are
                            // added as old lines and later marked not new through setNewRow.
                            if (root.getAttribute("docket_number") != null ||
                                oldHeldLine)
                            {
                                bTagAsOld = true;
                            }
                            else
                            {
                                bTagAsOld = false;
                            }

                            // A -1 from addSku aborts the load with false; the finally block still
                            // closes the update.
                            if ( (row = addSku(ele.getAttribute("skuidx").
                                    getLongValue(), qty, bTagAsOld, false)) ==
                                -1)
                            {
                                return false;
                            }
                            // Only notes whose type is among the detail note types are attached.
                            List<?> notes = ele.getChildren("note");
                            for(int i=0; i<notes.size(); i++)
                            {
                                Note note = Note.createNote((Element)notes.get(i), detailNoteTypes);
                                if (note != null)
                                {
                                    model.addNote((StyleLine)getItemAt(row), note, row);
                                }
                            }

                            // On recall the line takes its orig_vshidx; otherwise its own vshidx.
                            if (isRecall())
                            {
                                if (ele.getAttribute("orig_vshidx") != null)
                                {
                                    ((StyleLine)model.getRow(row)).setVshidx(
                                            ele.getAttribute("orig_vshidx").
                                            getLongValue());
                                }
                            }
                            else
                            {
                                if (ele.getAttribute("vshidx") != null)
                                {
                                    ((StyleLine)model.getRow(row)).setVshidx(
                                            ele.getAttribute("vshidx").
                                            getLongValue());
                                }
                            }
                            // Without pos_vshidx the line's POS index mirrors its vshidx.
                            if (ele.getAttribute("pos_vshidx") != null)
                            {
                                ((StyleLine)model.getRow(row)).setPosVshidx(ele.
                                        getAttribute("pos_vshidx").getLongValue());
                                loadedFromHO = true;
                            }
                            else
                            {
                                ((StyleLine)model.getRow(row)).setPosVshidx(((StyleLine)model.getRow(row)).getVshidx());
                            }

                            if (TransTypes.isLayby(rootTransactionType))
                            {
                                ((StyleLine)model.getRow(row)).setUseDiscountAdjustmentFlag(true);
                            }

                            if (loadedFromHO)
                            {
                                ((StyleLine)model.getRow(row)).setLoadFromHOFlag(true);
                            }

                            if (ele.getAttribute("pozdidx") != null)
                            {
                                ((StyleLine)model.getRow(row)).setPozdidx(ele.
                                        getAttribute("pozdidx").getLongValue());
                            }

                            // descrip1 goes into the description column, whose index differs by
                            // frame type; voucher details are only read when descrip1 is present.
                            if (ele.getAttribute("descrip1") != null)
                            {
                                switch (frParent.frameType)
                                {
                                    case 1:
                                        model.setValueAt(ele.getAttribute(
                                                "descrip1").getValue(), row, 2);
                                        break;
                                    case 2:
                                        model.setValueAt(ele.getAttribute(
                                                "descrip1").getValue(), row, 1);
                                        break;
                                    case 3:
                                        model.setValueAt(ele.getAttribute(
                                                "descrip1").getValue(), row, 1);
                                        break;
                                    case 5:
                                        model.setValueAt(ele.getAttribute(
                                                "descrip1").getValue(), row, 2);
                                        break;
                                    case 9:
                                        model.setValueAt(ele.getAttribute(
                                                "descrip1").getValue(), row, 1);
                                        break;
                                    case 10:
                                        model.setValueAt(ele.getAttribute(
                                                "descrip1").getValue(), row, 2);
                                        break;
                                    case 12:
                                        model.setValueAt(ele.getAttribute(
                                                "descrip1").getValue(), row, 2);
                                        break;
                                    default:
                                        break;
                                }

                                if (ele.getAttribute("gvnum") != null)
                                {
                                    Date dExpiry = null;
                                    if (ele.getAttribute("expiry_date") != null)
                                    {
                                        // Timestamp.valueOf needs the JDBC form yyyy-[m]m-[d]d
                                        // hh:mm:ss[.f...]; any other text throws, which ends the
                                        // load through the catch with false.
                                        dExpiry = new Date(Timestamp.valueOf(ele.
                                                getAttribute("expiry_date")
                                                .getValue()).getTime());
                                    }

                                    ((StyleLine)model.getRow(row)).setVoucher(ele.
                                            getAttribute("gvnum").getValue(),
                                            dExpiry,
                                            XMLUtils.getValue(ele, "voucher_gateway_idx"),
                                            XMLUtils.getBooleanValue(ele, "gvgate_isdigital"),
                                            XMLUtils.getValue(ele, "gvgate_rec_email"));
                                }
                            }

                            if (ele.getAttribute("ret_reasidx") != null)
                            {
                                ((StyleLine)model.getRow(row)).reasonIdx.
                                        setLength(0);
                                ((StyleLine)model.getRow(row)).reasonIdx.
                                        append(ele.getAttribute("ret_reasidx").
                                        getValue());
                            }

                            if (ele.getAttribute("override_srepidx") != null)
                            {
                                ((StyleLine)model.getRow(row)).setReturnOverrideSalesRep(new SalesRep(
                                        ele.getAttribute("override_srepidx").getLongValue(), sParams
                                ));
                            }

                            // Every loaded line has its attached promotion index set, to 0 when
                            // the attribute is absent.
                            long promoIdx = 0;
                            if (ele.getAttribute("promoidx") != null)
                            {
                                promoIdx = ele.getAttribute("promoidx").getLongValue();
                            }
                            ((StyleLine)model.getRow(row)).setAttachedPromoIdx(promoIdx);

                            long giftidx = XMLUtils.getLongValue(ele, "gift_idx");
                            if (giftidx > 0)
                            {
                                Gift gift = new Gift();
                                gift.setGiftId(giftidx);
                                ((StyleLine)model.getRow(row)).setGift(gift);
                            }

                            if (ele.getAttribute("srepidx") != null)
                            {
                                SalesRep salesRep = new SalesRep();
                                salesRep.setSalesRep(XMLUtils.getLongValue(ele, "srepidx"), sParams);
                                ((StyleLine)model.getRow(row)).setSalesRep(salesRep.getPeridx(), salesRep.getName());
                            }

                            if (firstEntry)
                            {
                                if (ele.getAttribute("assocs") != null)
                                {
                                    // Example: "12,,0,7" becomes "12,0,0,7", blanks turned into 0.
                                    // String.split drops trailing empty entries, so "12,7," yields
                                    // only two entries. The online query result is matched back by
                                    // association ID, and setLinked is true only when at least one
                                    // matched.
                                    String associationString = XMLUtils.getValue(ele, "assocs");
                                    if(!associationString.equals(""))
                                    {
                                        String[] associationsArray = associationString.split(",");
                                        String finalisedString = "";

                                        // Blank entries are sent as "0" so the list keeps its positions
                                        for (int i = 0; i < associationsArray.length; i++)
                                        {
                                            if (associationsArray[i] != null && !associationsArray[i].equals("") && !associationsArray[i].equals("0"))
                                            {
                                                finalisedString += associationsArray[i];
                                            }
                                            else
                                            {
                                                finalisedString += "0";
                                            }
                                            if(i != associationsArray.length - 1)
                                                finalisedString += ",";
                                        }

                                        Element result = SP.sParams.OnlineQueryProvider.getOnlineQuery("getAssocsRef", finalisedString).getXML();

                                        boolean hasValue = false;
                                        Vector<Association> associations = new Vector<>();

                                        if(result != null)
                                        {
                                            List<Association> assocs = new ArrayList<>();
                                            List<?> associationElements = result.getChildren();
                                            for(Object association : associationElements)
                                            {
                                                assocs.add(new Association((Element) association));
                                            }

                                            for(int i=0; i < associationsArray.length; i++)
                                            {
                                                for(Association assoc : assocs)
                                                {
                                                    if (associationsArray[i].equals(Long.toString(assoc.getAscID())))
                                                    {
                                                        associations.add(assoc);
                                                        hasValue = true;
                                                    }
                                                }
                                            }
                                        }

                                        ((StyleLine)model.getRow(row)).setAssociations(associations);
                                        ((StyleLine)model.getRow(row)).setLinked(hasValue);
                                    }
                                }
                            }

                            String eleSkuIdx = ele.getAttribute("skuidx").getValue();
                            String eleCustomisation = "";
                            if (ele.getAttribute("customisation") != null)
                            {
                                eleCustomisation = ele.getAttribute("customisation").getValue();
                            }

                            XMLUtils.getValue(root, "sordidx");
                            String warehouse = XMLUtils.getValue(root, "widx");
                            String transNum = XMLUtils.getValue(root, "trans_number");
                            String docketNum = XMLUtils.getValue(root, "docket_number");
                            String custOrder = XMLUtils.getValue(root, "notes2");
                            // Linked returns are looked up by docket number when there is one,
                            // else by transaction number, or by customer order (notes2) when that
                            // is set.
                            String data =  "".equals(docketNum) ? transNum : docketNum;

                            ArrayList<LinkedReturn> linkedReturns  = (custOrder.isEmpty()) ?
                                    PosUtils.getLinkedReturns(warehouse, data) :
                                    PosUtils.getLinkedCustOrderReturns(custOrder);

                            if (!linkedReturns.isEmpty())
                            {
                                for (int i = 0; i < linkedReturns.size(); i++)
                                {
                                    LinkedReturn ret = linkedReturns.get(i);

                                    // Only returns for the same SKU and customisation count.
                                    if (!ret.getSkuIdx().equals(eleSkuIdx)
                                        || !ret.getCustomisation()
                                            .equals(eleCustomisation))
                                        continue;

                                    // Returned quantities come back negative and are flipped:
                                    // returns of -2 and -1 give totalReturnQty 3; origQty is taken
                                    // from the first matching return.
                                    double retQty = ret.getReturnedQty() * -1;
                                    ((StyleLine)model.getRow(row))
                                            .addReturnData(
                                                    SP.getRS("Return_Item_Date",
                                                    Double.valueOf(retQty), ret.getReturnDate()) + " "
                                                            + SP.getRS("At_Store",
                                                            ret.getStore()));

                                    totalReturnQty += retQty;

                                    if (origQty == 0.0)
                                    {
                                        origQty = ret.getOriginalQty();
                                    }
                                }
                            }

                            // The return-quantity columns are shown and filled only when something
                            // was already returned.
                            if (totalReturnQty > 0.0)
                            {
                                this.setReturnQtyColumnWidth(8);
                                this.model.setReturnedQty(row, totalReturnQty);
                                this.model.setValueAt(new PosDouble(totalReturnQty, 0), row, 8);
                                this.model.setValueAt(new PosDouble(origQty, 0), row, 7);
                            }

                            // Without a linked return the orig quantity is the line's own quantity
                            // made positive: text "-4" gives 4.
                            origQty = (origQty == 0.0) ?
                                PosUtils.doubleValInternal(ele.getText()) : origQty;

                            if (origQty < 0.0)
                            {
                                origQty = origQty * -1;
                            }

                            this.model.setOriginalQty(row, origQty);

                            // Frame type 1 only: a non-zero delto index is looked up in REFCODE to
                            // show its code, and a cost is stored only when above 0.
                            if (frParent.frameType == 1)
                            {
                                if (ele.getAttribute("delto") != null && ele.
                                        getAttribute("delto").getLongValue() != 0L)
                                {
                                    try (SqlQuery sql = new SqlQuery(sParams.conn,
                                            "SELECT CODE FROM REFCODE WHERE RCIDX = " +
                                            ele.getAttribute("delto").getLongValue()))
                                    {
                                        if (sql.next())
                                        {
                                            ((StyleLine)model.getRow(row)).setDelTo(sql.
                                                    getString(1));
                                            ((StyleLine)model.getRow(row)).setDelToIdx(ele
                                                    .
                                                    getAttribute("delto").
                                                    getLongValue());
                                        }
                                    }
                                }

                                if (ele.getAttribute("cost") != null && ele.
                                        getAttribute("cost").getDoubleValue() > 0)
                                {
                                    ((StyleLine)model.getRow(row)).setCost(ele.
                                            getAttribute("cost")
                                            .getDoubleValue());
                                }
                                if (ele.getAttribute("customisation") != null)
                                {
                                    ((StyleLine)model.getRow(row)).setCustomisation(ele.getAttribute("customisation").
                                            getValue());
                                }
                            }

                            if (frParent.frameType == 3)
                            {
                                if (SP.sParams.bUsingSOHInStockReceipts && ele.getAttribute("soh_qty") != null)
                                {
                                    ((StyleLine)model.getRow(row))
                                              .setQtySoh(ele.getAttribute("soh_qty").getDoubleValue());
                                }
                            }

                            if (frParent.frameType == 1)
                            {
                                // The price goes in through setValueAt on the price column as
                                // text, so the model applies its own price handling.
                                model.setValueAt(new PosDouble(PosUtils.
                                        doubleValInternal(ele.getAttribute("price").
                                        getValue())).toString(), row, 9);
                                if (ele.getAttribute("taxper") != null)
                                {
                                    ((StyleLine)model.getRow(row)).setTaxPer(ele.
                                            getAttribute("taxper").
                                            getDoubleValue());
                                }
                                if (sParams.bUsingExtendedTax && ele.getAttribute("ext_taxrate") != null)
                                {
                                    ((StyleLine)model.getRow(row)).setExtTaxPer(ele.
                                                getAttribute("ext_taxrate").
                                                getDoubleValue());
                                    model.fireTableCellUpdated(row, 10);
                                }
                                if (ele.getAttribute("tax_donotrefresh_flag") != null && Integer.
                                        parseInt(ele.getAttribute(
                                        "tax_donotrefresh_flag").getValue()) == 1)
                                {
                                    ((StyleLine)model.getRow(row)).setDoNotRefreshTax(
                                            true);
                                }
                                // A sale in another owner currency gets a price header naming that
                                // currency.
                                if (((FrSales)frParent).ownerCurrency != null)
                                {
                                    setColumnName(9,
                                                  MessageFormat.format(
                                            StoreParams.res.getString(
                                            "Price_Currency"),
                                            ((FrSales)frParent).ownerCurrency));
                                }
                                // Lines tagged as old are marked not new.
                                setNewRow(row, !bTagAsOld);
                            }
                            else if (frParent.frameType == 12)
                            {
                                model.setValueAt(new PosDouble(PosUtils.
                                        doubleValInternal(ele.getAttribute("price").
                                        getValue())).toString(), row, 11);
                                if (ele.getAttribute("taxper") != null)
                                {
                                    ((StyleLine) model.getRow(row)).setTaxPer(ele.
                                            getAttribute("taxper").
                                            getDoubleValue());
                                }
                                if (sParams.bUsingExtendedTax && ele.getAttribute("ext_taxrate") != null)
                                {
                                    ((StyleLine) model.getRow(row)).setExtTaxPer(ele.
                                                getAttribute("ext_taxrate").
                                                getDoubleValue());
                                    model.fireTableCellUpdated(row, 12);
                                }
                                if (ele.getAttribute("tax_donotrefresh_flag") != null && Integer.
                                        parseInt(ele.getAttribute(
                                        "tax_donotrefresh_flag").getValue()) == 1)
                                {
                                    ((StyleLine)model.getRow(row)).setDoNotRefreshTax(
                                            true);
                                }
                                if (ele.getAttribute("taken") != null)
                                {
                                    ((StyleLine)model.getRow(row)).setTakenQty(ele.
                                            getAttribute("taken").
                                            getDoubleValue());
                                }

                                if (SP.sParams.bUsingSOHInCustOrders && ele.getAttribute("soh_qty") != null)
                                {
                                    ((StyleLine)model.getRow(row)).setQtySoh(ele.getAttribute("soh_qty").getDoubleValue());
                                }

                                if (ele.getAttribute("packed") != null)
                                {
                                    ((StyleLine)model.getRow(row)).setPackedQty(ele.
                                            getAttribute("packed").
                                            getDoubleValue());
                                }
                                if (ele.getAttribute("sozdidx") != null)
                                {
                                    ((StyleLine)model.getRow(row)).setSozdidx(ele.
                                            getAttribute("sozdidx").
                                            getLongValue());
                                }
                                if (ele.getAttribute("pickrun") != null)
                                {
                                    ((StyleLine)model.getRow(row)).setPickSlipRun(
                                            ele.getAttribute("pickrun").
                                            getValue());
                                }
                                if (((FrSales)frParent).ownerCurrency != null)
                                {
                                    setColumnName(11,
                                                  MessageFormat.format(
                                            StoreParams.res.getString(
                                            "Price_Currency"),
                                            ((FrSales)frParent).ownerCurrency));
                                }

                                if (ele.getAttribute("customisation") != null)
                                {
                                    ((StyleLine)model.getRow(row)).setCustomisation(ele.getAttribute("customisation").
                                            getValue());
                                }

                                setNewRow(row, !bTagAsOld);
                            }
                            else if (frParent.frameType == 10)
                            {
                                // Frame type 10 reads pre-tax prices and adds tax: price 100 with
                                // taxper 10 becomes 100 + 100 * 10 / 100 = 110. price, orig_price,
                                // taxper and ext_taxrate must all be present, or the load fails
                                // through the catch.
                                double price = ele.getAttribute("price").getDoubleValue();
                                double origPrice = ele.getAttribute("orig_price").getDoubleValue();
                                double taxper = ele.getAttribute("taxper").getDoubleValue();
                                double ext_taxrate = ele.getAttribute("ext_taxrate").getDoubleValue();

                                StyleLine style = (StyleLine)model.getRow(row);
                                style.setTaxPer(taxper);
                                style.setExtTaxPer(ext_taxrate);
                                style.setPrice(price + (price * style.getTaxPer() / 100));
                                style.setOrigPrice(origPrice + (origPrice * style.getTaxPer() / 100));
                                style.setDebtorAccountSale(true);
                                model.fireTableRowsUpdated(row,row);
                            }
                            else if (root.getAttribute("tr_type") != null && (root.getAttribute("tr_type").
                                    getLongValue() == 250
                                    || root.getAttribute("tr_type").getLongValue() ==
                                    251
                                    || root.getAttribute("tr_type").getLongValue() ==
                                    248))
                            {

                                // Replaces the descrip2 quantity used when the line was added with
                                // the element's text quantity.
                                model.setQty(row, PosUtils.doubleValInternal(ele.getText()));
                            }
                            else if (root.getName().equals("porder"))
                            {
                                // Purchase orders call addSku a second time for the received
                                // quantity, as an old line with merging on.
                                addSku(ele.getAttribute("skuidx").getLongValue(),
                                       ele.getAttribute("trecq").getDoubleValue(), true,
                                       true);
                            }
                            model.setNonReturnableFlag(row, XMLUtils.getBooleanValue(ele, "non_returnable"));
                        }
                        else if (ele.getName().equals("discount"))
                        {
                            boolean bLoyalty = false;
                            if (ele.getAttribute("loyalty") != null && ele.
                                    getAttribute("loyalty").getBooleanValue())
                            {
                                bLoyalty = true;
                            }

                            // The POS line index comes from orig_vshidx on recall; otherwise from
                            // pos_vshidx, then vshidx, and stays -1 when none is present.
                            long pos_vshidx = -1;

                            if (isRecall())
                            {
                                if (ele.getAttribute("orig_vshidx") != null)
                                {
                                    pos_vshidx = ele.getAttribute("orig_vshidx").
                                            getLongValue();
                                }
                            }
                            else
                            {
                                if (ele.getAttribute("pos_vshidx") != null)
                                {
                                    pos_vshidx = ele.getAttribute("pos_vshidx").
                                            getLongValue();
                                }
                                else
                                {
                                    if (ele.getAttribute("vshidx") != null)
                                    {
                                        pos_vshidx = ele.getAttribute("vshidx").
                                                getLongValue();
                                    }
                                }
                            }

                            long promoIdx = 0;
                            if (ele.getAttribute("promoidx") != null)
                            {
                                promoIdx = ele.getAttribute("promoidx").getLongValue();
                            }

                            long overrideSrepidx = 0;
                            if (ele.getAttribute("override_srepidx") != null)
                            {
                                overrideSrepidx = ele.getAttribute("override_srepidx").getLongValue();
                            }

                            // On recall, promotion and loyalty discounts are recalculated rather than reloaded
                            if (isRecall() && (promoIdx != 0 || bLoyalty))
                            {
                                // Old held lines keep their recorded promotion and loyalty
                                // discounts even on recall.
                                if (!oldHeldLine)
                                {
                                    continue;
                                }
                            }

                            // Loyalty discounts are identified by line_code, others by reasonidx.
                            // The rate in the element text is a percentage that setDisc divides by
                            // 100. A discount counts as new only on recall of a line that was not
                            // old held.
                            setDisc(bLoyalty ? ele.getAttribute("line_code")
                                    .getLongValue() :
                                    ele.getAttribute("reasonidx").getLongValue(),
                                    PosUtils.doubleValInternal(ele.getText()), row,
                                    isRecall() && !oldHeldLine, bLoyalty , pos_vshidx, promoIdx, MultiLineDisc.MessageCode.NORMAL, overrideSrepidx, true, XMLUtils.getValue(ele, "descrip1"), XMLUtils.getValue(ele, "descrip2"), XMLUtils.getLongValue(ele, "coupon_idx"), XMLUtils.getLongValue(ele, "promo_v"));
                        }
                    }
                }
            }
            // After all lines are in, their starting quantities are recorded and the first row
            // selected.
            initOrigQtys();
            selectFirstRow();
            return true;
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
        }
        finally
        {
            endUpdate();
        }
        // Reached only after an exception was caught and logged.
        return false;
    }

    public boolean balanced()
    {
        for (int i = 0; i < model.getRowCount(); i ++ )
        {
            if (!model.isBalanced(i))
            {
                return false;
            }
        }
        return true;
    }

    public void setPriceChangeAllowed(boolean priceChange)
    {
        model.canChangeprice = priceChange;
    }

    public void setPopulatingRecall(boolean bPopulatingRecall)
    {
        model.setPopulatingRecall(bPopulatingRecall);
    }

    public boolean isRecall()
    {
        return model.IsRecall();
    }

    /**
     * Rewards loyalty can always be added. A loyalty already on the table is refused silently. Two
     * loyalties clash only when neither lists the other as compatible: if A lists B, or B lists A,
     * both may be used; otherwise a message names both and false is returned.
     */
    public boolean canAddLoyaltyDisc(Reference loyalty)
    {
        if (loyalty.getIdx() == Reference.REWARDS)
        {
            return true;
        }

        Vector<String> compatibles = MultiLineDisc.getCompatibles(loyalty);
        for (int i = 0; i < discs.size(); i ++ )
        {
            if (discs.elementAt(i).isLoyalty())
            {
                Reference prevLoyalty = discs.elementAt(i).getLoyalty();
                if (loyalty.getIdx() == prevLoyalty.getIdx())
                {
                    return false;
                }
                if (prevLoyalty.getIdx() != Reference.REWARDS && !compatibles.contains(String.valueOf(prevLoyalty.getIdx())))
                {
                    if (!MultiLineDisc.getCompatibles(prevLoyalty).contains(String.valueOf(loyalty.getIdx())))
                    {
                        Object[] objs =
                                {
                                "'" + loyalty.getName() + "'",
                                "'" + discs.elementAt(i).getLoyalty().getName() + "'"
                        };
                        DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("cards_not_compatible"), objs), StoreParams.res.getString("Incompatible_cards"), JOptionPane.INFORMATION_MESSAGE);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Only drops the loyalty MultiLineDiscs from discs; their discount lines stay in the model.
     */
    public void removeAllLoyaltyDiscounts()
    {
        Vector<MultiLineDisc> removeList = new Vector<MultiLineDisc>();

        for(MultiLineDisc disc:discs)
        {
            if (disc.isLoyalty())
            {
                removeList.add(disc);
            }
        }

        discs.removeAll(removeList);
    }

    // level 1 = style, 2 = colour, 3 = sku
    public String getIdxs(int level)
    {
        // Builds a comma list of indices of every style line, duplicates kept: three lines with
        // style indices 10, 11, 10 at level 1 give "10,11,10". Returns "-1" when there are no
        // style lines or the level is not 1 to 3.
        String idxs = "";

        for (int i = 0; i < model.getRowCount(); i ++)
        {
            if (model.getData().elementAt(i) instanceof StyleLine)
            {
                if (level == 1)
                {
                    idxs += ((StyleLine)model.getData().elementAt(i)).getStyleidx()
                            + ",";
                }
                else if (level == 2)
                {
                    idxs += ((StyleLine)model.getData().elementAt(i)).getClridx()
                            + ",";
                }
                else if (level == 3)
                {
                    idxs += ((StyleLine)model.getData().elementAt(i)).getSkuidx()
                            + ",";
                }
            }
        }
        if (idxs.length() > 0)
        {
            return idxs.substring(0, idxs.length() - 1);
        }

        return "-1";
    }

    /**
     * Only lines for that SKU still priced at 0 are filled. Prices arrive without tax and are
     * grossed up: price 50 with tax 15 gives 50 + 50 * 0.15 = 57.50. A positive discount adds a
     * new discount with reason 557 at that rate, and the frame's price column is refreshed.
     * Returns true if any line was priced.
     */
    public boolean setPriceDets(long skuidx, double price, double origPrice, double tax,
                                double discount, boolean pAccountSale)
    {
        boolean priceUpdated = false;
        for (int i = 0; i < getRowCount(); i ++ )
        {
            Object line = getItemAt(i);
            if (line instanceof StyleLine && ((StyleLine)line).getSkuidx() ==
                skuidx)
            {
                if (((StyleLine)line).getPrice() == 0)
                {
                    ((StyleLine)line).setPrice(price + (price * (tax / 100)));
                    ((StyleLine)line).setOrigPrice(origPrice + (origPrice * (tax / 100)));
                    ((StyleLine)line).setTaxPer(tax);
                    ((StyleLine)line).setDebtorAccountSale(pAccountSale);
                    if (discount > 0)
                    {
                        setDisc(557,
                                discount,
                                i,
                                true,
                                false, -1, 0, MultiLineDisc.MessageCode.NORMAL);
                    }
                    switch (frParent.frameType)
                    {
                        case 1:
                            model.fireTableCellUpdated(i, 9);
                            break;
                        case 10:
                            model.fireTableCellUpdated(i, 7);
                            break;
                        case 12:
                            model.fireTableCellUpdated(i, 11);
                            break;
                        default:
                            break;
                    }
                    priceUpdated = true;
                }
            }
        }
        return priceUpdated;
    }

    public boolean refund(int row, PosFrame owner, SalesRep returnOverrideSalesRep)
    {
        return model.refund(row, owner, returnOverrideSalesRep);
    }

    public boolean isGiftVoucher(int row)
    {
        if (model.getItemAt(row) instanceof StyleLine
                && VoucherUtils.isVoucher(((StyleLine) model.getItemAt(row)).getSkuidx()))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * A gateway voucher is a voucher line that also has a non-empty gateway index.
     */
    public boolean isGatewayGiftVoucher(int row)
    {
        if (model.getItemAt(row) instanceof StyleLine
                && VoucherUtils.isVoucher(((StyleLine) model.getItemAt(row)).getSkuidx())
                && !StringUtils.isNullOrEmpty(((StyleLine) model.getItemAt(row)).getVoucherGatewayIdx()))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Any style line with negative quantity counts as a return line.
     */
    public boolean isReturnLine(int row)
    {
        if (model.getItemAt(row) instanceof StyleLine
                && this.getQty(row) < 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public void setAllowInvalid(boolean allowInvalid)
    {
        model.setAllowInvalid(allowInvalid);
    }

    // Caps each line's available quantity by the stock online, or asks the user when offline
    public boolean setStkAvailability()
    {
        // Returns false on an empty table and when the offline prompt is cancelled; otherwise true
        // after setting each style line's available quantity.
        if (getRowCount() > 0)
        {
            String skus = "";
            for (int i = 0; i < getRowCount(); i++)
            {
                if (model.getRow(i) instanceof StyleLine)
                {
                    // Builds ",12,15" and substring(1) drops the leading comma; the store index is
                    // sent first.
                    skus += "," + ((StyleLine)model.getRow(i)).getSkuidx();
                }
            }
            // The query result is kept in the shared sParams.root, replacing whatever was there.
            sParams.root = sParams.OnlineQueryProvider.getOnlineQuery("stkavail",
                    sParams.getStoreIdx() + "," + skus.substring(1)).getXML();
            if (sParams.root != null)
            {
                List<?> stk = sParams.root.getChildren("sku");
                for (int i = 0; i < stk.size(); i ++)
                {
                    for (int j = 0; j < getRowCount(); j ++)
                    {
                        try
                        {
                            if (model.getRow(j) instanceof StyleLine
                                    && ((StyleLine)model.getRow(j)).getSkuidx() == ((Element)stk.get(i)).getAttribute("skuidx").getLongValue())
                            {
                                // The available quantity is the line quantity capped by stock,
                                // never below 0: quantity 3 with 1 in stock gives 1; stock of -2
                                // gives 0. Only the first line with that SKU is set per returned
                                // element.
                                StyleLine style = (StyleLine)model.getRow(j);
                                double availQty = PosUtils.doubleValInternal(((Element)stk.get(i)).getText());
                                style.setQty(StyleLine.QTY_AVAIL, Math.min(style.getQty(), Math.max(availQty,0)));
                                break;
                            }
                        }
                        catch (DataConversionException e)
                        {
                            PosUtils.logError(e);
                        }
                    }
                }
            }
            else
            {
                for (int i = 0; i < getRowCount(); i++)
                {
                    if (model.getRow(i) instanceof StyleLine)
                    {
                        StyleLine style = (StyleLine)model.getRow(i);
                        // Offline, a single unit is a yes/no question; larger quantities ask for a
                        // number until it parses with the currency format, and the same cap to the
                        // line quantity and at 0 applies.
                        if (style.getQty() == 1)
                        {
                            Object[] objs = {"\n", "\n", style.stylecode, style.clrcode, style.size};
                            if (DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("is_available"), objs), StoreParams.res.getString("Offline"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
                            {
                                style.setQty(StyleLine.QTY_AVAIL, 1);
                            }
                            else
                            {
                                style.setQty(StyleLine.QTY_AVAIL, 0);
                            }
                        }
                        else
                        {
                            String availQty = "";
                            while (availQty.equals(""))
                            {
                                Object[] objs = {"\n", "\n", style.stylecode, style.clrcode, style.size};
                                availQty = JOptionPane.showInputDialog(frParent, MessageFormat.format(StoreParams.res.getString("enter_available"), objs), StoreParams.res.getString("Offline"), JOptionPane.QUESTION_MESSAGE);
                                try
                                {
                                    if (availQty == null)
                                    {
                                        // A cancelled prompt ends the whole method with false;
                                        // lines already answered keep the values set.
                                        return false;
                                    }
                                    SP.sParams.currFormat.parse(availQty);
                                }
                                catch (ParseException e)
                                {
                                    availQty = "";
                                }
                            }
                            style.setQty(StyleLine.QTY_AVAIL, Math.min(style.getQty(), Math.max(PosUtils.doubleValFormatted(availQty),0)));
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Walks backwards because each deletion shifts the rows below. Each delLine is its own update
     * pair, so unless the caller holds an update open, promotions and tax lookup run after every
     * removal.
     */
    public void removeDiscounts()
    {
        for (int i = getRowCount() - 1; i >= 0; i -- )
        {
            if (model.getRow(i) instanceof DiscLine)
            {
                delLine(i, true, false);
            }
        }
    }

    /**
     * Works on the selected row, or the last row when none is selected, then steps up until it
     * reaches a StyleLine. Read-only tables open the dialog only when the line already has notes;
     * afterwards notes without a styleParent are added to the model as rows under that line.
     */
    public void setNotes()
    {
        if (detailNoteTypes.size() > 0 && getRowCount() > 0)
        {
            int
                    row = getSelectedRow();
            if (row == -1)
            {
                row = getRowCount() - 1;
            }
            Object
                    style = getItemAt(row);
            while (!(style instanceof StyleLine))
            {
                row--;
                style = getItemAt(row);
            }
            if (model.isEditable() || ((StyleLine)style).getNotes().size() > 0)
            {
                DlgNotes dlgNotes = new DlgNotes(frParent, StoreParams.res.getString("Notes"), true, frParent.getUser(), ((StyleLine)style).getNotes(), detailNoteTypes, !model.isEditable());
                dlgNotes.setVisible(true);
                for (int i = 0; i < ((StyleLine)style).getNotes().size(); i ++)
                {
                    if (((StyleLine)style).getNotes().elementAt(i).styleParent == null)
                    {
                        model.addNote((StyleLine)style, ((StyleLine)style).getNotes().elementAt(i), row);
                    }
                }
            }
        }
    }

    /**
     * Discount lines are blue when their discount is valid, red otherwise. Invalid style lines are
     * blue when non-stocked and red when stocked; valid lines with negative quantity are red.
     * Notes are grey; everything else, and negative rows, use the renderer default.
     */
    public Color getDisplayForegroundAt(Object value, int row,
            int column)
    {
        if (row < 0)
        {
            return renderer.defaultColour;
        }

        Object
                line = getItemAt(row);
        if (line instanceof DiscLine)
        {
            if (((DiscLine)line).getDiscParent().isDiscValid())
            {
                return Colours.BLUE;
            }
            else
            {
                return Colours.RED;
            }
        }
        else if (line instanceof StyleLine)
        {
            if (!((StyleLine)line).isValid())
            {
                if (((StyleLine)line).getStkFlag() == 0)
                {
                    return Colours.BLUE;
                }
                else
                {
                    return Colours.RED;
                }
            }
            else if (getQty(row) < 0)
            {
                return Colours.RED;
            }
        }
        else if (line instanceof Note)
        {
            return Colours.GREY;
        }

        return renderer.defaultColour;
    }

    protected boolean addDiscLine(DiscLine disc)
    {
        return model.addDiscLine(disc);
    }

    /**
     * The single selected line is remembered as an object and reselected after the discount is
     * built, since building it can insert rows and move its index. A discount that applied to no
     * lines is not kept.
     */
    public void addDisc(Discount discType, Vector<StyleLine> lines, SalesRep overrideSalesRep)
    {
        Object selectedLine = null;
        if (getSelectedRowCount() == 1)
        {
            int nSelectedLine = getSelectedRow();
            if (nSelectedLine > -1)
            {
                selectedLine = model.getItemAt(nSelectedLine);
            }
        }

        clearSelection();

        MultiLineDisc
                discount = new MultiLineDisc(this, discType, lines, overrideSalesRep);
        if (discount.getDiscLines().size() > 0)
        {
            discs.add(discount);
        }

        if (selectedLine != null)
        {
            for (int i = 0; i < model.getRowCount(); i ++)
            {
                if (model.getRow(i) == selectedLine)
                {
                    setRowSelectionInterval(i, i);
                    break;
                }
            }
        }
    }

    /**
     * Uses defaults: no override sales rep, merging on, no descriptions, coupon 0 and promoV 0.
     */
    public void setDisc(long discIdx, double rate, int row, boolean newDisc, boolean bLoyalty, long pos_vshidx, long promoIdx, MultiLineDisc.MessageCode messageCode)
    {
        setDisc(discIdx, rate, row, newDisc, bLoyalty , pos_vshidx, promoIdx, messageCode, 0, true, null, null, 0, 0);
    }

    public void setDisc(long discIdx, double rate, int row, boolean newDisc, boolean bLoyalty, long pos_vshidx, long promoIdx, MultiLineDisc.MessageCode messageCode, long overrideSalesRepIdx, boolean mergeWherePossible, String description1)
    {
        setDisc(discIdx, rate, row, newDisc, bLoyalty, pos_vshidx, promoIdx, messageCode,overrideSalesRepIdx,mergeWherePossible,description1,null,0,0);
    }

    public void setDisc(long discIdx, double rate, int row, boolean newDisc, boolean bLoyalty, long pos_vshidx, long promoIdx, MultiLineDisc.MessageCode messageCode, long overrideSalesRepIdx, boolean mergeWherePossible, String description1, String description2, long couponIdx, long promoV)
    {
        // A discount or note row is resolved to its StyleLine, so the discount always attaches to
        // a style line.
        Object
                style = getItemAt(row);
        if (style instanceof DiscLine)
        {
            style = ((DiscLine)style).getStyleParent();
        }
        else if (style instanceof Note)
        {
            style = ((Note)style).styleParent;
        }

        // Join an existing discount of the same type and rate where possible
        if (!bLoyalty && promoIdx == 0 && mergeWherePossible)
        {
            for (int i = 0; i < discs.size(); i ++)
            {
                MultiLineDisc
                        disc = discs.elementAt(i);
                // Rates are compared as fractions at 8 decimals: a rate of 10 is 0.1. Only
                // non-loyalty, non-promotion discounts with merging on join an existing one, and
                // the first match wins.
                if (disc.getDiscount().getIdx() == discIdx && PosUtils.scale(disc.getCurrDiscPer(), 8) == PosUtils.scale(rate / 100, 8))
                {
                    disc.addDiscLine( (StyleLine) style, pos_vshidx);
                    return;
                }
            }
        }

        MultiLineDisc
                disc = new MultiLineDisc(this, new Discount(discIdx, true), newDisc, bLoyalty, promoIdx, messageCode);
        // promoV is narrowed to int.
        disc.setPromoV((int)promoV);
        disc.setFinalRate(PosUtils.scale(rate / 100, 8), MultiLineDisc.DiscountType.PERCENTAGE);
        if (overrideSalesRepIdx > 0)
        {
            disc.setOverrideSalesRep(new SalesRep(overrideSalesRepIdx, sParams));
        }
        disc.setDescription(description1, description2);
        // A loaded coupon discount takes its coupon from couponIdx and description2; a new coupon
        // discount takes the sale's current coupon below.
        if (!newDisc && discIdx == MultiLineDisc.COUPON_REASON)
        {
            disc.setCoupon(couponIdx, description2);
        }
        if (frParent instanceof FrSales)
        {
            FrSales sales = (FrSales) frParent;
            // Ap21 or Capillary rewards discounts take the program name from the current rewards
            // account when both account and program are known.
            if (RewardsUtils.usingAp21RetailRewards() && discIdx == MultiLineDisc.REWARDS_REASON && sales.rewardsApiManager.getAccount() != null && sales.rewardsApiManager.getAccount().getRewardsProgram() != null)
            {
                disc.setRewardsProgramName(sales.rewardsApiManager.getAccount().getRewardsProgram().getName());
            }
            else if (newDisc && discIdx == MultiLineDisc.COUPON_REASON && sales.getCoupon() != null)
            {
                disc.setCoupon(sales.getCoupon().getId(), sales.getCoupon().getCode());
            }
            else if (RewardsUtils.usingCapillaryRewards() && discIdx == MultiLineDisc.REWARDS_REASON && sales.rewardsApiManager.getAccount() != null && sales.rewardsApiManager.getAccount().getRewardsProgram() != null)
            {
                disc.setRewardsProgramName(sales.rewardsApiManager.getAccount().getRewardsProgram().getName());
            }
        }
        // The amount is evaluated before the first line is attached, and the new discount is then
        // kept in discs.
        disc.reEvalDiscAmt();
        disc.addDiscLine( (StyleLine) style, pos_vshidx);
        discs.add(disc);
    }

    /**
     * Acts only in frame types 1, 10 and 12. A whole-table event from fireTableDataChanged has
     * column ALL_COLUMNS, matching none of the columns listed, so it re-evaluates nothing here.
     */
    private void checkUpdate(TableModelEvent e)
    {
        if (frParent.frameType == 1 || frParent.frameType == 10
                || frParent.frameType == 12)
        {
            if (e.getType() == TableModelEvent.UPDATE)
            {
                // Only edits to quantity, price and tax columns (indices differ by frame type) can
                // change a manual discount.
                if ( (frParent.frameType == 1
                                && (e.getColumn() == 6 || e.getColumn() == 9 || e.getColumn() == 10 || e.getColumn() == 11))
                        || (frParent.frameType == 10
                        && (e.getColumn() == 6 || e.getColumn() == 7))
                        || (frParent.frameType == 12 &&
                        (e.getColumn() == 6 || e.getColumn() == 8 || e.getColumn() == 9 || e.getColumn() == 10
                                || e.getColumn() == 11
                        || e.getColumn() == 12 || e.getColumn() == 13))
                )
                {
                    for (int row = e.getFirstRow(); row <= e.getLastRow();
                                row++)
                    {
                        Object line = getItemAt(row);
                        if (line instanceof StyleLine)
                        {
                            // When no discount amount changed, the line's total column (13, 9 or
                            // 15 by frame type) is still refreshed; when one changed,
                            // chkDiscRateChg has already refreshed it.
                            if (!chkDiscRateChg((StyleLine)line))
                            {
                                if (frParent.frameType == 1)
                                {
                                    model.fireTableCellUpdated(row, 13);
                                }
                                else if (frParent.frameType == 10)
                                {
                                    model.fireTableCellUpdated(row, 9);
                                }
                                else if (frParent.frameType == 12)
                                {
                                    model.fireTableCellUpdated(row, 15);
                                }
                            }
                        }
                    }
                }
            }
            else if (e.getType() == TableModelEvent.INSERT)
            {
                // Inserted style lines have their manual discounts re-evaluated too, since new
                // lines can be covered by an existing discount.
                for (int row = e.getFirstRow(); row <= e.getLastRow(); row++)
                {
                    if (getItemAt(row) instanceof StyleLine)
                    {
                        chkDiscRateChg((StyleLine)getItemAt(row));
                    }
                }
            }
        }
    }

    /**
     * Only frame types 1, 10 and 12 run promotions, and the frame is cast to FrSales for those.
     * The Pay button is disabled for the whole run, re-enabled on the exception path before the
     * exception is rethrown, and on the normal path only where the frame is editable.
     */
    public void processPromotions()
    {
        if (frParent.frameType == 1 || frParent.frameType == 10
                || frParent.frameType == 12)
        {
            // The selected line is remembered as an object and as an index, because the promotion
            // engine may rebuild the lines.
            Object selectedObject = null;
            int selectedRow = -1;
            if (getSelectedRowCount() >= 1 && getSelectedRow() < model.
                    getData().size() && getSelectedRow() > -1)
            {
                selectedRow = getSelectedRow();
                selectedObject = model.getData().elementAt(selectedRow);
            }
            // The customer's peridx is passed to the engine, or an empty string when the person
            // has none.
            String perIdx =
                    ((FrSales)frParent).person.getAttribute("peridx") != null ?
                    ((FrSales)frParent).person.getAttribute("peridx").getValue() :
                    "";

            // Payment stays disabled while the promotion engine runs
            ((PaSalesFoot)((FrSales)frParent).paFoot).bPayment.setEnabled(false);

            try
            {
                PromotionUtils.processTransaction(this, perIdx, frParent.getPromotionsEnabled(), ((FrSales)frParent).generatePromoEngineExtraProperties());
            }
            catch (Exception e)
            {
                ((PaSalesFoot)((FrSales)frParent).paFoot).bPayment.setEnabled(true);
                throw e;
            }

            // back on only where the sale can be paid (not on a sale loaded to be seen)
            ((PaSalesFoot)((FrSales)frParent).paFoot).bPayment.setEnabled(frParent.editable);

            // Restore the selection lost while lines were rebuilt
            if (this.getSelectedRowCount() == 0)
            {
                // Tries the same object first, then the old index, then row 0, then clamps to the
                // last row: a selection at row 7 on a table now holding 5 rows lands on row 4.
                int row = -1;
                if (selectedObject != null)
                {
                    row = model.getData().indexOf(selectedObject);
                }
                if (row < 0)
                {
                    row = selectedRow;
                }
                if (row < 0)
                {
                    row = 0;
                }
                if (row >= getRowCount())
                {
                    row = getRowCount() - 1;
                }
                // After the selection, the attached loyalty cards' amounts are recomputed for the
                // new discount state on every run.
                if (row > -1 && row < this.getRowCount())
                {
                    setRowSelectionInterval(row, row);
                }
            }

            ((FrSales)frParent).attachedLoyaltyCards.fixUpAmounts( (FrSales)frParent);
        }
    }

    // Re-evaluates the new manual discounts on a line; true if any discount amount changed
    private boolean chkDiscRateChg(StyleLine style)
    {
        // Every new manual discount line of this style is marked unvalidated before any is
        // re-evaluated, so reEvalDiscAmt runs with all of them in that state; each is marked
        // validated again after its turn.
        boolean
                retVal = false;
        Iterator<?>
                it = style.getDiscLines().iterator();
        while (it.hasNext())
        {
            DiscLine discLine = (DiscLine)it.next();
            if (discLine.isManualDiscount() && discLine.isNew())
            {
                discLine.setValidated(false);
            }
        }

        it = style.getDiscLines().iterator();
        while (it.hasNext())
        {
            DiscLine discLine = (DiscLine)it.next();
            if (discLine.isManualDiscount() && discLine.isNew())
            {
                MultiLineDisc
                        discount = discLine.getDiscParent();

                // When the amount changed, every style line the discount spans gets its total
                // column refreshed and every discount row is redrawn; otherwise only this discount
                // row is redrawn. Returns true if any amount changed.
                if (discount.reEvalDiscAmt())
                {
                    retVal = true;
                    for (int i = 0; i < discount.getDiscLines().size(); i ++ )
                    {
                        int discIndex = model.rowNumOf(discount.getDiscLines().
                                elementAt(i));
                        int styleIndex = model.
                                rowNumOf(discount.getDiscLines()
                                                    .elementAt(i).getStyleParent());
                        if (styleIndex > -1)
                        {
                            if (frParent.frameType == 1)
                            {
                                model.fireTableCellUpdated(styleIndex, 13);
                            }
                            else if (frParent.frameType == 10)
                            {
                                model.fireTableCellUpdated(styleIndex, 9);
                            }
                            else if (frParent.frameType == 12)
                            {
                                model.fireTableCellUpdated(styleIndex, 15);
                            }
                        }
                        if (discIndex > -1)
                        {
                            model.fireTableRowsUpdated(discIndex, discIndex);
                        }
                    }
                }
                else
                {
                    int
                            discIndex = model.rowNumOf(discLine);
                    if (discIndex > -1)
                    {
                        model.fireTableRowsUpdated(discIndex, discIndex);
                    }
                }
                discLine.setValidated(true);
            }
        }
        return retVal;
    }

    /**
     * Turns the model's transfer-request mode on or off together with column 4.
     */
    public void showTrOutReqCol(boolean bShow)
    {
        if (bShow)
        {
            model.setTransferRequest(true);
            setQtyColumnWidth(4);
        }
        else
        {
            model.setTransferRequest(false);
            hideColumn(4);
        }
    }

    public void showReceivedCols(boolean bShow)
    {
        if (bShow)
        {
            model.setShowReceivedCols(true);
            setQtyColumnWidth(6);
        }
        else
        {
            model.setShowReceivedCols(false);
            hideColumn(6);
        }
    }

    public void showRequiredCols(boolean bShow)
    {
        if (bShow)
        {
            setQtyColumnWidth(4);
        }
        else
        {
            hideColumn(4);
        }
    }

    public void showPrevReceivedCols(boolean bShow)
    {
        if (bShow)
        {
            setQtyColumnWidth(5);
        }
        else
        {
            hideColumn(5);
        }
    }

    /**
     * Column 14 gets its own limits (150 to 500, preferred 250), wider than other columns, and the
     * model flag follows.
     */
    public void showDelToCol(boolean bShow)
    {
        if (bShow)
        {
            model.bShowDelToCol = true;

            columnModel.getColumn(14).setMinWidth(150);
            columnModel.getColumn(14).setMaxWidth(500);
            columnModel.getColumn(14).setPreferredWidth(250);
        }
        else
        {
            model.bShowDelToCol = false;
            hideColumn(14);
        }
    }

    /**
     * Column 15 and the model's cost flag are switched together.
     */
    public void showCostCol(boolean bShow)
    {
        if (bShow)
        {
            model.bShowCostCol = true;
            setCurrencyColumnWidth(15);
        }
        else
        {
            model.bShowCostCol = false;
            hideColumn(15);
        }
    }

    public void showPickupCol(boolean bShow)
    {
        if (bShow)
        {
            setQtyColumnWidth(10);
        }
        else
        {
            hideColumn(10);
        }
    }

    /**
     * Only with no docket number, or on a special order, can lines make these columns appear: cost
     * when any line changes cost, delivery when any line generates a purchase order; in every
     * other case both are hidden.
     */
    public void checkShowSpecialOrderCols()
    {

        boolean
                bCostCol = false;
        boolean
                bDelToCol = false;

        if (frParent.docknum == null || TransTypes.isSpecialOrder(frParent.transType))
        {
            for (int i = 0; i < getRowCount(); i ++ )
            {
                if (model.getItemAt(i) instanceof StyleLine)
                {
                    if (((StyleLine)model.getItemAt(i)).getChangeCost())
                    {
                        bCostCol = true;
                    }
                    if (((StyleLine)model.getItemAt(i)).getGenPurchaseOrder())
                    {
                        bDelToCol = true;
                    }
                }
            }
        }
        showCostCol(bCostCol);
        showDelToCol(bDelToCol);
    }

    // 0 = normal, 1 = generic product, 2 = purchase/transfer order, 3 = incompatible mix
    public int checkTableForSpecialOrder()
    {

        // Transaction types 243, 245 and 244 give 1 at once, without looking at lines.
        if (frParent.transType == 243
                || frParent.transType == 245
                || frParent.transType == 244)
        {
            return 1;
        }

        int
                nCountGenProd = 0;
        int
                nCountGenPurchOrd = 0;
        int
                nCountGenTransferOrd = 0;
        int
                nCountNormal = 0;

        boolean
                bFound = false;
        // A line flagged in several ways counts in each. Admin and cancellation fee SKUs never
        // count as normal. Example: one normal line plus one generic product gives 3; only
        // purchase-order lines give 2; only a fee SKU gives 0.
        for (int i = 0; i < getRowCount(); i ++ )
        {
            bFound = false;
            if (model.getItemAt(i) instanceof StyleLine)
            {
                if (((StyleLine)model.getItemAt(i)).getGenProduct())
                {
                    nCountGenProd++;
                    bFound = true;
                }
                if (((StyleLine)model.getItemAt(i)).getGenPurchaseOrder())
                {
                    nCountGenPurchOrd++;
                    bFound = true;
                }
                if (((StyleLine)model.getItemAt(i)).getGenTransferOrder())
                {
                    nCountGenTransferOrd++;
                    bFound = true;
                }
                if (!bFound && ( ((StyleLine)model.getItemAt(i)).getSkuidx() != sParams.specOrdAdminFeeSku && ((StyleLine)model.getItemAt(i)).getSkuidx() != sParams.specOrdCancFeeSku))
                {
                    nCountNormal++;
                }
            }
        }

        if (nCountNormal > 0 && nCountGenProd > 0)
        {
            return 3;
        }

        if (nCountGenPurchOrd > 0 && nCountGenTransferOrd > 0)
        {
            return 3;
        }

        if (nCountNormal > 0)
        {
            return 0;
        }
        if (nCountGenProd > 0)
        {
            return 1;
        }
        if (nCountGenPurchOrd > 0 || nCountGenTransferOrd > 0)
        {
            return 2;
        }

        return 0;
    }

    /**
     * Stops at the first voucher line found.
     */
    public boolean checkTableForGiftVouchers()
    {
        boolean bGift = false;
        for(int i=0; i<getRowCount(); i++)
        {
            if (isGiftVoucher(i))
            {
                bGift = true;
                break;
            }
        }
        return bGift;
    }

    public boolean checkTableForGiftVouchers(int[] rows)
    {
        boolean bGift = false;
        for(int i=0; i<rows.length; i++)
        {
            if (isGiftVoucher(rows[i]))
            {
                bGift = true;
                break;
            }
        }
        return bGift;
    }

    public boolean checkTableForReturns(int[] rows)
    {
        boolean bReturnLine = false;
        for(int i=0; i<rows.length; i++)
        {
            if (isReturnLine(rows[i]))
            {
                bReturnLine = true;
                break;
            }
        }
        return bReturnLine;
    }

    /**
     * Collects new voucher lines that carry a gateway index.
     */
    public List<StyleLine> getNewGatewayVoucherLines()
    {
        List<StyleLine> lines = new Vector<>();

        for(int i=0; i<getRowCount(); i++)
        {
            if((model.getItemAt(i) instanceof StyleLine) && isGatewayGiftVoucher(i) && ((StyleLine) model.getItemAt(i)).isNew())
            {
                lines.add((StyleLine) model.getItemAt(i));
            }
        }

        return lines;
    }

    /**
     * Collects voucher numbers from every style line that has one, duplicates kept.
     */
    public Vector<String> getAllVoucherNumbers()
    {
        Vector<String> vExistingVouchers = new Vector<String>();

        for(int i=0; i<getRowCount(); i++)
        {
            if(model.getItemAt(i) instanceof StyleLine && ((StyleLine)model.getItemAt(i)).getGvNum() != null)
            {
                vExistingVouchers.add(((StyleLine)model.getItemAt(i)).getGvNum());
            }
        }

        return vExistingVouchers;
    }

  /**
   * Stops at the first recalled product sold with positive quantity: its recall reason is read
   * from the log note when a log index exists, and an error message is shown. Returns true when
   * one was found.
   */
  public boolean checkForRecalledProduct()
  {
    boolean bRecall = false;
    for(int i=0; i<getRowCount(); i++)
    {
      if (model.getItemAt(i) instanceof StyleLine && ((StyleLine)model.getItemAt(i)).isRecallProd() && ((StyleLine)model.getItemAt(i)).getQty() > 0)
      {
        bRecall = true;
        String sReason = "";
        if (((StyleLine)model.getItemAt(i)).getRecalLogIdx() > 0)
        {
          try (SqlQuery sql = new SqlQuery(sParams.conn,
                      "SELECT B.BLOBTEXT FROM BLOBTEXT B, AP21LOG L WHERE L.NOTES_BLOBIDX = B.BLOBIDX AND L.LOGIDX = " + ((StyleLine)model.getItemAt(i)).getRecalLogIdx()))
          {
            if (sql.next())
            {
              sReason = sql.getString(1);
            }
          }
          catch (Exception e)
          {
            PosUtils.logError(e);
          }
        }
        Object[] objs = {((StyleLine)model.getItemAt(i)).styledesc, "\n", sReason};
        DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("ProdRecallMsg"), objs), StoreParams.res.getString("ProdRecall"), JOptionPane.ERROR_MESSAGE);
        break;
      }
    }
    return bRecall;
  }

    public boolean checkForGiftVouchersWithZeroPrice()
    {
        for(int i=0; i<getRowCount(); i++)
        {
            if((model.getItemAt(i) instanceof StyleLine) && isGiftVoucher(i) && ((StyleLine) model.getItemAt(i)).getPrice() == 0)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * The range check guards selection events that can arrive for rows no longer in the model;
     * anything but a style line clears the image.
     */
    public void RefreshImage()
    {

        if ( (getSelectedRow() > -1 && getSelectedRow() < getRowCount()) && model.getItemAt(getSelectedRow()) instanceof StyleLine)
        {
            frParent.ChangeImage(((StyleLine)model.getItemAt(getSelectedRow())).stylecode, ((StyleLine)model.getItemAt(getSelectedRow())).styledesc);
        }
        else
        {
            frParent.ChangeImage("", "");
        }
    }

    /**
     * Used by populate: the first style line with that vshidx takes the added quantity, taken and
     * packed amounts; returns false when no line matches.
     */
    private boolean mergeLines(long vshidx, double qty, double taken, double packed)
    {
        boolean
                bMerged = false;
        for (int i = 0; i < getRowCount(); i ++ )
        {
            if (model.getRow(i) instanceof StyleLine && ((StyleLine)model.getRow(i)).
                getVshidx() == vshidx)
            {

                ((StyleLine)model.getRow(i)).setQty(((StyleLine)model.getRow(i)).
                        getQty() + qty);
                ((StyleLine)model.getRow(i)).setTakenQty(((StyleLine)model.getRow(i)).
                        getTakenQty() + taken);
                ((StyleLine)model.getRow(i)).setPackedQty(((StyleLine)model.getRow(i)).
                        getPackedQty() + packed);

                bMerged = true;
                model.fireTableRowsUpdated(i, i);
                break;
            }
        }
        return bMerged;
    }

    /**
     * Customer orders only: every style line's packed quantity is set to its quantity.
     */
    public void packRemaining()
    {
        if (TransTypes.isCustOrder(frParent.transType))
        {
            for (int i = 0; i < getRowCount(); i ++ )
            {
                if (model.getRow(i) instanceof StyleLine && ((StyleLine)model.getRow(i)).getQty() != ((StyleLine)model.getRow(i)).getPackedQty())
                {
                    ((StyleLine)model.getRow(i)).setPackedQty(((StyleLine)model.getRow(i)).getQty());
                    model.fireTableRowsUpdated(i, i);
                }
            }
        }
    }

    /**
     * As packRemaining, but only for non-stocked lines (stock flag 0).
     */
    public void packNonStocked()
    {
        if (TransTypes.isCustOrder(frParent.transType))
        {
            for (int i = 0; i < getRowCount(); i ++ )
            {
                if (model.getRow(i) instanceof StyleLine
                        && ((StyleLine)model.getRow(i)).getQty() != ((StyleLine)model.getRow(i)).getPackedQty()
                        && ((StyleLine)model.getRow(i)).getStkFlag() == 0)
                {
                    ((StyleLine)model.getRow(i)).setPackedQty(((StyleLine)model.getRow(i)).getQty());
                    model.fireTableRowsUpdated(i, i);
                }
            }
        }
    }

    /**
     * Positive non-stocked lines drop to quantity 0, except lines carrying a voucher number.
     */
    public void cancelNonStocked()
    {
        if (TransTypes.isCustOrder(frParent.transType))
        {
            for (int i = 0; i < getRowCount(); i ++ )
            {
                if(model.getRow(i) instanceof StyleLine)
                {
                    StyleLine line = (StyleLine)model.getRow(i);
                    if (line.getQty() > 0 && line.getStkFlag() == 0)
                    {
                        if (line.getGvNum() == null || line.getGvNum().isEmpty())
                        {
                            line.setQty(0);
                            model.fireTableRowsUpdated(i, i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Pickup becomes what is packed but not yet taken: packed 5 and taken 2 give pickup 3.
     */
    public void pickupRemaining()
    {
        if (TransTypes.isCustOrder(frParent.transType))
        {
            for (int i = 0; i < getRowCount(); i ++ )
            {
                if (model.getRow(i) instanceof StyleLine && ((StyleLine)model.getRow(i)).getPackedQty() != ((StyleLine)model.getRow(i)).getTakenQty())
                {
                    ((StyleLine)model.getRow(i)).setPickUpQty(((StyleLine)model.getRow(i)).getPackedQty() - ((StyleLine)model.getRow(i)).getTakenQty());
                    model.fireTableRowsUpdated(i, i);
                }
            }
        }
    }

    public void clearPickUp()
    {
        if (TransTypes.isCustOrder(frParent.transType))
        {
            for (int i = 0; i < getRowCount(); i ++ )
            {
                if (model.getRow(i) instanceof StyleLine)
                {
                    ((StyleLine)model.getRow(i)).setPickUpQty(0);
                    model.fireTableRowsUpdated(i, i);
                }
            }
        }
    }

    /**
     * Pickup is cleared and packed goes back to the line's stored orig packed quantity.
     */
    public void clearPacked()
    {
        if (TransTypes.isCustOrder(frParent.transType))
        {
            for (int i = 0; i < getRowCount(); i ++ )
            {
                if (model.getRow(i) instanceof StyleLine)
                {
                    StyleLine line = (StyleLine)model.getRow(i);
                    line.setPickUpQty(0);
                    line.setPackedQty(line.getQty(StyleLine.QTY_ORIG_PACKED));
                    model.fireTableRowsUpdated(i, i);
                }
            }
        }
    }

    // New untaken lines are removed; other lines are cut back to what has been taken
    public void cancelRemaining()
    {
        // Example: quantity 5, packed 4, taken 2, pickup 1 becomes pickup 0, packed 2 and quantity
        // 2. New lines with nothing taken are collected and removed at the end through delLines,
        // which keeps them as deleted rows.
        if (TransTypes.isCustOrder(frParent.transType))
        {

            Vector<Integer>
                    deleteList = new Vector<Integer>();
            for (int i = 0; i < getRowCount(); i ++ )
            {
                if (model.getRow(i) instanceof StyleLine)
                {
                    StyleLine styleRow = ( (StyleLine)model.getRow(i));
                    if (styleRow.isNew() && styleRow.getTakenQty() == 0)
                    {
                        deleteList.add(i);
                    }
                    else
                    {
                        if (styleRow.getPickUpQty() != 0)
                        {
                            styleRow.setPickUpQty(0);
                            model.fireTableRowsUpdated(i, i);
                        }
                        if (styleRow.getPackedQty() != styleRow.getTakenQty())
                        {
                            styleRow.setPackedQty(styleRow.getTakenQty());
                            model.fireTableRowsUpdated(i, i);
                        }
                        if (styleRow.getQty() != styleRow.getTakenQty())
                        {
                            styleRow.setQty(styleRow.getTakenQty());
                            model.fireTableRowsUpdated(i, i);
                        }
                    }
                }
            }

            if (deleteList.size() > 0)
            {
                delLines(deleteList, false, true);
            }
        }
    }

    /**
     * Zeroes the column first, minimum before maximum, then sets maximum, preferred and minimum in
     * that order. TableColumn clamps the preferred width into the minimum to maximum range, so
     * setting the maximum first lets a hidden column (maximum 0) reach its preferred width of 90.
     */
    private void setQtyColumnWidth(int col)
    {
        columnModel.getColumn(col).setMinWidth(0);
        columnModel.getColumn(col).setMaxWidth(0);
        columnModel.getColumn(col).setPreferredWidth(0);

        columnModel.getColumn(col).setMaxWidth(MAX_WIDTH_QTY);
        columnModel.getColumn(col).setPreferredWidth(PREF_WIDTH_QTY);
        columnModel.getColumn(col).setMinWidth(MIN_WIDTH_QTY);
    }

    private void setReturnQtyColumnWidth(int col)
    {
        columnModel.getColumn(col).setMinWidth(0);
        columnModel.getColumn(col).setMaxWidth(0);
        columnModel.getColumn(col).setPreferredWidth(0);

        columnModel.getColumn(col).setMaxWidth(MAX_WIDTH_RET_QTY);
        columnModel.getColumn(col).setPreferredWidth(PREF_WIDTH_RET_QTY);
        columnModel.getColumn(col).setMinWidth(MIN_WIDTH_RET_QTY);
    }

    private void setSalesRepColumnWidth(int col)
    {
        columnModel.getColumn(col).setMinWidth(0);
        columnModel.getColumn(col).setMaxWidth(0);
        columnModel.getColumn(col).setPreferredWidth(0);

        columnModel.getColumn(col).setMaxWidth(MAX_WIDTH_SALESREP);
        columnModel.getColumn(col).setPreferredWidth(PREF_WIDTH_SALESREP);
        columnModel.getColumn(col).setMinWidth(MIN_WIDTH_SALESREP);
    }

    private void setLinkColumnWidth(int col)
    {
        columnModel.getColumn(col).setMinWidth(0);
        columnModel.getColumn(col).setMaxWidth(0);
        columnModel.getColumn(col).setPreferredWidth(0);

        columnModel.getColumn(col).setMaxWidth(MAX_WIDTH_LINK);
        columnModel.getColumn(col).setPreferredWidth(PREF_WIDTH_LINK);
        columnModel.getColumn(col).setMinWidth(MIN_WIDTH_LINK);
    }

    /**
     * The second pass in maximum, preferred, minimum order sets the preferred width after the
     * maximum is already 150, so a column that started hidden at maximum 0 still ends with
     * preferred 90.
     */
    private void setCurrencyColumnWidth(int col)
    {
        columnModel.getColumn(col).setMinWidth(MIN_WIDTH_CURR);
        columnModel.getColumn(col).setPreferredWidth(PREF_WIDTH_CURR);
        columnModel.getColumn(col).setMaxWidth(MAX_WIDTH_CURR);

        columnModel.getColumn(col).setMaxWidth(MAX_WIDTH_CURR);
        columnModel.getColumn(col).setPreferredWidth(PREF_WIDTH_CURR);
        columnModel.getColumn(col).setMinWidth(MIN_WIDTH_CURR);
    }

    /**
     * The minimum is zeroed first because TableColumn raises a maximum below the minimum to the
     * minimum, so setting the maximum to 0 first would leave the column visible.
     */
    private void hideColumn(int col)
    {
        columnModel.getColumn(col).setMinWidth(0);
        columnModel.getColumn(col).setPreferredWidth(0);
        columnModel.getColumn(col).setMaxWidth(0);
    }

  /**
   * Only style lines are logged; discount lines and notes are skipped.
   */
  public Vector<IActionDetailLogWriter> getRowsToLog()
  {
    Vector<IActionDetailLogWriter>
        logRows = new Vector<IActionDetailLogWriter>();

    for(int i=0; i<getRowCount(); i++)
    {
      if(model.getItemAt(i) instanceof StyleLine)
      {
        logRows.add((StyleLine)model.getItemAt(i));
      }
    }

    return logRows;
  }

    public Vector<StyleLine> getStyleLines()
    {
        Vector<StyleLine> lines = new Vector<StyleLine>();
        for(int i=0; i < getRowCount(); i++)
        {
            if(model.getRow(i) instanceof StyleLine)
            {
                lines.add((StyleLine)model.getRow(i));
            }
        }
        return lines;
    }

    public Vector<Object> getAllLines()
    {
        Vector<Object> lines = new Vector<Object>();
        for(int i=0; i < getRowCount(); i++)
        {
            lines.add(model.getRow(i));
        }
        return lines;
    }

    /**
     * Only style lines that report they need a tax lookup are returned.
     */
    public Vector<StyleLine> getTaxLookupStyleLines()
    {
        Vector<StyleLine> lines = new Vector<StyleLine>();
        for(int i=0; i < getRowCount(); i++)
        {
            if (model.getRow(i) instanceof StyleLine)
            {
                StyleLine line = (StyleLine)model.getRow(i);
                if (line.requiresTaxLookup())
                {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    public void setCanEditTax(boolean canEditTax)
    {
        model.setCanEditTax(canEditTax);
    }

    // Retries until the lookup succeeds, the user disables it or closes the prompt
    public boolean externalTaxLookup(boolean allowLogging)
    {
        // Runs only in frame types 1 and 12 with lookup not disabled for the transaction. Returns
        // true when no lookup is needed (no such lines, or no lookup configured).
        if ((frParent.frameType == 1 || frParent.frameType == 12) && !frParent.isTaxLookupDisabled())
        {
            Vector<StyleLine> styleLines = getTaxLookupStyleLines();
            if (styleLines.size() > 0)
            {
                ITaxLookup taxLookup = TaxLookupFactory.getTaxLookup();
                if (taxLookup != null)
                {
                    int
                            response = 0;
                    // Each attempt rebuilds the person and delivery data, so details changed
                    // between retries are used. Retry repeats; Disable turns lookup off for the
                    // transaction; Close, or closing the dialog, ends the loop. All three end in
                    // false except a later successful retry.
                    do
                    {
                        TaxLookupPerson
                                taxPerson = new TaxLookupPerson(((FrSales)frParent).getPerson());
                        TaxLookupDeliveryInfo
                                taxDelivInfo = new TaxLookupDeliveryInfo(((FrSales)frParent).deliveryInfo, ((FrSales)frParent).despatchInfo);
                        if (taxLookup.calculateTax(styleLines, taxPerson, taxDelivInfo, allowLogging))
                        {
                            // Called from endUpdate this fires while lockUpdate is still 1, so the
                            // listener's own update pair runs at depth 2 and does not start
                            // promotions or tax lookup again.
                            model.fireTableDataChanged();
                            return true;
                        }

                        String
                                errorMessage = taxLookup.getLastErrorMessage();
                        if (errorMessage.length() > 0)
                        {
                            DlgMessage
                                    dlgMessage = new DlgMessage(frParent, SP.getRS("Tax_Lookup_Failed"), errorMessage, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_OPTION);
                            dlgMessage.getYesButton().setText(SP.getRS("Tax_Lookup_Retry"));
                            dlgMessage.getNoButton().setText(SP.getRS("Tax_Lookup_Disable"));
                            dlgMessage.getCancelButton().setText(SP.getRS("Tax_Lookup_Close"));
                            dlgMessage.setCloseAction(JOptionPane.CANCEL_OPTION);
                            response = dlgMessage.showMessage();
                            if (response == JOptionPane.NO_OPTION)
                            {
                                frParent.setTaxLookupDisabledForTransaction(true);
                                return false;
                            }
                        }
                        else
                        {
                            // A failure with no message returns false without asking the user.
                            return false;
                        }
                    }
                    while (response != JOptionPane.CANCEL_OPTION);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Adds the unrounded net amount of new discount lines from the given loyalty and rounds the
     * sum once.
     */
    public double getLoyaltyTotal(long loyaltyIdx)
    {
        double
                total = 0;
        for (int i = 0; i < model.getData().size(); i ++)
        {
            if (model.getData().elementAt(i) instanceof DiscLine)
            {
                DiscLine
                        disc = (DiscLine)model.getData().elementAt(i);
                if (disc.isLoyalty() && disc.getDiscParent().getLoyalty().getIdx() == loyaltyIdx && disc.isNew())
                {
                    total += disc.getNetUnrounded();
                }
            }
        }
        return sParams.rnd(total);
    }

    /**
     * Loaded rewards discounts, except those on gift lines, have their net amounts negated and
     * summed: a loaded discount of -5.00 adds 5.00.
     */
    public double getReturnedRewardsTotal()
    {
        double
                total = 0;
        for (int i = 0; i < model.getData().size(); i ++)
        {
            if (model.getData().elementAt(i) instanceof DiscLine)
            {
                DiscLine
                        disc = (DiscLine)model.getData().elementAt(i);
                if (!disc.isNew() && (disc.isRewardsLoyalty()
                        || (disc.isRewardsDiscount() && disc.getStyleParent().getGift() == null)))
                {
                    total -= disc.getNetUnrounded();
                }
            }
        }
        return sParams.rnd(total);
    }

    /**
     * Gifts come only from new lines.
     */
    public Vector<Gift> getGifts()
    {
        Vector<Gift> gifts = new Vector<Gift>();

        for (int i = 0; i < this.getRowCount(); i++)
        {
            if (model.getRow(i) instanceof StyleLine)
            {
                StyleLine line = (StyleLine) model.getRow(i);
                if(line.isNew() && line.getGift() != null)
                {
                    gifts.add(line.getGift());
                }
            }
        }

        return gifts;
    }

    public Vector<StyleLine> getGiftLines()
    {
        Vector<StyleLine> giftLines = new Vector<StyleLine>();

        for (int i = 0; i < this.getRowCount(); i++)
        {
            if (model.getRow(i) instanceof StyleLine)
            {
                StyleLine line = (StyleLine) model.getRow(i);
                if (line.isNew() && line.getGift() != null)
                {
                    giftLines.add(line);
                }
            }
        }

        return giftLines;
    }

    /**
     * True when any new discount line is a coupon.
     */
    public boolean isCouponUsed()
    {
        for (int i = 0; i < model.getData().size(); i ++)
        {
            if (model.getData().elementAt(i) instanceof DiscLine)
            {
                DiscLine disc = (DiscLine) model.getData().elementAt(i);
                if (disc.isNew() && disc.isCoupon())
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A single pass is enough here because the price column is already visible when removeTax
     * calls this.
     */
    private void setPriceColumnWidthAfterRemovingTax(int col)
    {
        columnModel.getColumn(col).setMinWidth(MIN_WIDTH_CURR);
        columnModel.getColumn(col).setPreferredWidth(PRICE_WIDTH_AFTER_REMOVING_TAX);
        columnModel.getColumn(col).setMaxWidth(MAX_WIDTH_CURR);
    }

    /**
     * taxRemoved makes a repeated call do nothing; clear restores the price header and width and
     * resets the flag.
     */
    public void removeTax()
    {
        if (!taxRemoved)
        {
            this.model.removeTax();
            if (frParent.frameType == 1)
            {
                setColumnName(9, SP.getRS("Price_no_tax"));
                setPriceColumnWidthAfterRemovingTax(9);
            }
            else if (frParent.frameType == 12)
            {
                setColumnName(11, SP.getRS("Price_no_tax"));
                setPriceColumnWidthAfterRemovingTax(11);
            }

            taxRemoved = true;
        }
    }

    public boolean validateTransactionForOverReturns()
    {
        // Only transactions with a transaction number are checked. Example: orig quantity 3, 2
        // already returned, this line -2 gives 3 + (-2 - 2) = -1, below 0, so false.
        if(frParent.transnum != null && !frParent.transnum.equals(""))
        {
            for(int i=0; i < this.getRowCount(); i++)
            {
                if(model.getRow(i) instanceof StyleLine)
                {
                    StyleLine line = (StyleLine) model.getRow(i);
                    double origQty =  line.getOriginalQuantity();
                    double qty = line.getQty();
                    double returnedQty = line.getReturnedQuantity();
                    double quantityBalance = (origQty + (qty -returnedQty));

                    if (quantityBalance < 0)
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public Map<String, Vector<String>> getAllTransactionReturnErrors()
    {
        // Keyed by SKU code with dots replaced by spaces, holding only return lines whose balance
        // is negative; the value is the line's over-return list, or an empty vector. A later line
        // with the same key replaces an earlier one.
        Map<String, Vector<String>> returns = new HashMap<String, Vector<String>>();
        for(int i=0; i < this.getRowCount(); i++)
        {
            if(model.getRow(i) instanceof StyleLine)
            {
                StyleLine line = (StyleLine) model.getRow(i);
                double origQty =  line.getOriginalQuantity();
                double qty = line.getQty();
                double returnedQty = line.getReturnedQuantity();
                double quantityBalance =(origQty + (qty - returnedQty));
                String skucode = line.getSkuCode().replace('.',' ');

                if (quantityBalance < 0 && qty < 0)
                {
                    if(line.getOverReturns().isEmpty())
                    {
                        returns.put(skucode, new Vector<>());
                    }
                    else
                    {
                        returns.put(skucode, line.getOverReturns());
                    }
                }
            }
        }
        return returns;
    }

    public boolean isQtyValid()
    {
        // True as soon as any style line has a non-zero quantity; false for an empty table or one
        // with only zero-quantity style lines.
        boolean isValid = false;
        for(int i=0; i < this.getRowCount(); i++)
        {
            if(model.getRow(i) instanceof StyleLine)
            {
                StyleLine line = (StyleLine) model.getRow(i);
                double qty = line.getQty();

                if (qty != 0)
                {
                    isValid = true;
                }
            }
        }
        return isValid;
    }

    /**
     * Reports return mode from column 7's current width, so it depends on the layout jbInit gave
     * that column.
     */
    public boolean confirmReturnMode()
    {
        boolean isReturn = false;
            int width = this.columnModel.getColumn(7).getWidth();
            // Width 0 is what hideColumn leaves; any other width, such as 140 after
            // setReturnQtyColumnWidth, counts as return mode.
            if(width != 0)
            {
                isReturn = true;
            }

        return isReturn;
    }
}
