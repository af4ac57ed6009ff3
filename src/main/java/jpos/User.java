package jpos;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A till user from the MEMBER table, with its security rights from MEMBER_SECURITY.
 */
public class User
{
	private long memidx;
	private String code;
	private String name;

	public User(long memidx, String code, String name)
	{
		this.memidx = memidx;
		this.code = code;
		this.name = name;
	}

	/**
	 * The active user with this code and password (the password is not checked when it is null),
	 * or null when none matches.
	 */
	public static User signIn(Connection conn, String code, String password) throws SQLException
	{
		try (SqlQuery sql = new SqlQuery(conn, "SELECT MEMIDX, CODE, NAME FROM MEMBER WHERE \"ACTIVE\" = 1 AND UPPER(CODE) = UPPER(?)"
				+ (password == null ? "" : " AND PASSWORD_HASH = SHA2(?, 256)"),
				password == null ? new Object[] { code } : new Object[] { code, password }))
		{
			return sql.next() ? new User(sql.getLong(1), sql.getString(2), sql.getString(3)) : null;
		}
	}

	/**
	 * The rights this user holds for a security id (view, add, edit, delete, ...); all false when
	 * none are granted.
	 */
	public boolean[] getSecurity(Connection conn, long secId) throws SQLException
	{
		boolean[] rights = new boolean[8];
		try (SqlQuery sql = new SqlQuery(conn, "SELECT RIGHTS FROM MEMBER_SECURITY WHERE MEMIDX = ? AND SECIDX = ?", memidx, secId))
		{
			if (sql.next())
			{
				String flags = StringUtils.nullToEmpty(sql.getString(1));
				for (int i = 0; i < flags.length() && i < rights.length; i++)
					rights[i] = flags.charAt(i) == '1';
			}
		}
		return rights;
	}

	public long getMemidx()
	{
		return memidx;
	}

	public String getCode()
	{
		return code;
	}

	public String getName()
	{
		return name;
	}

	public String toString()
	{
		return name;
	}
}
