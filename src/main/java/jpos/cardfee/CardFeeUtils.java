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
     * true when the sku is a card fee line: the sku of a CARD_FEES row.
     */
    public static boolean isCardFee(long skuidx) {
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT 1 FROM CARD_FEES WHERE SKUIDX = ?", skuidx)) {
            return sql.next();
        } catch (SQLException e) {
            PosUtils.logError(e);
            return false;
        }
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
