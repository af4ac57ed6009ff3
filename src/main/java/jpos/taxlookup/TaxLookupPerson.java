package jpos.taxlookup;

import org.jdom.Element;

/**
 * The buyer sent with a tax call.
 */
public class TaxLookupPerson {
    private Element person;

    public TaxLookupPerson(Element person) {
        this.person = person;
    }
}
