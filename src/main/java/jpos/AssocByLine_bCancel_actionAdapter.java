/*
 * Forwards clicks on the cancel button to AssocByLine's bCancel handler.
 */
package jpos;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AssocByLine_bCancel_actionAdapter implements ActionListener {
    AssocByLine adaptee;

    AssocByLine_bCancel_actionAdapter(AssocByLine adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.bCancel_actionPerformed(e);
    }
}
