package jpos;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import jpos.ui.DialogButton;
import jpos.ui.LabelNormal;
import jpos.ui.LabelSubHeading;

/**
 * Header of a till screen: its title, the signed-in user with the sign-in button, and a message
 * line for successes and errors.
 */
public class PaHeader extends JPanel
{
	public DialogButton signInButton = new DialogButton("");
	LabelSubHeading lTitle = new LabelSubHeading();
	LabelNormal lUser = new LabelNormal();
	LabelNormal lMessage = new LabelNormal();
	/** The picture of the selected line's product (PosFrame.ChangeImage). */
	static final int IMAGE_SIZE = 64;
	JLabel lImage = new JLabel();
	private PosFrame frParent;

	public PaHeader(PosFrame frParent, String title)
	{
		this.frParent = frParent;
		try
		{
			jbInit(title);
		}
		catch (Exception e)
		{
			PosUtils.logError(e);
		}
	}

	private void jbInit(String title) throws Exception
	{
		setLayout(new GridBagLayout());
		lTitle.setText(title);
		signInButton.setText(SP.getRS("Sign_In"));
		signInButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				signInButton_actionPerformed();
			}
		});
		add(lTitle, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 10, 0, 10), 0, 0));
		add(lUser, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(5, 10, 0, 10), 0, 0));
		add(signInButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(5, 0, 0, 10), 0, 0));
		add(lMessage, new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 10, 0, 10), 0, 0));
		lImage.setPreferredSize(new Dimension(IMAGE_SIZE, IMAGE_SIZE));
		add(lImage, new GridBagConstraints(3, 0, 1, 2, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(5, 0, 5, 10), 0, 0));
	}

	/**
	 * Signs the user out, or asks for a sign-in when nobody is signed in.
	 */
	void signInButton_actionPerformed()
	{
		if (frParent.getUser() != null)
			frParent.signOut();
		else
			frParent.isLoggedIn(true);
		frParent.setFocus();
	}

	/**
	 * Shows who is signed in; null when nobody is.
	 */
	void setUser(User user)
	{
		lUser.setText(user == null ? "" : SP.getRS("Signed_In_As", user.getName()));
		signInButton.setText(SP.getRS(user == null ? "Sign_In" : "Sign_Out"));
	}

	public void showErrorMessage(String msg)
	{
		lMessage.setForeground(Color.RED);
		lMessage.setText(msg);
	}

	public void showSuccessMessage(String msg)
	{
		lMessage.setForeground(new Color(0, 128, 0));
		lMessage.setText(msg);
	}
}
