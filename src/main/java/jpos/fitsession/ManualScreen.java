/*
 * Modal dialog where the user types a FIT session id by hand; it is opened from FITSessionScreen.
 * A document listener copies the field text into fitSessionId on every edit. OK rejects ids longer
 * than 100 characters with an error message. Otherwise it stores the id on the parent FrSales
 * through the parent screen, resets self-fit to 0, and closes both this dialog and the list
 * screen. Cancel closes only this dialog, so the list stays open for another choice.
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
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import jpos.DlgMessage;
import jpos.FrSales;
import jpos.PaSalesFoot;
import jpos.PosDialog;
import jpos.PosFocusTraversalPolicy;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.TouchTextField;

public class ManualScreen extends PosDialog implements AutoCloseable {

    private static final String loadedFormat = "<html><nobr><span style=\"font-weight:bold\">%s</span></nobr></html>";

    /**
     * Starts empty, so pressing OK without typing stores an empty id, which passes the length
     * check.
     */
    private String fitSessionId = "";

    private TouchTextField searchField = new TouchTextField();
    private DialogButton okButton = new DialogButton("");
    private DialogButton cancelButton = new DialogButton("");

    /**
     * Inset sizes used for the padding around the prompt, the field and the button row.
     */
    protected static final int PAD0 = 0;
    protected static final int PAD1 = 5;
    protected static final int PAD2 = 10;
    protected static final int PAD3 = 20;

    private LabelSubHeading sessionPrompt = new LabelSubHeading();

    PosFrame parentFrame;
    FITSessionScreen parentScreen;

    /**
     * Keeps the list screen so that okDialog can record the id through it and close it too.
     */
    public ManualScreen(PosFrame frame, FITSessionScreen screen) {
        super(frame, SP.getRS("My_Fit_Sessions_Button"), true);
        this.parentFrame = frame;
        this.parentScreen = screen;
        init();
    }

    public String getManualFIT() {
        return this.fitSessionId;
    }

    public void setFITSession(String sessionId) {
        this.fitSessionId = sessionId;
    }


    private void init() {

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

        this.sessionPrompt.setText(SP.getRS("ManualEntry"));
        this.searchField.setHint(SP.getRS("FITSession"));
        this.searchField.setFieldWidth(400);
        this.searchField.setHorizontalAlignment(SwingConstants.LEFT);
        // Every edit copies the text into fitSessionId, so okDialog reads the latest value without
        // querying the field.
        this.searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                setFITSession(searchField.getText());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                setFITSession(searchField.getText());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                setFITSession(searchField.getText());
            }
        });

        JPanel controlPanel = new JPanel(new GridBagLayout());

        controlPanel.add(okButton, new GridBagConstraints(
                0, 0, 1, 1, 0, 0,
                GridBagConstraints.SOUTH, GridBagConstraints.NONE,
                new Insets(PAD0,PAD0,PAD0,PAD0), 0, 0)
        );

        controlPanel.add(cancelButton, new GridBagConstraints(
                1, 0, 1, 1, 0, 0,
                GridBagConstraints.SOUTH, GridBagConstraints.NONE,
                new Insets(PAD0,PAD0,PAD0,PAD0), 0, 0)
        );


        // Sets the preferred width to PAD0 (zero) and keeps the natural height, so the row's width
        // comes from the HORIZONTAL fill of its cell.
        controlPanel.setPreferredSize(new Dimension(PAD0, controlPanel.getPreferredSize().height));

        JPanel panelMain = new JPanel(new GridBagLayout());
        // Add the Session Prompt
        panelMain.add(sessionPrompt, new GridBagConstraints(
                0, 0, 2, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(PAD2,PAD3,PAD1,PAD3), 0, 0));

        // Add the Session ID Field
        panelMain.add(searchField, new GridBagConstraints(
                0, 1, 2, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(PAD1,PAD3,PAD1,PAD3), 0, 0));

        // Add the OK and Cancel buttons
        panelMain.add(controlPanel, new GridBagConstraints(
                0, 2, 1, 1, 0.6, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(PAD1,PAD1,PAD1,PAD0), 0, 0));

        getContentPane().add(panelMain);
        this.setFocusCycleRoot(true);

        // Tab order runs from the id field to OK.
        Vector<Component> v = new Vector<Component>();
        v.add(this.searchField);
        v.add(this.okButton);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);

        pack();
        setFocusTraversalPolicy(ftp);
        PosUtils.centreWindow(this);
    }

    /**
     * Centres the scaled size on the parent using float halves before truncating. For example, a
     * parent at (0,0) sized 1000x800 with a scale of 0.5 gives 500x400 at (250,200).
     */
    private void resizeDialog(Window frParent, float scaleWidth, float scaleHeight) {
        Rectangle parentRect = frParent.getBounds();
        int width = (int) (parentRect.width * scaleWidth);
        int height = (int) (parentRect.height * scaleHeight);
        int x = (int)(parentRect.x + ((parentRect.width / 2f) - (width / 2f)));
        int y = (int)(parentRect.y + ((parentRect.height / 2f) - (height / 2f)));
        setBounds(x, y, width, height);
    }

    @Override
    public void cancelDialog() {
        dispose();
    }

    @Override
    public void okDialog() {
        // Exactly 100 characters is accepted. At 101 the error message is shown and the dialog
        // stays open so the id can be corrected.
        if(fitSessionId.length() > 100) {
            DlgMessage.showMessage(this, StoreParams.res.getString("FITTooBig"), StoreParams.res.getString("FITSession"), JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
        } else {
            // The id is stored and self-fit is reset before either dialog closes.
            parentScreen.setMyFitSess(fitSessionId);
            ((PaSalesFoot) ((FrSales) parentFrame).paFoot).setSelfFit(0L);
            dispose();
            // Also closing the list screen means its own okDialog never runs, so a typed id does
            // not change the sales rep or the person.
            parentScreen.dispose();
        }
    }

    /**
     * Writes the id straight to the frame without going through the list screen.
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
