/*
 * Shows a modal dialog where the cashier picks how a receipt is re-delivered (email, print, gift
 * docket, or a mix) and enters an email address. The constructor builds the layout, preselects
 * buttons from the default method, then blocks in setVisible until OK or cancel disposes the
 * dialog. OK runs validateText, which for an email choice calls validateEmail with the KleberUtils
 * remote check. Typing in the field calls the same method with only local checks, to update the
 * error icon. After the constructor returns, the caller should call getDeliveryMethod before
 * getEmail, because getDeliveryMethod blanks the stored address when email is not selected.
 */
package jpos.pay;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.SocketTimeoutException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import jpos.DlgMessage;
import jpos.PosDialog;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.StoreParams;
import jpos.StringField;
import jpos.StringUtils;
import jpos.kleber.KleberApiException;
import jpos.kleber.KleberModels;
import jpos.kleber.KleberUtils;
import jpos.pay.PayUtils.ReceiptDeliveryMethod;
import jpos.person.Country;
import jpos.ui.FormButton;
import jpos.ui.LabelSubHeading;
import jpos.ui.LabelSubHeadingStrong;
import jpos.ui.TouchToggleButton;
import jpos.ui.ValidationIconPanel;

/**
 * 
 * Receipt re-delivery method dialog
 *
 */
public class ReceiptReDeliveryMethodDlg extends PosDialog {
	
	/**
	 * Declared before tfEmail so that field initialisers see 250; if it were moved below tfEmail,
	 * the StringField would be built with 0. The same limit is checked again in validateEmail.
	 */
	private int MAX_FIELD_LENGTH = 250;

	private JPanel panel = new JPanel();
	private TouchToggleButton bPrint = new TouchToggleButton();
	private TouchToggleButton bEmail = new TouchToggleButton();
	private TouchToggleButton bPrintGift = new TouchToggleButton();
	private StringField tfEmail = new StringField(MAX_FIELD_LENGTH);
	/**
	 * Wraps tfEmail with an error icon; this panel, not tfEmail itself, is what goes into the
	 * layout and what is hidden when email is inactive.
	 */
	private ValidationIconPanel paEmail = new ValidationIconPanel(tfEmail);
	
	private FormButton bOk = new FormButton("", this);
	private LabelSubHeading labelTitle = new LabelSubHeading();	
	private LabelSubHeadingStrong errLabel = new LabelSubHeadingStrong();
	private GridBagLayout gridBagLayout = new GridBagLayout();

	/**
	 * Set from the field only when OK passes validation, so it stays null after cancel;
	 * getDeliveryMethod overwrites it with an empty string for methods without email.
	 */
	private String emailAddress;
	private String phoneNumber;
	/**
	 * Holds the address passed in by the caller; validateEmail skips the remote check when the
	 * typed text matches it ignoring case.
	 */
	private String originalEmailAddress;
	private String originalPhoneNumber;
	private Country country;
	
	private ReceiptDeliveryMethod deliveryMethod = ReceiptDeliveryMethod.EMAIL_ONLY;
	
	/**
	 * Creates and shows the dialog
	 * @param frame
	 * @param defaultDeliveryMethod
	 * @param emailActive
	 * @param printActive
	 * @param origEmail
	 * @param origPhone
	 * @param country
	 */
	public ReceiptReDeliveryMethodDlg(PosFrame frame, ReceiptDeliveryMethod defaultDeliveryMethod, boolean emailActive, boolean printActive, String origEmail, String origPhone, String country) {		
		super(frame, SP.getRS("Receipt_Delivery_Method_Title"), true);
		// ESC and the window close button do not cancel
		setCancelOnEscape(false);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		try {			
			// Init ends with setVisible(true), so for this modal dialog the constructor returns
			// only after OK or cancel. Any exception during setup is logged and swallowed, leaving
			// whatever state was set up to that point.
			Init(defaultDeliveryMethod, emailActive, printActive, origEmail, origPhone, country);
		} 
		catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	@Override
	protected boolean myKeyPressed(KeyEvent e) {
		// Function keys match the button labels. Keys for hidden buttons fall through and return
		// false, so they stay unhandled; F10 triggers OK whether or not anything is selected.
		if (e.getKeyCode() == KeyEvent.VK_F7 && bEmail.isVisible())
			bEmail.doClick();
		else if (e.getKeyCode() == KeyEvent.VK_F6 && bPrintGift.isVisible())
			bPrintGift.doClick();
		else if (e.getKeyCode() == KeyEvent.VK_F9 && bPrint.isVisible())
			bPrint.doClick();
		else if (e.getKeyCode() == KeyEvent.VK_F10)
			bOk.doClick();
		else
			return false;
		return true;
	}

	@Override
	public void okDialog() {
		if (validateText()) {
			// The text is captured even when email is not selected; getDeliveryMethod clears it
			// later for the methods without email.
			emailAddress = tfEmail.getText();
			dispose();
		}
	}

	@Override
	public void cancelDialog() {
		// Clearing every toggle makes getDeliveryMethod return null, which is how the caller sees
		// a cancel.
		bEmail.setSelected(false);
		bPrint.setSelected(false);
		bPrintGift.setSelected(false);
		dispose();
	}
	
	/** initialise the dialog components
	 * 
	 * @param defaultDeliveryMethod
	 * @param emailActive
	 * @param printActive
	 * @param origEmail
	 * @param origPhone
	 * @param cntry
	 * @throws Exception
	 */
	void Init(ReceiptDeliveryMethod defaultDeliveryMethod, boolean emailActive, boolean printActive, String origEmail, String origPhone, String cntry) throws Exception {
		// resolve the country
		if (cntry == null || cntry.trim().isEmpty()) {
			// A null or blank country falls back to PosUtils.getCountryOfOrigin.
			this.country = PosUtils.getCountryOfOrigin();
		} else {
			this.country = new Country(cntry);
		}
		
		panel.setLayout(gridBagLayout);		
		
		// Email button 
		bEmail.setVisible(emailActive);
		bEmail.setText(SP.getRS("F7_Email"));
		bEmail.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The address can only be edited while the email toggle is on; the doClick calls
				// used for the default selection below also go through this listener.
				tfEmail.setEnabled(bEmail.isSelected());
			}
		});

		// Print gift docket button 
		bPrintGift.setVisible(printActive);
		bPrintGift.setText(SP.getRS("F6_print_gift_docket"));
		bPrintGift.setSelected(false);

		// Print button 
		bPrint.setVisible(printActive);
		bPrint.setText(SP.getRS("F9_Print"));

		// Email
		tfEmail.setHint(SP.getRS("Email_Address"));
		tfEmail.setFieldWidth(400);
		tfEmail.setEnabled(false);
		// Set before the document listener is attached, so the initial address is not validated or
		// flagged when the dialog opens.
		tfEmail.setText(origEmail);
		// Every edit re-runs only the local checks, with no remote call, to update the icon; an
		// invalid edit also pulls focus back to the field.
		tfEmail.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				validateEmail(false);
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {				
				validateEmail(false);
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {				
				validateEmail(false);
			}
		});
		paEmail.setVisible(emailActive);		
		// Read back after setText, so the comparison in validateEmail uses whatever text the field
		// actually holds.
		this.originalEmailAddress=tfEmail.getText();

		// OK
		bOk.setText(SP.getRS("F10_Proceed"));
		bOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				okDialog();
			}
		});
		labelTitle.setText(SP.getRS("Receipt_Delivery_Method_Message"));
				
		getContentPane().add(panel, BorderLayout.CENTER);
		// Add buttons and email panel
		panel.add(bEmail, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 15, 10, 5), 0, 0));
		panel.add(paEmail, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 10, 15), 0, 0));
		panel.add(bPrintGift, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 15, 5, 5), 0, 0));
		panel.add(bPrint, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 15, 5, 5), 0, 0));
		panel.add(bOk, new GridBagConstraints(1, 5, 2, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 15, 15), 0, 0));
		// Add form title across all three columns
		panel.add(labelTitle, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 25, 10, 10), 0, 0));

		pack();
		
		PosUtils.centreWindow(this);
				
		// doClick toggles the button and fires its listeners, so for email it also enables the
		// field. Gift-docket defaults preselect nothing, and an inactive button is never
		// preselected; for example, EMAIL_AND_PRINT with print inactive selects only email.
		switch (defaultDeliveryMethod) {
		case EMAIL_ONLY:
			if (emailActive)
				bEmail.doClick(); // simulate click on default button
			break;
		case EMAIL_AND_PRINT:
			if (printActive)
				bPrint.doClick(); // simulate click on default button
			if (emailActive)
				bEmail.doClick(); // simulate click on default button
			break;
		case PRINT_ONLY:
			if (printActive)
				bPrint.doClick(); // simulate click on default button
			break;
		default:
		}
		
		deliveryMethod=defaultDeliveryMethod;
		setVisible(true);
	}	

	/**
	 * Returns the delivery method matching the selected buttons
	 * @return a {@link ReceiptDeliveryMethod }, or null if nothing is selected
	 */
	public ReceiptDeliveryMethod getDeliveryMethod() {
		// Maps the three toggles onto the seven non-empty combinations. phoneNumber is blanked in
		// each case, and emailAddress is blanked wherever email is off; for example, print and
		// gift on with email off gives PRINT_AND_PRINT_GIFT and sets emailAddress to "".
		boolean email = bEmail.isSelected();
		boolean print = bPrint.isSelected();
		boolean printGiftDocket =bPrintGift.isSelected();
		if (email && !print && !printGiftDocket) {
			// email only			
			phoneNumber = "";
			return ReceiptDeliveryMethod.EMAIL_ONLY;
		} else if (email && print && !printGiftDocket) {
			// email and print
			phoneNumber = "";
			return ReceiptDeliveryMethod.EMAIL_AND_PRINT;
		} else if (!email && print && !printGiftDocket) {
			// print only			
			phoneNumber = "";
			emailAddress = "";
			return ReceiptDeliveryMethod.PRINT_ONLY;
		}
		else if (!email && !print && printGiftDocket) {
			// print gift only			
			phoneNumber = "";
			emailAddress = "";
			return ReceiptDeliveryMethod.PRINT_GIFT_ONLY;
		}
		else if(email && !print && printGiftDocket) {
			// print gift  and email
			phoneNumber = "";
			return ReceiptDeliveryMethod.EMAIL_AND_PRINT_GIFT;
		}
		else if (!email && print && printGiftDocket) {
			// print gift  and normal print
			phoneNumber = "";
			emailAddress = "";
			return ReceiptDeliveryMethod.PRINT_AND_PRINT_GIFT;
		}
		else if (email && print && printGiftDocket) {
			phoneNumber = "";
			return ReceiptDeliveryMethod.EMAIL_AND_PRINT_AND_PRINT_GIFT;
		}
		else {
			// Reached when no toggle is selected, as after cancelDialog; emailAddress and
			// phoneNumber are left unchanged.
			return null;
		}
				
	}
	
	private boolean validateText() {
		// OK with nothing selected shows a message and keeps the dialog open instead of closing.
		if (!bEmail.isSelected() && !bPrint.isSelected() && !bPrintGift.isSelected()) {
			// a receipt method must be chosen
			DlgMessage.showMessage(this,
					"Please select a receipt method",
					"Receipt required", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
			return false;
		}	
		boolean validEmail = true;		
		// Only a visible, selected email toggle needs an address; print-only choices pass without
		// checking the field.
		if (bEmail.isVisible() && bEmail.isSelected()) {
			validEmail = validateEmail(true);
            if (!validEmail) {
                return false;
            }
		}		
		
		return validEmail;
	}

	/**
	 * Returns whether the current text is acceptable and updates the error icon; the local bOk
	 * shadows the OK button field here. Empty text, or text longer than MAX_FIELD_LENGTH, fails at
	 * once. The remote check runs only when doKleber is true, the text passed those checks,
	 * KleberUtils has email validation enabled, and the text differs from originalEmailAddress.
	 * Otherwise the email validator from sParams is applied.
	 */
	private boolean validateEmail(boolean doKleber) {
		boolean bOk = true;
		String email = tfEmail.getText();

		if (email.isEmpty()){
			bOk = false;
		}
		if (email.length() > MAX_FIELD_LENGTH){
			bOk = false;
		}
		if (bOk && doKleber && !StringUtils.isNullOrEmpty(originalEmailAddress) 
				&& originalEmailAddress.equalsIgnoreCase(email)){
			doKleber = false;
		}
		KleberUtils kleber = KleberUtils.getInstance(sParams);
		if (kleber.isEmailValidationEnabled() && doKleber && bOk){

			KleberModels.DtResponse<KleberModels.DtResponse.EmailResult> emailResult = null;
			try {
				// On a timeout or any other API failure, the cashier is asked whether to proceed.
				// Answering Yes keeps bOk true with a null result, so the address is accepted
				// without remote verification.
				emailResult = kleber.ValidateEmail(tfEmail.getText()).DtResponse;
			} catch (KleberApiException kex) {
				if (kex.getCause() instanceof SocketTimeoutException) {
					if (DlgMessage.showMessage(frParent, StoreParams.res.getString("Kleber_Email_Verify_Failure"), StoreParams.res.getString("Kleber_Timeout"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
						bOk = false;
				} else
				{
					if (DlgMessage.showMessage(frParent, StoreParams.res.getString("Kleber_Email_Verify_Failure"), StoreParams.res.getString("Kleber_Connection_Failed"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
						bOk = false;
				}
			}
			// A response with no results leaves bOk true. Only the first result is checked: Valid
			// and AcceptAll pass, Unknown asks the cashier with No as the default, and any other
			// status shows its description and fails.
			if (emailResult!=null && emailResult.ResultCount>0)
			{
				if (!emailResult.Result.get(0).StatusCode.equals(KleberModels.DtResponse.EmailResult.EmailStatusCode.Valid)
						&& !emailResult.Result.get(0).StatusCode.equals(KleberModels.DtResponse.EmailResult.EmailStatusCode.AcceptAll)
						)
				{
					//Unknown - the email address was unable to be resolved from the specific email account
					if (emailResult.Result.get(0).StatusCode.equals(KleberModels.DtResponse.EmailResult.EmailStatusCode.Unknown))
					{
						if(DlgMessage.showMessage(this, StringUtils.isNullOrEmpty(emailResult.ErrorMessage) ? StoreParams.res.getString("Kleber_Email_Verify_Failure")
								: emailResult.ErrorMessage, StoreParams.res.getString("Kleber_Cannot_Verify_Email_Address"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, JOptionPane.NO_OPTION) == JOptionPane.YES_OPTION)
							bOk = true;
						else bOk = false;
					}
					else
					{
						DlgMessage.showMessage(this, emailResult.Result.get(0).StatusDescription, StoreParams.res.getString("Stop"), JOptionPane.ERROR_MESSAGE);
						bOk = false;
					}
				}
			}

		} else 	{
			// Reached for live typing, for an unchanged original address, when remote validation
			// is disabled, and when the earlier checks already failed, in which case bOk stays
			// false.
			if (!sParams.getEmailValidator().validate(email))
				bOk = false;
		}  
		if (!bOk) 
		{
			// A failure focuses the field so the cashier can correct it; this also happens on each
			// invalid keystroke.
			tfEmail.requestFocusInWindow();
			paEmail.showError();
		}
		else paEmail.clear();
		return bOk;
	}
	
	

	/**
	 * Gets the email address.
	 *
	 * @return the email address
	 */
	public String getEmail() {
		// Returns null unless OK succeeded. Call getDeliveryMethod first so that a choice without
		// email yields an empty string instead of the typed text.
		return emailAddress;
	} 

}
