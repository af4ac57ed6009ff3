/*
 * Holds the point-of-sale sign-in options as one shared instance, which reload fills from the
 * first row of POS_SIGN_IN_OPTIONS and the getters then read. reload first puts every option back
 * to off or zero, so a missing row or a failed query leaves those defaults. The timeout flag lives
 * apart from the table and is combined with the stored inactivity seconds when it is asked for.
 */
package jpos;

import java.sql.Connection;
import java.util.List;
import java.util.Vector;

public class SignInSettings
{
    private boolean usernameOnly;
    private boolean fingerprintEnabled;
    private boolean clearUsernameOnAutoSignOutEnabled;
    private boolean autoSignOutAfterTransactionEnabled;
    private boolean autoSignOutAfterStockTransactionEnabled;
    private int autoSignOutInactivitySeconds;
    private List<String> clockOnWorkgroups = new Vector<>();
    /**
     * reload does not touch this flag, so a value set through setTimeoutEnabled survives reloads;
     * it starts as true.
     */
    private boolean timeoutEnabled = true;
    public boolean isUsernameOnly()
    {
        return usernameOnly;
    }

    public boolean isFingerprintEnabled()
    {
        return fingerprintEnabled;
    }

    public boolean isClearUsernameOnAutoSignOutEnabled()
    {
        return clearUsernameOnAutoSignOutEnabled;
    }

    public boolean isAutoSignOutAfterTransactionEnabled()
    {
        return autoSignOutAfterTransactionEnabled;
    }

    public boolean isAutoSignOutAfterStockTransactionEnabled()
    {
        return autoSignOutAfterStockTransactionEnabled;
    }

    public long getAutoSignOutInactivitySeconds()
    {

        return autoSignOutInactivitySeconds;
    }
    
    /**
     * Returns the live list, which reload clears and refills in place, so a caller holding it sees
     * later reloads.
     */
    public List<String> getClockOnWorkgroups()
    {
        return clockOnWorkgroups;
    }

    /**
     * True only when a positive inactivity period is stored and the flag is set; for example, 0
     * seconds gives false even with the flag true.
     */
    public boolean isTimeoutEnabled()
    {
        return (autoSignOutInactivitySeconds > 0) && timeoutEnabled;
    }

    public void setTimeoutEnabled(boolean timeoutEnabled)
    {
        this.timeoutEnabled = timeoutEnabled;

    }

    private SignInSettings() {
        reload();
    }

    public void reload()
    {
        usernameOnly = false;
        fingerprintEnabled = false;
        clearUsernameOnAutoSignOutEnabled = false;
        autoSignOutAfterTransactionEnabled = false;
        autoSignOutAfterStockTransactionEnabled = false;
        autoSignOutInactivitySeconds = 0;
        // The list is cleared rather than replaced, so the object handed out by
        // getClockOnWorkgroups stays the same one.
        clockOnWorkgroups.clear();
        
        try (Connection conn = StoreParams.createNewConnection())
        {
            try (SqlQuery qry = new SqlQuery(conn, "SELECT USERNAME_ONLY, " +
                "AUTO_SIGN_OUT_AFTER_TRANS, AUTO_SIGN_OUT_AFTER_STOCK, AUTO_SIGN_OUT_AFTER_SECONDS, " +
                "AUTO_SIGN_OUT_CLEAR_USERNAME, FINGERPRINT, CLOCK_ON_WORKGROUPS FROM POS_SIGN_IN_OPTIONS"))
            {
                // Only the first row is read; any further rows are ignored.
                if(qry.next())
                {
                    usernameOnly = qry.getBoolean("USERNAME_ONLY");
                    fingerprintEnabled = qry.getBoolean("FINGERPRINT");
                    clearUsernameOnAutoSignOutEnabled = qry.getBoolean("AUTO_SIGN_OUT_CLEAR_USERNAME");
                    autoSignOutAfterTransactionEnabled = qry.getBoolean("AUTO_SIGN_OUT_AFTER_TRANS");
                    autoSignOutAfterStockTransactionEnabled = qry.getBoolean("AUTO_SIGN_OUT_AFTER_STOCK");
                    autoSignOutInactivitySeconds = qry.getInt("AUTO_SIGN_OUT_AFTER_SECONDS");
                    String workgroupsDelimited = qry.getString("CLOCK_ON_WORKGROUPS");
                    if(!StringUtils.isNullOrEmpty(workgroupsDelimited))
                    {
                        // Entries are split on commas and blank ones are skipped, but kept entries
                        // are not trimmed, so "A, B" yields "A" and " B".
                        String[] workgroups = workgroupsDelimited.split(",");
                        for(String group : workgroups)
                        {
                            if(!group.trim().isEmpty())
                                clockOnWorkgroups.add(group);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // The error is logged and not rethrown, so values assigned before the failure stay and
            // the rest keep their defaults.
            PosUtils.logError(e);
        }
    }

    private static SignInSettings instance;

    /**
     * Builds the instance on the first call, which runs the database load; later calls return the
     * same instance without reloading.
     */
    public static SignInSettings getInstance()
    {
        if(instance == null)
            instance = new SignInSettings();
        return instance;
    }
}
