/*
 * Null-and-empty string helpers: defaults replace null, or null-or-empty, and nullToEmpty
 * delegates to nullToValue.
 */
package jpos;

public class StringUtils
{
	public static boolean isNullOrEmpty(String s)
	{
		return s == null || s.isEmpty();
	}

	public static String nullToEmpty(String s)
	{
		return nullToValue(s, "");
	}

	public static String nullToValue(String s, String dflt)
	{
		return s == null ? dflt : s;
	}

	public static String nullOrEmptyToValue(String s, String dflt)
	{
		return isNullOrEmpty(s) ? dflt : s;
	}
}
