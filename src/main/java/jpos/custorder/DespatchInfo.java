package jpos.custorder;

/**
 * Despatch state of a loaded customer order: how it leaves, the store or warehouse that ships a
 * delivery, the address it goes to and the courier consignment booked for it.
 */
public class DespatchInfo {

    public enum DespatchType {
        STORE_DESPATCH,
        CUSTOMER_PICKUP
    }

    public enum OrderModifiedStatus {
        ORDER_MODIFIED,
        NOT_MODIFIED
    }

    /** null when another store or warehouse ships the order. */
    private DespatchType despatchType;
    private long despatchWidx;
    private long originalVhidx;
    private DeliveryInfo deliverTo;
    private String consignmentNo;
    private int cartons;
    private double goodsValue;
    private double nonStockedValue;
    private double freightValue;
    private boolean despatchSuccessful = false;
    private OrderModifiedStatus transactionModifiedStatus = OrderModifiedStatus.NOT_MODIFIED;

    public DespatchInfo(DespatchType despatchType, long despatchWidx, long originalVhidx, DeliveryInfo deliverTo,
            String consignmentNo) {
        this.despatchType = despatchType;
        this.despatchWidx = despatchWidx;
        this.originalVhidx = originalVhidx;
        this.deliverTo = deliverTo;
        this.consignmentNo = consignmentNo;
    }

    public DespatchType getDespatchType() {
        return despatchType;
    }

    /** The store or warehouse that ships the order, 0 = none; this store makes it a store despatch. */
    public void setDespatchWidx(long widx, long storeIdx) {
        despatchWidx = widx;
        despatchType = widx == storeIdx ? DespatchType.STORE_DESPATCH : null;
    }

    public long getDespatchWidx() {
        return despatchWidx;
    }

    public DeliveryInfo getDeliverTo() {
        return deliverTo;
    }

    public String getConsignmentNo() {
        return consignmentNo;
    }

    public int getCartons() {
        return cartons;
    }

    /** Records the consignment the courier booked. */
    public void setConsignment(String consignmentNo, int cartons) {
        this.consignmentNo = consignmentNo;
        this.cartons = cartons;
    }

    public double getGoodsValue() {
        return goodsValue;
    }

    public void setGoodsValue(double goodsValue) {
        this.goodsValue = goodsValue;
    }

    public double getNonStockedValue() {
        return nonStockedValue;
    }

    public void setNonStockedValue(double nonStockedValue) {
        this.nonStockedValue = nonStockedValue;
    }

    public double getFreightValue() {
        return freightValue;
    }

    public void setFreightValue(double freightValue) {
        this.freightValue = freightValue;
    }

    public boolean getDespatchSuccessful() {
        return despatchSuccessful;
    }

    void setDespatchSuccessful(boolean despatchSuccessful) {
        this.despatchSuccessful = despatchSuccessful;
    }

    public OrderModifiedStatus getTransactionModifiedStatus() {
        return transactionModifiedStatus;
    }

    public void setTransactionModifiedStatus(OrderModifiedStatus status) {
        transactionModifiedStatus = status;
    }

    public long getOriginalVhidx() {
        return originalVhidx;
    }
}
