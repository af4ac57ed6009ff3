/*
 * Stand-in for the points partner service that jpos.pointspartner.PointsPartners asks to accept a
 * membership. It judges the number by the partner's rule in POINTS_PARTNERS: digits only, the
 * partner's NUMBER_LENGTH, and a last digit that is the Luhn check digit of the others.
 */
package standin;

import java.sql.SQLException;

import jpos.SP;
import jpos.SqlQuery;

public class PointsPartnerClient {

    /**
     * Accepts the membership number for the partner; null when accepted, else why not.
     */
    public static String checkMembership(long partnerIdx, String number) throws SQLException {
        int length;
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT NUMBER_LENGTH FROM POINTS_PARTNERS WHERE PPIDX = ?", partnerIdx)) {
            if (!sql.next())
                return "Unknown partner " + partnerIdx;
            length = sql.getInt("NUMBER_LENGTH");
        }
        if (!number.matches("[0-9]+"))
            return "A membership number has digits only.";
        if (number.length() != length)
            return "A membership number has " + length + " digits.";
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1)
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0 ? null : "The check digit of " + number + " is wrong.";
    }
}
