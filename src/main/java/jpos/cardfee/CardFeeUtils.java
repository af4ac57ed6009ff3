package jpos.cardfee;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

/**
 * Card fee lookups.
 */
public class CardFeeUtils {

    /**
     * true when the sku is a card fee line.
     */
    public static boolean isCardFee(long skuidx) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * The card fees set up for the store; never null.
     */
    public static List<CardFee> getCardFees() {
        List<CardFee> fees = new ArrayList<CardFee>();
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT NAME, FEE_PERCENT FROM CARD_FEES ORDER BY NAME")) {
            while (sql.next())
                fees.add(new CardFee(sql.getString(1), sql.getDouble(2)));
        } catch (SQLException e) {
            PosUtils.logError(e);
        }
        return fees;
    }
}
