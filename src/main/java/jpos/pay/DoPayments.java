package jpos.pay;

import jpos.FrSales;

import org.jdom.Element;

/**
 * Runs the tender screens for the sale of the frame it is bound to.
 */
public class DoPayments {
    private FrSales frSales;

    public DoPayments(FrSales pFrSales) {
        frSales = pFrSales;
    }

    public boolean doPayment(String title, int transType) {
        throw new UnsupportedOperationException("not yet");
    }

    public void setPaymentDue(double due) {
        throw new UnsupportedOperationException("not yet");
    }

    public void setXMLOldRetTranPs(Element transRoot) {
        throw new UnsupportedOperationException("not yet");
    }

    public void setXMLOldRetTranPsNull() {
        throw new UnsupportedOperationException("not yet");
    }

    public void setOrderDepositDets(double due, double adminFee) {
        throw new UnsupportedOperationException("not yet");
    }

    public void setOrderCancelDets(double cancFee, double adminFee, Element transRoot) {
        throw new UnsupportedOperationException("not yet");
    }

    public void setOrderPaymentDets(double due, double pickupDue, double takenDue, double adminFee, Element transRoot) {
        throw new UnsupportedOperationException("not yet");
    }

    public boolean hasAfterpayHistory(Element transRoot) {
        throw new UnsupportedOperationException("not yet");
    }

    public void doOrderHistory(boolean editable, boolean cancelled, int transType, double due, Element transRoot) {
        throw new UnsupportedOperationException("not yet");
    }

    public void doPaymentHistory(double due, Element transRoot) {
        throw new UnsupportedOperationException("not yet");
    }
}
