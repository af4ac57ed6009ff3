package jpos;

import java.awt.Image;
import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.jdom.Element;

/**
 * Base frame of every till screen: the transaction it holds, the signed-in user and its rights.
 */
public abstract class PosFrame extends JFrame
{
	public int frameType;
	public int transType;
	public String transnum;
	public String docknum;
	public long vhidx = -1;
	public StoreParams sParams = SP.sParams;
	public PaHeader paHead;
	public JPanel paBody;
	public boolean editable = true;
	private User user;
	private boolean taxLookupDisabled;

	/**
	 * True when a user is signed in; with prompt, asks for a sign-in first when nobody is.
	 */
	public boolean isLoggedIn(boolean prompt)
	{
		if (user == null && prompt)
		{
			DlgSignIn dlg = new DlgSignIn(this);
			dlg.setVisible(true);
			setUser(dlg.getUser());
		}
		return user != null;
	}

	void signOut()
	{
		setUser(null);
	}

	private void setUser(User user)
	{
		this.user = user;
		paHead.setUser(user);
	}

	public User getUser()
	{
		return user;
	}

	/**
	 * The rights of the signed-in user for a security id; all false when nobody is signed in.
	 */
	public boolean[] getSecurity(long secId)
	{
		try
		{
			if (user != null)
				return user.getSecurity(sParams.conn, secId);
		}
		catch (SQLException e)
		{
			PosUtils.logError(e);
		}
		return new boolean[8];
	}

	public boolean hasSecurity(long secId, int right)
	{
		return getSecurity(secId)[right];
	}

	public abstract void setFocus();

	public abstract void setStatusMsg(String msg);

	public abstract void setTransType(int transType);

	public abstract void voidTrans(boolean prompt);

	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	public long getVhidx()
	{
		return vhidx;
	}

	/**
	 * Shows the notes of the elements (the customer's) that are of one of the note types, read only;
	 * nothing when there are none.
	 */
	public void addNotes(Vector<NoteType> noteTypes, List noteElements)
	{
		Vector<Note> notes = new Vector<Note>();
		for (Object element : noteElements)
		{
			Note note = Note.createNote((Element) element, noteTypes);
			if (note != null)
				notes.add(note);
		}
		if (notes.size() > 0)
			new DlgNotes(this, SP.getRS("Customer_Notes"), true, getUser(), notes, noteTypes, true).setVisible(true);
	}

	/**
	 * Shows the picture of the style (<image path><stylecode>.png) in the header, its description
	 * as the tip; blank when there is no such picture or the style is "".
	 */
	public void ChangeImage(String stylecode, String styledesc)
	{
		File file = new File(sParams.imagepath + stylecode + ".png");
		ImageIcon icon = null;
		if (!stylecode.isEmpty() && file.isFile())
		{
			// scaled to fit the header's square
			Image image = new ImageIcon(file.getPath()).getImage();
			boolean wide = image.getWidth(null) > image.getHeight(null);
			icon = new ImageIcon(image.getScaledInstance(wide ? PaHeader.IMAGE_SIZE : -1, wide ? -1 : PaHeader.IMAGE_SIZE,
					Image.SCALE_SMOOTH));
		}
		paHead.lImage.setIcon(icon);
		paHead.lImage.setToolTipText(icon == null ? null : styledesc);
	}

	/**
	 * Promotions are applied while the transaction can be edited.
	 */
	public boolean getPromotionsEnabled()
	{
		return editable;
	}

	public boolean isTaxLookupDisabled()
	{
		return taxLookupDisabled;
	}

	public void setTaxLookupDisabledForTransaction(boolean disabled)
	{
		taxLookupDisabled = disabled;
	}
}
