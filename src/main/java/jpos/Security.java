package jpos;

import java.awt.Window;

/**
 * Security checks with an optional manager override.
 */
public class Security {

    /**
     * True when the user holds the right; with prompt a manager may sign in to override, and is
     * then recorded in overrideUser.
     */
    public static boolean hasSecurity(Window owner, long secId, long memidx, int right, boolean prompt,
            OverrideUser overrideUser) {
        throw new UnsupportedOperationException("not yet");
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
