package jpos;

/**
 * A loyalty card reference (loyalty program) of a loyalty discount.
 */
public class Reference {

    private long idx;
    private String name;

    public Reference(long pidx, String pname) {
        idx = pidx;
        name = pname;
    }

    public long getIdx() {
        return idx;
    }

    public String getName() {
        return name;
    }
}
