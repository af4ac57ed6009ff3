package jpos.pointspartner;

import java.sql.SQLException;

import jpos.FrSales;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import standin.PointsPartnerClient;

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
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT PPIDX, NAME, BARCODE_PREFIX FROM POINTS_PARTNERS "
                + "WHERE ? LIKE BARCODE_PREFIX || '%' ORDER BY LENGTH(BARCODE_PREFIX) DESC", barcode)) {
            return sql.next() ? new PointsPartner(sql.getLong(1), sql.getString(2), sql.getString(3)) : null;
        } catch (SQLException e) {
            PosUtils.logError(e);
            return null;
        }
    }

    /**
     * Puts the membership on the sale; the message for the user goes to msgOut. false on error.
     */
    public boolean setMembership(PointsPartner partner, String number, StringBuilder msgOut) {
        String refusal;
        try {
            refusal = PointsPartnerClient.checkMembership(partner.getIdx(), number);
        } catch (SQLException e) {
            PosUtils.logError(e);
            refusal = SP.getRS("unexpected_error");
        }
        if (refusal != null) {
            msgOut.append(SP.getRS("Points_Partner_Refused", partner.getName(), refusal));
            return false;
        }
        currentPartner = partner;
        msgOut.append(SP.getRS("Points_Partner_Added", partner.getName(), number));
        return true;
    }

    /**
     * true when the membership number is asked for at every payment.
     */
    public boolean isAlwaysPrompt() {
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT 1 FROM POINTS_PARTNERS WHERE ALWAYS_PROMPT = 1")) {
            return sql.next();
        } catch (SQLException e) {
            PosUtils.logError(e);
            return false;
        }
    }

    public PointsPartner getCurrentPartner() {
        return currentPartner;
    }

    /**
     * Asks for the membership card of a partner; an accepted one goes on the sale and is shown in
     * the header. The user may go on without one.
     */
    public void promptForMembershipNumber(FrSales frSales) {
        new DlgPointsPartner(frSales, this).setVisible(true);
    }
}
