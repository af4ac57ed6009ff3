/*
 * A JToggleButton in a bold 14-point font whose preferred size is never smaller than 160 by 45
 * pixels.
 */
package jpos.ui;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JToggleButton;

/**
 * A toggle button sized for touch screens.
 */
public class TouchToggleButton extends JToggleButton
{
	private static final int MIN_WIDTH = 160;
	private static final int HEIGHT = 45;

	public TouchToggleButton()
	{
		setFont(getFont().deriveFont(Font.BOLD, 14f));
	}

	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		// A label wider than the minimum keeps its own width, and smaller ones grow to it.
		d.width = Math.max(d.width, MIN_WIDTH);
		d.height = Math.max(d.height, HEIGHT);
		return d;
	}
}
