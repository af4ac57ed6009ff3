package jpos;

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
        throw new UnsupportedOperationException("not yet");
    }

    /** The rep of a (manager override) user. */
    public SalesRep(User user) {
        throw new UnsupportedOperationException("not yet");
    }

    /** Loads the rep of this person id. */
    public void setSalesRep(long pperidx, StoreParams sParams) {
        throw new UnsupportedOperationException("not yet");
    }

    public long getPeridx() {
        return peridx;
    }

    public String getName() {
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
        } catch (java.sql.SQLException e) {
            PosUtils.logError(e);
            return false;
        }
    }
}
