package jpos;

public class Settings
{
	public static String getStoreNo()
	{
		return StoreParams.getSetting("store.no", "");
	}

	/**
	 * A screen is enabled when the settings file lists its id in screens.enabled.
	 */
	public static boolean isScreenEnabled(int screenId)
	{
		for (String id : StoreParams.getSetting("screens.enabled", "").split(","))
			if (id.trim().equals(String.valueOf(screenId)))
				return true;
		return false;
	}
}
