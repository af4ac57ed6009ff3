package jpos;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Base of the body panels of the receipt frames: tells the user why a scanned item is refused.
 */
public abstract class PaTransferInAbstract extends JPanel {

    protected PosFrame frParent;

    protected PaTransferInAbstract(PosFrame pfrParent) {
        frParent = pfrParent;
    }

    /** The scan would receive more than the required qty. */
    public void notifyOverReceipt() {
        DlgMessage.showMessage(frParent, SP.getRS("Over_Receipt"), SP.getRS("Warning"), JOptionPane.WARNING_MESSAGE);
    }

    /** The scanned item is not on the transfer. */
    public void notifyItemNotOnTransfer() {
        DlgMessage.showMessage(frParent, SP.getRS("Item_Not_On_Transfer"), SP.getRS("Warning"), JOptionPane.WARNING_MESSAGE);
    }

    /** The scanned item is not on the purchase order. */
    public void notifyItemNotOnPurchOrder() {
        DlgMessage.showMessage(frParent, SP.getRS("Item_Not_On_Purch_Order"), SP.getRS("Warning"), JOptionPane.WARNING_MESSAGE);
    }
}
