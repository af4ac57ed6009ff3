package jpos;

import org.jdom.Element;

/**
 * The reply of a head-office query; its element is null when the head office was not reached.
 */
public class OnlineQuery
{
	private Element xml;

	public OnlineQuery(Element xml)
	{
		this.xml = xml;
	}

	public Element getXML()
	{
		return xml;
	}
}
