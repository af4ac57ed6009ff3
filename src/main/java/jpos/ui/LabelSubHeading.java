package jpos.ui;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;

/**
 * A sub-heading label, larger than the normal one.
 */
public class LabelSubHeading extends JLabel
{
	private int labelWidth = -1;

	public LabelSubHeading()
	{
		setFont(getFont().deriveFont(Font.PLAIN, 16f));
	}

	/**
	 * Fixes the preferred width in pixels; the height still follows the text.
	 */
	public void setLabelWidth(int width)
	{
		labelWidth = width;
		revalidate();
	}

	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		if (labelWidth > 0)
			d.width = labelWidth;
		return d;
	}
}
