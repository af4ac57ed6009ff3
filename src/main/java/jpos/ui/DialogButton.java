package jpos.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;

import javax.swing.JButton;

/**
 * The standard button of the till dialogs, sized for touch screens.
 */
public class DialogButton extends JButton
{
	private static final int MIN_WIDTH = 100;
	private static final int HEIGHT = 40;

	public DialogButton(String text)
	{
		super(text);
		setFont(getFont().deriveFont(Font.BOLD, 14f));
	}

	/**
	 * The owner is the dialog the button sits in; the button itself needs nothing from it.
	 */
	public DialogButton(String text, Window owner)
	{
		this(text);
	}

	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		d.width = Math.max(d.width, MIN_WIDTH);
		d.height = Math.max(d.height, HEIGHT);
		return d;
	}
}
