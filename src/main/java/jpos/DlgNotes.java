/*
 * Shows a list of notes read only and, unless readOnly is set, lets the user add more. The notes
 * vector is the caller's own. addNote checks the typed text and the chosen type, appends a new
 * Note to that vector and redraws the view through showNotes, so the caller sees every added note
 * afterwards. readOnly only hides the type, text and Add controls, and OK stays either way.
 */
package jpos;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import jpos.ui.DialogButton;
import jpos.ui.TouchTextArea;

/**
 * Shows notes and, unless read only, lets the user add notes of the given types to the vector.
 */
public class DlgNotes extends PosDialog {

    JPanel panel = new JPanel(new GridBagLayout());
    JTextArea taNotes = new JTextArea();
    PosComboBox<NoteType> cbType = new PosComboBox<NoteType>();
    TouchTextArea taNew = new TouchTextArea();
    DialogButton bAdd = new DialogButton("");
    DialogButton bOk = new DialogButton("");
    private User user;
    private Vector<Note> notes;
    private Vector<NoteType> noteTypes;

    public DlgNotes(PosFrame owner, String title, boolean modal, User user, Vector<Note> notes,
            Vector<NoteType> noteTypes, boolean readOnly) {
        super(owner, title, modal);
        this.user = user;
        // Kept by reference, not copied, so notes added here land in the caller's vector.
        this.notes = notes;
        this.noteTypes = noteTypes;
        try {
            jbInit(readOnly);
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    void jbInit(boolean readOnly) throws Exception {
        taNotes.setEditable(false);
        taNotes.setLineWrap(true);
        taNotes.setWrapStyleWord(true);
        taNotes.setFont(taNotes.getFont().deriveFont(16f));
        showNotes();
        JScrollPane spNotes = new JScrollPane(taNotes);
        spNotes.setPreferredSize(new Dimension(500, 250));

        // a new note: its type and text, added by bAdd
        for (NoteType type : noteTypes) {
            cbType.addItem(type);
        }
        // In read-only mode the type box, the new text area and the Add button are hidden, leaving
        // the notes and OK.
        cbType.setVisible(!readOnly);
        JScrollPane spNew = new JScrollPane(taNew);
        spNew.setPreferredSize(new Dimension(500, 80));
        spNew.setVisible(!readOnly);
        bAdd.setText(SP.getRS("Add_Note"));
        bAdd.setVisible(!readOnly);
        bAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addNote();
            }
        });
        bOk.setText(SP.getRS("OK"));
        bOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okDialog();
            }
        });

        // Rows from top to bottom are the existing notes, the type, the new text, then Add and OK.
        // Only the notes area has vertical weight, so it takes any spare height.
        panel.add(spNotes, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(10, 10, 5, 10), 0, 0));
        panel.add(cbType, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 10, 5, 10), 0, 0));
        panel.add(spNew, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 10, 5, 10), 0, 0));
        panel.add(bAdd, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 10, 10, 5), 0, 0));
        panel.add(bOk, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 5, 10, 10), 0, 0));
        getContentPane().add(panel, BorderLayout.CENTER);
        pack();
        PosUtils.centreWindow(this);
    }

    /**
     * One paragraph a note: its code, then its text.
     */
    void showNotes() {
        StringBuilder text = new StringBuilder();
        for (Note note : notes) {
            // Puts a blank line between notes and none before the first, e.g. two notes give
            // "ref1: text1\n\nref2: text2".
            if (text.length() > 0) {
                text.append("\n\n");
            }
            // The ref field, then the note's own string form.
            text.append(note.ref).append(": ").append(note);
        }
        taNotes.setText(text.toString());
        // Moves the caret back to 0 so the view shows the first note, not the end of the text.
        taNotes.setCaretPosition(0);
    }

    /**
     * Adds the note typed in taNew, of the type chosen in cbType, to the notes (the caller puts it
     * in place); asks for the text when there is none.
     */
    private void addNote() {
        // Trimmed, so text of only spaces counts as none.
        String text = taNew.getText().trim();
        // No type is selected when the list of note types is empty. Both cases warn the user and
        // put the focus back in the text.
        if (text.isEmpty() || cbType.getSelectedItem() == null) {
            DlgMessage.showMessage(this, SP.getRS("enter_note"), getTitle(), JOptionPane.WARNING_MESSAGE);
            taNew.requestFocusInWindow();
            return;
        }
        NoteType type = (NoteType) cbType.getSelectedItem();
        // The new note takes the chosen type and that type's code.
        notes.add(new Note(type, type.getCode(), text));
        // Clearing the field and redrawing lets the next note be typed at once and shows this one
        // in the list.
        taNew.setText("");
        showNotes();
    }
}
