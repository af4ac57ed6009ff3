package jpos;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Vector;

import jpos.associations.Association;
import jpos.rewards.Gift;
import jpos.voucher.VoucherGatewayManager;

/**
 * One product line of a sale, transfer or stock take: the sku, its quantities, price, tax,
 * discount lines and notes. Typed quantities follow the selectors of Sku (1 orig, 2 current,
 * 3 diff, 4 last, 5 avail, 6 req) plus 7 (packed qty as loaded) and 10 (qty before the save); any
 * other selector means the current qty.
 */
public class StyleLine implements IActionDetailLogWriter {

    public static final int QTY_ORIG = 1;
    public static final int QTY_CURR = 2;
    public static final int QTY_DIFF = 3;
    public static final int QTY_LAST = 4;
    public static final int QTY_AVAIL = 5;
    public static final int QTY_REQ = 6;
    public static final int QTY_ORIG_PACKED = 7;
    public static final int QTY_NEW = 10;

    /** What a grid column of a frame type holds (see the column indices of StyleTableModel). */
    private enum Col { LINK, CODE, DESC, CLR, SIZE, REP, QTY, ORIG_QTY, RET_QTY, PRICE, EXT_TAX_RATE, EXT_TAX_AMT, DISC,
        NET, DELTO, COST, OUTSTANDING, PACKED, TAKEN, PICKUP }

    private static final Col[] SALES_COLS = { Col.LINK, Col.CODE, Col.DESC, Col.CLR, Col.SIZE, Col.REP, Col.QTY,
        Col.ORIG_QTY, Col.RET_QTY, Col.PRICE, Col.EXT_TAX_RATE, Col.EXT_TAX_AMT, Col.DISC, Col.NET, Col.DELTO, Col.COST };
    private static final Col[] DEBTOR_SALES_COLS = { Col.LINK, Col.CODE, Col.DESC, Col.CLR, Col.SIZE, Col.REP, Col.QTY,
        Col.PRICE, Col.DISC, Col.NET };
    private static final Col[] CUST_ORDERS_COLS = { Col.LINK, Col.CODE, Col.DESC, Col.CLR, Col.SIZE, Col.REP,
        Col.OUTSTANDING, Col.RET_QTY, Col.PACKED, Col.TAKEN, Col.PICKUP, Col.PRICE, Col.EXT_TAX_RATE, Col.EXT_TAX_AMT,
        Col.DISC, Col.NET };

    public String stylecode = "";
    public String styledesc = "";
    public String clrcode = "";
    public String size = "";
    /** Reason idx as text, "-1" = none; DlgReason writes it in place. */
    public StringBuffer reasonIdx = new StringBuffer("-1");
    public StringBuffer reasonNotes = new StringBuffer();

    private StoreParams sParams;

    private long skuidx = -1;
    private long styleidx = -1;
    private long clridx = -1;
    private String skuCode = "";
    private String barcode = "";
    private int stkFlag = 1;
    private boolean bNew = true;
    private boolean valid = false;
    private boolean giftOnly = false;
    private boolean recallProd = false;
    private long recalLogIdx = 0;
    private boolean changeCost = false;
    private boolean genPurchaseOrder = false;
    private boolean genProduct = false;
    private boolean genTransferOrder = false;
    private boolean transferRequest = false;
    private boolean nonReturnable = false;
    private boolean adjustment = false;
    private boolean loadFromHO = false;
    private boolean useDiscountAdjustment = false;

    private double qty = 0.0;
    private double origQty = 0.0;
    private double lastQty = 0.0;
    private double availableQty = -1d;
    private double reqQty = 0.0;
    private double origPackedQty = 0.0;
    private double returnedQuantity = 0.0;
    private double originalQuantity = 0.0;
    private double packedQty = 0.0;
    private double takenQty = 0.0;
    private double pickUpQty = 0.0;
    private double qtySoh = 0.0;
    private double qtyBeforeSave = 0.0;
    private Vector<String> returnData = new Vector<String>();

    private double price = 0.0;
    private double origPrice = 0.0;
    private double taxPer = 0.0;
    private boolean taxRemoved = false;
    private double priceBeforeUserChange = 0.0;
    private boolean priceBeforeUserChangeTaken = false;
    private double extTaxPer = 0.0;
    private boolean doNotRefreshTax = false;
    private boolean debtorAccountSale = false;
    private double cost = 0.0;
    private SkuPrice skuPrice = new SkuPrice();

    private Vector<DiscLine> discLines = new Vector<DiscLine>();
    private Vector<Note> notes = new Vector<Note>();
    private long attachedPromoIdx = 0;
    private StyleLine splitFromStyleLine = null;
    private Gift gift = null;
    private long vshidx = -1;
    private long posVshidx = -1;
    private long pozdidx = -1;
    private long sozdidx = -1;
    private String pickSlipRun = "";
    private String customisation = "";
    private String delTo = "";
    private long delToIdx = 0;

    private String gvNum = null;
    private java.sql.Date gvExpiry = null;
    private String voucherGatewayIdx = "";
    private boolean digitalVoucher = false;
    private String voucherEmail = "";
    private String recipientFirstName = "";
    private String recipientSurname = "";
    private String voucherMessage = "";

    private long salesRepIdx = 0;
    private String salesRepName = "";
    private SalesRep returnOverrideSalesRep = null;
    private Vector<Association> associations = new Vector<Association>();
    private boolean linked = false;

    private String setValErrorMessage = "";

    /**
     * Looks the sku up by barcode (and its stock on hand when asked). An unknown barcode gives an
     * invalid line that keeps the barcode; a stock take also refuses products that are not stocked.
     */
    public StyleLine(String ean, boolean notStockTake, StoreParams psParams, boolean loadStockOnHand) {
        sParams = psParams;
        barcode = ean.trim();
        long sku = -1;
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT SKUIDX FROM DEFAULT_BARCODE WHERE CODE = ?", barcode)) {
            if (sql.next()) {
                sku = sql.getLong(1);
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
        load(sku, notStockTake, loadStockOnHand);
    }

    /** A line for a sku (and its stock on hand when asked); its barcode is the sku's default barcode. */
    public StyleLine(long pskuidx, double pqty, StoreParams psParams, boolean loadStockOnHand) {
        sParams = psParams;
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT CODE FROM DEFAULT_BARCODE WHERE SKUIDX = ? ORDER BY CODE",
                pskuidx)) {
            if (sql.next()) {
                barcode = sql.getString(1);
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
        load(pskuidx, true, loadStockOnHand);
        qty = pqty;
    }

    /** A line for a sku (fee and freight lines). */
    public StyleLine(long pskuidx, double pqty, StoreParams psParams) {
        this(pskuidx, pqty, psParams, false);
    }

    /**
     * Reads the sku with its colour and style: codes, descriptions, stock flag, tax %, recall,
     * special-order (generic) product, cost and its price record. The line is valid when the sku
     * and its style are active.
     */
    private void load(long psku, boolean notStockTake, boolean loadStockOnHand) {
        try (SqlQuery sql = new SqlQuery(sParams.conn,
                "SELECT S.STYLEIDX, S.CODE, S.DESCRIP, S.STKFLAG, S.TAX_PER, S.RECALL, S.RECALL_LOGIDX, S.GEN_PRODUCT, "
                + "S.\"ACTIVE\" AS STYLE_ACTIVE, C.CLRIDX, C.CLRCODE, K.SKUCODE, K.SIZECODE, K.COST, K.\"ACTIVE\" AS SKU_ACTIVE "
                + "FROM SKU K, CLR C, STYLE S WHERE C.CLRIDX = K.CLRIDX AND S.STYLEIDX = C.STYLEIDX AND K.SKUIDX = ?", psku)) {
            if (sql.next()) {
                skuidx = psku;
                styleidx = sql.getLong("STYLEIDX");
                clridx = sql.getLong("CLRIDX");
                stylecode = StringUtils.nullToEmpty(sql.getString("CODE"));
                styledesc = StringUtils.nullToEmpty(sql.getString("DESCRIP"));
                clrcode = StringUtils.nullToEmpty(sql.getString("CLRCODE"));
                size = StringUtils.nullToEmpty(sql.getString("SIZECODE"));
                skuCode = StringUtils.nullToEmpty(sql.getString("SKUCODE"));
                stkFlag = sql.getInt("STKFLAG");
                taxPer = sql.getDouble("TAX_PER");
                // with extended tax the style's rate is added on top until changed
                extTaxPer = sParams.bUsingExtendedTax ? taxPer : 0;
                recallProd = sql.getBoolean("RECALL");
                recalLogIdx = sql.getLong("RECALL_LOGIDX");
                genProduct = sql.getBoolean("GEN_PRODUCT");
                cost = sql.getDouble("COST");
                valid = sql.getBoolean("SKU_ACTIVE") && sql.getBoolean("STYLE_ACTIVE") && (notStockTake || stkFlag == 1);
                skuPrice = new SkuPrice(skuidx);
                price = skuPrice.getPrice();
                origPrice = skuPrice.getOrigPrice();
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
        if (loadStockOnHand && valid) {
            loadQtySoh();
        }
    }

    /** Reads the stock on hand of the sku at this store (stock receipts and customer orders). */
    private void loadQtySoh() {
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT COALESCE(SUM(QTY), 0) FROM STOCK_ON_HAND WHERE WIDX = ? AND SKUIDX = ?",
                sParams.getStoreIdx(), skuidx)) {
            qtySoh = sql.next() ? sql.getDouble(1) : 0;
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
    }

    // ---- identity and state

    public long getSkuidx() {
        return skuidx;
    }

    public long getStyleidx() {
        return styleidx;
    }

    public long getClridx() {
        return clridx;
    }

    public String getSkuCode() {
        return skuCode;
    }

    public String getBarcode() {
        return barcode;
    }

    /** Replaces the description shown for the line (e.g. a card fee's text). */
    public void changeStyleDescription(String desc) {
        styledesc = desc;
    }

    public int getStkFlag() {
        return stkFlag;
    }

    public boolean isNew() {
        return bNew;
    }

    public void setNew(boolean pnew) {
        bNew = pnew;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isGiftOnly() {
        return giftOnly;
    }

    public boolean isRecallProd() {
        return recallProd;
    }

    public long getRecalLogIdx() {
        return recalLogIdx;
    }

    /**
     * True when the store uses the external tax service with extended tax (the only tax it sets) and
     * this new line's tax may be refreshed; a gift voucher sold is not taxed.
     */
    public boolean requiresTaxLookup() {
        return sParams.bUsingTaxLookup && sParams.bUsingExtendedTax && bNew && valid && !doNotRefreshTax && gvNum == null;
    }

    public boolean getChangeCost() {
        return changeCost;
    }

    public boolean getGenPurchaseOrder() {
        return genPurchaseOrder;
    }

    public boolean getGenProduct() {
        return genProduct;
    }

    public boolean getGenTransferOrder() {
        return genTransferOrder;
    }

    public void setTransferRequest(boolean ptransferRequest) {
        transferRequest = ptransferRequest;
    }

    public void setNonReturnable(boolean pnonReturnable) {
        nonReturnable = pnonReturnable;
    }

    /** The next db_insertline writes an adjustment. */
    public void setAdjustment() {
        adjustment = true;
    }

    public void clearAdjustment() {
        adjustment = false;
    }

    public void setLoadFromHOFlag(boolean ploadFromHO) {
        loadFromHO = ploadFromHO;
    }

    public void setUseDiscountAdjustmentFlag(boolean puseDiscountAdjustment) {
        useDiscountAdjustment = puseDiscountAdjustment;
    }

    /**
     * True while a loaded layby line is saved as an adjustment: its discount lines then write the
     * change of their amount (new quantity against the original one).
     */
    public boolean adjustDiscountNet() {
        return useDiscountAdjustment && adjustment;
    }

    // ---- quantities

    public double getQty() {
        return qty;
    }

    /** Keeps the previous current quantity as the last quantity (qtype 4). */
    public void setQty(double pqty) {
        lastQty = qty;
        qty = pqty;
    }

    public double getQty(int qtype) {
        switch (qtype) {
            case QTY_ORIG:
                return origQty;
            case QTY_CURR:
                return qty;
            case QTY_DIFF:
                return qty - origQty;
            case QTY_LAST:
                return lastQty;
            case QTY_AVAIL:
                return availableQty;
            case QTY_REQ:
                return reqQty;
            case QTY_ORIG_PACKED:
                return origPackedQty;
            case QTY_NEW:
                return qtyBeforeSave;
            default:
                return qty;
        }
    }

    public void setQty(int qtype, double pqty) {
        switch (qtype) {
            case QTY_ORIG:
                origQty = pqty;
                break;
            case QTY_LAST:
                lastQty = pqty;
                break;
            case QTY_AVAIL:
                availableQty = pqty;
                break;
            case QTY_REQ:
                reqQty = pqty;
                break;
            case QTY_ORIG_PACKED:
                origPackedQty = pqty;
                break;
            default:
                setQty(pqty);
                break;
        }
    }

    public void setOrigQty(double pqty) {
        origQty = pqty;
    }

    public void setReqQty(double pqty) {
        reqQty = pqty;
    }

    /** Takes the loaded quantities as the originals: qty as qtype 1, packed qty as qtype 7. */
    public void initOrigQtys() {
        origQty = qty;
        origPackedQty = packedQty;
    }

    /** Keeps the quantity being saved as the new quantity (qtype 10). */
    public void backupQtyBeforeSave() {
        qtyBeforeSave = qty;
    }

    public double getReturnedQuantity() {
        return returnedQuantity;
    }

    public void setReturnedQuantity(double pqty) {
        returnedQuantity = pqty;
    }

    public double getOriginalQuantity() {
        return originalQuantity;
    }

    public void setOriginalQuantity(double pqty) {
        originalQuantity = pqty;
    }

    public double getPackedQty() {
        return packedQty;
    }

    public void setPackedQty(double pqty) {
        packedQty = pqty;
    }

    public double getTakenQty() {
        return takenQty;
    }

    public void setTakenQty(double pqty) {
        takenQty = pqty;
    }

    public double getPickUpQty() {
        return pickUpQty;
    }

    public void setPickUpQty(double pqty) {
        pickUpQty = pqty;
    }

    /** The quantity still owed to the customer: ordered less taken. */
    public double getOutstandingQty() {
        return qty - takenQty;
    }

    /** The packed quantity not yet taken. */
    public double getOutstandingPackedQty() {
        return packedQty - takenQty;
    }

    public void setQtySoh(double pqty) {
        qtySoh = pqty;
    }

    /**
     * The earlier returns of the line (addReturnData) when it returns more than is left of the
     * quantity sold; empty otherwise.
     */
    public Vector<String> getOverReturns() {
        return originalQuantity + qty - returnedQuantity < 0 ? returnData : new Vector<String>();
    }

    /** Adds a line of earlier-return history text. */
    public void addReturnData(String text) {
        returnData.add(text);
    }

    // ---- price, tax, amounts

    public double getPrice() {
        return price;
    }

    public void setPrice(double pprice) {
        price = pprice;
    }

    public double getOrigPrice() {
        return origPrice;
    }

    public void setOrigPrice(double pprice) {
        origPrice = pprice;
    }

    /** The price as it was before the user first changed it: the first call takes it. */
    public double getPriceBeforeUserChange() {
        if (!priceBeforeUserChangeTaken) {
            priceBeforeUserChange = price;
            priceBeforeUserChangeTaken = true;
        }
        return priceBeforeUserChange;
    }

    public double getTaxPer() {
        return taxPer;
    }

    public void setTaxPer(double ptaxPer) {
        taxPer = ptaxPer;
    }

    public void setExtTaxPer(double pextTaxPer) {
        extTaxPer = pextTaxPer;
    }

    /** Sets the extended tax as an amount (the tax service's answer); kept as the rate it is of the line's amount. */
    public void setExtTax(double tax) {
        double base = getGross(QTY_CURR) - getDisc();
        extTaxPer = base == 0 ? 0 : tax * 100 / base;
    }

    public void setDoNotRefreshTax(boolean pdoNotRefreshTax) {
        doNotRefreshTax = pdoNotRefreshTax;
    }

    public void setDebtorAccountSale(boolean pdebtorAccountSale) {
        debtorAccountSale = pdebtorAccountSale;
    }

    public void setCost(double pcost) {
        cost = pcost;
    }

    /** Takes the tax out of the prices (they include it); the line then carries no tax. Once only. */
    public void removeTax() {
        if (!taxRemoved) {
            price = sParams.rnd(price / (1 + taxPer / 100));
            origPrice = sParams.rnd(origPrice / (1 + taxPer / 100));
            taxRemoved = true;
        }
    }

    /**
     * Gross less discounts; with extended tax the tax is added on top (prices are then without
     * it), otherwise the price includes the tax.
     */
    public double getNet() {
        return sParams.rnd(getGross(QTY_CURR) - getDisc() + getExtTax());
    }

    /** The part of the net for the quantity picked up now. */
    public double getPickupNet() {
        return qty == 0 ? 0 : sParams.rnd(getNet() * pickUpQty / qty);
    }

    /** The part of the net for the quantity already taken. */
    public double getTakenNet() {
        return qty == 0 ? 0 : sParams.rnd(getNet() * takenQty / qty);
    }

    /** The tax in the net: the extended tax, else the tax % included in the price. */
    public double getTax() {
        if (sParams.bUsingExtendedTax) {
            return getExtTax();
        }
        if (taxRemoved) {
            return 0;
        }
        double net = getGross(QTY_CURR) - getDisc();
        return sParams.rnd(net - net / (1 + taxPer / 100));
    }

    private double getExtTax() {
        return sParams.bUsingExtendedTax ? sParams.rnd((getGross(QTY_CURR) - getDisc()) * extTaxPer / 100) : 0;
    }

    /** The discount lines' total. */
    public double getDisc() {
        double disc = 0;
        for (DiscLine line : discLines) {
            disc += line.getNet();
        }
        return sParams.rnd(disc);
    }

    public double getGross(int qtype) {
        return sParams.rnd(getQty(qtype) * price);
    }

    /** What a loyalty discount comes off: the gross less every other discount of the line. */
    public double getNetBeforeLoyalty(int qtype) {
        return getGross(qtype) - getDiscBefore(qtype, null);
    }

    /** What a promotion comes off: the gross less the line's discounts above the promotion's row. */
    public double getNetBeforePromotion(int qtype, MultiLineDisc promotion) {
        return getGross(qtype) - getDiscBefore(qtype, promotion);
    }

    /**
     * The unrounded amount, for the qtype, of the line's non-loyalty discounts above the first row
     * of disc (all of them when disc is null); each comes off the base its DiscLine uses. A
     * promotion (disc) comes off what the promotions above it leave, whatever manual discounts
     * stand between, so a recalled sale, whose promotions are worked out again below its manual
     * discounts, keeps its amounts.
     */
    private double getDiscBefore(int qtype, MultiLineDisc disc) {
        double total = 0.0;
        for (DiscLine line : discLines) {
            if (line.getDiscParent() == disc) {
                break;
            }
            if (!line.isLoyalty() && (disc == null || line.isPromotion())) {
                total += line.getDiscParent().getCurrDiscPer()
                        * (line.isPromotion() ? getNetBeforePromotion(qtype, line.getDiscParent()) : getGross(qtype));
            }
        }
        return total;
    }

    public SkuPrice getSkuPrice() {
        return skuPrice;
    }

    /** True when the price is below the original price. */
    public boolean hasMarkdown() {
        return price < origPrice;
    }

    /** True when any discount line of this line is not a loyalty discount. */
    public boolean hasNonLoyaltyDisc() {
        for (DiscLine disc : discLines) {
            if (!disc.isLoyalty()) {
                return true;
            }
        }
        return false;
    }

    /** False when one of the line's discounts allows no further discounts. */
    public boolean allowsFurtherDiscounts() {
        for (DiscLine disc : discLines) {
            if (disc.getDiscParent().getDiscount().getNoFurtherDiscounts()) {
                return false;
            }
        }
        return true;
    }

    // ---- discounts, notes, links

    /** The live list: callers remove lines from it directly. */
    public Vector<DiscLine> getDiscLines() {
        return discLines;
    }

    public int getNumDiscs() {
        return discLines.size();
    }

    public void removeDisc(DiscLine disc) {
        discLines.remove(disc);
    }

    public void setAttachedPromoIdx(long ppromoIdx) {
        attachedPromoIdx = ppromoIdx;
    }

    public long getAttachedPromoIdx() {
        return attachedPromoIdx;
    }

    public StyleLine getSplitFromStyleLine() {
        return splitFromStyleLine;
    }

    public void setSplitFromStyleLine(StyleLine line) {
        splitFromStyleLine = line;
    }

    /** The live list of this line's notes. */
    public Vector<Note> getNotes() {
        return notes;
    }

    public Gift getGift() {
        return gift;
    }

    public void setGift(Gift pgift) {
        gift = pgift;
    }

    public long getVshidx() {
        return vshidx;
    }

    public void setVshidx(long pvshidx) {
        vshidx = pvshidx;
    }

    public void setPosVshidx(long pposVshidx) {
        posVshidx = pposVshidx;
    }

    public void setPozdidx(long ppozdidx) {
        pozdidx = ppozdidx;
    }

    public void setSozdidx(long psozdidx) {
        sozdidx = psozdidx;
    }

    public void setPickSlipRun(String ppickSlipRun) {
        pickSlipRun = ppickSlipRun;
    }

    public void setCustomisation(String pcustomisation) {
        customisation = pcustomisation;
    }

    public void setDelTo(String pdelTo) {
        delTo = pdelTo;
    }

    public void setDelToIdx(long pdelToIdx) {
        delToIdx = pdelToIdx;
    }

    // ---- vouchers

    /** The gift voucher number; null when this is not a voucher line. */
    public String getGvNum() {
        return gvNum;
    }

    public void setVoucher(String pgvNum, java.sql.Date expiry, String gatewayIdx, boolean digital, String email) {
        gvNum = pgvNum;
        gvExpiry = expiry;
        voucherGatewayIdx = gatewayIdx;
        digitalVoucher = digital;
        voucherEmail = email;
    }

    public void setDigitalVoucherDetails(String firstName, String surname, String email, String message) {
        recipientFirstName = firstName;
        recipientSurname = surname;
        voucherEmail = email;
        voucherMessage = message;
    }

    /** A voucher of the configured gateway with the number it gave (or a card scanned). */
    public void setNewGatewayVoucherNum(String number) {
        gvNum = number;
        voucherGatewayIdx = VoucherGatewayManager.getInstance().getGatewayIdx();
    }

    /** Activates this new gateway voucher at the gateway with the line's net as its value. */
    public void activateGatewayVoucher() throws SQLException {
        VoucherGatewayManager.getInstance().getGateway().activate(gvNum, getNet(), recipientFirstName, recipientSurname,
                voucherEmail, voucherMessage);
    }

    /** "" (or null) for a local voucher. */
    public String getVoucherGatewayIdx() {
        return voucherGatewayIdx;
    }

    // ---- sales rep and associations

    public void setSalesRep(long peridx, String name) {
        salesRepIdx = peridx;
        salesRepName = name;
    }

    public long getSalesRepIdx() {
        return salesRepIdx;
    }

    public String getSalesRepName() {
        return salesRepName;
    }

    public void setReturnOverrideSalesRep(SalesRep rep) {
        returnOverrideSalesRep = rep;
    }

    public void setAssociations(Vector<Association> passociations) {
        associations = passociations;
    }

    public Vector<Association> getAssociations() {
        return associations;
    }

    public void setLinked(boolean plinked) {
        linked = plinked;
    }

    // ---- grid and database

    /** What the column holds in the frame type's layout; null when it holds nothing. */
    private static Col column(int col, int frameType) {
        Col[] cols = frameType == 1 ? SALES_COLS : frameType == 10 ? DEBTOR_SALES_COLS : frameType == 12 ? CUST_ORDERS_COLS : null;
        return cols == null || col < 0 || col >= cols.length ? null : cols[col];
    }

    private static PosDouble qtyVal(double pqty) {
        return new PosDouble(pqty, pqty == Math.rint(pqty) ? 0 : 2);
    }

    /**
     * The cell value of a column in the frame type's layout (frame types 1, 10 and 12, see
     * StyleTableModel); null for a column that holds nothing.
     */
    public Object getVal(int col, int frameType) {
        Col c = column(col, frameType);
        if (c == null) {
            return null;
        }
        switch (c) {
            case LINK:
                return linked ? "*" : "";
            case CODE:
                return stylecode;
            case DESC:
                return styledesc;
            case CLR:
                return clrcode;
            case SIZE:
                return size;
            case REP:
                // The model shows the sale's rep when this is the empty literal.
                return salesRepName == null || salesRepName.isEmpty() ? "" : salesRepName;
            case QTY:
                return qtyVal(qty);
            case ORIG_QTY:
                return qtyVal(originalQuantity);
            case RET_QTY:
                return qtyVal(returnedQuantity);
            case PRICE:
                return new PosDouble(price);
            case EXT_TAX_RATE:
                return new PosDouble(extTaxPer, 4);
            case EXT_TAX_AMT:
                return new PosDouble(getExtTax());
            case DISC:
                return new PosDouble(getDisc());
            case NET:
                return new PosDouble(getNet());
            case DELTO:
                return delTo;
            case COST:
                return new PosDouble(cost);
            case OUTSTANDING:
                return qtyVal(getOutstandingQty());
            case PACKED:
                return qtyVal(getOutstandingPackedQty());
            case TAKEN:
                return qtyVal(takenQty);
            default:
                return qtyVal(pickUpQty);
        }
    }

    /** The value as a number typed in the grid; null when it is not one. */
    private static Double number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        String text = value == null ? "" : value.toString().trim();
        ParsePosition pos = new ParsePosition(0);
        Number n = NumberFormat.getNumberInstance().parse(text, pos);
        return n == null || pos.getIndex() != text.length() ? null : n.doubleValue();
    }

    /**
     * Sets a column of the frame type's layout from a grid value. False when the column cannot be
     * set or the value is refused: text that is not a number silently, a negative price with a
     * message.
     */
    public boolean setVal(int col, Object value, int frameType) {
        setValErrorMessage = "";
        Col c = column(col, frameType);
        if (c == Col.DESC) {
            styledesc = value.toString();
            return true;
        }
        if (c == Col.DELTO) {
            delTo = value.toString();
            return true;
        }
        Double d = number(value);
        if (c == null || d == null) {
            return false;
        }
        switch (c) {
            case QTY:
                setQty(d);
                return true;
            case ORIG_QTY:
                originalQuantity = d;
                return true;
            case RET_QTY:
                returnedQuantity = d;
                return true;
            case PRICE:
                if (d < 0) {
                    setValErrorMessage = SP.getRS("Price_not_negative");
                    return false;
                }
                getPriceBeforeUserChange();
                // a gateway voucher's value stays within the gateway's maximum
                price = voucherGatewayIdx == null || voucherGatewayIdx.isEmpty() ? d
                        : VoucherGatewayManager.getInstance().limitVoucherValue(d);
                return true;
            case EXT_TAX_RATE:
                extTaxPer = d;
                return true;
            case EXT_TAX_AMT:
                // a typed amount is kept: the tax lookup no longer refreshes it
                setExtTax(d);
                doNotRefreshTax = true;
                return true;
            case COST:
                cost = d;
                return true;
            case OUTSTANDING:
                setQty(d + takenQty);
                return true;
            case PACKED:
                packedQty = d + takenQty;
                return true;
            case PICKUP:
                pickUpQty = d;
                return true;
            default:
                return false;
        }
    }

    public String getSetValErrorMessage() {
        return setValErrorMessage;
    }

    /**
     * Inserts this line into RET_TRAND under the current header (XRET_TRANH.CURRVAL of
     * sParams.conn) with a new VSHIDX, which its discount lines then refer to. An adjustment line
     * (setAdjustment) records the quantity change since loading (line type 2) with that share of
     * the line's amounts; a line with nothing left is valued at its price. A customer order line
     * also records the packed quantity (its change on an adjustment) and the quantity taken now; a
     * returned line its reason and the notes typed with it.
     */
    public void db_insertline() throws SQLException {
        double saveQty = adjustment ? getQty(QTY_DIFF) : qty;
        double share = qty == 0 ? 0 : saveQty / qty;
        double gross = getGross(adjustment ? QTY_DIFF : QTY_CURR);
        vshidx = sParams.nextVal("XRET_TRAND");
        long vhidx = sParams.currVal("XRET_TRANH");
        try (PreparedStatement ps = sParams.conn.prepareStatement("INSERT INTO RET_TRAND (VSHIDX, VHIDX, \"ACTIVE\", "
                + "SEQUENCE_NUMBER, LINE_TYPE, SKUIDX, QTY, GROSS, NET, PRICE, ORIG_PRICE, DISCOUNT, TAX, TAX_PER, COST, STKFLAG, "
                + "DESCRIP1, DESCRIP2, ORIG_VSHIDX, PROMOIDX, SALESREP_PERIDX, REASON_RCIDX, GVNUM, GV_EXPIRY, ASSOC_IDS, PACKED_QTY, "
                + "TAKEN_QTY, REASON_NOTES, TAX_DONOTREFRESH) SELECT ?, ?, 1, COALESCE(MAX(SEQUENCE_NUMBER), -1) + 1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
                + "FROM RET_TRAND WHERE VHIDX = ?")) {
            ps.setLong(1, vshidx);
            ps.setLong(2, vhidx);
            ps.setInt(3, adjustment ? 2 : 1);
            ps.setLong(4, skuidx);
            ps.setDouble(5, saveQty);
            ps.setDouble(6, sParams.rnd(gross));
            ps.setDouble(7, qty == 0 ? sParams.rnd(gross) : sParams.rnd(getNet() * share));
            ps.setDouble(8, price);
            ps.setDouble(9, origPrice);
            ps.setDouble(10, qty == 0 ? 0 : sParams.rnd(getDisc() * share));
            ps.setDouble(11, qty == 0 ? 0 : sParams.rnd(getTax() * share));
            ps.setDouble(12, sParams.bUsingExtendedTax ? extTaxPer : taxPer);
            ps.setDouble(13, cost);
            ps.setInt(14, stkFlag);
            ps.setString(15, styledesc);
            ps.setString(16, (clrcode + " " + size).trim());
            setIdOrNull(ps, 17, posVshidx == -1 ? 0 : posVshidx);
            setIdOrNull(ps, 18, attachedPromoIdx);
            setIdOrNull(ps, 19, salesRepIdx);
            setIdOrNull(ps, 20, PosUtils.longVal(reasonIdx.toString()) == -1 ? 0 : PosUtils.longVal(reasonIdx.toString()));
            ps.setString(21, gvNum);
            ps.setDate(22, gvExpiry);
            ps.setString(23, getAssocIds());
            ps.setDouble(24, adjustment ? packedQty - origPackedQty : packedQty); // a customer order's packed and taken
            ps.setDouble(25, pickUpQty);
            ps.setString(26, reasonNotes.length() == 0 ? null : reasonNotes.toString());
            ps.setInt(27, doNotRefreshTax ? 1 : 0); // a tax amount typed in is not looked up again
            ps.setLong(28, vhidx);
            ps.executeUpdate();
        }
        adjustment = false;
    }

    /**
     * The ids of the line's associations as a comma list, 0 for a blank slot; null when it has none.
     */
    private String getAssocIds() {
        if (associations == null || associations.isEmpty())
            return null;
        StringBuilder ids = new StringBuilder();
        for (Association a : associations)
            ids.append(ids.length() > 0 ? "," : "").append(a == null ? 0 : a.getAscID());
        return ids.toString();
    }

    /** Binds an id, 0 as NULL. */
    private static void setIdOrNull(PreparedStatement ps, int i, long id) throws SQLException {
        if (id == 0)
            ps.setNull(i, Types.BIGINT);
        else
            ps.setLong(i, id);
    }

    public void db_saveStkTake(long vhidx, long st_vshidx) throws SQLException {
        throw new UnsupportedOperationException("not yet");
    }

    public void db_delLine() throws SQLException {
        throw new UnsupportedOperationException("not yet");
    }
}
