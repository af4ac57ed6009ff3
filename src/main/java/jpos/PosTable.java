package jpos;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;

import javax.swing.DefaultCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Base of the till tables: touch-sized rows, the PosCellRenderer, text/quantity/currency editors,
 * aligned header renderers and its own scroll pane.
 */
public class PosTable extends JTable
{
	protected StoreParams sParams = SP.sParams;
	protected PosCellRenderer renderer = new PosCellRenderer();
	protected TableCellEditor stringEd = editor(SwingConstants.LEADING);
	protected TableCellEditor qtyEd = editor(SwingConstants.RIGHT);
	protected TableCellEditor currEd = editor(SwingConstants.RIGHT);
	protected TableCellEditor extendedTaxEd = editor(SwingConstants.RIGHT);
	protected TableCellRenderer headerLeftRen = headerRenderer(SwingConstants.LEFT);
	protected TableCellRenderer headerCenterRen = headerRenderer(SwingConstants.CENTER);
	protected TableCellRenderer headerRightRen = headerRenderer(SwingConstants.RIGHT);
	private Window parentWindow;
	private JScrollPane scrollPane;

	/**
	 * A null model gives the table an empty default model.
	 */
	public PosTable(Window parent, TableModel model)
	{
		super(model);
		parentWindow = parent;
		setFont(getFont().deriveFont(Font.PLAIN, 16f));
		setRowHeight(28);
		getTableHeader().setFont(getTableHeader().getFont().deriveFont(Font.BOLD, 14f));
		setDefaultRenderer(Object.class, renderer);
		setDefaultRenderer(Number.class, renderer);
	}

	public Window getParentWindow()
	{
		return parentWindow;
	}

	public JScrollPane getScrollPane()
	{
		if (scrollPane == null)
			scrollPane = new JScrollPane(this);
		return scrollPane;
	}

	/**
	 * Registers the listener on the current model.
	 */
	public void addTableModelListener(TableModelListener l)
	{
		getModel().addTableModelListener(l);
	}

	public void selectFirstRow()
	{
		if (getRowCount() > 0)
			selectRow(0);
	}

	/**
	 * Selects the row and scrolls it into view; a row out of range is ignored.
	 */
	public void selectRow(int row)
	{
		if (row < 0 || row >= getRowCount())
			return;
		setRowSelectionInterval(row, row);
		scrollRectToVisible(getCellRect(row, 0, true));
	}

	/**
	 * Starts editing the cell and gives its editor the focus.
	 */
	public void cellEdit(int row, int col)
	{
		if (editCellAt(row, col))
		{
			Component editor = getEditorComponent();
			if (editor != null)
				editor.requestFocusInWindow();
		}
	}

	/**
	 * Veto hook called before a value is set: a subclass throws to refuse the value. The base
	 * table accepts every value.
	 */
	public void fireTableValueChangingEvent(double value, int row, int col) throws Exception
	{
	}

	/**
	 * Text colour of a cell; subclasses colour their rows.
	 */
	public Color getDisplayForegroundAt(Object value, int row, int col)
	{
		return renderer.defaultColour;
	}

	/**
	 * A text editor whose text is all selected when editing starts, so typing replaces the value.
	 */
	private TableCellEditor editor(int align)
	{
		JTextField field = new JTextField();
		field.setHorizontalAlignment(align);
		field.setFont(field.getFont().deriveFont(Font.PLAIN, 16f));
		return new DefaultCellEditor(field)
		{
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
			{
				JTextField c = (JTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);
				c.selectAll();
				return c;
			}
		};
	}

	private static TableCellRenderer headerRenderer(int align)
	{
		DefaultTableCellRenderer ren = new DefaultTableCellRenderer()
		{
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column)
			{
				super.getTableCellRendererComponent(table, value, false, false, row, column);
				if (table != null && table.getTableHeader() != null)
				{
					setFont(table.getTableHeader().getFont());
					setForeground(table.getTableHeader().getForeground());
					setBackground(table.getTableHeader().getBackground());
				}
				setBorder(UIManager.getBorder("TableHeader.cellBorder"));
				return this;
			}
		};
		ren.setHorizontalAlignment(align);
		return ren;
	}
}
