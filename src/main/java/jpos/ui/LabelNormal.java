package jpos.ui;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;

/**
 * A plain label.
 */
public class LabelNormal extends JLabel
{
	private int labelWidth = -1;

	public LabelNormal()
	{
		setFont(getFont().deriveFont(Font.PLAIN, 14f));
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
