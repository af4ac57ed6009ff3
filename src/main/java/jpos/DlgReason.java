/*
 * Shows a pick list of the active reason codes of one group from the store database and returns
 * the pick through two caller-owned StringBuffers. The query fills two parallel vectors, the ids
 * and the display texts, so list row n stands for idxs element n. The OK button or a double click
 * reads the selected row, writes that id and the trimmed notes text into the buffers, and
 * disposes. With no row selected it either asks for one or hands over to cancelDialog. The notes
 * field starts with the buffer's incoming text.
 */
package jpos;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.TouchTextField;

/**
 * Picks a reason code of a reason group (active REFCODE rows, alias R, narrowed by extraWhere);
 * OK writes its idx into reasonIdx and the notes into reasonNotes, Cancel leaves both as they
 * were ("-1" = none). withNotes shows the notes field; required keeps OK from closing until a
 * reason is picked (otherwise OK without one is a cancel).
 */
public class DlgReason extends PosDialog {

    LabelNormal lReason = new LabelNormal();
    LabelNormal lNotes = new LabelNormal();
    JList<String> lstReasons;
    TouchTextField tfNotes = new TouchTextField();
    DialogButton bOk = new DialogButton("");
    DialogButton bCancel = new DialogButton("");
    /**
     * Reason ids in list order; index n matches row n of lstReasons, which okDialog relies on.
     */
    private Vector<Long> idxs = new Vector<Long>();
    private StringBuffer reasonIdx;
    private StringBuffer reasonNotes;
    private boolean required;

    public DlgReason(PosFrame owner, String title, boolean modal, long group, StringBuffer reasonIdx,
            StringBuffer reasonNotes, boolean withNotes, String extraWhere, boolean required) {
        super(owner, title, modal);
        this.reasonIdx = reasonIdx;
        this.reasonNotes = reasonNotes;
        this.required = required;
        try {
            jbInit(group, withNotes, extraWhere);
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit(long group, boolean withNotes, String extraWhere) throws SQLException {
        Vector<String> names = new Vector<String>();
        // Only active codes of the group are read, sorted by code. When extraWhere is given it is
        // appended with AND and must refer to the table by the alias R.
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT R.RCIDX, R.CODE, R.NAME FROM REFCODE R WHERE R.RTIDX = ? AND "
                + "R.\"ACTIVE\" = 1" + (StringUtils.isNullOrEmpty(extraWhere) ? "" : " AND " + extraWhere) + " ORDER BY R.CODE", group)) {
            while (sql.next()) {
                idxs.add(sql.getLong(1));
                // The display text is the code, two spaces and the name, with a null name shown as
                // nothing. For example, code DMG with a null name shows as "DMG  ".
                names.add(sql.getString(2) + "  " + StringUtils.nullToEmpty(sql.getString(3)));
            }
        }
        lstReasons = new JList<String>(names);
        lstReasons.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lstReasons.setFont(lstReasons.getFont().deriveFont(TouchTextField.FontSize.MEDIUM.points));
        lstReasons.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double click takes the same path as OK. If nothing is selected it ends like OK
                // without a reason: a message when required, otherwise a cancel.
                if (e.getClickCount() == 2)
                    okDialog();
            }
        });
        lReason.setText(SP.getRS("Reason"));
        lNotes.setText(SP.getRS("Notes"));
        tfNotes.setFieldWidth(360);
        // The field is filled even when withNotes is false and it is never shown. In that case OK
        // writes the incoming notes back, trimmed.
        tfNotes.setText(reasonNotes.toString());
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
        JScrollPane spReasons = new JScrollPane(lstReasons);
        spReasons.setPreferredSize(new Dimension(360, 200));
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(lReason, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(15, 15, 5, 10), 0, 0));
        panel.add(spReasons, new GridBagConstraints(1, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(15, 0, 5, 15), 0, 0));
        // Without notes, grid row 1 stays empty and the buttons in row 2 sit directly under the
        // list.
        if (withNotes) {
            panel.add(lNotes, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(5, 15, 5, 10), 0, 0));
            panel.add(tfNotes, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(5, 0, 5, 15), 0, 0));
        }
        panel.add(bOk, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(10, 0, 15, 5), 0, 0));
        panel.add(bCancel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(10, 5, 15, 15), 0, 0));
        setContentPane(panel);
        pack();
        PosUtils.centreWindow(this);
    }

    /** Takes the selected reason and the notes. */
    public void okDialog() {
        int row = lstReasons.getSelectedIndex();
        // With required the dialog stays open after the message. Otherwise the call is handed to
        // cancelDialog and neither buffer is written here.
        if (row < 0) {
            if (required) {
                DlgMessage.showMessage(this, SP.getRS("select_reason"), getTitle(), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            cancelDialog();
            return;
        }
        // Each buffer is cleared before the append so it holds only the new value; for example,
        // "-1" becomes the picked id.
        reasonIdx.setLength(0);
        reasonIdx.append(idxs.get(row));
        reasonNotes.setLength(0);
        reasonNotes.append(tfNotes.getText().trim());
        dispose();
    }
}
