package jpos.searchfields;

import java.awt.Dimension;
import java.awt.Graphics;

import jpos.basscom.cache.SearchCache;
import jpos.basscom.swing.BJTextField;
import jpos.ui.TouchTextField;

/**
 * A search field sized for touch screens, with a grey hint shown while it is empty.
 */
public class HintTextField extends BJTextField
{
	private String hint;
	private int fieldWidth = -1;

	public HintTextField(String hint)
	{
		this(hint, TouchTextField.FontSize.MEDIUM);
	}

	public HintTextField(String hint, TouchTextField.FontSize size)
	{
		this.hint = hint;
		setFont(getFont().deriveFont(size.points));
	}

	/**
	 * As BJTextField's form on the store database, with the given flag.
	 */
	public void setCache(SearchCache cache, int searchId, String colIds, String arg, String where, boolean flag)
	{
		setCache(cache, searchId, colIds, arg, where);
		searchFlag = flag;
	}

	/**
	 * Fixes the preferred width in pixels; the height still follows the font.
	 */
	public void setFieldWidth(int width)
	{
		fieldWidth = width;
		revalidate();
	}

	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		if (fieldWidth > 0)
			d.width = fieldWidth;
		return d;
	}

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		TouchTextField.paintHint(this, g, hint);
	}
}
