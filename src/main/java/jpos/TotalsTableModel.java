package jpos;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * The one-row model of the totals under a style table. Its columns are those of the style model,
 * and it refreshes whenever the style model changes. Subclasses give the values by overriding
 * getValueAt.
 */
public class TotalsTableModel extends AbstractTableModel
{
	private TableModel styleModel;

	public TotalsTableModel(TableModel styleModel)
	{
		this.styleModel = styleModel;
		styleModel.addTableModelListener(new TableModelListener()
		{
			public void tableChanged(TableModelEvent e)
			{
				if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
					fireTableStructureChanged();
				else
					fireTableDataChanged();
			}
		});
	}

	public int getRowCount()
	{
		return 1;
	}

	public int getColumnCount()
	{
		return styleModel.getColumnCount();
	}

	public String getColumnName(int col)
	{
		return styleModel.getColumnName(col);
	}

	/**
	 * No values of its own: subclasses return the totals.
	 */
	public Object getValueAt(int row, int col)
	{
		return null;
	}
}
