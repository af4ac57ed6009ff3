package jpos.pay;

/**
 * One tender line of a sale (a RET_TRANP row). The amount is what goes to the sale; cash handed
 * over beyond it is the change.
 */
public class RetTranP {
    private double amount;
    private double change;
    private PayType payType;
    private String reference;
    private AccountPayment accountDetail;
    private String authorisedBy;

    public RetTranP(PayType payType, double amount) {
        this.payType = payType;
        this.amount = amount;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getChange() {
        return change;
    }

    public void setChange(double change) {
        this.change = change;
    }

    public PayType getPayType() {
        return payType;
    }

    /** Card approval code or voucher number. */
    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public AccountPayment getAccountDetail() {
        return accountDetail;
    }

    public void setAccountDetail(AccountPayment accountDetail) {
        this.accountDetail = accountDetail;
    }

    public String getAuthorisedBy() {
        return authorisedBy;
    }

    public void setAuthorisedBy(String authorisedBy) {
        this.authorisedBy = authorisedBy;
    }
}
