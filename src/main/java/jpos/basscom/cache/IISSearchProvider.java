package jpos.basscom.cache;

/**
 * Back end of the searches of the search fields. The program's SearchProvider is the back end: it
 * serves the searches from the local cached searches.
 */
public abstract class IISSearchProvider
{
	/**
	 * Runs a search of searchType for criteria; the reply goes to sReturn (a two-character status,
	 * then the results as XML) and the paging cookie to sCookie. Returns 0 when nothing was produced,
	 * 1 otherwise.
	 */
	public abstract int search(String searchType, String criteria, StringBuffer sReturn, StringBuffer sCookie);
}
