/*
 * Holds the signed-in user, the loyalty and staff right flags and the owning frame as given; the
 * constructor stores the references and neither copies nor checks them.
 */
package jpos.person;

import jpos.PosFrame;
import jpos.User;

/**
 * The rights of the signed-in user in person maintenance.
 */
public class PersonSecurity {
    private User user;
    private boolean[] loyaltySecurity;
    private boolean[] staffSecurity;
    private PosFrame frame;

    public PersonSecurity(User user, boolean[] loyaltySecurity, boolean[] staffSecurity, PosFrame frame) {
        this.user = user;
        this.loyaltySecurity = loyaltySecurity;
        this.staffSecurity = staffSecurity;
        this.frame = frame;
    }
}
