/*
 * Shows the delivery address and the goods, non-stocked and freight values in the store currency,
 * takes the carton count (1 by default) and weight, and hands them to the IDespatcher to book.
 * While booking fails the dialog stays open and shows the despatcher's error each time, so the
 * user can correct the entries or retry. Only a successful booking marks the DespatchInfo as
 * despatched and closes the dialog.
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
import jpos.PosDialog;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelStrong;
import jpos.ui.TouchTextField;

/**
 * Packing of a store despatch order and its courier booking: shows where it goes and its values,
 * takes the number of cartons and their weight and books the consignment. A booking made sets the
 * despatch success flag; Cancel leaves it unset.
 */
public class DlgPacking extends PosDialog {
    LabelStrong lAddress = new LabelStrong();
    LabelNormal lValues = new LabelNormal();
    LabelNormal lCartons = new LabelNormal();
    LabelNormal lWeight = new LabelNormal();
    TouchTextField tfCartons = new TouchTextField();
    TouchTextField tfWeight = new TouchTextField();
    DialogButton bBook = new DialogButton("", this);
    DialogButton bCancel = new DialogButton("", this);
    /**
     * Both references are shared with the caller; okDialog changes the DespatchInfo in place.
     */
    private DespatchInfo despatchInfo;
    private IDespatcher despatcher;

    public DlgPacking(PosFrame owner, DespatchInfo despatchInfo, IDespatcher despatcher) {
        super(owner, SP.getRS("Despatch_Order"), true);
        this.despatchInfo = despatchInfo;
        this.despatcher = despatcher;
        try {
            jbInit();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit() {
        JPanel panel = new JPanel(new GridBagLayout());
        DeliveryInfo to = despatchInfo.getDeliverTo();
        // A null destination shows an empty label; otherwise newlines become br tags so each
        // address line shows on its own row of the html label.
        lAddress.setText("<html>" + (to == null ? "" : to.getAddressText().replace("\n", "<br>")) + "</html>");
        // The three values are read once at build time, so later changes to the DespatchInfo are
        // not shown.
        lValues.setText(SP.getRS("Despatch_Values", sParams.storeCurrency.format(despatchInfo.getGoodsValue()),
                sParams.storeCurrency.format(despatchInfo.getNonStockedValue()),
                sParams.storeCurrency.format(despatchInfo.getFreightValue())));
        lCartons.setText(SP.getRS("Cartons"));
        lWeight.setText(SP.getRS("Weight_Kg"));
        tfCartons.setFieldWidth(80);
        // A consignment defaults to one carton; the weight starts empty.
        tfCartons.setText("1");
        tfWeight.setFieldWidth(80);
        bBook.setText(SP.getRS("Book_Despatch"));
        bBook.addActionListener(new ActionListener() {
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
        panel.add(lAddress, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(15, 15, 5, 15), 0, 0));
        panel.add(lValues, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 15, 10, 15), 0, 0));
        panel.add(lCartons, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 15, 5, 10), 0, 0));
        panel.add(tfCartons, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 0, 5, 15), 0, 0));
        panel.add(lWeight, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 15, 5, 10), 0, 0));
        panel.add(tfWeight, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 0, 5, 15), 0, 0));
        JPanel buttons = new JPanel();
        buttons.add(bBook);
        buttons.add(bCancel);
        panel.add(buttons, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(10, 15, 15, 15), 0, 0));
        setContentPane(panel);
        pack();
        PosUtils.centreWindow(this);
    }

    /** Books the consignment; a refusal is shown and the dialog stays. */
    public void okDialog() {
        // Cartons are parsed as a long and narrowed to int; the weight goes through the
        // formatted-number parser.
        int cartons = (int) PosUtils.longVal(tfCartons.getText().trim());
        double weight = PosUtils.doubleValFormatted(tfWeight.getText().trim());
        // On false the despatcher's print error is shown and the method returns early, keeping the
        // dialog open for another try with the same or changed entries.
        if (!despatcher.book(despatchInfo, cartons, weight)) {
            DlgMessage.showMessage(this, despatcher.getPrintError(), getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Set only after a successful booking; this package-private setter is how the dialog
        // reports success, as it keeps no result flag of its own.
        despatchInfo.setDespatchSuccessful(true);
        dispose();
    }
}
