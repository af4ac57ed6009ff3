package jpos;

import java.sql.SQLException;

/**
 * A sales representative (a person); peridx 0 = no rep.
 */
public class SalesRep {

    private long peridx = 0;
    private String name = "";

    /** No rep. */
    public SalesRep() {
    }

    /** The rep of this person id. */
    public SalesRep(long pperidx, StoreParams sParams) {
        setSalesRep(pperidx, sParams);
    }

    /** The rep of a (manager override) user: the person of its MEMBER row. */
    public SalesRep(User user) {
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT PERIDX FROM MEMBER WHERE MEMIDX = ?", user.getMemidx())) {
            if (sql.next()) {
                setSalesRep(sql.getLong(1), SP.sParams);
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
    }

    /** Loads the rep of this person id: its name from PERSON ("" when there is no such person). */
    public void setSalesRep(long pperidx, StoreParams sParams) {
        peridx = pperidx;
        name = "";
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT FIRSTNAME, SURNAME FROM PERSON WHERE PERIDX = ?", pperidx)) {
            if (sql.next()) {
                name = (StringUtils.nullToEmpty(sql.getString(1)) + " " + StringUtils.nullToEmpty(sql.getString(2))).trim();
            }
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
    }

    public long getPeridx() {
        return peridx;
    }

    public String getName() {
        return name;
    }

    /** The name, as the lists of reps show it. */
    public String toString() {
        return name;
    }

    /**
     * True when the sale may go ahead with this rep: no rep chosen (peridx 0), or a person who is
     * an active sales rep.
     */
    public static boolean isSalesRepValid(SalesRep rep) {
        if (rep == null)
            return false;
        if (rep.getPeridx() == 0)
            return true;
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
                "SELECT 1 FROM PERSON WHERE PERIDX = ? AND IS_SALES_REP = 1 AND \"ACTIVE\" = 1", rep.getPeridx())) {
            return sql.next();
        } catch (SQLException e) {
            PosUtils.logError(e);
            return false;
        }
    }
}
