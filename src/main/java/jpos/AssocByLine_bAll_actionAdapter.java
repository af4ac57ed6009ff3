/*
 * Forwards clicks on the apply-to-all button to AssocByLine's bAll handler.
 */
package jpos;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AssocByLine_bAll_actionAdapter implements ActionListener {
    AssocByLine adaptee;

    AssocByLine_bAll_actionAdapter(AssocByLine adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.bAll_actionPerformed(e);
    }
}
