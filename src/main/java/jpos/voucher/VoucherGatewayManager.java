package jpos.voucher;

import java.sql.SQLException;

import jpos.PosUtils;
import jpos.StoreParams;

/**
 * Front of the gift voucher gateway; one instance for the program. The setting voucher.gateway
 * names the class of the gateway (empty = none); voucher.gateway.barcode is the barcode of the
 * voucher sku its cards are sold as.
 */
public class VoucherGatewayManager {
    private static VoucherGatewayManager instance;
    private IVoucherGateway gateway;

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
        return !getGatewayIdx().isEmpty();
    }

    private String gatewayScanSkuBarcode(String scanned) {
        return gatewayIsValidVoucher(scanned) ? StoreParams.getSetting("voucher.gateway.barcode", "") : null;
    }

    private boolean gatewayIsValidVoucher(String scanned) {
        try {
            return getGateway().isValidVoucher(scanned);
        } catch (SQLException e) {
            PosUtils.logError(e);
            return false;
        }
    }

    /**
     * The value capped to the gateway's maximum (unchanged without a gateway).
     */
    public double limitVoucherValue(double value) {
        if (!isGatewayConfigured()) {
            return value;
        }
        try {
            return Math.min(value, getGateway().getMaxValue());
        } catch (SQLException e) {
            PosUtils.logError(e);
            return value;
        }
    }

    /**
     * The configured gateway, created on first use; refused when none is configured or it
     * cannot be created.
     */
    public synchronized IVoucherGateway getGateway() throws SQLException {
        if (gateway == null) {
            if (!isGatewayConfigured()) {
                throw new SQLException("No voucher gateway is configured");
            }
            try {
                gateway = (IVoucherGateway) Class.forName(getGatewayIdx()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new SQLException("The voucher gateway " + getGatewayIdx() + " cannot be created", e);
            }
        }
        return gateway;
    }

    /**
     * The configured gateway's name (its class), kept on the voucher lines it issues.
     */
    public String getGatewayIdx() {
        return StoreParams.getSetting("voucher.gateway", "").trim();
    }
}
