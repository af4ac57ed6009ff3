package jpos;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JComboBox;

/**
 * A combo box sized for touch screens.
 */
public class PosComboBox<T> extends JComboBox<T>
{
	private int fieldWidth = -1;

	public PosComboBox()
	{
		setFont(getFont().deriveFont(Font.PLAIN, 16f));
	}

	/**
	 * Fixes the preferred width in pixels.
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
}
