/*
 * Builds a modal, read-only summary of a booked consignment: the localized consignment line filled
 * with the consignment number and carton count from the despatch info, the delivery address, and a
 * Done button that closes the dialog through okDialog. Everything is read once while the dialog is
 * built, so the despatch info must already hold the booked consignment before it is constructed.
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
import jpos.ui.LabelStrong;
import jpos.ui.LabelSubHeading;

/**
 * Summary of the courier booking made while packing: the consignment number, its cartons and
 * where it goes.
 */
public class DlgBookingSummary extends PosDialog {
    LabelSubHeading lConsignment = new LabelSubHeading();
    LabelStrong lAddress = new LabelStrong();
    DialogButton bDone = new DialogButton("", this);

    /**
     * Any exception while building is logged rather than thrown, so the caller still gets a dialog
     * object, possibly with parts left unset.
     */
    public DlgBookingSummary(PosFrame owner, DespatchInfo despatchInfo, IDespatcher despatcher) {
        super(owner, SP.getRS("Booking_Summary"), true);
        try {
            jbInit(despatchInfo);
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit(DespatchInfo despatchInfo) {
        JPanel panel = new JPanel(new GridBagLayout());
        lConsignment.setText(SP.getRS("Consignment_Booked", despatchInfo.getConsignmentNo(), despatchInfo.getCartons()));
        // Address lines are turned into br tags inside html so the label shows each on its own
        // row; the despatch info needs a delivery destination here, as the address is read without
        // a null test.
        lAddress.setText("<html>" + despatchInfo.getDeliverTo().getAddressText().replace("\n", "<br>") + "</html>");
        bDone.setText(SP.getRS("Done"));
        bDone.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okDialog();
            }
        });
        panel.add(lConsignment, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(15, 15, 5, 15), 0, 0));
        panel.add(lAddress, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 15, 10, 15), 0, 0));
        panel.add(bDone, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(10, 15, 15, 15), 0, 0));
        setContentPane(panel);
        pack();
        PosUtils.centreWindow(this);
    }
}
