package jpos;

/**
 * Runs the named head-office queries on the head-office connection and builds their replies.
 */
public class OnlineQueryProvider
{
	private StoreParams sParams;

	public OnlineQueryProvider(StoreParams sParams)
	{
		this.sParams = sParams;
	}

	public OnlineQuery getOnlineQuery(String name, String params)
	{
		return getOnlineQuery(name, params, false);
	}

	public OnlineQuery getOnlineQuery(String name, String params, boolean flag)
	{
		throw new UnsupportedOperationException("not yet");
	}
}
