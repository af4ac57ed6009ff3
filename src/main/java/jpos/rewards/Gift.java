package jpos.rewards;

/**
 * A rewards gift given on a sale line: a product the member may take free once.
 */
public class Gift {
    private long giftId;
    private String name;
    /** The product given. */
    private long skuidx;

    public Gift() {
    }

    public Gift(long giftId, String name, long skuidx) {
        this.giftId = giftId;
        this.name = name;
        this.skuidx = skuidx;
    }

    public void setGiftId(long giftId) {
        this.giftId = giftId;
    }

    public long getGiftId() {
        return giftId;
    }

    public String getName() {
        return name;
    }

    public long getSkuidx() {
        return skuidx;
    }

    /** The name, as the gift list shows it. */
    public String toString() {
        return name;
    }
}
