package jpos.person;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import jpos.PosDialog;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.XMLUtils;
import jpos.basscom.swing.event.BSearchListener;
import jpos.kleber.KleberUtils;
import jpos.searchfields.HintTextField;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Finds a person by name, email or phone (search 301) and picks one, or adds a new one (F7) or
 * edits the one picked (F8) in the maintenance form; with a customer (custidx) only the people of
 * that customer are found and a new one belongs to it. OK puts the person picked into the given
 * person element, in place; Cancel leaves it as it was.
 */
public class PersonDlgProxy extends PosDialog implements AutoCloseable {

    private Element person;
    /** Person maintenance rights: [1] add, [2] edit. */
    private boolean[] security;
    private boolean[] flags;
    private long custidx;
    private boolean suppressOmneo;
    /** The person picked or added; null until one is. */
    private Element chosen;
    private LabelSubHeading lPrompt = new LabelSubHeading();
    HintTextField tfSearch = new HintTextField(SP.getRS("Person_Search_Hint"));
    LabelNormal lPerson = new LabelNormal();
    DialogButton bOK = new DialogButton("");
    DialogButton bNew = new DialogButton("");
    DialogButton bEdit = new DialogButton("");
    DialogButton bCancel = new DialogButton("");

    /**
     * With required, the dialog says that the sale needs a person.
     */
    public PersonDlgProxy(PosFrame owner, String title, Element person, boolean[] security, boolean[] flags, long custidx,
            boolean required) {
        super(owner, title, true);
        this.person = person;
        this.security = security == null ? new boolean[0] : security;
        this.flags = flags;
        this.custidx = custidx;
        // with a customer, a person of another customer is not kept
        if (custidx > 0 && XMLUtils.getLongValue(person, "custidx") != custidx) {
            person.getAttributes().clear();
            person.removeContent();
        }
        chosen = person.getAttribute("peridx") == null ? null : (Element) person.clone();
        lPrompt.setText(SP.getRS(required ? "Person_Required" : "Person_Search_Prompt"));
        jbInit();
        showChosen();
    }

    private void jbInit() {
        tfSearch.setCache(sParams.cacher, sParams.iconn, 301, "", "", custidx > 0 ? "AND P.CUSTIDX = " + custidx : "");
        tfSearch.searchWithEnter(true);
        tfSearch.setFieldWidth(350);
        tfSearch.addBSearchListener(new BSearchListener() {
            public void actionSearch() {
                chosen = new Element("person");
                maintenance(chosen).loadPerson(sParams.checkIConn(), tfSearch.getidxStr());
                showChosen();
            }

            public void actionShiftSearch() {
            }
        });
        bOK.setText(SP.getRS("OK"));
        bOK.addActionListener(e -> okDialog());
        bNew.setText(SP.getRS("F7_New_Person"));
        bNew.addActionListener(e -> newPerson());
        bEdit.setText(SP.getRS("F8_Edit_Person"));
        bEdit.addActionListener(e -> editPerson());
        bCancel.setText(SP.getRS("Cancel"));
        bCancel.addActionListener(e -> cancelDialog());
        lPerson.setForeground(Color.BLUE);
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(lPrompt, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(10, 10, 5, 10), 0, 0));
        panel.add(tfSearch, new GridBagConstraints(0, 1, 4, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 10, 5, 10), 0, 0));
        panel.add(lPerson, new GridBagConstraints(0, 2, 4, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 10, 10, 10), 0, 0));
        DialogButton[] buttons = { bOK, bNew, bEdit, bCancel };
        for (int i = 0; i < buttons.length; i++) {
            panel.add(buttons[i], new GridBagConstraints(i, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(5, 5, 10, 5), 0, 0));
        }
        getContentPane().add(panel);
        pack();
        PosUtils.centreWindow(this);
    }

    private PersonInterface maintenance(Element p) {
        return new PersonInterface(this, getTitle(), p, new PersonAttributes(), sParams.conn, KleberUtils.getInstance(sParams),
                new PersonSecurity(frParent.getUser(), frParent.getSecurity(11160L), frParent.getSecurity(11161L), frParent), SP.getRS("Done"));
    }

    /** Shows the person picked; OK and Edit need one, New and Edit the add and edit rights. */
    private void showChosen() {
        lPerson.setText(chosen == null ? SP.getRS("No_Person_Chosen")
                : String.join("   ", (XMLUtils.getValue(chosen, "firstname") + " " + XMLUtils.getValue(chosen, "surname")).trim(),
                        XMLUtils.getValue(chosen, "email"), XMLUtils.getValue(chosen, "phone")).trim());
        bOK.setEnabled(chosen != null);
        bNew.setEnabled(security.length > 1 && security[1]);
        bEdit.setEnabled(chosen != null && security.length > 2 && security[2]);
    }

    void newPerson() {
        Element added = new Element("person");
        if (custidx > 0) {
            added.setAttribute("custidx", String.valueOf(custidx));
        }
        if (maintenance(added).edit()) {
            chosen = added;
            showChosen();
        }
    }

    void editPerson() {
        Element edited = (Element) chosen.clone();
        if (maintenance(edited).edit()) {
            chosen = edited;
            showChosen();
        }
    }

    protected boolean myKeyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_F7 && bNew.isEnabled()) {
            newPerson();
        } else if (e.getKeyCode() == KeyEvent.VK_F8 && bEdit.isEnabled()) {
            editPerson();
        } else if (e.getKeyCode() == KeyEvent.VK_F10 && bOK.isEnabled()) {
            okDialog();
        } else {
            return false;
        }
        return true;
    }

    public void okDialog() {
        if (chosen == null) {
            return;
        }
        person.setAttributes(null);
        for (Object attribute : chosen.getAttributes()) {
            person.setAttribute((Attribute) ((Attribute) attribute).clone());
        }
        person.setContent(chosen.cloneContent());
        dispose();
    }

    /**
     * true skips the outside CRM maintenance screen; this till has none, so the flag is only kept.
     */
    public void suppressOmneoPersonMaint(boolean suppress) {
        suppressOmneo = suppress;
    }

    public void close() {
        dispose();
    }
}
