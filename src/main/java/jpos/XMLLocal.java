package jpos;

import java.sql.Connection;
import java.sql.SQLException;

import org.jdom.Element;

/**
 * Builds reply elements from the store database, for use when the head office is not reached.
 */
public class XMLLocal
{
	private static final String[] PERSON_FIELDS = { "PERIDX", "WIDX", "CUSTIDX", "FIRSTNAME", "SURNAME", "EMAIL", "PHONE" };

	/**
	 * The element of this type ("person") and key; null when the database fails.
	 */
	public static Element getElement(java.sql.Connection conn, String type, String key)
	{
		if (!type.equals("person"))
			throw new IllegalArgumentException("Unknown element type " + type);
		try
		{
			return person(conn, key);
		}
		catch (SQLException e)
		{
			PosUtils.logError(e);
			return null;
		}
	}

	/**
	 * The person of this id, its fields as lower-case attributes (peridx, widx, custidx, ...); an empty
	 * person element when there is none. The head-office "person" query gives the same element.
	 */
	static Element person(Connection conn, String peridx) throws SQLException
	{
		Element person = new Element("person");
		try (SqlQuery sql = new SqlQuery(conn, "SELECT " + String.join(", ", PERSON_FIELDS) + " FROM PERSON WHERE PERIDX = ?",
				PosUtils.longVal(peridx)))
		{
			if (sql.next())
				for (String field : PERSON_FIELDS)
					if (sql.getString(field) != null)
						person.setAttribute(field.toLowerCase(), sql.getString(field));
		}
		return person;
	}
}
