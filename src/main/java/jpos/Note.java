package jpos;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import org.jdom.Element;

/**
 * A free-text note on a style, a line or a customer; a row type of the style grid, shown below
 * its line.
 */
public class Note {

    /** The owning line; null until the note is put in the grid. */
    public StyleLine styleParent = null;
    /** The code column of the note row. */
    public Object ref;
    /** Id of the saved note, 0 = not yet saved. */
    public long nLogidx = 0;
    public NoteType noteType;
    private String text;

    public Note(NoteType pnoteType, Object pref, String ptext) {
        noteType = pnoteType;
        ref = pref;
        text = ptext;
    }

    /** The note elements kept for a key (keyType "STYLE": a styleidx). */
    public static Vector<Element> getNotes(long keyIdx, String keyType, Connection conn) {
        throw new UnsupportedOperationException("not yet");
    }

    /** The note of a note element, typed from noteTypes; null when it has none of those types. */
    public static Note createNote(Element noteElement, Vector<NoteType> noteTypes) {
        throw new UnsupportedOperationException("not yet");
    }

    /** Inserts the note for its type's key. */
    public void db_save() throws SQLException {
        throw new UnsupportedOperationException("not yet");
    }

    /** The description column of the note row. */
    public String toString() {
        return text;
    }
}
