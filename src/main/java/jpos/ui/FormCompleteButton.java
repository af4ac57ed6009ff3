package jpos.ui;

import java.awt.Dimension;
import java.awt.Font;

/**
 * The big button that completes a sale (Payment, Refresh): as wide as a FormButton and two rows
 * high.
 */
public class FormCompleteButton extends FormButton
{
	public FormCompleteButton(String statusMsg)
	{
		super(statusMsg);
		setFont(getFont().deriveFont(Font.BOLD, 16f));
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT * 2 + 4);
	}
}
