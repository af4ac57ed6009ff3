/*
 * Offers Delivery, Split Delivery and Customer Pickup buttons plus Cancel. A chosen button writes
 * the matching option to the given DeliveryInfo, sets the result true and disposes the dialog;
 * Cancel leaves the DeliveryInfo untouched and the result false.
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
import jpos.custorder.DeliveryInfo.DeliveryOptions;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;

/**
 * Choice of delivery, customer pickup or a split of both; sets the option on the DeliveryInfo.
 * A split needs at least two stocked items outstanding.
 */
public class DlgDeliveryOptions extends PosDialog {
    LabelSubHeading lMessage = new LabelSubHeading();
    DialogButton bDelivery = new DialogButton("", this);
    DialogButton bSplit = new DialogButton("", this);
    DialogButton bPickup = new DialogButton("", this);
    DialogButton bCancel = new DialogButton("", this);
    private DeliveryInfo deliveryInfo;
    private boolean result = false;

    public DlgDeliveryOptions(PosFrame owner, DeliveryInfo deliveryInfo, int outstandingStockedQty) {
        super(owner, SP.getRS("Delivery_Options"), true);
        this.deliveryInfo = deliveryInfo;
        try {
            jbInit(outstandingStockedQty);
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit(int outstandingStockedQty) {
        JPanel panel = new JPanel(new GridBagLayout());
        lMessage.setText(SP.getRS("Delivery_Options_Message"));
        bDelivery.setText(SP.getRS("Delivery"));
        bSplit.setText(SP.getRS("Split_Delivery"));
        // For example an outstanding stocked quantity of 1 disables Split, while 2 enables it.
        bSplit.setEnabled(outstandingStockedQty > 1);
        bPickup.setText(SP.getRS("Customer_Pickup"));
        bCancel.setText(SP.getRS("Cancel"));
        // The button and option arrays are parallel: index i of one pairs with index i of the
        // other, and i is also the grid column of the button.
        DialogButton[] buttons = { bDelivery, bSplit, bPickup };
        final DeliveryOptions[] options = { DeliveryOptions.DELIVERY, DeliveryOptions.SPLIT, DeliveryOptions.CUSTOMER_PICKUP };
        panel.add(lMessage, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(15, 15, 10, 15), 0, 0));
        for (int i = 0; i < buttons.length; i++) {
            // Copying the option into a final local lets each anonymous listener keep its own
            // option rather than the loop index.
            final DeliveryOptions option = options[i];
            buttons[i].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    choose(option);
                }
            });
            panel.add(buttons[i], new GridBagConstraints(i, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 15, 5, 5), 0, 0));
        }
        bCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelDialog();
            }
        });
        // Cancel sits on its own row under the third column, aligned to the right edge.
        panel.add(bCancel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(10, 5, 15, 15), 0, 0));
        setContentPane(panel);
        pack();
        PosUtils.centreWindow(this);
    }

    /**
     * Shared by all three option buttons; the option is stored before dispose so the caller can
     * read it once the modal dialog returns.
     */
    private void choose(DeliveryOptions option) {
        deliveryInfo.setDeliveryOption(option);
        result = true;
        dispose();
    }

    /**
     * false when cancelled.
     */
    public boolean getResult() {
        // true only after choose has run.
        return result;
    }
}
