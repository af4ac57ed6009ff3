/*
 * A JLabel whose font is the default made bold at 14 points.
 */
package jpos.ui;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * A bold label.
 */
public class LabelStrong extends JLabel
{
	public LabelStrong()
	{
		setFont(getFont().deriveFont(Font.BOLD, 14f));
	}
}
