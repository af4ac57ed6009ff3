/*
 * A bold 16-point JLabel; unlike LabelSubHeading, it has no setLabelWidth.
 */
package jpos.ui;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * A bold sub-heading label.
 */
public class LabelSubHeadingStrong extends JLabel
{
	public LabelSubHeadingStrong()
	{
		setFont(getFont().deriveFont(Font.BOLD, 16f));
	}
}
