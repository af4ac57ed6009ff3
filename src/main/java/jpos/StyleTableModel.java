/*
 * Backs a Swing table with one flat list of line objects. Each style line is followed by its
 * discount lines and then its notes, and a second list holds lines removed since the last clear.
 * The parent frame's frameType picks the column headings in the constructor. It then decides which
 * cells can be edited, how entered values are clamped and which cell is refreshed after a quantity
 * merge. Rows are added by barcode, by sku or as a ready-made line. Notes and discount lines are
 * inserted at offsets from their style's row, and deleting a style also takes the non-style rows
 * that follow it. The db_ methods write lines by index from either the live or the deleted list,
 * so each index must be valid for the list that method reads.
 */
package jpos;

import java.sql.SQLException;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;
import javax.swing.JOptionPane;

import jpos.associations.Association;
import jpos.cardfee.CardFeeUtils;
import jpos.stockreceipt.FrStockReceipt;
import jpos.stockreceipt.PaStockReceipt;
import jpos.voucher.VoucherUtils;

public class StyleTableModel extends AbstractTableModel {

    /**
     * Headings chosen once in the constructor from the frame type; their order must match the
     * column constants for that frame type, because getValueAt and setValueAt pass the column
     * index straight to the line.
     */
    String[] columnNames;
    /**
     * Rows in display order. A StyleLine owns the non-style rows below it up to the next
     * StyleLine, which is how refund walks back to the owner and how delLine collects what to
     * remove.
     */
    private Vector<Object> data = new Vector<Object>();
    /**
     * Lines removed by delLine with storeDeleted true, kept until clear or clearDeleted.
     * getDelDue, db_insertDelLineAdj, db_delLine and setDelReason index into this list, not into
     * data.
     */
    private Vector<Object> deleted = new Vector<Object>();
    /**
     * Store settings passed to the constructor and handed to every new StyleLine; some checks
     * below read the static SP.sParams instead.
     */
    StoreParams sParams;

    /**
     * When non-null, db_insertLine appends every note it saves to this list; when null, notes are
     * still saved but not recorded.
     */
    Vector<Object> vDetailNotesSaved = null;
    
    /**
     * Master switch: when false, addEAN and addSku return -2, addDiscLine returns false, delLine
     * returns an empty vector and no cell is editable.
     */
    boolean editable = true;
    /**
     * Lets the price column be edited on new lines even when getPriceBeforeUserChange is non-zero;
     * without it only lines whose value there is 0.0 are editable.
     */
    boolean canChangeprice = false;
    /**
     * Read only by addEAN, which then keeps lines whose isValid is false; addSku always rejects
     * them.
     */
    boolean allowInvalid = false;
    /**
     * Both flags gate editing only for frame type 1: the cost column also needs getChangeCost, and
     * the DelTo column also needs getGenPurchaseOrder.
     */
    boolean bShowCostCol = false;
    boolean bShowDelToCol = false;
    /**
     * Stored by setPopulatingRecall and reported by IsRecall; nothing else in this model reads it.
     */
    boolean bPopulatingRecall = false;
    /**
     * When false in frame type 1, isCellEditable returns false for every cell.
     */
    boolean		bEditSpecialOrder=true;
    /**
     * In frame type 2, makes addSku put the quantity into the required column and zero the
     * quantity column.
     */
    boolean bIsTransferRequest=false;
    /**
     * Gates the extended tax rate and tax amount columns for frame types 1 and 12.
     */
    private boolean canEditTax = true;
    /**
     * In frame type 3 the received column is editable only when this and allowEditingReceivedCol
     * are both true.
     */
    private boolean showReceivedCols = true;
    private boolean allowEditingReceivedCol = true;
	private boolean allowEditingTransferOutCol = true;
	/**
	 * Source of frameType and transType for every branch below; it is also cast to FrSales for the
	 * sales rep fallback and display device calls, and to FrStockReceipt or FrTransferIn for
	 * receipt rules.
	 */
	private PosFrame frParent;
	/**
	 * Set by removeTax. While true, addEAN, addSku and addStyleLine strip tax from each line as it
	 * is added; clear resets it to false.
	 */
	private boolean bTaxRemoved = false;

	/**
	 * Passed to every new StyleLine and also picks the quantity heading. It is set only for frame
	 * types 3 and 12, from store settings, and stays false otherwise.
	 */
	private boolean loadStockOnHand = false;
	
    /**
     * Column indexes for the frame type 1 layout, matching the 16 headings built in the
     * constructor.
     */
    public static final int SALES_LINK = 0;
    public static final int SALES_CODE_COLUMN = 1;
    public static final int SALES_DESC_COLUMN = 2;
    public static final int SALES_COLOUR_COLUMN = 3;
    public static final int SALES_SIZE_COLUMN = 4;
    public static final int SALES_SALESREP = 5;
    public static final int SALES_QTY_COLUMN = 6;
    public static final int SALES_REFUND_ORIG_QTY_COLUMN = 7;
    public static final int SALES_REFUND_RETURNED_QTY_COLUMN = 8;
    public static final int SALES_PRICE_COLUMN = 9;
    public static final int SALES_EXT_TAX_RATE_COLUMN = 10;
    public static final int SALES_EXT_TAX_AMT_COLUMN = 11;
    public static final int SALES_DISC_COLUMN = 12;
    public static final int SALES_NET_COLUMN = 13;
    public static final int SALES_DELTO_COLUMN = 14;
    public static final int SALES_COST_COLUMN = 15;

    /**
     * Column indexes for the frame type 10 layout (10 headings). The quantity index here is 6, the
     * same as SALES_QTY_COLUMN, which setValueAt uses for this frame type.
     */
    public static final int DEBTOR_SALES_LINK = 0;
    public static final int DEBTOR_SALES_CODE_COLUMN = 1;
    public static final int DEBTOR_SALES_DESC_COLUMN = 2;
    public static final int DEBTOR_SALES_COLOUR_COLUMN = 3;
    public static final int DEBTOR_SALES_SIZE_COLUMN = 4;
    public static final int DEBTOR_SALES_SALESREP = 5;
    public static final int DEBTOR_SALES_QTY_COLUMN = 6;
    public static final int DEBTOR_SALES_PRICE_COLUMN = 7;
    public static final int DEBTOR_SALES_DISC_COLUMN = 8;
    public static final int DEBTOR_SALES_NET_COLUMN = 9;

    /**
     * Column indexes for the frame type 12 layout (16 headings); the sales rep column is 5, as in
     * the other two sales layouts.
     */
    public static final int CUST_ORDERS_LINK = 0;
    public static final int CUST_ORDERS_CODE_COLUMN = 1;
    public static final int CUST_ORDERS_DESC_COLUMN = 2;
    public static final int CUST_ORDERS_COLOUR_COLUMN = 3;
    public static final int CUST_ORDERS_SIZE_COLUMN = 4;
    public static final int CUST_ORDERS_SALESREP = 5;
    public static final int CUST_ORDERS_QTY_OUTSTANDING_COLUMN = 6;
    public static final int CUST_ORDERS_REFUND_RETURNED_QTY_COLUMN = 7;
    public static final int CUST_ORDERS_QTY_PACKED_COLUMN = 8;
    public static final int CUST_ORDERS_QTY_TAKEN_COLUMN = 9;
    public static final int CUST_ORDERS_QTY_PICKUP_COLUMN = 10;
    public static final int CUST_ORDERS_PRICE_COLUMN = 11;
    public static final int CUST_ORDERS_EXT_TAX_RATE_COLUMN = 12;
    public static final int CUST_ORDERS_EXT_TAX_AMT_COLUMN = 13;
    public static final int CUST_ORDERS_DISC_COLUMN = 14;
    public static final int CUST_ORDERS_NET_COLUMN = 15;

    /**
     * Column indexes for the frame type 3 layout (7 headings).
     */
    public static final int TRANSFERIN_CODE_COLUMN = 0;
    public static final int TRANSFERIN_DESC_COLUMN = 1;
    public static final int TRANSFERIN_COLOUR_COLUMN = 2;
    public static final int TRANSFERIN_SIZE_COLUMN = 3;
    public static final int TRANSFERIN_REQ_COLUMN = 4;
    public static final int TRANSFERIN_PREV_RECEIVED_COLUMN = 5;
    public static final int TRANSFERIN_RECEIVED_COLUMN = 6;

    /**
     * Column indexes for the frame type 2 layout (6 headings).
     */
    public static final int TRANSFEROUT_CODE_COLUMN = 0;
    public static final int TRANSFEROUT_DESC_COLUMN = 1;
    public static final int TRANSFEROUT_COLOUR_COLUMN = 2;
    public static final int TRANSFEROUT_SIZE_COLUMN = 3;
    public static final int TRANSFEROUT_REQ_COLUMN = 4;
    public static final int TRANSFEROUT_QTY_COLUMN = 5;

    /**
     * Column indexes for the frame type 9 layout (5 headings).
     */
    public static final int TRANSFER_REQ_CODE_COLUMN = 0;
    public static final int TRANSFER_REQ_DESC_COLUMN = 1;
    public static final int TRANSFER_REQ_COLOUR_COLUMN = 2;
    public static final int TRANSFER_REQ_SIZE_COLUMN = 3;
    public static final int TRANSFER_REQ_QTY_COLUMN = 4;

    /**
     * Column indexes for the frame type 5 layout (6 headings); getValueAt answers the barcode
     * column directly from the line.
     */
    public static final int STKTAKE_BARCODE_COLUMN = 0;
    public static final int STKTAKE_CODE_COLUMN = 1;
    public static final int STKTAKE_DESC_COLUMN = 2;
    public static final int STKTAKE_COLOUR_COLUMN = 3;
    public static final int STKTAKE_SIZE_COLUMN = 4;
    public static final int STKTAKE_QTY_COLUMN = 5;

    /**
     * The only columns a Note row fills; every other column of a note row shows an empty string.
     */
    public static final int NOTE_CODE_COLUMN = 0;
    public static final int NOTE_DESC_COLUMN = 1;

    /**
     * Builds the heading array for the parent's frame type; any frame type not listed here leaves
     * columnNames unset. Headings come from SP.getRS lookups.
     */
    protected StyleTableModel(PosFrame frParent, StoreParams psParams) {
        sParams = psParams;
        this.frParent = frParent;
        // For frame type 3 the stock-on-hand setting is read first because it picks both the line
        // loading mode and the wording of the required heading.
        if (frParent.frameType == 3) {
            loadStockOnHand = SP.sParams.bUsingSOHInStockReceipts;
            String outstandingHeading = loadStockOnHand ?  SP.getRS("RequiredSoh") : SP.getRS("Required");
            columnNames = new String[]{SP.getRS("Code"), SP.getRS("Description"),
                SP.getRS("Colour"), SP.getRS("Size"), outstandingHeading, SP.getRS("Prev_Rec"), SP.getRS("Received")};
        } else if (frParent.frameType == 5) {
            columnNames = new String[]{SP.getRS("Barcode"), SP.getRS("Code"), SP.getRS("Description"),
                SP.getRS("Colour"), SP.getRS("Size"), SP.getRS("Qty")};
        } else if (frParent.frameType == 2) {
            columnNames = new String[]{SP.getRS("Code"), SP.getRS("Description"),
                SP.getRS("Colour"), SP.getRS("Size"), SP.getRS("Required"), SP.getRS("Qty")};
        } else if (frParent.frameType == 9) {
            columnNames = new String[]{SP.getRS("Code"), SP.getRS("Description"),
                SP.getRS("Colour"), SP.getRS("Size"), SP.getRS("Qty")};
        } else if (frParent.frameType == 1) {
            // The first heading is blank; in frame types 1, 10 and 12 column 0 is the link column.
            columnNames = new String[]{"", SP.getRS("Code"), SP.getRS("Description"),
                SP.getRS("Colour"), SP.getRS("Size"), SP.getRS("SalesRep"), SP.getRS("Qty"), SP.getRS("OrigQty"), SP.getRS("ReturnedQty"), SP.getRS("Price"),
                SP.getRS("Tax_"), SP.getRS("Tax"), SP.getRS("Disc"), SP.getRS("Net"), SP.getRS("DelTo"), SP.getRS("Cost")};
        } else if (frParent.frameType == 12) {
            // Same pattern as frame type 3, but driven by the customer order setting and labelling
            // the outstanding column.
            loadStockOnHand = SP.sParams.bUsingSOHInCustOrders;
            String outstandingHeading = loadStockOnHand ?  SP.getRS("OutstandingSoh")  : SP.getRS("Outstanding");
            columnNames = new String[]{"", SP.getRS("Code"), SP.getRS("Description"),
                SP.getRS("Colour"), SP.getRS("Size"), SP.getRS("SalesRep"), outstandingHeading, SP.getRS("ReturnedQty"), SP.getRS("Packed"),
                SP.getRS("Taken"), SP.getRS("Pick_Up"), SP.getRS("Price"), SP.getRS("Tax_"), SP.getRS("Tax"), SP.getRS("Disc"), SP.getRS("Net")};
        } else if (frParent.frameType == 10) {
            columnNames = new String[]{"", SP.getRS("Code"), SP.getRS("Description"),
                    SP.getRS("Colour"), SP.getRS("Size"), SP.getRS("SalesRep"), SP.getRS("Qty"), SP.getRS("Price"), SP.getRS("Disc"), SP.getRS("Net")};
        }
    }

    /**
     * Empties both lists, so deleted lines not yet written are dropped as well. The tax flag is
     * reset after the refresh, so lines added afterwards keep their tax.
     */
    protected void clear() {
        data.clear();
        deleted.clear();
        fireTableDataChanged();
        bTaxRemoved = false;
    }

    /**
     * Drops the deleted lines without touching visible rows; getDelRowCnt then returns 0.
     */
    protected void clearDeleted() {
        deleted.clear();
    }

    public void setPopulatingRecall(boolean pbPopulatingRecall)
    {
        bPopulatingRecall = pbPopulatingRecall;
    }

    public boolean IsRecall()	{return bPopulatingRecall;  }

    public void  setEditSpecialOrder(boolean pbEditSpecialOrder)
           {
            bEditSpecialOrder = pbEditSpecialOrder;
           }

    public boolean canEditSpecialOrder() {return bEditSpecialOrder;}

    /**
     * Turns a style line into a return once a reason is chosen. Returns false only when the reason
     * dialog leaves reasonIdx at "-1". If a reason is already set, it returns true and changes
     * nothing.
     */
    protected boolean refund(int row, PosFrame owner, SalesRep returnOverrideSalesRep) {
        Object line = data.elementAt(row);
        // Steps up from a discount or note row to the StyleLine that owns it, so the refund always
        // acts on the style. The walk assumes a StyleLine exists at or above row.
        while (!(line instanceof StyleLine)) {
            row--;
            line = data.elementAt(row);
        }
        StyleLine style = (StyleLine) line;

        //Ask for reason code
        if (style.reasonIdx.toString().equals("-1")) {

            // The dialog writes the chosen reason into style.reasonIdx and style.reasonNotes in
            // place, which is why the same field is tested again right after it closes.
            DlgReason reas = new DlgReason(owner, StoreParams.refundreasmsg + " : " + style.stylecode,true,272L,style.reasonIdx,style.reasonNotes,true,
                    "R.RCIDX NOT IN(568, 569, 644, 645)",true);
            reas.setVisible(true);

            if (style.reasonIdx.toString().equals("-1")) {
                return false;
            }

            // Only positive quantities are negated; a line already at zero or negative keeps its
            // quantity but still gets its rows refreshed.
            if (style.getQty() > 0) {
                double retQty = style.getQty() * -1;
				// Example: original 3 and returned 1 give retQty -(3-1) = -2. With original 3 and
				// returned 3, -(0) is 0, which is not below zero, so retQty becomes -1.
				if (style.getReturnedQuantity() > 0) 
				{	//If original & returned quantity already set before, then 
					//only give back the amount originally sold minus amount already returned
					//if that is 0 or lower then just return qty of -1
					retQty = (style.getOriginalQuantity() - style.getReturnedQuantity()) * -1; //multiply by -1 to bring it down to a -ve
					if (retQty >= 0)
						retQty = -1;
				}
                style.setQty(retQty); // set to minus qty
                // Clearing the original quantity and the attached promotion keeps the return line
                // from carrying over the sale's promotion link.
                style.setOrigQty(0); // clear original purchase qty
                style.setAttachedPromoIdx(0);
                style.setReturnOverrideSalesRep(returnOverrideSalesRep);
                if (sParams.useDisplayDevice) {
                    if (owner.frameType == 1) {
                        sParams.displayDevice.productChange(
                                style.getSkuidx(), style.getPrice(), false, style.getDisc());
                    }
                }
            }
            // Refreshes the style row plus the getNumDiscs rows below it, e.g. a style at row 4
            // with 2 discounts refreshes rows 4 to 6.
            fireTableRowsUpdated(row, row + style.getNumDiscs());
        }

        return true;
    }

    /**
     * Returns the row of the line that took the scan: an existing line when quantities are merged,
     * or a newly appended one. Returns -1 when the new line is invalid and allowInvalid is off.
     * Returns -2 when the model is not editable or a receipt rule blocks the item.
     */
    protected int addEAN(PosTable context, String EAN, double pqty, boolean consolidate, boolean showPrice) {
        EAN = EAN.trim();
        if (editable) {
            // The consolidate flag sits in the loop condition, so when it is false no existing
            // line is examined and a new line is always created.
            for (int i = 0; i < data.size() && consolidate; i++) {
                if (data.elementAt(i) instanceof StyleLine) {
                    StyleLine row = (StyleLine)getRow(i);
                    // A line absorbs the scan only if it has the same trimmed barcode, no
                    // non-loyalty discount and a quantity of zero or more. Voucher and card fee
                    // lines qualify only in frame type 5. For the listed transaction types the
                    // line must also still be new.
                    if (EAN.equals(row.getBarcode())
                            // only consolidate if no non-loyalty discount was applied to the line
                            && (!row.hasNonLoyaltyDisc())
                            && (row.getQty()>=0)
                            // GV or voucher and card fee lines don't increment qty, except in a stock take
                            && (((!VoucherUtils.isVoucher(row.getSkuidx()) &&
                                !CardFeeUtils.isCardFee(row.getSkuidx())))
                                || frParent.frameType == 5)
                            // don't increment qty if SpecOrder already created, create a new line anyway
                            && ((
                                frParent.transType != 242 &&
                                frParent.transType != 241 &&
                                frParent.transType != 245 &&
                                frParent.transType != 244 &&
                                frParent.transType != 715
                            )
                            || row.isNew()))  //i.e. line was just added so can keep adding style to it.
                    {
                        // The table's value-changing listeners may veto the merged quantity by
                        // throwing. Then the existing row index is returned and the quantity is
                        // left unchanged.
                        if (!canSetValueAt(context, row.getQty(StyleLine.QTY_DIFF) + pqty, i, SALES_QTY_COLUMN))
                        {
                            return i;
                        }
                        // Example: a line at quantity 2 scanned with pqty 1 becomes 3, and only
                        // the quantity cell for this frame type is refreshed.
                        row.setQty(row.getQty() + pqty);
                        // determine which cell in row to update depending on form type
                        switch (frParent.frameType) {
                            case 12:
                                fireTableCellUpdated(i, CUST_ORDERS_QTY_OUTSTANDING_COLUMN);
                                break;
                            case 10:
                                fireTableCellUpdated(i, DEBTOR_SALES_QTY_COLUMN);
                                break;
                            case 1:
                                fireTableCellUpdated(i, SALES_QTY_COLUMN);
                                break;
                            case 9:
                                fireTableCellUpdated(i, TRANSFER_REQ_QTY_COLUMN);
                                break;
                            case 3:
                                fireTableCellUpdated(i, TRANSFERIN_RECEIVED_COLUMN);
                                break;
                            case 2:
                                fireTableCellUpdated(i, TRANSFEROUT_QTY_COLUMN);
                                break;
                            case 5:
                                fireTableCellUpdated(i, STKTAKE_QTY_COLUMN);
                                break;
                        }
                        return i;
                    }
                }
            }
            // The second argument is false only in frame type 5; the line is built from the
            // barcode and loads stock on hand per this model's setting.
            StyleLine newline = new StyleLine(EAN, frParent.frameType != 5, sParams, loadStockOnHand);
            // When prices are hidden the line is added at price 0.
            if (!showPrice) {
                newline.setPrice(0);
            }
			// Tax is stripped before the quantity is set, so it applies to the line from the
			// start.
			if(bTaxRemoved)
				newline.removeTax();
            // The quantity is set before the validity check, so isValid sees the scanned quantity.
            newline.setQty(pqty);
            if (newline.isValid() || allowInvalid) {
                // Frame type 3 parents are either FrStockReceipt or, in every other case, cast to
                // FrTransferIn; the body panel is cast to match so it can show the rejection
                // notice.
                if (frParent.frameType == 3) {
                    FrTransferInAbstact frame;
                    PaTransferInAbstract panel;
                    if (frParent instanceof FrStockReceipt) {
                        frame = (FrStockReceipt) frParent;
                        panel = (PaStockReceipt)frame.paBody;
                    } else {
                        frame = (FrTransferIn) frParent;
                        panel = (PaTransferIn)frame.paBody;
                    }
                    // Reaching here means no existing line took the scan. For transaction types
                    // 250 and 251, a frame tied to a transnum or a pordidx rejects the new item
                    // unless over-receipt is allowed.
                    if ((frame.transType == 250 || frame.transType == 251)
                        && (frParent.transnum != null || frame.pordidx != -1) && (!frame.canOverReceipt())) {
                        panel.notifyOverReceipt();
                        return -2;
                    }
                    // Further checks after the over-receipt one: type 250 with a transnum needs
                    // permission for items not on the transfer, and type 251 with a pordidx needs
                    // permission for items not on the purchase order.
                    if (frame.transType == 250 && frame.transnum != null && !frame.canReceiptItemsNotOnTransfer()) {
                        panel.notifyItemNotOnTransfer();
                         return  -2;
                     }
                    if (frame.transType == 251 && frame.pordidx != -1 && !frame.canReceiptItemsNotOnPurchOrder()) {
                        panel.notifyItemNotOnPurchOrder();
                         return  -2;
                     }
                }

                // The line is appended at the end; the index is looked up again with indexOf after
                // listeners run, falling back to the last row when it is not found.
                data.add(newline);
                int row = getRowCount() - 1;


                fireTableRowsInserted(row, row);
                row = data.indexOf(newline);
                if (row > -1) {
                    return row;
                } else {
                    return getRowCount() - 1;
                }
            } else {
                return -1;
            }
        }
        return -2;
    }

    /**
     * Turns the table's value-changing event into a yes or no: any exception raised by a listener
     * counts as a veto.
     */
    private boolean canSetValueAt(PosTable context, double  value, int row, int col) {
        try {
            context.fireTableValueChangingEvent(value, row, col);
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * False for discount and note rows, whatever their values.
     */
    protected boolean isNonZeroQty(int row) {
        return data.elementAt(row) instanceof StyleLine && ((StyleLine) data.elementAt(row)).getQty() != 0;
    }

    protected boolean isNegQty(int row) {
        return data.elementAt(row) instanceof StyleLine && ((StyleLine) data.elementAt(row)).getQty() < 0;
    }

    /**
     * Returns the first StyleLine with the given skuidx, or null when none matches; later
     * duplicates are never returned.
     */
    protected StyleLine getStyle(long skuidx){
        for(int i = 0; i < data.size(); i++){
            if(data.elementAt(i) instanceof StyleLine && ((StyleLine)data.elementAt(i)).getSkuidx() == skuidx)
                return (StyleLine)data.elementAt(i);
        }
        return null;
    }

    /**
     * Adds a line by sku and returns its row, -1 when the new line is invalid, or -2 when not
     * editable. oldLine marks the line as not new.
     */
    protected int addSku(long sku, double qty,  boolean oldLine, boolean bMergeQty) {
        if (editable) {
            // When merging, the quantity is added to the first line with the same skuidx and its
            // row is returned. No table event is fired and no validity check runs on that path.
            if(bMergeQty)	//e.g. for Stock Transfer we don't want to merge, we want all lines separate
			{	for (int i = 0; i < data.size(); i++) {
					if (data.elementAt(i) instanceof StyleLine) {
						if (sku  == ((StyleLine) data.elementAt(i)).getSkuidx()) {
							((StyleLine) data.elementAt(i)).setQty(((StyleLine) data.elementAt(i)).getQty() + qty);
							return i;
						}
					}
				}
			}
			
            StyleLine newline = new StyleLine(sku, qty,  sParams, loadStockOnHand);
            newline.setNew(!oldLine);
            //set qty and required for this single line
            if (frParent.frameType == 3) {
                newline.setVal(TRANSFERIN_REQ_COLUMN, "0", frParent.frameType);
                newline.setReqQty(qty); //add on req column

            }
            // A transfer request in frame type 2 moves the quantity into the required column and
            // leaves the quantity column at 0, e.g. qty 5 gives required 5 and quantity 0.
            if (frParent.frameType == 2 && isTransferRequest())
            {
                newline.setVal(TRANSFEROUT_REQ_COLUMN, "0", frParent.frameType);
                newline.setReqQty(qty); //add on req column
                newline.setQty(0); //clear qty column
                newline.setTransferRequest(true);
            }

            if (newline.isValid()){
                data.add(newline);
                int row = getRowCount()-1;
            	// Tax is stripped after the validity check but before listeners are told of the
            	// new row.
            	if(bTaxRemoved)
					newline.removeTax();

                fireTableRowsInserted(row, row);
                return row;
            }
            return -1;
        }
        return -2;
    }

    /**
     * Appends a prepared line with no editable or validity check and returns its row, the last
     * one.
     */
    protected int addStyleLine(StyleLine row) {
        data.add(row);
        if(bTaxRemoved)
			row.removeTax();

        fireTableRowsInserted(getRowCount()-1, getRowCount()-1);
        return getRowCount()-1;
    }
    
    /**
     * row is the style's row. The note goes below the style's discount lines at its place in the
     * style's notes. Example: a style at 4 with 2 discount lines puts its first note at 7, the
     * second at 8. The note is added to the style's list only once.
     */
    protected int addNote(StyleLine style, Note note,int row) {
        if(!style.getNotes().contains(note)){
            style.getNotes().add(note);
        }
        // The parent link lets delLine remove the note from the right list and lets db_insertLine
        // key the note to its style.
        note.styleParent = style;
        // The offset counts on the style's discount rows sitting directly below it and on the
        // earlier notes already being in data.
        row += style.getDiscLines().size() + style.getNotes().indexOf(note);
        data.insertElementAt(note, row + 1);
        fireTableRowsInserted(row+1,row+1);
        return row+1;
    }

    /**
     * Places the discount directly under its style, after the discounts that come before it in the
     * style's list. Example: style at 4 and disc at index 1 gives row 6. The disc must already be
     * in getDiscLines of its style parent.
     */
    public boolean addDiscLine(DiscLine disc){
        if(editable){
            int row = data.indexOf(disc.getStyleParent()) + disc.getStyleParent().getDiscLines().indexOf(disc) + 1;
            data.add(row, disc);
            fireTableRowsInserted(row, row);
            return true;
        }
        return false;
    }

    /**
     * Removes a row and returns every line taken out. The result is empty when not editable, when
     * row is past the end, or when a layby fee line is protected by the checkFeeSku security
     * check.
     */
    protected Vector<Object> delLine(int row, PosFrame frParent, boolean checkFeeSku, boolean storeDeleted) {
        Vector<Object> lines = new Vector<Object>(5, 1);

        if (editable && row < data.size()) {
            // Add the styleline plus any discount lines associated to
            // the deleted stylelist
            Object line = data.elementAt(row);
            lines.add(line);
            if (line instanceof StyleLine) {
                if(checkFeeSku && sParams.isLaybyFeeSku(((StyleLine)line).getSkuidx()) &&
                        !frParent.hasSecurity(11129L,0)) {
                    DlgMessage.showMessage(frParent,StoreParams.res.getString("no_security"),StoreParams.res.getString("Remove_Layby_Fee"), JOptionPane.WARNING_MESSAGE);
                    lines.clear();
                    return lines;
                }
                // Removing always at row+1 works because each removal shifts the next owned row
                // up; the loop stops at the next StyleLine or the end. These rows are gone before
                // the style row itself is removed.
                while (row + 1 < data.size() && !(data.elementAt(row + 1) instanceof StyleLine)) {
                    lines.add(data.remove(row + 1));

                    // remove the disc line from its disc parent
                    if (lines.elementAt(lines.size() - 1) instanceof DiscLine) {
                        ((DiscLine) lines.elementAt(lines.size() - 1)).getDiscParent().getDiscLines().remove(lines.elementAt(lines.size() - 1));
                    }
                }

                //check if this deleted line was split from another line
                for(int i = 0; i < data.size(); i++){
                    // Any line split from the deleted line loses that link, so no row keeps
                    // pointing at a line that is no longer in the table.
                    if(data.elementAt(i) instanceof StyleLine && data.elementAt(i) != line && ((StyleLine)data.elementAt(i)).getSplitFromStyleLine() != null){
                        if(((StyleLine)data.elementAt(i)).getSplitFromStyleLine() == line){
                            ((StyleLine)data.elementAt(i)).setSplitFromStyleLine(null);
                        }
                    }
                }
            }else if (line instanceof DiscLine){
                ((DiscLine)line).getStyleParent().removeDisc((DiscLine)line);
                ((DiscLine) line).getDiscParent().getDiscLines().remove(line);
            }else if(line instanceof Note){
                ((Note)line).styleParent.getNotes().remove(line);
            }
            // The row removed here is the originally selected line; its owned rows were removed
            // above, so together they span row to row + lines.size() - 1.
            data.remove(row);
            if (storeDeleted) {
                deleted.addAll(lines);
            }
            // Example: a style at 3 with 2 discounts and a note gives 4 lines, and rows 3 to 6 are
            // reported deleted.
            fireTableRowsDeleted(row, row + lines.size() - 1);
        }

        return lines;
    }


    /**
     * Like the other per-row accessors that follow, this reads only StyleLine rows and gives a
     * neutral value for discount and note rows.
     */
    protected double getQty(int row) {
        if (data.elementAt(row) instanceof StyleLine) {
            return ((StyleLine) data.elementAt(row)).getQty();
        }
        return 0;
    }

    protected void setSalesRep(int row, long sRepIdx, String sRepName) {
        if (data.elementAt(row) instanceof StyleLine) {
            ((StyleLine) data.elementAt(row)).setSalesRep(sRepIdx, sRepName);
        }
    }

    protected void setAssociations(int row, Vector<Association> associations, boolean linked)
	{
        if (data.elementAt(row) instanceof StyleLine) {
            ((StyleLine) data.elementAt(row)).setAssociations(associations);
            ((StyleLine) data.elementAt(row)).setLinked(linked);
        }
    }

    protected String getSalesRep(int row) {
        if (data.elementAt(row) instanceof StyleLine) {
            return ((StyleLine) data.elementAt(row)).getSalesRepName();
        }
        return "";
    }

    protected long getSalesRepIdx(int row) {
        if (data.elementAt(row) instanceof StyleLine) {
            return ((StyleLine) data.elementAt(row)).getSalesRepIdx();
        }
        return 0;
    }

    protected Vector<Association> getAssociations(int row) {
        if (data.elementAt(row) instanceof StyleLine) {
            return ((StyleLine) data.elementAt(row)).getAssociations();
        }
        return null;
    }

    protected void setReturnedQty(int row, double qty) {
        if (data.elementAt(row) instanceof StyleLine) {
            ((StyleLine) data.elementAt(row)).setReturnedQuantity(qty);
        }
    }

    protected double getReturnedQty(int row) {
        if (data.elementAt(row) instanceof StyleLine) {
            return ((StyleLine) data.elementAt(row)).getReturnedQuantity();
        }
        return 0;
    }

    protected void setOriginalQty(int row, double qty) {
        if (data.elementAt(row) instanceof StyleLine) {
            ((StyleLine) data.elementAt(row)).setOriginalQuantity(qty);
        }
    }

    protected double getOriginalQty(int row) {
        if (data.elementAt(row) instanceof StyleLine) {
            return ((StyleLine) data.elementAt(row)).getOriginalQuantity();
        }
        return 0;
    }

    /**
     * Returns 0 for the four fee skus, layby admin and cancel plus special order admin and cancel,
     * so totals built from it count only goods.
     */
    protected double getQtyIgnoreFees(int row) {
        if (data.elementAt(row) instanceof StyleLine) {
            StyleLine styleLine = (StyleLine) data.elementAt(row);
            if (!(styleLine.getSkuidx() == sParams.lbAdminFeeSku ||
                    styleLine.getSkuidx() == sParams.lbCancFeeSku ||
                    styleLine.getSkuidx() == sParams.specOrdAdminFeeSku ||
                    styleLine.getSkuidx() == sParams.specOrdCancFeeSku)) {
                return styleLine.getQty();
            }
        }
        return 0;
    }

    protected double getPickUpQty(int row) {
        if (data.elementAt(row) instanceof StyleLine) {
            return ((StyleLine) data.elementAt(row)).getPickUpQty();
        }
        return 0;
    }

    protected double getPackedQty(int row) {
        if (data.elementAt(row) instanceof StyleLine) {
            return ((StyleLine) data.elementAt(row)).getPackedQty();
        }
        return 0;
    }

    protected double getOutstandingQty(int row) {
        if (data.elementAt(row) instanceof StyleLine) {
            return ((StyleLine) data.elementAt(row)).getOutstandingQty();
        }
        return 0;
    }

    protected double getOutstandingPackedQty(int row){
        if (data.elementAt(row) instanceof StyleLine) {
            return ((StyleLine) data.elementAt(row)).getOutstandingPackedQty();
        }
        return 0;
    }

    protected double getTakenQty(int row) {
        if (data.elementAt(row) instanceof StyleLine) {
            return ((StyleLine) data.elementAt(row)).getTakenQty();
        }
        return 0;
    }

    /**
     * Reads the QTY_AVAIL figure rather than the current quantity.
     */
    protected double getAvailQty(int row) {
        if (data.elementAt(row) instanceof StyleLine) {
            return ((StyleLine) data.elementAt(row)).getQty(StyleLine.QTY_AVAIL);
        }
        return 0;
    }
    
    /**
     * Unlike getRow, this does no size check.
     */
    protected Object getItemAt(int row){
        return data.elementAt(row);
    }


    protected double getOrigQty(int row) {
        if (data.elementAt(row) instanceof StyleLine) {
            return ((StyleLine) data.elementAt(row)).getQty(StyleLine.QTY_ORIG);
        }
        return 0;
    }

    protected double getReqQty(int row) {
        if (data.elementAt(row) instanceof StyleLine) {
            return ((StyleLine) data.elementAt(row)).getQty(StyleLine.QTY_REQ);
        }
        return 0;
    }

    /**
     * Upper bound for the row indexes passed to the methods that read the deleted list.
     */
    protected int getDelRowCnt() {
        return deleted.size();
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        return data.size();
    }

    public String getColumnName(int col) {
        return columnNames[col];
    }

    /**
     * Changes the shared heading array in place.
     */
    public void setColumnName(int col, String name)  {
        columnNames[col] = name;
    }

    public Object getValueAt(int row, int col) {
        Object tempObj;
        Object line;
        line = data.elementAt(row);
        // In frame type 5 the barcode column is read straight from the row, which is cast as a
        // StyleLine whatever its kind.
        if (frParent.frameType == 5 && col == STKTAKE_BARCODE_COLUMN) {
            return ((StyleLine) line).getBarcode();
        }
        if (line instanceof DiscLine) {
            return (((DiscLine) line).getVal(col, frParent.frameType));
        }
        if (line instanceof StyleLine) {
            tempObj = ((StyleLine) line).getVal(col, frParent.frameType);
            // fall back to the frame's sales rep when the line has none
            if (col == SALES_SALESREP) {
                // This check is on column 5 for every frame type; the cast to FrSales is reached
                // only when the fallback is taken.
                if (tempObj.toString() == null || tempObj.toString() == "") {
                    tempObj = ((FrSales) frParent).salesRep.getName();
                }
            }
            return tempObj;
        }
        if (line instanceof Note) {
            switch (col) {
                case NOTE_CODE_COLUMN:
                    // Note rows show their ref under the code column and the Note object itself
                    // under the description column.
                    return ((Note) line).ref;
                case NOTE_DESC_COLUMN:
                    return line;
                default:
                    return "";
            }
        }
        return "";
    }


    /**
     * Only StyleLine rows in range can be edited; discount and note rows never can. Frame types
     * not listed return false.
     */
    public boolean isCellEditable(int row, int col) {
        //editable determines whether any cell can be edited at all,
        //the frame type and column then determine which specific columns can be edited
        boolean bCanEdit = false;
        if (!editable
                || (frParent.frameType == 1 && !bEditSpecialOrder)
                || row >= data.size()
                || !(data.elementAt(row) instanceof StyleLine)) {
            return false;
        }
        StyleLine ele = (StyleLine) data.elementAt(row);
        switch (frParent.frameType) {
            case 1:
                switch (col) {
                    case SALES_DESC_COLUMN:
                        // Description edits need a stock flag of 0, no GvNum, a new and valid
                        // line, and no card fee; the same rule repeats for frame types 10 and 12.
                        bCanEdit = ele.getStkFlag() == 0 && ele.getGvNum() == null && ele.isNew() && ele.isValid()
                                && !CardFeeUtils.isCardFee(ele.getSkuidx());
                        break;
                    case SALES_QTY_COLUMN:
                        // Quantity is locked on voucher, layby fee, card fee and gift lines.
                        bCanEdit = ele.getGvNum() == null && !sParams.isLaybyFeeSku(ele.getSkuidx())
                                && !CardFeeUtils.isCardFee(ele.getSkuidx()) && ele.getGift() == null;
                        break;
                    case SALES_REFUND_ORIG_QTY_COLUMN:
                        bCanEdit = ele.isNew();
                        break;
                    case SALES_PRICE_COLUMN:
                        bCanEdit = ele.isNew() && (canChangeprice || ele.getPriceBeforeUserChange() == 0.0);
                        break;
                    case SALES_EXT_TAX_RATE_COLUMN:
                        // The rate and amount columns exclude each other: the rate is editable
                        // when tax lookup is off and the amount when it is on.
                        bCanEdit = ele.isNew() && sParams.bUsingExtendedTax && canEditTax && !sParams.bUsingTaxLookup;
                        break;
                    case SALES_EXT_TAX_AMT_COLUMN:
                        bCanEdit = ele.isNew() && sParams.bUsingExtendedTax && canEditTax && sParams.bUsingTaxLookup;
                        break;
                    case SALES_DELTO_COLUMN:
                        bCanEdit = ele.getGenPurchaseOrder() && bShowDelToCol;
                        break;
                    case SALES_COST_COLUMN:
                        bCanEdit = ele.getChangeCost() && bShowCostCol;
                        break;
                    default:
                        bCanEdit = false;
                        break;
                }
                break;
            case 2:
                bCanEdit = col == TRANSFEROUT_QTY_COLUMN && allowEditingTransferOutCol;
                break;
            case 3:
                bCanEdit = col == TRANSFERIN_RECEIVED_COLUMN && showReceivedCols && allowEditingReceivedCol;
                break;
            case 5:
                bCanEdit = col == STKTAKE_QTY_COLUMN;
                break;
            case 9:
                bCanEdit = col == TRANSFER_REQ_QTY_COLUMN;
                break;
            case 10:
                switch (col) {
                    case DEBTOR_SALES_DESC_COLUMN:
                        bCanEdit = ele.getStkFlag() == 0 && ele.getGvNum() == null && ele.isNew() && ele.isValid()
                                && !CardFeeUtils.isCardFee(ele.getSkuidx());
                        break;
                    case DEBTOR_SALES_QTY_COLUMN:
                        bCanEdit = ele.getGvNum() == null && !sParams.isLaybyFeeSku(ele.getSkuidx())
                                && !CardFeeUtils.isCardFee(ele.getSkuidx()) && ele.getGift() == null;
                        break;
                    default:
                        bCanEdit = false;
                        break;
                }
                break;
            case 12:
                switch (col) {
                    case CUST_ORDERS_DESC_COLUMN:
                        bCanEdit = ele.getStkFlag() == 0 && ele.getGvNum() == null && ele.isNew() && ele.isValid()
                                && !CardFeeUtils.isCardFee(ele.getSkuidx());
                        break;
                    case CUST_ORDERS_QTY_OUTSTANDING_COLUMN:
                        // Unlike the sales layouts, layby fee lines are not excluded from the
                        // outstanding quantity here.
                        bCanEdit = ele.getGvNum() == null && !CardFeeUtils.isCardFee(ele.getSkuidx())
                                && ele.getGift() == null;
                        break;
                    case CUST_ORDERS_PRICE_COLUMN:
                        bCanEdit = ele.isNew() && (canChangeprice || ele.getPriceBeforeUserChange() == 0.0);
                        break;
                    case CUST_ORDERS_EXT_TAX_RATE_COLUMN:
                        // Customer order tax cells also need a quantity of zero or more, so return
                        // lines keep their tax.
                        bCanEdit = ele.isNew() && ele.getQty() >= 0.0 && sParams.bUsingExtendedTax && canEditTax
                                && !sParams.bUsingTaxLookup;
                        break;
                    case CUST_ORDERS_EXT_TAX_AMT_COLUMN:
                        bCanEdit = ele.isNew() && ele.getQty() >= 0.0 && sParams.bUsingExtendedTax && canEditTax
                                && sParams.bUsingTaxLookup;
                        break;
                    default:
                        bCanEdit = false;
                        break;
                }
                break;
            default:
                bCanEdit = false;
                break;
        }
        return bCanEdit;
    }


    protected void setNonReturnableFlag(int row, boolean nonReturnable) {
        if (data.elementAt(row) instanceof StyleLine) {
            ((StyleLine) data.elementAt(row)).setNonReturnable(nonReturnable);
        }
    }


    /**
     * Runs each edit through frame-specific conversion and clamping, then lets StyleLine.setVal
     * accept or refuse it. On acceptance the cell is refreshed and the display device may be told;
     * on refusal setVal's message is shown when it has one.
     */
    public void setValueAt(Object value, int row, int col) {
        // catch unexpected exceptions so the table is not locked and the user input is ignored
        try {
            Object orgValue = value;
            if (row < getRowCount()) {
                if (data.elementAt(row) instanceof DiscLine) {
                    // Discount rows store nothing here; the row and the row above it are only
                    // refreshed.
                    fireTableRowsUpdated(row - 1, row);
                } else if (data.elementAt(row) instanceof StyleLine) {
                    // In frame type 3 the entry counts on top of the original quantity. Example:
                    // original 4 and entry 3 give 7, and on the received column the sum is rounded
                    // to 0 decimal places.
                    if (frParent.frameType == 3 && col != TRANSFERIN_CODE_COLUMN) {
                        // the entered value is added on top of the original quantity
                        double val = PosUtils.doubleValFormatted(value.toString()) + ((StyleLine) data.elementAt(row)).getQty(StyleLine.QTY_ORIG);
                        if (col == TRANSFERIN_RECEIVED_COLUMN) {
                            val = PosUtils.scale(val, 0);
                        }
                        value = PosDouble.valueOf(val);
                    }

                    // Transfer out quantities are rounded to 0 decimal places.
                    if (frParent.frameType == 2 && col == TRANSFEROUT_QTY_COLUMN) {
                        value = PosDouble.valueOf(PosUtils.scale(PosUtils.doubleValFormatted(value.toString()), 0));
                    }

                    // The code column in frame type 3 keeps the raw input, not the summed number.
                    if (frParent.frameType == 3 && col == TRANSFERIN_CODE_COLUMN) {
                        value = orgValue;
                    } else {
                        // Since the value already includes the original quantity, this fires only
                        // for negative entries: original 4 and entry -2 give 2, which is raised
                        // back to 4.
                        if (frParent.frameType == 3 && PosUtils.doubleValFormatted(value.toString()) < ((StyleLine) data.elementAt(row)).getQty(StyleLine.QTY_ORIG)) {
                            //  can't get less
                            value = PosDouble.valueOf(((StyleLine) data.elementAt(row)).getQty(StyleLine.QTY_ORIG));
                        } else if (PosUtils.doubleValFormatted(value.toString()) < 0) {
                            // Negative entries per frame type. Frame type 1 turns them into 0 only
                            // when the line currently has a positive quantity. Frame types 10 and
                            // 12 allow them only on lines that are already negative. All others
                            // force 0 on their quantity column.
                            switch (frParent.frameType) {
                                case 1:
                                    PosUtils.doubleValFormatted(value.toString());
                                    if (col == SALES_QTY_COLUMN) {
                                        StyleLine line = (StyleLine) data.elementAt(row);
                                        if (line.getQty() > 0) {
                                            value = "0";
                                        }
                                    }
                                    break;
                                case 10:
                                    if (col == SALES_QTY_COLUMN) {
                                        StyleLine line = (StyleLine) data.elementAt(row);
                                        if (line.getQty() >= 0) {
                                            value = "0";
                                        }
                                    }
                                   break;
                                case 12:
                                    if ((col == CUST_ORDERS_QTY_OUTSTANDING_COLUMN)
                                            || (col == CUST_ORDERS_QTY_PACKED_COLUMN)
                                            || (col == CUST_ORDERS_QTY_PICKUP_COLUMN))
                                    {
                                        StyleLine line = (StyleLine) data.elementAt(row);
                                        if (line.getQty() >= 0) {
                                            value = "0";
                                        }
                                    }
                                    break;

                                case 3:
                                    if (col == TRANSFERIN_RECEIVED_COLUMN) {
                                        value = "0";
                                    }
                                    break;
                                case 2:
                                    if (col == TRANSFEROUT_QTY_COLUMN) {
                                        value = "0";
                                    }
                                break;
                                case 5:
                                    if (col == STKTAKE_QTY_COLUMN) {
                                        value = "0";
                                    }
                                    break;
                                case 9:
                                    if (col == TRANSFER_REQ_QTY_COLUMN) {
                                        value = "0";
                                    }
                                    break;
                            }
                        }
                    }
                    // Captured before setVal so the display device gets the old quantity and price
                    // to compare.
                    double qtyBefore = ((StyleLine) data.elementAt(row)).getQty();
                    long skuIdx = ((StyleLine) data.elementAt(row)).getSkuidx();
                    double price = ((StyleLine) data.elementAt(row)).getPrice();

                    // setVal returns whether the value was taken; on false the line holds an error
                    // message, possibly empty.
                    if (((StyleLine) data.elementAt(row)).setVal(col, value, frParent.frameType)) {
                        fireTableCellUpdated(row, col);
                        if (sParams.useDisplayDevice)
						{
                            if (frParent.frameType == 1) {
                                if (col == SALES_PRICE_COLUMN) {
                                    price = PosUtils.doubleValFormatted(value.toString());
                                    // A price edit sends the new price with the change flag true
                                    // and the sales panel's current discount.
                                    sParams.displayDevice.productChange(skuIdx, price, true,
                                            ((PaSales) ((FrSales) frParent).paBody).tblStyles.getDisc());
                                } else if (col == SALES_QTY_COLUMN) {
                                    double qtyAfter = PosUtils.doubleValFormatted(value.toString());
                                    // The flag is true when the quantity grew, e.g. 2 to 3 gives
                                    // true and 3 to 1 gives false; an unchanged quantity sends
                                    // nothing.
                                    if (qtyBefore != qtyAfter) {
                                        sParams.displayDevice.productChange(skuIdx, price, qtyBefore < qtyAfter,
                                                ((PaSales) ((FrSales) frParent).paBody).tblStyles.getDisc());
                                    }
                                }
                            }
                        }
                    } else if (!((StyleLine) data.elementAt(row)).getSetValErrorMessage().equals("")) {
                        DlgMessage.showMessage(frParent,((StyleLine) data.elementAt(row)).getSetValErrorMessage(),StoreParams.res.getString("Stop"), JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged and the edit dropped, so the table stays usable.
            PosUtils.logError(e);
        }
    }


    /**
     * Discount rows give 0 here; their amounts come from getDisc.
     */
    protected double getDue(int row) {
        if (data.elementAt(row) instanceof StyleLine) {
            return ((StyleLine) data.elementAt(row)).getNet();
        }
        return 0;
    }
    
    /**
     * Counts only new, non-voucher lines whose sku price does not stop discounts, with the net
     * floored at zero, e.g. a net of -5 gives 0.
     */
    protected double getDueAvailableForManualLoyalty(int row) {
        if (data.elementAt(row) instanceof StyleLine) {
            StyleLine s = (StyleLine) data.elementAt(row);
            if (!s.getSkuPrice().stopDiscountsClr() && s.isNew() && !VoucherUtils.isVoucher(s.getSkuidx()) )
                return Math.max(s.getNet(), 0);
            
        }
        return 0.0;
    }
    
    /**
     * Counts new lines that are neither the freight sku nor one of the default skus. With
     * accrueOnFullPriceOnly the line must also have no markdown and no non-loyalty discount. The
     * net is returned unclamped.
     */
    protected double getDueApplicableForRewardsAccrual(int row, boolean accrueOnFullPriceOnly) {
      	long freightSku = PosUtils.getFreightSku();
        if (data.elementAt(row) instanceof StyleLine) {
            StyleLine s = (StyleLine) data.elementAt(row);
            if (s.isNew() && 
            		s.getSkuidx()!=freightSku && 
            		!SP.sParams.defaultSkus.contains(String.valueOf(s.getSkuidx()))) 
            { 
            	boolean fullPriceStyleLine = !s.hasMarkdown() && !s.hasNonLoyaltyDisc();
            	if (!accrueOnFullPriceOnly || fullPriceStyleLine)
            		return s.getNet();
            }
        }
        return 0.0;
    }

    protected double getPickupDue(int row) {
        if (data.elementAt(row) instanceof StyleLine) {
            return ((StyleLine) data.elementAt(row)).getPickupNet();
        }
        return 0;
    }

    protected double getTakenDue(int row) {
        if (data.elementAt(row) instanceof StyleLine) {
            return ((StyleLine) data.elementAt(row)).getTakenNet();
        }
        return 0;
    }

    /**
     * Reads the deleted list, so row is an index below getDelRowCnt.
     */
    protected double getDelDue(int row) {
        if (deleted.elementAt(row) instanceof StyleLine) {
            return ((StyleLine) deleted.elementAt(row)).getNet();
        }
        return 0;
    }

    protected double getGross(int row) {
        if (data.elementAt(row) instanceof StyleLine) {
            return ((StyleLine) data.elementAt(row)).getGross(StyleLine.QTY_CURR);
        }
        return 0;
    }

    protected String getBarcode(int row) {
        if (data.elementAt(row) instanceof StyleLine) {
            return ((StyleLine) data.elementAt(row)).getBarcode();
        }
        return "";
    }

    protected double getDisc(int row) {
        if (data.elementAt(row) instanceof DiscLine) {
            return ((DiscLine) data.elementAt(row)).getNet();
        }
        return 0;
    }

    protected double getTax(int row) {
        if (data.elementAt(row) instanceof StyleLine) {
            return ((StyleLine) data.elementAt(row)).getTax();
        }
        return 0;
    }

    protected boolean isEditable() {
        return editable;
    }

    /**
     * Writes one row of data. For an FrSales parent, a style line without a sales rep gets the
     * frame's current rep before writing.
     */
    protected void db_insertLine(int row) throws SQLException {
        if (data.elementAt(row) instanceof StyleLine) {
            if (frParent instanceof FrSales &&
                    ((StyleLine) data.elementAt(row)).getSalesRepIdx() == 0) {
                ((StyleLine) data.elementAt(row)).setSalesRep(
                        ((FrSales) frParent).salesRep.getPeridx(),
                        ((FrSales) frParent).salesRep.getName());
            }
            ((StyleLine) data.elementAt(row)).db_insertline();
        } else if (data.elementAt(row) instanceof DiscLine) {
            ((DiscLine) data.elementAt(row)).db_insertline();
        } else if (data.elementAt(row) instanceof Note) {
            // Only notes with nLogidx 0 are saved. They are keyed to the parent style's getVshidx
            // as it stands at this call; in data the style row comes before its notes.
            if (((Note) data.elementAt(row)).nLogidx == 0) {
                ((Note) data.elementAt(row)).noteType.setKeyIdx(((Note) data.elementAt(row)).styleParent.getVshidx(), true);
                // Both branches save the note; the first also records it in vDetailNotesSaved.
                if (vDetailNotesSaved != null)
				{	vDetailNotesSaved.add(data.elementAt(row));
					((Note) data.elementAt(row)).db_save();
				}else{
					((Note) data.elementAt(row)).db_save();
				}
            }
        }
    }

	protected void backupQtyBeforeSave(int row) {
        if (data.elementAt(row) instanceof StyleLine) {
            ((StyleLine) data.elementAt(row)).backupQtyBeforeSave();
        }
	}

    /**
     * Writes one row of data as an adjustment: a style line is flagged with setAdjustment before
     * it is written.
     */
    protected void db_insertLineAdj(int row) throws SQLException {
        if (data.elementAt(row) instanceof StyleLine) {
            ((StyleLine) data.elementAt(row)).setAdjustment();
              ((StyleLine) data.elementAt(row)).db_insertline();
        } else if (data.elementAt(row) instanceof DiscLine) {
            // an old discount writes its change as its line did (the line's flag ends with the line's row)
            StyleLine style = ((DiscLine) data.elementAt(row)).getStyleParent();
            if (!((DiscLine) data.elementAt(row)).isNew())
                style.setAdjustment();
            ((DiscLine) data.elementAt(row)).db_insertline();
            // clearAdjustment runs after every discount write, including new discounts for which
            // the flag was never set here.
            style.clearAdjustment();
        }
    }

    /**
     * Writes the reversal of a deleted line: quantity becomes minus the original and packed
     * becomes minus the original packed, e.g. original 5 gives -5. Pick-up becomes 0. Deleted
     * discounts are written only if they were not new.
     */
    protected void db_insertDelLineAdj(int row) throws SQLException {
        if (deleted.elementAt(row) instanceof StyleLine) {
            ((StyleLine) deleted.elementAt(row)).setQty(0 - ((StyleLine) deleted.elementAt(row)).getQty(StyleLine.QTY_ORIG));
            ((StyleLine) deleted.elementAt(row)).setPackedQty(0 - ((StyleLine) deleted.elementAt(row)).getQty(StyleLine.QTY_ORIG_PACKED));
            ((StyleLine) deleted.elementAt(row)).setPickUpQty(0);
            ((StyleLine) deleted.elementAt(row)).db_insertline();
        } else if (deleted.elementAt(row) instanceof DiscLine) {
            if (!((DiscLine) deleted.elementAt(row)).isNew()) {
                ((DiscLine) deleted.elementAt(row)).db_insertline();
            }
        }
    }

    /**
     * Only style lines are written for a stock take; other rows are skipped.
     */
    protected void db_saveStkTake(int row, long vhidx, long st_vshidx) throws SQLException {
        if (data.elementAt(row) instanceof StyleLine) {
            ((StyleLine) data.elementAt(row)).db_saveStkTake(vhidx, st_vshidx);
        }
    }

    /**
     * Only style lines in the deleted list are removed from the database; deleted discounts and
     * notes are skipped.
     */
    protected void db_delLine(int row) throws SQLException {
        if (deleted.elementAt(row) instanceof StyleLine) {
            ((StyleLine) deleted.elementAt(row)).db_delLine();
        }
    }

    /**
     * The reason is stored only when the quantity differs from the original. It replaces the
     * contents of reasonIdx in place rather than assigning a new object.
     */
    protected void setReason(int row, String reasidx) {
        if (data.elementAt(row) instanceof StyleLine) {
            if (((StyleLine) data.elementAt(row)).getQty(StyleLine.QTY_ORIG) != ((StyleLine) data.elementAt(row)).getQty()) {
                ((StyleLine) data.elementAt(row)).reasonIdx.replace(0, ((StyleLine) data.elementAt(row)).reasonIdx.length(), reasidx);
            }
        }
    }

    /**
     * Unlike setReason, this stores the reason whatever the quantities.
     */
    protected void setDelReason(int row, String reasidx) {
        if (deleted.elementAt(row) instanceof StyleLine) {
            ((StyleLine) deleted.elementAt(row)).reasonIdx.replace(0, ((StyleLine) deleted.elementAt(row)).reasonIdx.length(), reasidx);
        }
    }

    /**
     * Outside frame type 3 every row counts as balanced. In frame type 3 the row is cast as a
     * StyleLine and its required and previously received values are compared with equals.
     */
    protected boolean isBalanced(int row) {
        if (frParent.frameType != 3) {
            return true;
        } else {
            return ((StyleLine) data.elementAt(row)).getVal(TRANSFERIN_REQ_COLUMN, frParent.frameType).equals(((StyleLine) data.elementAt(row)).getVal(TRANSFERIN_PREV_RECEIVED_COLUMN, frParent.frameType));
        }
    }

    /**
     * Returns null past the end of data rather than throwing.
     */
    protected Object getRow(int row){
        if(data.size() > row)
            return data.elementAt(row);
        else
            return null;
    }
	
	protected void initOrigQtys(int row) {
        if (data.elementAt(row) instanceof StyleLine) {
                ((StyleLine) data.elementAt(row)).initOrigQtys();
        }
	}

    /**
     * Sets the original quantity of the StyleLine to the specified value
     */
    protected void setOrigQty(int row, double qty) {
        if (data.elementAt(row) instanceof StyleLine) {
                ((StyleLine) data.elementAt(row)).setOrigQty(qty);
        }
    }

    protected void setQty(int row, double qty) {
        if (data.elementAt(row) instanceof StyleLine) {
                ((StyleLine) data.elementAt(row)).setQty(qty);
        }
    }

    protected void setCost(int row, double cost)
    {
        if (data.elementAt(row) instanceof StyleLine)
        {((StyleLine) data.elementAt(row)).setCost(cost);
        }
    }

    /**
     * Restores the quantity from the line's QTY_LAST figure.
     */
    protected void setQty(int row) {
        if (data.elementAt(row) instanceof StyleLine) {
                ((StyleLine) data.elementAt(row)).setQty(((StyleLine) data.elementAt(row)).getQty(StyleLine.QTY_LAST));
        }
    }

	/**
	 * No table event is fired; the change shows on the next isCellEditable call.
	 */
	protected void setEditable(boolean ed) {
		editable = ed;
	}

    protected void setNewRow(int row, boolean pnew) {
		if (data.elementAt(row) instanceof StyleLine) {
			((StyleLine) data.elementAt(row)).setNew(pnew);
		}
	}

    public void setAllowInvalid(boolean pallowInvalid)
    {   allowInvalid=pallowInvalid;
    }

    /**
     * Returns -1 when the object is not in data; matching uses equals.
     */
    protected int rowNumOf(Object row){
        return data.indexOf(row);
    }

    public void setTransferRequest(boolean b) {
        bIsTransferRequest=b;
    }
    public boolean isTransferRequest()
    {
        return bIsTransferRequest;
    }

    /**
     * Returns the live list; changes made through it fire no table events.
     */
    public Vector<Object> getData()
    {
        return data;
    }
    
	/** Sets whether the tax columns can be edited */
	public void setCanEditTax(boolean canEditTax) {
		this.canEditTax = canEditTax;
	}

	/**
	 * Sets whether the received cols are shown
	 */
	public void setShowReceivedCols(boolean showReceivedCols) {
		this.showReceivedCols = showReceivedCols;
	}
	
	/**
	 * Sets whether edit of the received col is allowed
	 */
	public void setAllowEditingReceivedCol(boolean allowEditing) {
		allowEditingReceivedCol = allowEditing;
	}

	/**
	 * Sets whether edit of the transfer out col is allowed
	 */
	public void setAllowEditingTransferOutCol(boolean allowEditing) {
		allowEditingTransferOutCol = allowEditing;
	}

    /**
     * One-way: after the first call the flag stays set, even on an empty model, so later additions
     * also lose their tax until clear. All rows are refreshed at once.
     */
    public void removeTax(){
		if (!bTaxRemoved) {
			if (data.size() > 0) {
				//remove tax on items
				for(int i = 0; i < data.size(); i++){
					if(data.elementAt(i) instanceof StyleLine)
						((StyleLine)getRow(i)).removeTax();
				}
				fireTableRowsUpdated(0, data.size() - 1);
			}
			bTaxRemoved = true;
		}
    }
}
