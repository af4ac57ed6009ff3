/*
 * Puts a given text field beside a square icon button. The field takes all spare width and the
 * button keeps its size. Pressing the button focuses the field and, only when the field is a
 * BJTextField, starts its search. Any other field just gets the focus.
 */
package jpos.searchfields;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jpos.SP;
import jpos.basscom.swing.BJTextField;

/**
 * A search field with a button beside it that runs the field's search.
 */
public class SearchPanel extends JPanel
{
	private JTextField field;
	private JButton bSearch = new JButton();

	public SearchPanel(JTextField field)
	{
		super(new GridBagLayout());
		this.field = field;
		bSearch.setIcon(new ImageIcon(SP.sParams.imagepath + "search.png"));
		// The button does not take the focus, so scanning goes on into the field.
		bSearch.setFocusable(false);
		// The button is as wide as it is tall, matching the field's preferred height at
		// construction. Later size changes are not followed.
		bSearch.setPreferredSize(new Dimension(field.getPreferredSize().height, field.getPreferredSize().height));
		bSearch.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bSearch_actionPerformed();
			}
		});
		add(field, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		add(bSearch, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 2, 0, 0), 0, 0));
	}

	void bSearch_actionPerformed()
	{
		field.requestFocusInWindow();
		if (field instanceof BJTextField)
			((BJTextField) field).actionSearch();
	}
}
