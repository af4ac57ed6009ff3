package jpos.voucher;

import java.sql.SQLException;

/**
 * Front of the gift voucher gateway; one instance for the program.
 */
public class VoucherGatewayManager {
    private static VoucherGatewayManager instance;

    private VoucherGatewayManager() {
    }

    public static synchronized VoucherGatewayManager getInstance() {
        if (instance == null) {
            instance = new VoucherGatewayManager();
        }
        return instance;
    }

    /**
     * The barcode of the voucher sku for a scanned gateway card; null or "" when it is none.
     */
    public String getGatewayVoucherScanSkuBarcode(String scanned) {
        throw new UnsupportedOperationException("not yet");
    }

    public boolean isValidGatewayVoucher(String scanned) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * The value capped to the gateway's maximum.
     */
    public double limitVoucherValue(double value) {
        throw new UnsupportedOperationException("not yet");
    }

    public IVoucherGateway getGateway() throws SQLException {
        throw new UnsupportedOperationException("not yet");
    }
}
