/*
 * Holds the employee name and purchase-order number entered with an account tender;
 * AccountPaymentDlg builds one from its text fields and passes it to RetTranP.setAccountDetail.
 */
package jpos.pay;

public class AccountPayment {
    private String employeeName;
    private String purchaseOrder;

    public AccountPayment(String employeeName, String purchaseOrder) {
        this.employeeName = employeeName;
        this.purchaseOrder = purchaseOrder;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public String getPurchaseOrder() {
        return purchaseOrder;
    }

    public void setPurchaseOrder(String purchaseOrder) {
        this.purchaseOrder = purchaseOrder;
    }


}
