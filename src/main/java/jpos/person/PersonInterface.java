package jpos.person;

import java.awt.Window;
import java.sql.Connection;

import jpos.kleber.KleberUtils;

import org.jdom.Element;

/**
 * Person maintenance screen.
 */
public class PersonInterface {

    public PersonInterface(Window owner, String title, Element person, PersonAttributes attributes, Connection conn,
            KleberUtils kleber, PersonSecurity security, String doneText) {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * Loads the person from head office when online, otherwise from the store database.
     */
    public void loadPerson(boolean online, String peridx) {
        throw new UnsupportedOperationException("not yet");
    }
}
