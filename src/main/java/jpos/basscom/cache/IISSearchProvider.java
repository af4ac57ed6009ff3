package jpos.basscom.cache;

/**
 * Back end of the searches. The program's SearchProvider overrides search with the local cached
 * searches.
 */
public class IISSearchProvider
{
	/**
	 * Runs a search of searchType for criteria; the reply goes to sReturn and the paging cookie
	 * to sCookie. Returns 0 when nothing was produced, 1 otherwise.
	 */
	public int search(String searchType, String criteria, StringBuffer sReturn, StringBuffer sCookie)
	{
		throw new UnsupportedOperationException("not yet");
	}
}
