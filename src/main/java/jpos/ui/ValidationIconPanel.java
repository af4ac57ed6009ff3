package jpos.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Holds a field with a mark beside it that shows when the field's value is invalid.
 */
public class ValidationIconPanel extends JPanel
{
	private LabelSubHeadingStrong lMark = new LabelSubHeadingStrong();

	public ValidationIconPanel(JTextField field)
	{
		super(new GridBagLayout());
		lMark.setForeground(Colours.RED);
		lMark.setHorizontalAlignment(SwingConstants.CENTER);
		// The mark keeps its space when empty, so the field does not move.
		lMark.setPreferredSize(new Dimension(24, 24));
		add(field, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		add(lMark, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 0), 0, 0));
	}

	public void showError()
	{
		lMark.setText("!");
	}

	public void clear()
	{
		lMark.setText("");
	}
}
