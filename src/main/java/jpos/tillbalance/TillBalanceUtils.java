package jpos.tillbalance;

import java.sql.SQLException;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.SystemSettings;

/**
 * Till balancing state.
 */
public class TillBalanceUtils {

    /**
     * false while the start-of-day till balance that the store requires is not done: with
     * ENFORCE_START_OF_DAY_TILL_BALANCE on, this till needs a start-of-day TILL_BALANCE row for
     * today. false also when that cannot be read.
     */
    public static boolean canTrade() {
        if (!SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.ENFORCE_START_OF_DAY_TILL_BALANCE))
            return true;
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT 1 FROM TILL_BALANCE WHERE WIDX = ? AND TILLNUM = ? "
                + "AND BALANCE_DATE = CURRENT_DATE AND START_OF_DAY = 1", SP.sParams.getStoreIdx(), SP.sParams.tillnum)) {
            return sql.next();
        } catch (SQLException e) {
            PosUtils.logError(e);
            return false;
        }
    }
}
