package jpos.ui;

import java.awt.Font;

/**
 * A sub-heading label, larger than the normal one.
 */
public class LabelSubHeading extends LabelNormal
{
	public LabelSubHeading()
	{
		setFont(getFont().deriveFont(Font.PLAIN, 16f));
	}
}
