package jpos;

import jpos.ui.TouchTextField;

/**
 * A field for an amount, shown and read in the given currency's format.
 */
public class DecimalField extends TouchTextField
{
	private Currency currency;

	public DecimalField(Currency currency)
	{
		this.currency = currency;
	}

	public void setText(double value)
	{
		setText(currency.format(value));
	}

	public double getDouble()
	{
		return currency.parse(getText());
	}
}
