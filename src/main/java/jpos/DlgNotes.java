package jpos;

import java.util.Vector;

/**
 * Shows notes and, unless read only, lets the user add notes of the given types to the vector.
 */
public class DlgNotes extends PosDialog {

    public DlgNotes(PosFrame owner, String title, boolean modal, User user, Vector<Note> notes,
            Vector<NoteType> noteTypes, boolean readOnly) {
        super(owner, title, modal);
        throw new UnsupportedOperationException("not yet");
    }
}
