package jpos.ui;

import java.awt.Font;

import javax.swing.JTextArea;

/**
 * A text area sized for touch screens.
 */
public class TouchTextArea extends JTextArea
{
	public TouchTextArea()
	{
		setFont(getFont().deriveFont(Font.PLAIN, 16f));
		setLineWrap(true);
		setWrapStyleWord(true);
	}
}
