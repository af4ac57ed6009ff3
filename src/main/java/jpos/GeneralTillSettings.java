/*
 * Reads and writes per-till settings in GENERAL_TILL_SETTINGS, keyed by the upper-cased till name
 * and a SettingsType name, and reads one string from sysparam. Database errors are logged and lead
 * to an empty result or no write.
 */
package jpos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jpos.basscom.utils.Utils;

public class GeneralTillSettings
{
	public enum SettingsType { EFTPOS }

	/**
	 * Returns the selected sysparam string, or an empty string when there is no row, the value is
	 * null, or an SQLException occurs.
	 */
	public static String getMX51Key(Connection connection)
	{
		try
		{
			String mx51key;
			final String getMX51KeySql = "select parstr from sysparam where paridx = 826";
			try (PreparedStatement select = connection.prepareStatement(getMX51KeySql))
			{
				try (ResultSet result = select.executeQuery())
				{
					if (result.next())
					{
						mx51key = StringUtils.nullToEmpty(result.getString(1));
					}
					else
					{
						return "";
					}
				}
			}

			return mx51key;
		}
		catch (SQLException ex)
		{
			Utils.logError(ex);
			return "";
		}
	}

	/**
	 * Acts as an upsert: it updates first and inserts only when no row was changed. Any exception
	 * is logged, not rethrown.
	 */
	public static void saveSettings(SettingsType settingsType, String settings, Connection connection)
	{
		try
		{
			final String sqlUpdate = "UPDATE GENERAL_TILL_SETTINGS SET SETTINGS_VALUE = ? WHERE TILL_NAME = ? AND SETTINGS_KEY = ?";
			try (PreparedStatement stmtUpdate = connection.prepareStatement(sqlUpdate))
			{
				stmtUpdate.setString(1, settings);
				stmtUpdate.setString(2, SP.sParams.tillnum.toUpperCase());
				stmtUpdate.setString(3, settingsType.toString());
				if (stmtUpdate.executeUpdate() == 0)
				{
					final String sqlInsert = "INSERT INTO GENERAL_TILL_SETTINGS(SETTINGS_VALUE, TILL_NAME, SETTINGS_KEY) VALUES(?, ?, ?)";
					try (PreparedStatement stmtInsert = connection.prepareStatement(sqlInsert))
					{
						stmtInsert.setString(1, settings);
						stmtInsert.setString(2, SP.sParams.tillnum.toUpperCase());
						stmtInsert.setString(3, settingsType.toString());
						stmtInsert.executeUpdate();
					}
				}
			}
		}
		catch (Exception e)
		{
			PosUtils.logError(e);
		}
	}

	/**
	 * Returns an empty string when there is no row, the value is null, or an SQLException is
	 * logged.
	 */
	public static String loadSettings(SettingsType settingsType, Connection connection)
	{
		String settings = "";
		try
		{
			final String sql = "SELECT SETTINGS_VALUE FROM GENERAL_TILL_SETTINGS WHERE TILL_NAME = ? AND SETTINGS_KEY = ?";
			try (PreparedStatement select = connection.prepareStatement(sql))
			{
				select.setString(1, SP.sParams.tillnum.toUpperCase());
				select.setString(2, settingsType.toString());
				try (ResultSet result = select.executeQuery())
				{
					if (result.next())
					{
						settings = StringUtils.nullToEmpty(result.getString(1));
					}
				}
			}
		}
		catch (SQLException ex)
		{
			Utils.logError(ex);
		}
		return settings;
	}
}
