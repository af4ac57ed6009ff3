/*
 * Asks for a user code and, unless the store signs in by code only, a password, and keeps the
 * signed-in User for the caller. usernameOnly is read from SignInSettings when the dialog is
 * created; it hides the password row and makes okDialog pass null as the password. Enter in either
 * field or the OK button calls User.signIn. Success keeps the user and disposes; failure shows an
 * error and the dialog stays open. getUser returns null unless a sign-in succeeded.
 */
package jpos;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.TouchTextField;

/**
 * Asks for a user code and password (the code alone when the store signs in by user name only)
 * and checks them against the users of the store database.
 */
public class DlgSignIn extends PosDialog
{
	TouchTextField tfCode = new TouchTextField();
	JPasswordField tfPassword = new JPasswordField();
	LabelNormal lCode = new LabelNormal();
	LabelNormal lPassword = new LabelNormal();
	DialogButton bOK = new DialogButton("");
	DialogButton bCancel = new DialogButton("");
	/**
	 * Read once per dialog, so a change to the setting applies only to dialogs created afterwards.
	 */
	private boolean usernameOnly = SignInSettings.getInstance().isUsernameOnly();
	private User user;

	public DlgSignIn(PosFrame frame)
	{
		super(frame, SP.getRS("Sign_In"), true);
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			PosUtils.logError(e);
		}
	}

	private void jbInit() throws Exception
	{
		JPanel panel = new JPanel(new GridBagLayout());
		lCode.setText(SP.getRS("User_Code"));
		lPassword.setText(SP.getRS("Password"));
		tfCode.setFieldWidth(200);
		tfPassword.setColumns(16);
		// Hidden rather than removed, so the grid keeps the same cells in both modes.
		lPassword.setVisible(!usernameOnly);
		tfPassword.setVisible(!usernameOnly);
		bOK.setText(SP.getRS("OK"));
		bCancel.setText(SP.getRS("Cancel"));
		bOK.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				okDialog();
			}
		});
		bCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				cancelDialog();
			}
		});
		// One listener serves both fields: Enter in the code field signs in at once instead of
		// moving to the password.
		ActionListener enter = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				okDialog();
			}
		};
		tfCode.addActionListener(enter);
		tfPassword.addActionListener(enter);
		panel.add(lCode, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(10, 10, 5, 10), 0, 0));
		panel.add(tfCode, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(10, 0, 5, 10), 0, 0));
		panel.add(lPassword, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 10, 5, 10), 0, 0));
		panel.add(tfPassword, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 5, 10), 0, 0));
		panel.add(bOK, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(10, 0, 10, 5), 0, 0));
		panel.add(bCancel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(10, 0, 10, 10), 0, 0));
		setContentPane(panel);
		// The focus order is given to PosFocusTraversalPolicy as this list: code, password, OK,
		// Cancel.
		Vector<Component> order = new Vector<Component>();
		order.add(tfCode);
		order.add(tfPassword);
		order.add(bOK);
		order.add(bCancel);
		setFocusTraversalPolicy(new PosFocusTraversalPolicy(order));
		pack();
		PosUtils.centreWindow(this);
	}

	public void okDialog()
	{
		try
		{
			// In code-only mode null is passed for the password. The code is trimmed; the password
			// is not.
			user = User.signIn(sParams.conn, tfCode.getText().trim(), usernameOnly ? null : new String(tfPassword.getPassword()));
		}
		catch (SQLException e)
		{
			// The error is only logged. user is still null here, so it is reported below as an
			// invalid sign-in.
			PosUtils.logError(e);
		}
		if (user == null)
		{
			DlgMessage.showMessage(this, SP.getRS("Invalid_Sign_In"), SP.getRS("Sign_In"), JOptionPane.ERROR_MESSAGE);
			// Clears the password and sends focus back to the code field for another try.
			tfPassword.setText("");
			tfCode.requestFocusInWindow();
			return;
		}
		dispose();
	}

	public void cancelDialog()
	{
		// Cancel ends with no user, whatever was typed.
		user = null;
		dispose();
	}

	protected boolean myKeyPressed(KeyEvent e)
	{
		// No key is handled here; Enter reaches okDialog through the fields' action listeners.
		return false;
	}

	/**
	 * The signed-in user; null when the dialog was cancelled.
	 */
	public User getUser()
	{
		return user;
	}
}
