package jpos.rewards;

/**
 * A rewards gift given on a sale line.
 */
public class Gift {
    private long giftId;
    private String name;

    public void setGiftId(long giftId) {
        this.giftId = giftId;
    }

    public String getName() {
        return name;
    }
}
