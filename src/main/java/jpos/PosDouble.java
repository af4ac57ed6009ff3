/*
 * Wraps a double as a Number that shows a fixed count of decimals in the default locale's style.
 * For example, 1234.5 with 2 decimals reads 1,234.50 in an English locale.
 */
package jpos;

import java.text.NumberFormat;

/**
 * A number shown in a grid cell with a fixed count of decimals (2 unless given).
 */
public class PosDouble extends Number
{
	private final double value;
	private final int decimals;

	public PosDouble(double value)
	{
		this(value, 2);
	}

	public PosDouble(double value, int decimals)
	{
		this.value = value;
		this.decimals = decimals;
	}

	public static PosDouble valueOf(double value)
	{
		return new PosDouble(value);
	}

	public double doubleValue()
	{
		return value;
	}

	public float floatValue()
	{
		return (float) value;
	}

	public long longValue()
	{
		return (long) value;
	}

	public int intValue()
	{
		return (int) value;
	}

	public boolean equals(Object o)
	{
		// Only the values are compared, so 1.5 with 2 decimals equals 1.5 with 3.
		return o instanceof PosDouble && ((PosDouble) o).value == value;
	}

	public int hashCode()
	{
		return Double.hashCode(value);
	}

	public String toString()
	{
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMinimumFractionDigits(decimals);
		nf.setMaximumFractionDigits(decimals);
		return nf.format(value);
	}
}
