package jpos.taxlookup;

import java.util.Vector;

import jpos.StyleLine;

/**
 * The external tax service.
 */
public interface ITaxLookup {

    /**
     * Sets the tax of the lines; false when the call failed.
     */
    boolean calculateTax(Vector<StyleLine> lines, TaxLookupPerson person, TaxLookupDeliveryInfo deliveryInfo,
            boolean allowLogging);

    /**
     * "" when the last call had no error.
     */
    String getLastErrorMessage();
}
