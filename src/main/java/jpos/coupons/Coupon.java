package jpos.coupons;

/**
 * The coupon applied to a sale.
 */
public class Coupon {
    private long id;
    private String code;
    private String name;

    public Coupon(long id, String code, String name) {
        this.id = id;
        this.code = code;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
