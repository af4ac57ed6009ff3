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
	private IISSearchProvider provider;

	public SearchCache(Connection conn)
	{
		this.conn = conn;
	}

	public Connection getConnection()
	{
		return conn;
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
