/*
 * Shows the rows of an XML search reply in a read-only table and returns the index of the picked
 * row. showDialog builds the dialog over the window that contains parent, shows it modally and,
 * once it closes, reads choice. jbInit turns the "heading" children into column names and each
 * "row" element's "col" children into a table row, in document order, so the returned index is
 * also the row's position in the reply. OK, a double click or Enter with a row selected sets
 * choice and closes. Cancel, Enter on Cancel or closing any other way leaves -1.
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
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import jpos.ui.DialogButton;

import org.jdom.Element;

/**
 * The search popup: lists the rows of a search reply (CacheSearch.getXML's "rows" element) under
 * their headings. Enter, a double click or OK picks the selected row; Escape or Cancel picks none.
 */
public class DlgSearch extends PosDialog
{
	/**
	 * Preferred width given to each column when the scroll pane is sized.
	 */
	private static final int COL_WIDTH = 180;
	/**
	 * The scroll pane is sized for at most this many rows; further rows scroll.
	 */
	private static final int MAX_ROWS = 12;

	JPanel panel = new JPanel(new GridBagLayout());
	PosTable tblRows;
	DialogButton bOk = new DialogButton("");
	DialogButton bCancel = new DialogButton("");
	private int choice = -1;

	private DlgSearch(Window owner, String title, Element rows)
	{
		super(owner, title, true);
		try
		{
			jbInit(rows);
		}
		catch (Exception e)
		{
			PosUtils.logError(e);
		}
	}

	/**
	 * Shows the rows over the window of parent; returns the index of the picked row, -1 when none
	 * was picked.
	 */
	public static int showDialog(Component parent, String title, Element rows)
	{
		DlgSearch dlg = new DlgSearch(SwingUtilities.getWindowAncestor(parent), title, rows);
		dlg.setVisible(true);
		// Read after setVisible returns, which for this modal dialog is once it has been disposed.
		return dlg.choice;
	}

	void jbInit(Element rows) throws Exception
	{
		Vector<String> headings = new Vector<String>();
		// JDOM's getChildren returns an untyped list, so each item is cast to Element.
		for (Object heading : rows.getChildren("heading"))
			headings.add(((Element) heading).getText());
		Vector<Vector<String>> data = new Vector<Vector<String>>();
		for (Object row : rows.getChildren("row"))
		{
			Vector<String> values = new Vector<String>();
			// DefaultTableModel sizes each row to the number of headings, so a row with fewer col
			// elements shows blank cells.
			for (Object col : ((Element) row).getChildren("col"))
				values.add(((Element) col).getText());
			data.add(values);
		}
		tblRows = new PosTable(this, new DefaultTableModel(data, headings)
		{
			// No cell can be edited, so a double click reaches the mouse listener below instead of
			// starting an edit.
			public boolean isCellEditable(int row, int col)
			{
				return false;
			}
		});
		tblRows.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tblRows.selectFirstRow();
		tblRows.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
					okDialog();
			}
		});
		JScrollPane spRows = tblRows.getScrollPane();
		// Width is 180 per heading with at least two columns; for example, one heading gives 360.
		// Height is the header plus up to 12 rows plus 4; for example, 20 rows of height 16 give
		// the header plus 196.
		spRows.setPreferredSize(new Dimension(Math.max(2, headings.size()) * COL_WIDTH,
				tblRows.getTableHeader().getPreferredSize().height + Math.min(data.size(), MAX_ROWS) * tblRows.getRowHeight() + 4));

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

		panel.add(spRows, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(10, 10, 5, 10), 0, 0));
		panel.add(bOk, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(5, 10, 10, 5), 0, 0));
		panel.add(bCancel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(5, 5, 10, 10), 0, 0));
		getContentPane().add(panel, BorderLayout.CENTER);
		addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{
				// Focus goes to the table once the window has opened, so the keyboard acts on the
				// rows straight away.
				tblRows.requestFocusInWindow();
			}
		});
		pack();
		PosUtils.centreWindow(this);
	}

	/**
	 * Picks the selected row; nothing happens while no row is selected.
	 */
	public void okDialog()
	{
		// With no selection, as with an empty reply, OK, Enter and double clicks do nothing and
		// the dialog stays open.
		if (tblRows.getSelectedRow() < 0)
			return;
		choice = tblRows.getSelectedRow();
		dispose();
	}

	public void cancelDialog()
	{
		choice = -1;
		dispose();
	}

	/**
	 * Enter picks the selected row, unless Cancel has the focus (it cancels).
	 */
	protected boolean myKeyPressed(KeyEvent e)
	{
		// Keys other than Enter return false and are not acted on here.
		if (e.getKeyCode() != KeyEvent.VK_ENTER)
			return false;
		// Enter while Cancel has the focus cancels instead of picking the row.
		if (getFocusOwner() == bCancel)
			cancelDialog();
		else
			okDialog();
		return true;
	}
}
