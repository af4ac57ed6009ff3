package jpos.taxlookup;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Vector;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.StyleLine;

/**
 * Stand-in for the outside tax service. It taxes each line's amount (after discounts) at the rate
 * of the region the goods go to: the delivery address, else the buyer's address, else the store's
 * own region (setting tax.lookup.region); rates by region are in the TAX_REGION table. A region
 * without a rate is refused, as the service refuses an address it cannot place. Calls made with
 * logging (at payment) are recorded in its journal (setting tax.lookup.log).
 */
public class TaxLookupStandIn implements ITaxLookup {
    private String lastErrorMessage = "";

    public boolean calculateTax(Vector<StyleLine> lines, TaxLookupPerson person, TaxLookupDeliveryInfo deliveryInfo,
            boolean allowLogging) {
        lastErrorMessage = "";
        String region = deliveryInfo.getRegion();
        if (region.isEmpty()) {
            region = person.getRegion();
        }
        if (region.isEmpty()) {
            region = StoreParams.getSetting("tax.lookup.region", "").trim();
        }
        double rate;
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT RATE FROM TAX_REGION WHERE REGION = ?", region)) {
            if (!sql.next()) {
                lastErrorMessage = "No tax rate for region '" + region + "'.";
                return false;
            }
            rate = sql.getDouble(1);
        } catch (SQLException e) {
            PosUtils.logError(e);
            lastErrorMessage = "The tax service could not be reached.";
            return false;
        }
        double total = 0;
        for (StyleLine line : lines) {
            double tax = SP.sParams.rnd((line.getGross(StyleLine.QTY_CURR) - line.getDisc()) * rate / 100);
            line.setExtTax(tax);
            total += tax;
        }
        if (allowLogging) {
            journal(region + " " + rate + "% " + lines.size() + " lines tax " + SP.sParams.rnd(total));
        }
        return true;
    }

    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    private void journal(String entry) {
        String file = StoreParams.getSetting("tax.lookup.log", "logs/taxlookup.log");
        new java.io.File(file).getAbsoluteFile().getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file, true)) {
            w.write(new java.sql.Timestamp(System.currentTimeMillis()) + " " + entry + System.lineSeparator());
        } catch (IOException e) {
            PosUtils.logError(e);
        }
    }
}
