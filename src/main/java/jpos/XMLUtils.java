package jpos;

import org.jdom.Element;

/**
 * Null-safe readers of reply elements: a value is the attribute of that name, or else the text of
 * the child element of that name.
 */
public class XMLUtils
{
	public static String getValue(Element el, String name)
	{
		if (el == null)
			return "";
		String value = el.getAttributeValue(name);
		if (value == null)
			value = el.getChildText(name);
		return value == null ? "" : value;
	}

	public static long getLongValue(Element el, String name)
	{
		try
		{
			return Long.parseLong(getValue(el, name).trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public static boolean getBooleanValue(Element el, String name)
	{
		String value = getValue(el, name).trim();
		return value.equals("1") || value.equalsIgnoreCase("true");
	}

	public static boolean hasValue(Element el, String name)
	{
		return getValue(el, name).length() > 0;
	}
}
