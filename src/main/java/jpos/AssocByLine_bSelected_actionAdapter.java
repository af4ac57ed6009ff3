/*
 * Forwards clicks on the selected-lines button to AssocByLine's bSelected handler.
 */
package jpos;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AssocByLine_bSelected_actionAdapter implements ActionListener {
    AssocByLine adaptee;

    AssocByLine_bSelected_actionAdapter(AssocByLine adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.bSelected_actionPerformed(e);
    }
}
