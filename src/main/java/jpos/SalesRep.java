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

    /** True when a rep is present and may be used on a sale. */
    public static boolean isSalesRepValid(SalesRep rep) {
        throw new UnsupportedOperationException("not yet");
    }
}
