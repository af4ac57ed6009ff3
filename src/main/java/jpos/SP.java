package jpos;

import java.text.MessageFormat;

/**
 * Global access to the store parameters and the texts of the program.
 */
public class SP
{
	public static StoreParams sParams;

	public static String getRS(String key)
	{
		return StoreParams.res.getString(key);
	}

	public static String getRS(String key, Object... args)
	{
		return MessageFormat.format(StoreParams.res.getString(key), args);
	}
}
