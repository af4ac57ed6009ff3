package jpos;

import java.text.NumberFormat;

/**
 * The store's currency: how amounts are shown and read back.
 */
public class Currency
{
	private NumberFormat format;

	public Currency(NumberFormat format)
	{
		this.format = format;
	}

	public String format(double amount)
	{
		return format.format(amount);
	}

	/**
	 * The amount with all its decimals, no rounding to the currency's scale.
	 */
	public String formatDetailNoScale(double amount)
	{
		NumberFormat nf = (NumberFormat) format.clone();
		nf.setMaximumFractionDigits(10);
		return nf.format(amount);
	}

	public double parse(String text)
	{
		return PosUtils.doubleValFormatted(text);
	}
}
