/*
 * Forwards any throwable to PosUtils.logError, the program's shared error logging.
 */
package jpos.basscom.utils;

import jpos.PosUtils;

public class Utils
{
	public static void logError(Throwable e)
	{
		PosUtils.logError(e);
	}
}
