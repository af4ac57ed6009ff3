package jpos;

import java.awt.Dimension;

import javax.swing.JScrollPane;

/**
 * The totals row under a StyleTable. It shares the style table's columns, so widths and hidden
 * columns follow it, and draws its cells with the style table's renderer.
 */
public class TotalsTable extends PosTable
{
	public TotalsTable(PosFrame owner, StyleTable linked, TotalsTableModel model)
	{
		super(owner, model);
		// The style table owns the shared columns: this table neither rebuilds nor resizes them.
		setAutoCreateColumnsFromModel(false);
		setColumnModel(linked.getColumnModel());
		setAutoResizeMode(AUTO_RESIZE_OFF);
		setDefaultRenderer(Object.class, linked.renderer);
		setDefaultRenderer(Number.class, linked.renderer);
		setTableHeader(null);
		setFocusable(false);
		setRowSelectionAllowed(false);
		setPreferredScrollableViewportSize(new Dimension(getPreferredScrollableViewportSize().width, getRowHeight()));
		getScrollPane().setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		getScrollPane().setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
	}

	/**
	 * The style table lays out the shared columns; laying them out here as well would make the
	 * two tables resize each other without end.
	 */
	public void doLayout()
	{
	}
}
