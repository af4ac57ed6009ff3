/*
 * Asks a yes/no question naming the current store. Yes points the DespatchInfo, when one is given,
 * at this store and sets the result true; No goes through cancelDialog and the result stays false.
 */
package jpos.custorder;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import jpos.PosDialog;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;

/**
 * Asks whether the order ships from this store; yes makes this store the despatch location of a
 * loaded order (a new order ships from the store that raised it). No stops the payment.
 */
public class DlgShipCurrent extends PosDialog {
    LabelSubHeading lMessage = new LabelSubHeading();
    DialogButton bYes = new DialogButton("", this);
    DialogButton bNo = new DialogButton("", this);
    private DespatchInfo despatchInfo;
    /**
     * Set only by okDialog, so closing the dialog any other way leaves it false.
     */
    private boolean result = false;

    public DlgShipCurrent(PosFrame owner, DespatchInfo despatchInfo) {
        super(owner, SP.getRS("Ship_From_Store"), true);
        this.despatchInfo = despatchInfo;
        try {
            jbInit();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit() {
        JPanel panel = new JPanel(new GridBagLayout());
        // The message is filled with the current store's name from the session parameters.
        lMessage.setText(SP.getRS("Ship_From_Store_Message", sParams.store.getName()));
        bYes.setText(SP.getRS("Yes"));
        bYes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okDialog();
            }
        });
        bNo.setText(SP.getRS("No"));
        bNo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelDialog();
            }
        });
        panel.add(lMessage, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(15, 15, 10, 15), 0, 0));
        panel.add(bYes, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(10, 15, 15, 5), 0, 0));
        panel.add(bNo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(10, 5, 15, 15), 0, 0));
        setContentPane(panel);
        pack();
        PosUtils.centreWindow(this);
    }

    public void okDialog() {
        // A null DespatchInfo skips the update, yet the answer still counts as yes.
        if (despatchInfo != null) {
            // Passing the store index as both arguments makes setDespatchWidx see widx equal to
            // storeIdx, so the despatch location becomes this store and the type STORE_DESPATCH.
            despatchInfo.setDespatchWidx(sParams.getStoreIdx(), sParams.getStoreIdx());
        }
        result = true;
        dispose();
    }

    /**
     * true only after Yes.
     */
    public boolean getResult() {
        return result;
    }
}
