package jpos.pointspartner;

import jpos.FrSales;

/**
 * The points partner programme of the sale: the partners and the membership given for it.
 */
public class PointsPartners {
    /**
     * The partner whose membership is on the sale; null when none.
     */
    private PointsPartner currentPartner;

    /**
     * The partner whose cards have this barcode; null when none.
     */
    public PointsPartner getPartnerFromBarcode(String barcode) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * Puts the membership on the sale; the message for the user goes to msgOut. false on error.
     */
    public boolean setMembership(PointsPartner partner, String number, StringBuilder msgOut) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * true when the membership number is asked for at every payment.
     */
    public boolean isAlwaysPrompt() {
        throw new UnsupportedOperationException("not yet");
    }

    public PointsPartner getCurrentPartner() {
        return currentPartner;
    }

    public void promptForMembershipNumber(FrSales frSales) {
        throw new UnsupportedOperationException("not yet");
    }
}
