package jpos;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jpos.ui.LabelNormal;

/**
 * The status line at the foot of a screen. It shows the standing message set by setMessage, or
 * while the mouse is over a FormButton, that button's message.
 */
public class StatusBar extends JPanel
{
	public static final String status_ApplyCoupon = SP.getRS("status_ApplyCoupon");
	public static final String status_CancelCustOrder = SP.getRS("status_CancelCustOrder");
	public static final String status_Cust = SP.getRS("status_Cust");
	public static final String status_CustOrderSearch = SP.getRS("status_CustOrderSearch");
	public static final String status_EANSales = SP.getRS("status_EANSales");
	public static final String status_HoldSale = SP.getRS("status_HoldSale");
	public static final String status_LaybyNew = SP.getRS("status_LaybyNew");
	public static final String status_LaybySearch = SP.getRS("status_LaybySearch");
	public static final String status_PrintPickList = SP.getRS("status_PrintPickList");
	public static final String status_ReassignOrder = SP.getRS("status_ReassignOrder");
	public static final String status_RecallSale = SP.getRS("status_RecallSale");
	public static final String status_ReprintLabels = SP.getRS("status_ReprintLabels");
	public static final String status_SpecialOrderCancel = SP.getRS("status_SpecialOrderCancel");
	public static final String status_SpecialOrderNew = SP.getRS("status_SpecialOrderNew");
	public static final String status_SpecialOrderSearch = SP.getRS("status_SpecialOrderSearch");

	private LabelNormal lMessage = new LabelNormal();
	private String message = "";

	public StatusBar()
	{
		super(new GridBagLayout());
		setBorder(BorderFactory.createLoweredBevelBorder());
		// A space keeps the bar one text line high while there is no message.
		lMessage.setText(" ");
		add(lMessage, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(2, 5, 2, 5), 0, 0));
	}

	/**
	 * Sets the standing message.
	 */
	public void setMessage(String msg)
	{
		message = msg == null ? "" : msg;
		display(message);
	}

	/**
	 * Shows a button's message while the mouse is over it.
	 */
	public void showHover(String msg)
	{
		display(msg == null ? "" : msg);
	}

	/**
	 * Puts the standing message back after a hover.
	 */
	public void endHover()
	{
		display(message);
	}

	private void display(String text)
	{
		lMessage.setText(text.length() == 0 ? " " : text);
	}

	/**
	 * The status bar of the window the component is in, or null when that window has none.
	 */
	public static StatusBar find(Component c)
	{
		Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
		return w == null ? null : findIn(w);
	}

	private static StatusBar findIn(Container parent)
	{
		for (Component child : parent.getComponents())
		{
			if (child instanceof StatusBar)
				return (StatusBar) child;
			if (child instanceof Container)
			{
				StatusBar bar = findIn((Container) child);
				if (bar != null)
					return bar;
			}
		}
		return null;
	}
}
