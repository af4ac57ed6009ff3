package jpos.pointspartner;

/**
 * One partner of the points partner programme.
 */
public class PointsPartner {
    private long idx;
    private String name;
    /** The start of the partner's membership card barcodes. */
    private String barcodePrefix;

    public PointsPartner(long idx, String name, String barcodePrefix) {
        this.idx = idx;
        this.name = name;
        this.barcodePrefix = barcodePrefix;
    }

    public long getIdx() {
        return idx;
    }

    public String getName() {
        return name;
    }
}
