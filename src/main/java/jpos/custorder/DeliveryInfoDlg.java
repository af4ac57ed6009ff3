/*
 * Shows the delivery details of a customer order for editing and writes them back into the
 * DeliveryInfo it was given. jbInit builds one labelled row per field from parallel arrays, fills
 * them from that DeliveryInfo and lists the active delivery methods in a combo box. okDialog
 * checks the required entries, then copies every field into the shared DeliveryInfo, marks it
 * user-edited and sets the result that the caller reads through getResult.
 */
package jpos.custorder;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import jpos.DlgMessage;
import jpos.PosComboBox;
import jpos.PosDialog;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StringField;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;

/**
 * Entry of the delivery address and method of a customer order. OK needs a name, the first
 * address line, city, postcode and a method.
 */
public class DeliveryInfoDlg extends PosDialog implements AutoCloseable {
    /**
     * Heading that tells how many items this delivery covers out of those still outstanding.
     */
    LabelSubHeading lMessage = new LabelSubHeading();
    StringField tfName = new StringField(100);
    StringField tfPhone = new StringField(30);
    StringField tfAddress1 = new StringField(100);
    StringField tfAddress2 = new StringField(100);
    StringField tfCity = new StringField(50);
    StringField tfState = new StringField(20);
    StringField tfPostcode = new StringField(10);
    PosComboBox<DeliveryMethod> cbMethod = new PosComboBox<DeliveryMethod>();
    DialogButton bOk = new DialogButton("", this);
    DialogButton bCancel = new DialogButton("", this);
    /**
     * The caller's object, edited in place; it is changed only when OK succeeds.
     */
    private DeliveryInfo deliveryInfo;
    /**
     * true only after okDialog has stored a complete entry.
     */
    private boolean result = false;

    public DeliveryInfoDlg(PosFrame owner, DeliveryInfo deliveryInfo, int deliverQty, int totalOutstQty) {
        super(owner, SP.getRS("Delivery_Details"), true);
        this.deliveryInfo = deliveryInfo;
        // A failure while building the layout is logged and not thrown, so the caller still gets a
        // dialog.
        try {
            jbInit(deliverQty, totalOutstQty);
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit(int deliverQty, int totalOutstQty) {
        JPanel panel = new JPanel(new GridBagLayout());
        lMessage.setText(SP.getRS("Deliver_Items", deliverQty, totalOutstQty));
        // labels and fields run in parallel, one row each; the combo box is the last field and has
        // no text value.
        String[] labels = { "Name", "Phone", "Address1", "Address2", "City", "State", "Post_Code", "Delivery_Method" };
        java.awt.Component[] fields = { tfName, tfPhone, tfAddress1, tfAddress2, tfCity, tfState, tfPostcode, cbMethod };
        // Holds only seven values, one for each text field, so the index check below skips the
        // combo box. Without that check, the cast to StringField would fail on it.
        String[] values = { deliveryInfo.name, deliveryInfo.phone, deliveryInfo.address1, deliveryInfo.address2, deliveryInfo.city,
            deliveryInfo.getState(), deliveryInfo.postcode };
        panel.add(lMessage, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(15, 15, 10, 15), 0, 0));
        for (int i = 0; i < fields.length; i++) {
            LabelNormal l = new LabelNormal();
            l.setText(SP.getRS(labels[i]));
            if (i < values.length) {
                ((StringField) fields[i]).setFieldWidth(300);
                ((StringField) fields[i]).setText(values[i]);
            }
            // Rows start at 1 because row 0 holds the heading, so the eighth field lands in row 8
            // and the buttons in row 9.
            panel.add(l, new GridBagConstraints(0, i + 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(4, 15, 4, 10), 0, 0));
            panel.add(fields[i], new GridBagConstraints(1, i + 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(4, 0, 4, 15), 0, 0));
        }
        // The saved method is matched by idx, not by object, because getDeliveryMethods builds new
        // objects on every call. A method that is no longer active finds no match. With no active
        // methods the combo box stays empty, and OK can never succeed.
        for (DeliveryMethod method : DeliveryMethods.getDeliveryMethods()) {
            cbMethod.addItem(method);
            if (deliveryInfo.getDeliveryMethod() != null && deliveryInfo.getDeliveryMethod().getIdx() == method.getIdx()) {
                cbMethod.setSelectedItem(method);
            }
        }
        cbMethod.setFieldWidth(300);
        bOk.setText(SP.getRS("OK"));
        bOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okDialog();
            }
        });
        bCancel.setText(SP.getRS("Cancel"));
        bCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelDialog();
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(bOk);
        buttons.add(bCancel);
        panel.add(buttons, new GridBagConstraints(0, fields.length + 1, 2, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(10, 15, 15, 15), 0, 0));
        setContentPane(panel);
        pack();
        PosUtils.centreWindow(this);
    }

    /** Takes the address and method when complete. */
    public void okDialog() {
        // Phone, second address line and state may be left empty. Any other blank field, or no
        // method chosen, shows the error and keeps the dialog open with nothing written.
        if (tfName.getText().trim().isEmpty() || tfAddress1.getText().trim().isEmpty() || tfCity.getText().trim().isEmpty()
                || tfPostcode.getText().trim().isEmpty() || cbMethod.getSelectedItem() == null) {
            DlgMessage.showMessage(this, SP.getRS("Delivery_Details_Required"), getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Every value is stored trimmed.
        deliveryInfo.name = tfName.getText().trim();
        deliveryInfo.phone = tfPhone.getText().trim();
        deliveryInfo.address1 = tfAddress1.getText().trim();
        deliveryInfo.address2 = tfAddress2.getText().trim();
        deliveryInfo.city = tfCity.getText().trim();
        deliveryInfo.setState(tfState.getText().trim());
        deliveryInfo.postcode = tfPostcode.getText().trim();
        deliveryInfo.setDeliveryMethod((DeliveryMethod) cbMethod.getSelectedItem());
        // Set on every successful OK, even when nothing was changed.
        deliveryInfo.setUserEdited();
        result = true;
        dispose();
    }

    /**
     * false when cancelled.
     */
    public boolean getResult() {
        return result;
    }

    /**
     * Lets the dialog be used in try-with-resources, which disposes it when the block ends.
     */
    public void close() {
        dispose();
    }
}
