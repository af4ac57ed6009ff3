/*
 * Reads a person record into a caller-owned JDOM element and shows a modal form that adds or edits
 * it. loadPerson fills the element from head office when online, else from the store database.
 * edit opens the inner Form and blocks until it closes. The Form's Done checks the names and
 * email, then save writes an INSERT or UPDATE through the head-office connection when checkIConn
 * reports it reachable, else through the store connection. The form takes its starting values from
 * the element, and save copies the saved values back into it.
 */
package jpos.person;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import jpos.DlgMessage;
import jpos.PosDialog;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringField;
import jpos.SystemSettings;
import jpos.XMLLocal;
import jpos.XMLUtils;
import jpos.kleber.KleberApiException;
import jpos.kleber.KleberModels;
import jpos.kleber.KleberUtils;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Person maintenance screen: loads a person, and the form that adds or edits one.
 */
public class PersonInterface {

    private Window owner;
    private String title;
    /**
     * The element read and written in place; callers keep their reference and see every change
     * made here.
     */
    private Element person;
    private PersonAttributes attributes;
    private Connection conn;
    /**
     * Email verification service; its enabled flag decides whether emailAccepted asks it or the
     * store's validator.
     */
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
        // Online, the query key is the peridx and the store index joined by a comma, for example
        // "123,4"; offline, the record comes from the local XML of the store database.
        Element loaded = online
                ? SP.sParams.OnlineQueryProvider.getOnlineQuery("person", peridx + "," + SP.sParams.getStoreIdx(), false).getXML()
                : XMLLocal.getElement(conn, "person", peridx);
        // Returning here keeps the element's earlier values when nothing could be read.
        if (person == null || loaded == null)
            return;
        // Clearing first means attributes the loaded record lacks do not linger; each attribute is
        // cloned because a JDOM attribute belongs to one element at a time.
        person.setAttributes(null);
        for (Object attribute : loaded.getAttributes())
            person.setAttribute((Attribute) ((Attribute) attribute).clone());
        person.setContent(loaded.cloneContent());
    }

    /**
     * Shows the maintenance form of the person (a new person when it has no peridx): first name,
     * surname, email and phone. Done checks them (an email through the verification service when it
     * is on, else by the store's rule) and saves the person: at head office when it is reached, else
     * in the store database, where a new person takes a negative peridx. The person element then
     * holds the saved values. True when saved.
     */
    public boolean edit() {
        // A modal dialog's setVisible blocks until dispose, so saved is read only after the form
        // has closed.
        Form form = new Form();
        form.setVisible(true);
        return form.saved;
    }

    public class Form extends PosDialog {
        StringField tfFirstName = new StringField(50);
        StringField tfSurname = new StringField(50);
        StringField tfEmail = new StringField(100);
        StringField tfPhone = new StringField(30);
        LabelNormal lError = new LabelNormal();
        DialogButton bDone = new DialogButton(doneText);
        DialogButton bCancel = new DialogButton(SP.getRS("Cancel"));
        /**
         * Set only after save returns without an exception; Cancel leaves it false.
         */
        boolean saved = false;

        Form() {
            super(owner, title, true);
            tfFirstName.setText(XMLUtils.getValue(person, "firstname"));
            tfSurname.setText(XMLUtils.getValue(person, "surname"));
            tfEmail.setText(XMLUtils.getValue(person, "email"));
            tfPhone.setText(XMLUtils.getValue(person, "phone"));
            lError.setForeground(Color.RED);
            bDone.addActionListener(e -> okDialog());
            bCancel.addActionListener(e -> cancelDialog());
            JPanel panel = new JPanel(new GridBagLayout());
            String[] labels = { "First_Name", "Surname", "Email_Address", "Phone" };
            StringField[] fields = { tfFirstName, tfSurname, tfEmail, tfPhone };
            for (int i = 0; i < fields.length; i++) {
                LabelNormal label = new LabelNormal();
                label.setText(SP.getRS(labels[i]));
                fields[i].setFieldWidth(300);
                panel.add(label, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(5, 10, 5, 5), 0, 0));
                panel.add(fields[i], new GridBagConstraints(1, i, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 10), 0, 0));
            }
            panel.add(lError, new GridBagConstraints(0, 4, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 10, 5, 10), 0, 0));
            panel.add(bDone, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                    new Insets(5, 5, 10, 5), 0, 0));
            panel.add(bCancel, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(5, 5, 10, 10), 0, 0));
            getContentPane().add(panel);
            pack();
            PosUtils.centreWindow(this);
        }

        public void okDialog() {
            String email = tfEmail.getText().trim();
            // Checks run in order: both names, then the mandatory-email setting, then the address
            // itself; a failing check sets lError and the form stays open.
            if (tfFirstName.getText().trim().isEmpty() || tfSurname.getText().trim().isEmpty()) {
                lError.setText(SP.getRS("Person_Name_Required"));
            } else if (email.isEmpty() && SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.MANDATORY_PERSON_EMAIL)) {
                lError.setText(SP.getRS("Person_Email_Required"));
            } else if (email.isEmpty() || email.equalsIgnoreCase(XMLUtils.getValue(person, "email")) || emailAccepted(email)) {
                try {
                    save(email);
                    saved = true;
                    dispose();
                } catch (SQLException e) {
                    // On a failed save the form stays open with saved false, so the user can retry
                    // or cancel.
                    PosUtils.logError(e);
                    lError.setText(SP.getRS("Person_Not_Saved"));
                }
            }
        }

        /** The verification service's verdict when it is on (an unknown address or no answer: the user decides), else the store's rule. */
        private boolean emailAccepted(String email) {
            // With the service off, the store's email validator alone decides.
            if (!kleber.isEmailValidationEnabled()) {
                if (!SP.sParams.getEmailValidator().validate(email)) {
                    lError.setText(SP.getRS("Email_Invalid"));
                    return false;
                }
                return true;
            }
            KleberModels.DtResponse<KleberModels.DtResponse.EmailResult> reply;
            try {
                reply = kleber.ValidateEmail(email).DtResponse;
            } catch (KleberApiException e) {
                // When the service call throws, the user is asked; Yes accepts the address.
                return DlgMessage.showMessage(this, SP.getRS("Kleber_Email_Verify_Failure"), SP.getRS("Kleber_Connection_Failed"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)
                        == JOptionPane.YES_OPTION;
            }
            // No reply or zero results accepts the address as typed.
            if (reply == null || reply.ResultCount == 0) {
                return true;
            }
            // Only the first result's status is looked at.
            KleberModels.DtResponse.EmailResult result = reply.Result.get(0);
            switch (result.StatusCode) {
                case Valid:
                case AcceptAll:
                    return true;
                // Unknown status: the service's description is shown and Yes accepts.
                case Unknown:
                    return DlgMessage.showMessage(this, result.StatusDescription, SP.getRS("Kleber_Cannot_Verify_Email_Address"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)
                            == JOptionPane.YES_OPTION;
                // Every other status rejects, showing the service's description.
                default:
                    lError.setText(result.StatusDescription);
                    return false;
            }
        }

        private void save(String email) throws SQLException {
            // The same online check as loadPerson, so the record is saved where it would next be
            // read.
            boolean online = SP.sParams.checkIConn();
            Connection c = online ? SP.sParams.iconn : conn;
            // A person without a peridx is new and gets an INSERT.
            boolean added = person.getAttribute("peridx") == null;
            long peridx = PosUtils.longVal(person.getAttributeValue("peridx"));
            if (added) {
                // The id comes from the XPERSON sequence on the chosen connection; offline it is
                // negated, so sequence value 42 becomes peridx -42.
                try (SqlQuery q = new SqlQuery(c, "SELECT " + PosUtils.nextValSyntax("XPERSON") + " FROM DUAL")) {
                    q.next();
                    peridx = online ? q.getLong(1) : -q.getLong(1);
                }
            }
            // Parameters one to five line up for both statements: PERIDX is the fifth INSERT
            // column and the UPDATE's WHERE value.
            try (PreparedStatement ps = c.prepareStatement(added
                    ? "INSERT INTO PERSON (FIRSTNAME, SURNAME, EMAIL, PHONE, PERIDX, CUSTIDX, WIDX) VALUES (?, ?, ?, ?, ?, ?, ?)"
                    : "UPDATE PERSON SET FIRSTNAME = ?, SURNAME = ?, EMAIL = ?, PHONE = ? WHERE PERIDX = ?")) {
                ps.setString(1, tfFirstName.getText().trim());
                ps.setString(2, tfSurname.getText().trim());
                // Empty email and phone are stored as SQL NULL.
                ps.setString(3, email.isEmpty() ? null : email);
                ps.setString(4, tfPhone.getText().trim().isEmpty() ? null : tfPhone.getText().trim());
                ps.setLong(5, peridx);
                if (added) {
                    // A missing custidx reads as "0"; zero or less is stored as NULL, so the
                    // person belongs to no customer.
                    long custidx = PosUtils.longVal(person.getAttributeValue("custidx", "0"));
                    if (custidx > 0) {
                        ps.setLong(6, custidx);
                    } else {
                        ps.setNull(6, Types.BIGINT);
                    }
                    ps.setLong(7, SP.sParams.getStoreIdx());
                    // The new person's element records the store that added it.
                    person.setAttribute("widx", String.valueOf(SP.sParams.getStoreIdx()));
                }
                ps.executeUpdate();
            }
            // These lines run only after executeUpdate succeeds; the element keeps empty strings
            // where the database holds NULL.
            person.setAttribute("peridx", String.valueOf(peridx));
            person.setAttribute("firstname", tfFirstName.getText().trim());
            person.setAttribute("surname", tfSurname.getText().trim());
            person.setAttribute("email", email);
            person.setAttribute("phone", tfPhone.getText().trim());
        }
    }
}
