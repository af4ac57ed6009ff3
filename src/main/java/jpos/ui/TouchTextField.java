package jpos.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * A text field sized for touch screens, with an optional fixed width and a grey hint shown while
 * it is empty.
 */
public class TouchTextField extends JTextField
{
	public enum FontSize
	{
		SMALL(14f), MEDIUM(18f), LARGE(24f);

		public final float points;

		FontSize(float points)
		{
			this.points = points;
		}
	}

	private int fieldWidth = -1;
	private String hint;

	public TouchTextField()
	{
		this(FontSize.MEDIUM);
	}

	public TouchTextField(FontSize size)
	{
		setFont(getFont().deriveFont(size.points));
	}

	/**
	 * Fixes the preferred width in pixels; the height still follows the font.
	 */
	public void setFieldWidth(int width)
	{
		fieldWidth = width;
		revalidate();
	}

	public void setHint(String hint)
	{
		this.hint = hint;
		repaint();
	}

	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		if (fieldWidth > 0)
			d.width = fieldWidth;
		return d;
	}

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		paintHint(this, g, hint);
	}

	/**
	 * Draws the hint in grey where the text would start, when the field is empty.
	 */
	public static void paintHint(JTextComponent field, Graphics g, String hint)
	{
		if (hint == null || hint.length() == 0 || field.getDocument().getLength() > 0)
			return;
		Insets in = field.getInsets();
		FontMetrics fm = g.getFontMetrics(field.getFont());
		int y = in.top + (field.getHeight() - in.top - in.bottom - fm.getHeight()) / 2 + fm.getAscent();
		g.setColor(Colours.GREY);
		g.setFont(field.getFont());
		g.drawString(hint, in.left + 2, y);
	}
}
