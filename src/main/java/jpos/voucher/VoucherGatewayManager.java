package jpos.voucher;

import java.sql.SQLException;

import jpos.StoreParams;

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
     * The barcode of the voucher sku for a scanned gateway card; null or "" when it is none (always
     * null without a gateway).
     */
    public String getGatewayVoucherScanSkuBarcode(String scanned) {
        return isGatewayConfigured() ? gatewayScanSkuBarcode(scanned) : null;
    }

    /**
     * true when the scanned code is a card of the configured gateway (never without one).
     */
    public boolean isValidGatewayVoucher(String scanned) {
        return isGatewayConfigured() && gatewayIsValidVoucher(scanned);
    }

    /**
     * A gateway is configured by the setting voucher.gateway.
     */
    private boolean isGatewayConfigured() {
        return !StoreParams.getSetting("voucher.gateway", "").isEmpty();
    }

    private String gatewayScanSkuBarcode(String scanned) {
        throw new UnsupportedOperationException("not yet");
    }

    private boolean gatewayIsValidVoucher(String scanned) {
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
