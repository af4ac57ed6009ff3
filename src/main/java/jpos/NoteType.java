package jpos;

import java.sql.SQLException;
import java.util.Vector;

/**
 * A note type: a reference code of a note group (99 style notes, 315 line notes, customer notes),
 * keyed to the style, line or customer its notes belong to.
 */
public class NoteType {

    private long idx;
    private String code;
    private String name;
    private int group;
    private long keyIdx;
    private boolean detailKey = false;

    private NoteType(long pidx, String pcode, String pname, int pgroup, long pkeyIdx) {
        idx = pidx;
        code = pcode;
        name = pname;
        group = pgroup;
        keyIdx = pkeyIdx;
    }

    /**
     * Replaces the contents of out with the active note types of a group (REFCODE rows of that
     * RTIDX), each keyed to keyIdx. A database error is logged and leaves the types read so far.
     */
    public static void readNoteTypes(Vector<NoteType> out, int group, int keyIdx, StoreParams sParams) {
        out.clear();
        try (SqlQuery sql = new SqlQuery(sParams.conn,
                "SELECT RCIDX, CODE, NAME FROM REFCODE WHERE RTIDX = ? AND \"ACTIVE\" = 1 ORDER BY CODE", group)) {
            while (sql.next()) {
                out.add(new NoteType(sql.getLong(1), sql.getString(2), sql.getString(3), group, keyIdx));
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
    }

    /**
     * Keys the type to what its notes belong to: a line vshidx (detail true) or a custidx (false).
     */
    public void setKeyIdx(long pkeyIdx, boolean pdetailKey) {
        keyIdx = pkeyIdx;
        detailKey = pdetailKey;
    }

    /** The line vshidx or custidx the type's notes belong to. */
    public long getKeyIdx() {
        return keyIdx;
    }

    /** True when keyed to a line, false to a customer. */
    public boolean isDetailKey() {
        return detailKey;
    }

    public long getIdx() {
        return idx;
    }

    public String getCode() {
        return code;
    }

    public String toString() {
        return name;
    }
}
