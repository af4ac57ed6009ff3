package jpos;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import jpos.associations.Association;
import jpos.rewards.Gift;

/**
 * One product line of a sale, transfer or stock take: the sku, its quantities, price, tax,
 * discount lines and notes. Typed quantities follow the selectors of Sku (1 orig, 2 current,
 * 3 diff, 4 last, 5 avail, 6 req) plus 7 (packed qty as loaded); any other selector means the
 * current qty.
 */
public class StyleLine implements IActionDetailLogWriter {

    static final int QTY_ORIG = 1;
    static final int QTY_CURR = 2;
    static final int QTY_DIFF = 3;
    static final int QTY_LAST = 4;
    static final int QTY_AVAIL = 5;
    static final int QTY_REQ = 6;
    static final int QTY_ORIG_PACKED = 7;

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
    private Vector<String> returnData = new Vector<String>();

    private double price = 0.0;
    private double origPrice = 0.0;
    private double taxPer = 0.0;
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

    /** Looks the sku up by barcode (and its stock on hand when asked). */
    public StyleLine(String ean, boolean notStockTake, StoreParams psParams, boolean loadStockOnHand) {
        throw new UnsupportedOperationException("not yet");
    }

    /** A line for a sku (and its stock on hand when asked). */
    public StyleLine(long pskuidx, double pqty, StoreParams psParams, boolean loadStockOnHand) {
        throw new UnsupportedOperationException("not yet");
    }

    /** A line for a sku (fee and freight lines). */
    public StyleLine(long pskuidx, double pqty, StoreParams psParams) {
        throw new UnsupportedOperationException("not yet");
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

    public boolean requiresTaxLookup() {
        throw new UnsupportedOperationException("not yet");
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

    public void setLoadFromHOFlag(boolean ploadFromHO) {
        loadFromHO = ploadFromHO;
    }

    public void setUseDiscountAdjustmentFlag(boolean puseDiscountAdjustment) {
        useDiscountAdjustment = puseDiscountAdjustment;
    }

    public boolean adjustDiscountNet() {
        throw new UnsupportedOperationException("not yet");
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

    public void backupQtyBeforeSave() {
        throw new UnsupportedOperationException("not yet");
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

    public double getOutstandingQty() {
        throw new UnsupportedOperationException("not yet");
    }

    public double getOutstandingPackedQty() {
        throw new UnsupportedOperationException("not yet");
    }

    public void setQtySoh(double pqty) {
        qtySoh = pqty;
    }

    public Vector<String> getOverReturns() {
        throw new UnsupportedOperationException("not yet");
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

    public double getPriceBeforeUserChange() {
        throw new UnsupportedOperationException("not yet");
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

    public void setDoNotRefreshTax(boolean pdoNotRefreshTax) {
        doNotRefreshTax = pdoNotRefreshTax;
    }

    public void setDebtorAccountSale(boolean pdebtorAccountSale) {
        debtorAccountSale = pdebtorAccountSale;
    }

    public void setCost(double pcost) {
        cost = pcost;
    }

    public void removeTax() {
        throw new UnsupportedOperationException("not yet");
    }

    public double getNet() {
        throw new UnsupportedOperationException("not yet");
    }

    public double getPickupNet() {
        throw new UnsupportedOperationException("not yet");
    }

    public double getTakenNet() {
        throw new UnsupportedOperationException("not yet");
    }

    public double getTax() {
        throw new UnsupportedOperationException("not yet");
    }

    public double getDisc() {
        throw new UnsupportedOperationException("not yet");
    }

    public double getGross(int qtype) {
        throw new UnsupportedOperationException("not yet");
    }

    public double getNetBeforeLoyalty(int qtype) {
        throw new UnsupportedOperationException("not yet");
    }

    public double getNetBeforePromotion(int qtype, MultiLineDisc promotion) {
        throw new UnsupportedOperationException("not yet");
    }

    public SkuPrice getSkuPrice() {
        return skuPrice;
    }

    public boolean hasMarkdown() {
        throw new UnsupportedOperationException("not yet");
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

    public void setNewGatewayVoucherNum(String number) {
        throw new UnsupportedOperationException("not yet");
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

    /** The cell value of a column in the frame type's layout (see StyleTableModel). */
    public Object getVal(int col, int frameType) {
        throw new UnsupportedOperationException("not yet");
    }

    /** False when the value is rejected; getSetValErrorMessage then tells why ("" = silent). */
    public boolean setVal(int col, Object value, int frameType) {
        throw new UnsupportedOperationException("not yet");
    }

    public String getSetValErrorMessage() {
        return setValErrorMessage;
    }

    /**
     * Inserts this line into RET_TRAND under the current header (XRET_TRANH.CURRVAL of
     * sParams.conn) with a new VSHIDX, which its discount lines then refer to. An adjustment line
     * (setAdjustment) records the quantity change since loading (line type 2) with that share of
     * the line's amounts; a line with nothing left is valued at its price.
     */
    public void db_insertline() throws SQLException {
        double saveQty = adjustment ? getQty(QTY_DIFF) : qty;
        double share = qty == 0 ? 0 : saveQty / qty;
        double gross = getGross(adjustment ? QTY_DIFF : QTY_CURR);
        vshidx = sParams.nextVal("XRET_TRAND");
        long vhidx = sParams.currVal("XRET_TRANH");
        try (PreparedStatement ps = sParams.conn.prepareStatement("INSERT INTO RET_TRAND (VSHIDX, VHIDX, \"ACTIVE\", "
                + "SEQUENCE_NUMBER, LINE_TYPE, SKUIDX, QTY, GROSS, NET, PRICE, ORIG_PRICE, DISCOUNT, TAX, TAX_PER, COST, STKFLAG, "
                + "DESCRIP1, DESCRIP2, ORIG_VSHIDX, PROMOIDX, SALESREP_PERIDX, REASON_RCIDX, GVNUM, GV_EXPIRY) "
                + "SELECT ?, ?, 1, COALESCE(MAX(SEQUENCE_NUMBER), -1) + 1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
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
            ps.setDouble(12, taxPer);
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
            ps.setLong(23, vhidx);
            ps.executeUpdate();
        }
        adjustment = false;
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
