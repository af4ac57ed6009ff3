package jpos;

import java.sql.Connection;
import java.sql.PreparedStatement;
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

    /**
     * The note elements kept in NOTES for a key (keyType "STYLE": a styleidx), oldest first:
     * {@code <note logidx=".." rcidx="..">text</note>}. A database error is logged and gives none.
     */
    public static Vector<Element> getNotes(long keyIdx, String keyType, Connection conn) {
        Vector<Element> notes = new Vector<Element>();
        try (SqlQuery sql = new SqlQuery(conn, "SELECT NOTEIDX, RCIDX, NOTE_TEXT FROM NOTES WHERE KEY_TYPE = ? AND KEY_IDX = ? "
                + "ORDER BY NOTEIDX", keyType, keyIdx)) {
            while (sql.next()) {
                Element note = new Element("note");
                note.setAttribute("logidx", String.valueOf(sql.getLong(1)));
                note.setAttribute("rcidx", String.valueOf(sql.getLong(2)));
                note.setText(StringUtils.nullToEmpty(sql.getString(3)));
                notes.add(note);
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
        return notes;
    }

    /**
     * The note of a note element (attributes logidx and rcidx, text), typed from noteTypes by
     * rcidx; null when it has none of those types. Its code column shows the type's code.
     */
    public static Note createNote(Element noteElement, Vector<NoteType> noteTypes) {
        long rcidx = XMLUtils.getLongValue(noteElement, "rcidx");
        for (NoteType type : noteTypes) {
            if (type.getIdx() == rcidx) {
                Note note = new Note(type, type.getCode(), noteElement.getText());
                note.nLogidx = XMLUtils.getLongValue(noteElement, "logidx");
                return note;
            }
        }
        return null;
    }

    /**
     * Inserts the note for its type's key: KEY_TYPE 'LINE' for a line (vshidx), 'CUST' for a
     * customer; nLogidx takes its id.
     */
    public void db_save() throws SQLException {
        long noteidx = SP.sParams.nextVal("XNOTES");
        try (PreparedStatement ps = SP.sParams.conn.prepareStatement("INSERT INTO NOTES (NOTEIDX, KEY_TYPE, KEY_IDX, RCIDX, NOTE_TEXT) "
                + "VALUES (?, ?, ?, ?, ?)")) {
            ps.setLong(1, noteidx);
            ps.setString(2, noteType.isDetailKey() ? "LINE" : "CUST");
            ps.setLong(3, noteType.getKeyIdx());
            ps.setLong(4, noteType.getIdx());
            ps.setString(5, text);
            ps.executeUpdate();
        }
        nLogidx = noteidx;
    }

    /** The description column of the note row. */
    public String toString() {
        return text;
    }
}
