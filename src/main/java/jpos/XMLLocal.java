package jpos;

import org.jdom.Element;

/**
 * Builds reply elements from the store database, for use when the head office is not reached.
 */
public class XMLLocal
{
	public static Element getElement(java.sql.Connection conn, String type, String key)
	{
		throw new UnsupportedOperationException("not yet");
	}
}
