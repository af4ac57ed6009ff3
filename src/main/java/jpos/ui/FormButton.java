package jpos.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

import jpos.StatusBar;

/**
 * A footer or form button of fixed size. While the mouse is over it, its message is shown in the
 * StatusBar of its window.
 */
public class FormButton extends JButton
{
	protected static final int BUTTON_WIDTH = 130;
	protected static final int BUTTON_HEIGHT = 50;

	private String message;

	public FormButton(String statusMsg)
	{
		message = statusMsg;
		setFont(getFont().deriveFont(Font.BOLD, 13f));
		setMargin(new Insets(2, 2, 2, 2));
		addMouseListener(new MouseAdapter()
		{
			public void mouseEntered(MouseEvent e)
			{
				StatusBar bar = StatusBar.find(FormButton.this);
				if (bar != null)
					bar.showHover(message);
			}

			public void mouseExited(MouseEvent e)
			{
				StatusBar bar = StatusBar.find(FormButton.this);
				if (bar != null)
					bar.endHover();
			}
		});
	}

	/**
	 * The owner is the window the button sits in; the status bar is found from the button itself.
	 */
	public FormButton(String statusMsg, Window owner)
	{
		this(statusMsg);
	}

	public void setMessage(String statusMsg)
	{
		message = statusMsg;
	}

	public int getButtonWidth()
	{
		return BUTTON_WIDTH;
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT);
	}
}
