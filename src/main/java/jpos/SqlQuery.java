/*
 * Wraps one prepared statement and its result set so a query runs as soon as it is built and is
 * then read forward with next and the column getters. Callers open it in try-with-resources;
 * closing the statement also closes its result set under JDBC.
 */
package jpos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * A forward-only query: runs when built, read row by row, closed with the statement.
 */
public class SqlQuery implements AutoCloseable
{
	private PreparedStatement stmt;
	private ResultSet rs;

	public SqlQuery(Connection conn, String sql, Object... params) throws SQLException
	{
		stmt = conn.prepareStatement(sql);
		try
		{
			// Parameters bind in the order given, to JDBC's 1-based indexes; setObject leaves the
			// SQL type to the driver.
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
		}
		catch (SQLException e)
		{
			// On failure the caller never receives the object, so the statement must be closed
			// here before rethrowing.
			stmt.close();
			throw e;
		}
	}

	public boolean next() throws SQLException
	{
		return rs.next();
	}

	public String getString(int col) throws SQLException
	{
		return rs.getString(col);
	}

	public String getString(String col) throws SQLException
	{
		return rs.getString(col);
	}

	public long getLong(int col) throws SQLException
	{
		return rs.getLong(col);
	}

	public long getLong(String col) throws SQLException
	{
		return rs.getLong(col);
	}

	public int getInt(int col) throws SQLException
	{
		return rs.getInt(col);
	}

	public int getInt(String col) throws SQLException
	{
		return rs.getInt(col);
	}

	public double getDouble(int col) throws SQLException
	{
		return rs.getDouble(col);
	}

	public double getDouble(String col) throws SQLException
	{
		return rs.getDouble(col);
	}

	public boolean getBoolean(String col) throws SQLException
	{
		// Any non-zero number counts as true, e.g. 1 or 2; SQL NULL reads as 0 through getInt and
		// so gives false.
		return rs.getInt(col) != 0;
	}

	public Timestamp getTimestamp(int col) throws SQLException
	{
		return rs.getTimestamp(col);
	}

	public Timestamp getTimestamp(String col) throws SQLException
	{
		return rs.getTimestamp(col);
	}

	public void close() throws SQLException
	{
		stmt.close();
	}
}
