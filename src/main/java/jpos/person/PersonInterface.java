package jpos.person;

import java.awt.Window;
import java.sql.Connection;

import jpos.SP;
import jpos.XMLLocal;
import jpos.kleber.KleberUtils;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Person maintenance screen.
 */
public class PersonInterface {

    private Window owner;
    private String title;
    private Element person;
    private PersonAttributes attributes;
    private Connection conn;
    private KleberUtils kleber;
    private PersonSecurity security;
    private String doneText;

    public PersonInterface(Window owner, String title, Element person, PersonAttributes attributes, Connection conn,
            KleberUtils kleber, PersonSecurity security, String doneText) {
        this.owner = owner;
        this.title = title;
        this.person = person;
        this.attributes = attributes;
        this.conn = conn;
        this.kleber = kleber;
        this.security = security;
        this.doneText = doneText;
    }

    /**
     * Loads the person from head office when online, otherwise from the store database, into the
     * person element given to the constructor (kept as it is when the person cannot be read).
     */
    public void loadPerson(boolean online, String peridx) {
        Element loaded = online
                ? SP.sParams.OnlineQueryProvider.getOnlineQuery("person", peridx + "," + SP.sParams.getStoreIdx(), false).getXML()
                : XMLLocal.getElement(conn, "person", peridx);
        if (person == null || loaded == null)
            return;
        person.setAttributes(null);
        for (Object attribute : loaded.getAttributes())
            person.setAttribute((Attribute) ((Attribute) attribute).clone());
        person.setContent(loaded.cloneContent());
    }
}
