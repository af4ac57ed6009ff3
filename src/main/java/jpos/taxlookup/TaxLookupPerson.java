package jpos.taxlookup;

import org.jdom.Element;

import jpos.XMLUtils;

/**
 * The buyer sent with a tax call.
 */
public class TaxLookupPerson {
    private Element person;

    public TaxLookupPerson(Element person) {
        this.person = person;
    }

    /** The region (state) of the person's address; "" when none. */
    public String getRegion() {
        return XMLUtils.getValue(person, "state").trim();
    }
}
