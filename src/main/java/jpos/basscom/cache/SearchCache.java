package jpos.basscom.cache;

import java.sql.Connection;

/**
 * The search cache of the store (StoreParams.cacher): the store connection the cached searches
 * of the search fields run on.
 */
public class SearchCache
{
	private Connection conn;

	public SearchCache(Connection conn)
	{
		this.conn = conn;
	}

	public Connection getConnection()
	{
		return conn;
	}
}
