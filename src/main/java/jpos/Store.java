/*
 * Holds a store's identifying fields, of which only the company code can be changed after
 * construction.
 */
package jpos;

public class Store {
    private String storeNo;
    private long widx = 0;
    private String name;
    private String code;
    private String tradeName;

    private long locnidx;
    private int storeCompany;
    public Store(String name, String code, String storeNo, long widx) {
        // The short form passes an empty trade name and locnidx 0, so getTradeName falls back to
        // the name.
        this(name, code, storeNo, widx, "", 0);
    }

    public Store(String name, String code, String storeNo, long widx, String tradeName, long locnidx) {
        this.storeNo = storeNo;
        this.widx = widx;
        this.name = name;
        this.code = code;
        this.tradeName = tradeName;
        this.locnidx = locnidx;
    }

    @Override
    public String toString() {
        // The string form is the code, not the name.
        return code;
    }

    public String getStoreNo() {
        return storeNo;
    }

    public long getWidx() {
        return widx;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
    public long getLocnidx() {
        return locnidx;
    }

    /**
     * Stays 0 until setStoreCompany is called.
     */
    public int getStoreCompany() {
        return storeCompany;
    }

    public void setStoreCompany(int companyCode) {
        this.storeCompany = companyCode;
    }

    public String getTradeName() {
        // Returns the trade name unless it is null or empty, then the name, then "" when both are
        // missing.
        return StringUtils.nullOrEmptyToValue(tradeName, StringUtils.nullToValue(name, ""));
    }
}
