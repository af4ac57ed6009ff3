package jpos.basscom;

/**
 * A decimal that may be SQL NULL.
 */
public class DecBuffer
{
	private Double value;

	public DecBuffer(Double value)
	{
		this.value = value;
	}

	public boolean isNull()
	{
		return value == null;
	}

	public double doubleValue()
	{
		return value == null ? 0 : value;
	}
}
