package jpos;

import java.awt.Color;
import java.awt.Component;
import java.text.Format;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import jpos.ui.Colours;

/**
 * Cell renderer of the till tables. Each column may have a format for its numbers and an
 * alignment; zero numbers are blank unless setPrintZero(true). The text colour comes from the
 * table's getDisplayForegroundAt, defaultColour when the table gives none.
 */
public class PosCellRenderer extends DefaultTableCellRenderer
{
	public Color defaultColour = Colours.BLACK;
	private Map<Integer, Format> formats = new HashMap<Integer, Format>();
	private Map<Integer, Integer> aligns = new HashMap<Integer, Integer>();
	private boolean printZero = false;

	/**
	 * Format (null = the value's own text) and SwingConstants alignment of a model column.
	 */
	public void setColumnFormat(int col, Format format, int align)
	{
		formats.put(col, format);
		aligns.put(col, align);
	}

	public void setPrintZero(boolean printZero)
	{
		this.printZero = printZero;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column)
	{
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		int col = table.convertColumnIndexToModel(column);
		setText(text(value, formats.get(col)));
		Integer align = aligns.get(col);
		setHorizontalAlignment(align == null ? SwingConstants.LEADING : align);
		Color colour = table instanceof PosTable ? ((PosTable) table).getDisplayForegroundAt(value, row, col) : null;
		if (colour == null)
			colour = defaultColour;
		// A selected row keeps the selection colour unless the line has a colour of its own.
		if (!isSelected || !colour.equals(defaultColour))
			setForeground(colour);
		return this;
	}

	private String text(Object value, Format format)
	{
		if (value == null)
			return "";
		if (value instanceof Number)
		{
			if (!printZero && ((Number) value).doubleValue() == 0)
				return "";
			if (format != null)
				return format.format(value);
		}
		return value.toString();
	}
}
