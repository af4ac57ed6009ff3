package jpos.basscom.cache;

import java.sql.Connection;

import jpos.SP;
import jpos.SearchProvider;

/**
 * The search cache of the store (StoreParams.cacher): the store connection the cached searches
 * of the search fields run on, and the provider the fields search through.
 */
public class SearchCache
{
	private Connection conn;
	/** The connection of the search running now when it is not the store's (the head office's). */
	private Connection searchConn;
	private IISSearchProvider provider;

	public SearchCache(Connection conn)
	{
		this.conn = conn;
	}

	/**
	 * The connection the running search is served on: the one it was given, else the store's.
	 */
	public Connection getConnection()
	{
		return searchConn != null ? searchConn : conn;
	}

	/**
	 * Runs a search of the provider on searchConn (null: the store connection).
	 */
	public int search(Connection searchConn, String searchType, String criteria, StringBuffer sReturn, StringBuffer sCookie)
	{
		this.searchConn = searchConn;
		try
		{
			return getSearchProvider().search(searchType, criteria, sReturn, sCookie);
		}
		finally
		{
			this.searchConn = null;
		}
	}

	/**
	 * The store's SearchProvider, made on first use (the store settings are complete by then).
	 */
	public IISSearchProvider getSearchProvider()
	{
		if (provider == null)
			provider = new SearchProvider(SP.sParams);
		return provider;
	}
}
