package jpos;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Opens the demo store once for all tests: pos.properties at the repository root, or the settings
 * file named by the system property jpos.settings.
 */
public class TestDb
{
	public static StoreParams open()
	{
		if (SP.sParams == null)
		{
			try
			{
				SP.sParams = new StoreParams(System.getProperty("jpos.settings", "pos.properties"));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		return SP.sParams;
	}

	public static void exec(String sql) throws SQLException
	{
		try (Statement stmt = open().conn.createStatement())
		{
			stmt.executeUpdate(sql);
		}
	}

	public static String value(String sql) throws SQLException
	{
		try (SqlQuery q = new SqlQuery(open().conn, sql))
		{
			return q.next() ? q.getString(1) : null;
		}
	}

	/** The vhidx of the newest transaction; 0 when there is none. */
	public static long lastVhidx() throws SQLException
	{
		return Long.parseLong(value("SELECT COALESCE(MAX(VHIDX), 0) FROM RET_TRANH"));
	}
}
