/*
 * Modal dialog that lists FIT sessions in a SessionTable, with a search field above the table that
 * refilters it on every edit. The arrow keys move the table selection while the field has the
 * focus. OK or a double-click applies the selected session to the parent FrSales: it sets the
 * sales rep, loads the person online or from the local connection, attaches that person and their
 * loyalty cards, and stores the session id. Manual opens ManualScreen for a typed id, and Cancel
 * resets the selection to -1. The constructor has to run init before populate, because populate
 * uses the table that init creates.
 */
package jpos.fitsession;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jpos.FrSales;
import jpos.PaSalesFoot;
import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.SystemSettings;
import jpos.XMLLocal;
import jpos.XMLUtils;
import jpos.kleber.KleberUtils;
import jpos.person.PersonAttributes;
import jpos.person.PersonInterface;
import jpos.person.PersonSecurity;
import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelStrong;
import jpos.ui.TouchTextField;

import org.jdom.Element;

public class FITSessionScreen extends PosDialog implements AutoCloseable {

    /**
     * The same width is used for the search field, the table's scroll pane and the button row, so
     * the three line up.
     */
    private static final int WIDTH = 800;
    /**
     * Wraps the loaded-count text in bold HTML that does not wrap onto a second line.
     */
    private static final String loadedFormat = "<html><nobr><span style=\"font-weight:bold\">%s</span></nobr></html>";

    private int personIdx = 0;
    private int salesRepIdx = 0;
    /**
     * These two arrays are passed unchanged into each PersonSecurity that okDialog builds.
     */
    private boolean[] loyaltySecurity;
    private boolean[] staffSecurity;

    private SessionTable sessionList;
    private TouchTextField searchField = new TouchTextField();
    private DialogButton okButton = new DialogButton("");
    private DialogButton manualButton = new DialogButton("");
    private DialogButton cancelButton = new DialogButton("");

    private LabelNormal loadAllLabel = new LabelNormal();
    private LabelStrong loadedLabel = new LabelStrong();


    private PersonInterface personInterface;

    PosFrame parentFrame;
    /**
     * Holds the row index last reported as selected; -1 means no choice, and cancelDialog restores
     * that value.
     */
    private int selection = -1;

    /**
     * Builds the components, fills the table with the limited list, and sizes the dialog to 40% of
     * the parent frame's width and height, centred on it.
     */
    public FITSessionScreen(PosFrame frame, boolean[] loyaltySecurity, boolean[] staffSecurity) {
        super(frame, SP.getRS("My_Fit_Sessions_Button"), true);
        this.parentFrame = frame;
        this.loyaltySecurity = loyaltySecurity;
        this.staffSecurity = staffSecurity;
        init();
        populate(true);
        pack();
        resizeDialog(this.parentFrame, 0.4f, 0.4f);
    }

    public int getSelection() {
        return selection;
    }

    private void init() {
        this.sessionList = new SessionTable(this);
        this.sessionList.addSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Ignores events sent while the selection is still adjusting. It then scans only
                // the changed range, so the last selected index in that range wins. For example, a
                // range of 2..5 with only row 4 selected sets selection to 4.
                if (!e.getValueIsAdjusting() && e.getSource() instanceof ListSelectionModel) {
                    boolean selectionExists = false;
                    ListSelectionModel listModel = (ListSelectionModel) e.getSource();
                    for (int i = e.getFirstIndex(); i <= e.getLastIndex(); i++) {
                        if (listModel.isSelectedIndex(i)) {
                            selectionExists = true;
                            selection = i;
                        }
                    }

                }
            }
        });

        this.sessionList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && sessionList.getSelectedRow() > -1) {
                    // Double-clicking a selected row confirms it like the OK button.
                    okDialog();
                }
            }
        });
        // The arrow keys move the table selection while the search field has the focus. Movement
        // stops at the first and last row.
        searchField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Reads which component inside this dialog holds the focus, so the arrow keys are
                // not handled twice.
                final Component focusComp = getFocusOwner();

                // When the table has focus it handles the arrow keys itself
                if (focusComp != null && (focusComp == sessionList || focusComp.getParent() == sessionList)) {
                    return;
                }
                // When no row is selected, getSelectedRow returns -1: UP does nothing, while DOWN
                // moves to row 0 as long as the table has at least one row.
                if (e.getKeyCode() == KeyEvent.VK_UP) {
                    if (sessionList.getSelectedRow() > 0) {
                        sessionList.changeSelection(sessionList.getSelectedRow() - 1, sessionList.getSelectedColumn(), false, false);
                    }
                } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                    if (sessionList.getSelectedRow() < sessionList.getRowCount() - 1) {
                        sessionList.changeSelection(sessionList.getSelectedRow() + 1, sessionList.getSelectedColumn(), false, false);
                    }
                }
            }
        });

        this.manualButton.setText(StoreParams.res.getString("Manual"));
        this.manualButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                manualDialog();
            }
        });


        this.okButton.setText(StoreParams.res.getString("OK"));
        this.okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                okDialog();
            }
        });

        this.cancelButton.setText(StoreParams.res.getString("Cancel"));
        this.cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelDialog();
            }
        });

        this.searchField.setHint(SP.getRS("Search_Fit_Sessions"));
        this.searchField.setFieldWidth(WIDTH);
        // Each insert, removal or attribute change refilters the table with the field's full
        // current text, not just the edited part.
        this.searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                sessionList.filter(searchField.getText());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                sessionList.filter(searchField.getText());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                sessionList.filter(searchField.getText());
            }
        });

        // The table's viewport asks for WIDTH by 400 pixels before the dialog is resized.
        this.sessionList.getScrollPane().setPreferredSize(new Dimension(WIDTH, 400));

        JPanel controlPanel = new JPanel(new GridBagLayout());

        controlPanel.add(okButton, new GridBagConstraints(
                0, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(5,0,0,0), 0, 0)
        );

        controlPanel.add(cancelButton, new GridBagConstraints(
                1, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(5,5,0,0), 0, 0)
        );

        controlPanel.add(manualButton, new GridBagConstraints(
                2, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                new Insets(5,5,0,0), 0, 0)
        );


        // Forces the button row to WIDTH pixels wide while keeping its natural height.
        controlPanel.setPreferredSize(new Dimension(WIDTH, controlPanel.getPreferredSize().height));

        JPanel panelMain = new JPanel(new GridBagLayout());

        panelMain.add(searchField, new GridBagConstraints(
                0, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(5,5,0,0), 0, 0));

        // weighty 1 with BOTH fill gives the table all the spare vertical space, and the search
        // field and buttons keep their height.
        panelMain.add(sessionList.getScrollPane(), new GridBagConstraints(
                0, 1, 1, 1, 0.6, 1,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5,5,0,0), 0, 0));

        panelMain.add(controlPanel, new GridBagConstraints(
                0, 2, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(5,5,5,0), 0, 0));

        getContentPane().add(panelMain);
        this.setFocusCycleRoot(true);

        // Tab order runs from the search field to the table, then OK, then Manual.
        Vector<Component> v = new Vector<Component>();
        v.add(this.searchField);
        v.add(this.sessionList);
        v.add(this.okButton);
        v.add(this.manualButton);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);

        pack();

        setFocusTraversalPolicy(ftp);
    }

    /**
     * Sizes the dialog to a fraction of the parent and centres it using integer arithmetic. For
     * example, a parent at (100,50) sized 1000x800 with a scale of 0.4 gives 400x320 at (400,290).
     */
    private void resizeDialog(Window frParent, float scaleWidth, float scaleHeight) {
        Rectangle parentRect = frParent.getBounds();
        int width = (int) (parentRect.width * scaleWidth);
        int height = (int) (parentRect.height * scaleHeight);
        int x = parentRect.x + ((parentRect.width - width) / 2);
        int y = parentRect.y + ((parentRect.height - height) / 2);
        setBounds(x, y, width, height);
    }

    /**
     * Clears the search text first, so no earlier filter stays active, then loads the sessions
     * with the given limit flag and selects the first row. Below MAX_SESSION_DISPLAYED the label
     * shows the row count over the maximum. With 12 rows, "12/" is shown in normal weight inside
     * the bold text. Otherwise it shows the count alone, using the singular resource when exactly
     * one row is loaded.
     */
    private void populate(boolean limited) {
        searchField.setText("");
        sessionList.populateSessions(limited);
        sessionList.selectFirstRow();

        if(sessionList.getRowCount() < SessionTable.MAX_SESSION_DISPLAYED) {
            loadAllLabel.setVisible(true);
            loadedLabel.setText(String.format(loadedFormat, MessageFormat.format(SP.getRS("Sessions_Loaded"), MessageFormat.format("<span style=\"font-weight:normal\">{0}/</span>{1}", sessionList.getRowCount(), SessionTable.MAX_SESSION_DISPLAYED))));
        } else {
            loadAllLabel.setVisible(false);
            loadedLabel.setText(MessageFormat.format(sessionList.getRowCount() == 1 ? SP.getRS("Session_Loaded"): SP.getRS("Sessions_Loaded"), sessionList.getRowCount()));
        }
    }

    @Override
    public void cancelDialog() {
        // Clearing the selection lets a caller of getSelection tell that the dialog was cancelled.
        selection = -1;
        dispose();
    }

    /**
     * If building or showing ManualScreen throws, the error is logged and this dialog closes as
     * well.
     */
    public void manualDialog() {
        try {
            ManualScreen manual = new ManualScreen(parentFrame, this);
            manual.setVisible(true);
        } catch (Exception e) {
            PosUtils.logError(e);
            dispose();
        }
    }


    /**
     * With no selected session, nothing on the frame changes and the dialog just closes.
     */
    @Override
    public void okDialog() {

        FITSession session = sessionList.getSelectedSession();

        // The connection check decides whether the person comes from the online query or from the
        // local connection.
        boolean online = SP.sParams.checkIConn();

        long peridx = session != null ? session.getPersonIdx() : 0L;

        if(session !=null) {
            // The sales rep is set only for a positive index, so a session without a rep leaves
            // the current rep in place.
            if (session.getsRepPeridx() > 0L) {
                ((FrSales) parentFrame).setSalesRepViaData(session.getsRepPeridx());
                ((FrSales) parentFrame).manageSalesRepLabel();
            }
            // The person is loaded only for a positive index; the session id is still stored below
            // when this is skipped.
            if (session.getPersonIdx() > 0L) {
                Element person = null;
                if (online) {
                    // The query key is the person index and the store index joined by a comma.
                    person = SP.sParams.OnlineQueryProvider.getOnlineQuery("person", peridx + "," + SP.sParams.getStoreIdx(), false).getXML();

                    long actualPeridx = XMLUtils.getLongValue(person, "peridx");
                    // The returned peridx is written back as an attribute only when it is non-zero
                    // and the record's widx equals this store's index.
                    if (actualPeridx != 0 && XMLUtils.getLongValue(person, "widx") == SP.sParams.getStoreIdx()) {
                        person.setAttribute("peridx", String.valueOf(actualPeridx));
                    }
                } else {

                    // Reads the person element from the local connection, keyed by the person
                    // index as text. Any exception is logged and the dialog closes without
                    // touching the sale.
                    try {
                        String tempString = session.getPersonIdx() + "";
                        new PersonAttributes();
                        SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.DISPLAY_POS_PERSON_SPENDING);
                        new PersonSecurity(parentFrame.getUser(), loyaltySecurity, staffSecurity, parentFrame);
                        person = XMLLocal.getElement(SP.sParams.conn, "person", tempString);
                    } catch (Exception e) {
                        PosUtils.logError(e);
                        dispose();
                        return;
                    }
                }
                String perIdx = session.getPersonIdx() + "";
                // A failure while building the PersonInterface is logged and closes the dialog
                // before the sale's person is changed.
                try {
                    personInterface = new PersonInterface(
                            this,
                            "",
                            person,
                            new PersonAttributes(),
                            StoreParams.createNewConnection(),
                            KleberUtils.getInstance(sParams),
                            new PersonSecurity(parentFrame.getUser(), loyaltySecurity, staffSecurity, parentFrame),
                            SP.getRS("Done")
                    );
                } catch (Exception e) {
                    PosUtils.logError(e);
                    dispose();
                    return;
                }
                personInterface.loadPerson(online, perIdx);

                // Compares the session's person index with the peridx attribute of the frame's
                // current person. Loyalty cards are cleared before setPerson and rewards are
                // loaded after it, and both happen only when the person changes.
                // addAllLoyaltyCards runs in every case.
                boolean otherPerson = !perIdx.equals(((FrSales) parentFrame).getPerson().getAttributeValue("peridx"));
                if (otherPerson)
                    ((FrSales) parentFrame).clearAttachedLoyaltyCards();
                ((FrSales) parentFrame).setPerson(person);
                if (otherPerson)
                    ((FrSales) parentFrame).loadRewards();
                ((FrSales) parentFrame).addAllLoyaltyCards(true);
                ((PaSalesFoot) ((FrSales) parentFrame).paFoot).setSelfFit(0L);
            }
            // Stores the session id on the frame, even when no person was loaded.
            setMyFitSess(session.getFitSession());
        }
        dispose();
    }

    /**
     * ManualScreen also calls this to record a hand-typed id on the same frame.
     */
    public void setMyFitSess(String sessionId) {
        ((FrSales) parentFrame).setMyFitSessionId(sessionId);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
    }

    @Override
    protected boolean myKeyPressed(KeyEvent e) {
        return false;
    }

    /**
     * Lets try-with-resources release the dialog by disposing it.
     */
    @Override
    public void close() {
        dispose();
    }
}
