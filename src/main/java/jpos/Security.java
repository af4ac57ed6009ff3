package jpos;

import java.awt.Window;
import java.sql.SQLException;

/**
 * Security checks with an optional manager override.
 */
public class Security {

    /**
     * True when the user holds the right; otherwise, with prompt, a manager may sign in to
     * override: true when that manager holds the right, who is then recorded in overrideUser.
     */
    public static boolean hasSecurity(Window owner, long secId, long memidx, int right, boolean prompt,
            OverrideUser overrideUser) {
        if (holds(memidx, secId, right)) {
            return true;
        }
        if (!prompt) {
            return false;
        }
        DlgSignIn dlg = new DlgSignIn(owner instanceof PosFrame ? (PosFrame) owner : null);
        dlg.setTitle(SP.getRS("Manager_Override"));
        dlg.setVisible(true);
        User manager = dlg.getUser();
        if (manager == null || !holds(manager.getMemidx(), secId, right)) {
            return false;
        }
        overrideUser.user = manager;
        return true;
    }

    private static boolean holds(long memidx, long secId, int right) {
        try {
            return new User(memidx, "", "").getSecurity(SP.sParams.conn, secId)[right];
        } catch (SQLException e) {
            PosUtils.logError(e);
            return false;
        }
    }

    /** The manager who overrode a security check; no user = no override. */
    public static class OverrideUser {

        private User user = null;

        public OverrideUser() {
        }

        public User getUser() {
            return user;
        }
    }
}
