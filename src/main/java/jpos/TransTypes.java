/*
 * Classifies a transaction type code by comparing it with fixed numbers, either two exact codes or
 * one of two inclusive ranges.
 */
package jpos;

public class TransTypes
{
	public static boolean isCustOrder(long transType)
	{
		return transType == 714 || transType == 715;
	}

	public static boolean isLayby(long transType)
	{
		// Both ends are inclusive, so exactly 240, 241 and 242 match, and the range of
		// isSpecialOrder begins at 243.
		return transType >= 240 && transType <= 242;
	}

	public static boolean isSpecialOrder(long transType)
	{
		return transType >= 243 && transType <= 245;
	}
}
