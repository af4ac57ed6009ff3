/*
 * Holds one association record read from an XML element and matches it case-insensitively against
 * search words. Values are read once in the constructor. Afterwards only the ID and name can
 * change, and toString returns the name so a list can show it directly.
 */
package jpos.associations;

import jpos.XMLUtils;

import org.jdom.Element;

public class Association 
{
	private long ascID = 0;
	private String name = "";
	private String contactPerson = "";
	private String address1 = "";
	private String address2;
	private String city;
	private String postcode;
	private long rpcidx = 0;

	/**
	 * Each field is taken from the child element with the given tag, replacing the initial
	 * defaults.
	 */
	public Association(Element assoc) 
	{
		ascID = XMLUtils.getLongValue(assoc, "ascId");
		rpcidx = XMLUtils.getLongValue(assoc, "rpcidx");
		name = XMLUtils.getValue(assoc,"name");
		contactPerson = XMLUtils.getValue(assoc, "contactperson");
		address1 = XMLUtils.getValue(assoc, "address1");
		address2 = XMLUtils.getValue(assoc, "address2");
		city = XMLUtils.getValue(assoc, "city");
		postcode = XMLUtils.getValue(assoc, "postcode");
		
	}

	public long getAscID() 
	{
		return ascID;
	}

	public long getRpcidx() 
	{
		return rpcidx;
	}

	public String getName() 
	{
		return name;
	}

	public String getContactPerson() 
	{
		return contactPerson;
	}

	public String getAddress1() 
	{
		return address1;
	}

	public String getAddress2() 
	{
		return address2;
	}

	public String getCity() 
	{
		return city;
	}

	public String getPostcode() 
	{
		return postcode;
	}

	public void setAscID(long id) 
	{
		this.ascID = id;
	}

	public void setName(String name) 
	{
		this.name = name;
	}

	@Override
	public String toString() 
	{
		return name;
	}

	
	/**
	 * Returns true when any search word occurs in any of the six text fields, so a record needs
	 * only one matching word. For example "high st" becomes HIGH and ST, and a record with only ST
	 * in its postcode still matches.
	 */
	public boolean search(String searchString) 
	{
		boolean found = false;
		String[] words = searchString.trim().toUpperCase().split("\\s+");

		for(String word : words)
		{
			// A blank query splits to a single empty word, which is skipped, so it returns false.
			if(word.length() > 0)
			{
				if(this.name.toUpperCase().contains(word))
					found = true;
				if(this.contactPerson.toUpperCase().contains(word))
					found = true;
				if(this.address1.toUpperCase().contains(word))
					found = true;
				if(this.address2.toUpperCase().contains(word))
					found = true;
				if(this.city.toUpperCase().contains(word))
					found = true;	
				if(this.postcode.toUpperCase().contains(word))
					found = true;
				}
		}

		return found;
	}
}
