/*
 * Shows the order's outstanding lines, leaving out the freight SKU, in a table whose Packed and
 * Pick Up columns start from each line's outstanding packed and pick-up quantities. Scans, Pack
 * All, Pick Up All and typed cells change only the table model, whose rows index the private lines
 * vector one for one. okDialog checks every row, then writes the packed quantity (added to what is
 * already taken) and the pick-up quantity back to the lines and sets the result. Pick-up cells,
 * the Pick Up toggle and Pick Up All work only when the delivery option is not DELIVERY.
 */
package jpos.custorder.scanpack;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableModel;

import jpos.DlgMessage;
import jpos.PosDialog;
import jpos.PosFrame;
import jpos.PosTable;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringField;
import jpos.StyleLine;
import jpos.custorder.DeliveryInfo;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.TouchTextField;
import jpos.ui.TouchToggleButton;

/**
 * Scan the items of a customer order to pack them or hand them over. Each scan packs one more of
 * the item, or with Pick Up down hands one more over (packing it too); the Packed and Pick Up
 * cells can also be typed. Pick up is not offered for a delivery. OK takes the quantities into
 * the lines (packed, picked up now); Cancel leaves them.
 */
public class DlgScanPack extends PosDialog {
    /**
     * Model column indices; OUTSTANDING and later columns are numeric.
     */
    private static final int OUTSTANDING = 4, PACKED = 5, PICKUP = 6;

    TouchTextField tfScan = new TouchTextField();
    TouchToggleButton bPickupMode = new TouchToggleButton();
    DialogButton bPackAll = new DialogButton("", this);
    DialogButton bPickupAll = new DialogButton("", this);
    LabelNormal lReference = new LabelNormal();
    StringField tfReference = new StringField(30);
    DialogButton bOk = new DialogButton("", this);
    DialogButton bCancel = new DialogButton("", this);
    DefaultTableModel model = new DefaultTableModel(new String[] { SP.getRS("Code"), SP.getRS("Description"),
        SP.getRS("Colour"), SP.getRS("Size"), SP.getRS("Outstanding"), SP.getRS("Packed"), SP.getRS("Pick_Up") }, 0) {
        public Class<?> getColumnClass(int col) {
            return col >= OUTSTANDING ? Double.class : String.class;
        }

        public boolean isCellEditable(int row, int col) {
            // pickupAllowed is read on each call, so it takes the value set in the constructor
            // even though this model is created in a field initializer before that.
            return col == PACKED || (col == PICKUP && pickupAllowed);
        }
    };
    PosTable table = new PosTable(this, model);
    private Vector<StyleLine> lines = new Vector<StyleLine>();
    private boolean pickupAllowed;
    private boolean result = false;

    public DlgScanPack(PosFrame owner, Vector<StyleLine> lines, DeliveryInfo.DeliveryOptions option, boolean newOrder,
            boolean hideReference) {
        super(owner, SP.getRS(newOrder ? "Pack_New_Order" : "Pack_Order"), true);
        // Any option but DELIVERY, SPLIT and CUSTOMER_PICKUP included, allows pick-up.
        pickupAllowed = option != DeliveryInfo.DeliveryOptions.DELIVERY;
        for (StyleLine line : lines) {
            // Only lines with something outstanding are listed, and the freight SKU line is left
            // out.
            if (line.getOutstandingQty() > 0 && line.getSkuidx() != PosUtils.getFreightSku()) {
                this.lines.add(line);
                model.addRow(new Object[] { line.stylecode, line.styledesc, line.clrcode, line.size, line.getOutstandingQty(),
                    line.getOutstandingPackedQty(), line.getPickUpQty() });
            }
        }
        try {
            jbInit(hideReference);
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit(boolean hideReference) {
        JPanel panel = new JPanel(new GridBagLayout());
        tfScan.setFieldWidth(260);
        tfScan.setHint(SP.getRS("Scan_To_Pack"));
        tfScan.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                scan(tfScan.getText().trim());
                // The field is cleared after each scan, ready for the next barcode.
                tfScan.setText("");
            }
        });
        bPickupMode.setText(SP.getRS("Pick_Up"));
        bPickupMode.setVisible(pickupAllowed);
        bPackAll.setText(SP.getRS("Pack_All"));
        bPackAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setAll(PACKED);
            }
        });
        bPickupAll.setText(SP.getRS("Pick_Up_All"));
        bPickupAll.setVisible(pickupAllowed);
        bPickupAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setAll(PICKUP);
            }
        });
        lReference.setText(SP.getRS("Reference_"));
        tfReference.setFieldWidth(200);
        lReference.setVisible(!hideReference);
        tfReference.setVisible(!hideReference);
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
        JPanel top = new JPanel();
        for (java.awt.Component c : new java.awt.Component[] { tfScan, bPickupMode, bPackAll, bPickupAll }) {
            top.add(c);
        }
        table.getScrollPane().setPreferredSize(new Dimension(760, 260));
        JPanel bottom = new JPanel();
        for (java.awt.Component c : new java.awt.Component[] { lReference, tfReference, bOk, bCancel }) {
            bottom.add(c);
        }
        panel.add(top, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(10, 10, 5, 10), 0, 0));
        panel.add(table.getScrollPane(), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 15, 5, 15), 0, 0));
        panel.add(bottom, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 10, 10, 10), 0, 0));
        setContentPane(panel);
        pack();
        PosUtils.centreWindow(this);
    }

    private double val(int row, int col) {
        // Cells may hold any Number, so values go through Number rather than a direct Double cast.
        return ((Number) model.getValueAt(row, col)).doubleValue();
    }

    /** Packs (or hands over) one more of the scanned item. */
    void scan(String barcode) {
        // Stays -1 when the barcode has no DEFAULT_BARCODE row or the query fails; a failure is
        // logged and the search goes on with -1.
        long skuidx = -1;
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT SKUIDX FROM DEFAULT_BARCODE WHERE CODE = ?", barcode)) {
            if (sql.next()) {
                skuidx = sql.getLong(1);
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
        // Pick-up mode counts only while pick-up is allowed; otherwise the scan packs.
        int col = bPickupMode.isSelected() && pickupAllowed ? PICKUP : PACKED;
        for (int row = 0; row < lines.size(); row++) {
            // The first row of this SKU with room left in the chosen column takes the scan, so
            // repeated lines of one SKU fill in order.
            if (lines.get(row).getSkuidx() == skuidx && val(row, col) < val(row, OUTSTANDING)) {
                model.setValueAt(val(row, col) + 1, row, col);
                // Handing an item over also packs it, as packed becomes the larger of the two:
                // with packed 1, pick-up 1 and outstanding 3, a pick-up scan makes pick-up 2 and
                // packed max(1, 2) = 2.
                model.setValueAt(Math.max(val(row, PACKED), val(row, PICKUP)), row, PACKED);
                table.selectRow(row);
                return;
            }
        }
        // Reached when no listed line of that SKU has room left in the column.
        DlgMessage.showMessage(this, SP.getRS("Nothing_To_Pack", barcode), getTitle(), JOptionPane.ERROR_MESSAGE);
    }

    /** Packs (or hands over) everything outstanding. */
    private void setAll(int col) {
        for (int row = 0; row < lines.size(); row++) {
            // Pick Up All fills both columns (packed follows through the max), while Pack All
            // leaves the pick-up cells as they are.
            model.setValueAt(val(row, OUTSTANDING), row, col);
            model.setValueAt(Math.max(val(row, PACKED), val(row, PICKUP)), row, PACKED);
        }
    }

    /** Takes the quantities when none picks up more than is packed or packs more than is outstanding. */
    public void okDialog() {
        if (table.isEditing()) {
            // Commits a cell still being edited before the values are read.
            table.getCellEditor().stopCellEditing();
        }
        for (int row = 0; row < lines.size(); row++) {
            // Enforces 0 <= pick-up <= packed <= outstanding; since pick-up is at least 0, packed
            // cannot be negative either. The first bad row stops OK with no line changed.
            if (val(row, PICKUP) < 0 || val(row, PICKUP) > val(row, PACKED) || val(row, PACKED) > val(row, OUTSTANDING)) {
                DlgMessage.showMessage(this, SP.getRS("Invalid_Pack_Qty", lines.get(row).stylecode), getTitle(), JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        for (int row = 0; row < lines.size(); row++) {
            // The Packed column holds only the outstanding part, so the taken quantity is added
            // back; for example taken 2 and 3 packed here sets a packed qty of 5.
            lines.get(row).setPackedQty(lines.get(row).getTakenQty() + val(row, PACKED));
            lines.get(row).setPickUpQty(val(row, PICKUP));
        }
        result = true;
        dispose();
    }

    public void setCustomerReference(String customerReference) {
        tfReference.setText(customerReference);
    }

    public String getCustomerReference() {
        // Returned trimmed of surrounding spaces.
        return tfReference.getText().trim();
    }

    /**
     * Number of lines that can be packed or picked up.
     */
    public int getRowCount() {
        return lines.size();
    }

    /**
     * true when every outstanding item was picked up.
     */
    public boolean isFullyPickedUp() {
        // Reads the lines, not the table, so it reflects what okDialog wrote.
        for (int row = 0; row < lines.size(); row++) {
            if (lines.get(row).getPickUpQty() != lines.get(row).getOutstandingQty()) {
                return false;
            }
        }
        // With every line matching, the answer is the result flag, so a cancelled dialog gives
        // false; with no lines and OK it gives true.
        return result;
    }

    /**
     * false when cancelled.
     */
    public boolean getResult() {
        return result;
    }
}
