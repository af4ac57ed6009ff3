package jpos.custorder;

/**
 * Despatch state of a customer order.
 */
public class DespatchInfo {

    public enum DespatchType {
        STORE_DESPATCH,
        CUSTOMER_PICKUP
    }

    public enum OrderModifiedStatus {
        ORDER_MODIFIED
    }

    private DespatchType despatchType;
    private double goodsValue;
    private double nonStockedValue;
    private double freightValue;
    private boolean despatchSuccessful = false;
    private OrderModifiedStatus transactionModifiedStatus;
    private long originalVhidx;

    public DespatchType getDespatchType() {
        return despatchType;
    }

    public void setGoodsValue(double goodsValue) {
        this.goodsValue = goodsValue;
    }

    public void setNonStockedValue(double nonStockedValue) {
        this.nonStockedValue = nonStockedValue;
    }

    public void setFreightValue(double freightValue) {
        this.freightValue = freightValue;
    }

    public boolean getDespatchSuccessful() {
        return despatchSuccessful;
    }

    public OrderModifiedStatus getTransactionModifiedStatus() {
        return transactionModifiedStatus;
    }

    public long getOriginalVhidx() {
        return originalVhidx;
    }
}
