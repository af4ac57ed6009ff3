package jpos.pay;

/**
 * One tender line of a sale (a RET_TRANP row).
 */
public class RetTranP {
    private double amount;
    private PayType payType;
    private AccountPayment accountDetail;
    private String authorisedBy;

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public PayType getPayType() {
        return payType;
    }

    public void setAccountDetail(AccountPayment accountDetail) {
        this.accountDetail = accountDetail;
    }

    public void setAuthorisedBy(String authorisedBy) {
        this.authorisedBy = authorisedBy;
    }
}
