/*
 * Lets the user pick one item from a list in a modal dialog. showDialog finds the owner window,
 * builds the dialog, shows it and, once it closes, returns the field choice. okDialog sets choice
 * to the selected item, and cancelDialog clears it to null. OK, Enter and a double-click on a row
 * all go through okDialog, which does nothing while no row is selected.
 */
package jpos;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import jpos.ui.DialogButton;
import jpos.ui.LabelSubHeading;

/**
 * Modal list picker: showDialog returns the chosen item, or null when cancelled.
 */
public class DlgList extends PosDialog
{
	/**
	 * Preferred widths in pixels of the list's scroll pane, normal and with extraWide.
	 */
	private static final int WIDTH = 300;
	private static final int WIDTH_WIDE = 600;

	JPanel panel = new JPanel(new GridBagLayout());
	LabelSubHeading lMessage = new LabelSubHeading();
	JList<Object> lItems;
	JScrollPane spItems;
	DialogButton bOk = new DialogButton("");
	DialogButton bCancel = new DialogButton("");
	private Object choice = null;

	/**
	 * Private: dialogs are made only through showDialog, which reads choice after the dialog
	 * closes.
	 */
	private DlgList(Window owner, String msg, String title, Object[] items, Object initial, boolean extraWide)
	{
		super(owner, title, true);
		try
		{
			jbInit(msg, items, initial, extraWide);
		}
		catch (Exception e)
		{
			PosUtils.logError(e);
		}
	}

	public static Object showDialog(Component parent, String msg, String title, Object[] items, Object initial)
	{
		return showDialog(parent, msg, title, items, initial, false);
	}

	public static Object showDialog(Component parent, String msg, String title, Object[] items, Object initial,
			boolean extraWide)
	{
		// A null parent stays null, a Window is used as the owner as it is, and any other
		// component gives the window that contains it.
		Window owner = parent == null || parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
		DlgList dlg = new DlgList(owner, msg, title, items, initial, extraWide);
		dlg.setVisible(true);
		return dlg.choice;
	}

	void jbInit(String msg, Object[] items, Object initial, boolean extraWide) throws Exception
	{
		lMessage.setText(msg);
		lItems = new JList<Object>(items);
		lItems.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lItems.setFont(lItems.getFont().deriveFont(16f));
		// Shows between 1 and 10 rows: 0 items still give 1 row, 4 give 4, and 25 give 10 with a
		// scroll bar.
		lItems.setVisibleRowCount(Math.min(Math.max(items.length, 1), 10));
		if (initial != null)
			lItems.setSelectedValue(initial, true);
		// An initial value not in the list selects nothing, so the first item is selected instead;
		// an empty list stays unselected.
		if (lItems.getSelectedIndex() < 0 && items.length > 0)
			lItems.setSelectedIndex(0);
		lItems.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// A double-click chooses like OK, but only when a row is selected.
				if (e.getClickCount() == 2 && lItems.getSelectedIndex() >= 0)
					okDialog();
			}
		});
		spItems = new JScrollPane(lItems);
		// Fixes the width and keeps the pane's own preferred height, which comes from the visible
		// row count.
		spItems.setPreferredSize(new Dimension(extraWide ? WIDTH_WIDE : WIDTH, spItems.getPreferredSize().height));

		bOk.setText(SP.getRS("OK"));
		bOk.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				okDialog();
			}
		});
		bCancel.setText(SP.getRS("Cancel"));
		bCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				cancelDialog();
			}
		});

		panel.add(lMessage, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(10, 10, 5, 10), 0, 0));
		panel.add(spItems, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(5, 10, 5, 10), 0, 0));
		panel.add(bOk, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(5, 10, 10, 5), 0, 0));
		panel.add(bCancel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(5, 5, 10, 10), 0, 0));
		getContentPane().add(panel, BorderLayout.CENTER);
		addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{
				// Focus goes to the list on opening, so the arrow keys move the selection at once.
				lItems.requestFocusInWindow();
			}
		});
		pack();
		PosUtils.centreWindow(this);
	}

	/**
	 * Takes the selected item; nothing happens while no item is selected.
	 */
	public void okDialog()
	{
		if (lItems.getSelectedIndex() < 0)
			return;
		choice = lItems.getSelectedValue();
		dispose();
	}

	public void cancelDialog()
	{
		choice = null;
		dispose();
	}

	/**
	 * Enter takes the selected item, unless a button has the focus (it is pressed instead).
	 */
	protected boolean myKeyPressed(KeyEvent e)
	{
		// Keys other than Enter return false and are left alone.
		if (e.getKeyCode() != KeyEvent.VK_ENTER)
			return false;
		if (getFocusOwner() == bCancel)
			cancelDialog();
		else
			okDialog();
		return true;
	}
}
