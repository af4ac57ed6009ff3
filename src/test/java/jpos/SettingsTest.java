/*
 * Checks that the settings singletons read the demo database and reread it on reload, that till
 * settings are inserted once and then updated, and that a store's trade name falls back to its
 * name. Changed rows and flags are put back, in finally blocks or by setting the value again,
 * because the singletons are shared with later tests.
 */
package jpos;

import static org.junit.Assert.*;

import java.util.Arrays;

import jpos.SystemSettings.SystemSetting;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest
{
	@BeforeClass
	public static void open()
	{
		TestDb.open();
	}

	@Test
	public void systemSettingsReadSysparamAndReload() throws Exception
	{
		SystemSettings s = SystemSettings.getInstance();
		assertEquals(20, s.getNumber(SystemSetting.MAX_SALES_REPS_IN_LIST));
		assertEquals("Demo Company", s.getText(SystemSetting.DEFAULT_COMPANY));
		assertTrue(s.getBoolean(SystemSetting.SHIP_FROM_STORE));
		// absent and null-text settings read as 0 and ""
		assertFalse(s.getBoolean(SystemSetting.MADE_TO_MEASURE));
		assertEquals("", s.getText(SystemSetting.MAX_SALES_REPS_IN_LIST));
		try
		{
			// The cached instance keeps the old value until reload; after reload, PARLNKIDX 2
			// reads as false from getBoolean and as 2 from getNumber.
			TestDb.exec("UPDATE SYSPARAM SET PARLNKIDX = 2 WHERE PARIDX = 714");
			assertTrue(SystemSettings.getInstance().getBoolean(SystemSetting.SHIP_FROM_STORE));
			SystemSettings.reload();
			assertFalse(SystemSettings.getInstance().getBoolean(SystemSetting.SHIP_FROM_STORE));
			assertEquals(2, SystemSettings.getInstance().getNumber(SystemSetting.SHIP_FROM_STORE));
		}
		finally
		{
			TestDb.exec("UPDATE SYSPARAM SET PARLNKIDX = 1 WHERE PARIDX = 714");
			// Reloading after the restore lets later readers see 1 again.
			SystemSettings.reload();
		}
	}

	@Test
	public void signInSettingsReadFirstRowAndWorkgroups()
	{
		SignInSettings s = SignInSettings.getInstance();
		assertFalse(s.isUsernameOnly());
		assertTrue(s.isClearUsernameOnAutoSignOutEnabled());
		assertTrue(s.isAutoSignOutAfterStockTransactionEnabled());
		assertEquals(300, s.getAutoSignOutInactivitySeconds());
		assertTrue(s.isTimeoutEnabled());
		// After setTimeoutEnabled(false), reload still reports false; the flag is set back to true
		// for later tests.
		s.setTimeoutEnabled(false);
		s.reload();
		assertFalse(s.isTimeoutEnabled());
		s.setTimeoutEnabled(true);
		// blank entries are dropped, the others kept untrimmed
		assertEquals(Arrays.asList("SALES", "MANAGERS"), s.getClockOnWorkgroups());
	}

	@Test
	public void tillSettingsInsertThenUpdate() throws Exception
	{
		// The table is emptied first so the first load returns an empty string and the count below
		// proves the second save updated the row instead of adding one.
		TestDb.exec("DELETE FROM GENERAL_TILL_SETTINGS");
		java.sql.Connection conn = SP.sParams.conn;
		assertEquals("", GeneralTillSettings.loadSettings(GeneralTillSettings.SettingsType.EFTPOS, conn));
		GeneralTillSettings.saveSettings(GeneralTillSettings.SettingsType.EFTPOS, "port=1", conn);
		GeneralTillSettings.saveSettings(GeneralTillSettings.SettingsType.EFTPOS, "port=2", conn);
		assertEquals("port=2", GeneralTillSettings.loadSettings(GeneralTillSettings.SettingsType.EFTPOS, conn));
		assertEquals("1", TestDb.value("SELECT COUNT(*) FROM GENERAL_TILL_SETTINGS WHERE TILL_NAME = 'TILL1' AND SETTINGS_KEY = 'EFTPOS'"));
		assertEquals("demo-mx51-key", GeneralTillSettings.getMX51Key(conn));
	}

	@Test
	public void storeTradeNameFallsBackToName()
	{
		assertEquals("City Fashion", SP.sParams.store.getTradeName());
		assertEquals("City Store", new Store("City Store", "CITY", "001", 1).getTradeName());
		// With null where the name goes, the trade name is an empty string.
		assertEquals("", new Store(null, "X", "002", 2, null, 0).getTradeName());
	}
}
