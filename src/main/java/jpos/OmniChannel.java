package jpos;

import java.sql.SQLException;

/**
 * Omni-channel store lookups.
 */
public class OmniChannel {

    /** True when the warehouse (store) is in the local database; false (and logged) when it cannot be read. */
    public static boolean warehouseExistsLocally(long widx) {
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT 1 FROM WHSE WHERE WIDX = ?", widx)) {
            return sql.next();
        } catch (SQLException e) {
            PosUtils.logError(e);
            return false;
        }
    }
}
