package jpos.pay;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import jpos.FrSales;
import jpos.PosDialog;
import jpos.SP;
import jpos.ui.DialogButton;

/**
 * Base of the tender dialogs. Subclasses lay out panelAll; OK sets result and closes, cancel
 * (PosDialog) closes and leaves result false.
 */
public abstract class PayDialog extends PosDialog {
    protected JPanel panelAll = new JPanel();
    protected FrSales frSales;
    protected boolean result = false;

    public PayDialog(FrSales pParent, String pTitle) {
        super(pParent, pTitle, true);
        frSales = pParent;
    }

    public void setOkButton(DialogButton bOk) {
        bOk.setText(SP.getRS("OK"));
        bOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okDialog();
            }
        });
    }

    public void setCancelButton(DialogButton bCancel) {
        bCancel.setText(SP.getRS("Cancel"));
        bCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelDialog();
            }
        });
    }

    /**
     * Called before each showing; true means show. The result of an earlier showing is cleared.
     */
    public boolean initDialog() {
        result = false;
        return true;
    }

    public void okDialog() {
        result = true;
        dispose();
    }

    public boolean getResult() {
        return result;
    }
}
