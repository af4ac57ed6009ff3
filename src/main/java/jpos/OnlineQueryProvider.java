package jpos;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.jdom.Element;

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

	/**
	 * The reply of the query, or a reply without element when the head office is not reached or
	 * the query fails.
	 */
	public OnlineQuery getOnlineQuery(String name, String params, boolean flag)
	{
		if (!sParams.checkIConn())
			return new OnlineQuery(null);
		try
		{
			switch (name)
			{
				case "cust": return new OnlineQuery(cust(params));
				case "price": return new OnlineQuery(price(params));
				case "stkavail": return new OnlineQuery(stkavail(params));
				case "corder_modified": return new OnlineQuery(corderModified(params));
				case "person": return new OnlineQuery(person(params));
				case "get_myfitsessions": return new OnlineQuery(myFitSessions(params));
				case "getGrandParents": return new OnlineQuery(grandParents(params));
				case "getAssocsPer": return new OnlineQuery(assocsPer(params));
				case "getAssocs": return new OnlineQuery(assocs(params));
				case "getAssocsRef": return new OnlineQuery(assocsRef(params));
				default: throw new IllegalArgumentException("Unknown head-office query " + name);
			}
		}
		catch (SQLException e)
		{
			PosUtils.logError(e);
			return new OnlineQuery(null);
		}
	}

	/**
	 * The account of a customer (params: custidx): root @custidx @suspord @suspdel @crdol @balance,
	 * @crday only when past the credit terms, and the customer's notes as note children. An
	 * unknown customer gives a root without attributes.
	 */
	private Element cust(String params) throws SQLException
	{
		Element root = new Element("cust");
		try (SqlQuery sql = new SqlQuery(sParams.iconn, "SELECT * FROM CUSTOMER WHERE CUSTIDX = ?", PosUtils.longVal(params)))
		{
			if (!sql.next())
				return root;
			root.setAttribute("custidx", sql.getString("CUSTIDX"));
			root.setAttribute("suspord", sql.getString("SUSPORD"));
			root.setAttribute("suspdel", sql.getString("SUSPDEL"));
			root.setAttribute("crdol", sql.getString("CRDOL"));
			root.setAttribute("balance", sql.getString("BALANCE"));
			if (sql.getInt("DAYS_OVERDUE") > 0)
				root.setAttribute("crday", sql.getString("DAYS_OVERDUE"));
		}
		for (Element note : Note.getNotes(PosUtils.longVal(params), "CUST", sParams.iconn))
			root.addContent((Element) note.clone());
		return root;
	}

	/**
	 * The prices of skus for a customer (params: custidx@memidx@skuidx,skuidx...): the customer's
	 * account as "cust" with prices/sku children @skuidx @price @orig_price (both without tax) @tax
	 * (percent of the style) @discount (percent); the price is the customer's (CUSTOMER_PRICES),
	 * else the sku's. Unknown skus are left out.
	 */
	private Element price(String params) throws SQLException
	{
		String[] p = params.split("@", 3);
		Element root = cust(p[0]);
		Element prices = new Element("prices");
		root.addContent(prices);
		for (String skuidx : new LinkedHashSet<String>(Arrays.asList(p.length > 2 ? p[2].split(",") : new String[0])))
		{
			try (SqlQuery sql = new SqlQuery(sParams.iconn, "SELECT COALESCE(P.PRICE, K.PRICE), K.ORIG_PRICE, S.TAX_PER, "
					+ "COALESCE(P.DISCOUNT, 0) FROM SKU K JOIN CLR C ON C.CLRIDX = K.CLRIDX JOIN STYLE S ON S.STYLEIDX = C.STYLEIDX "
					+ "LEFT JOIN CUSTOMER_PRICES P ON P.SKUIDX = K.SKUIDX AND P.CUSTIDX = ? WHERE K.SKUIDX = ?",
					PosUtils.longVal(p[0]), PosUtils.longVal(skuidx)))
			{
				if (!sql.next())
					continue;
				double tax = sql.getDouble(3);
				Element sku = new Element("sku");
				sku.setAttribute("skuidx", skuidx.trim());
				sku.setAttribute("price", String.valueOf(sql.getDouble(1) / (1 + tax / 100)));
				sku.setAttribute("orig_price", String.valueOf(sql.getDouble(2) / (1 + tax / 100)));
				sku.setAttribute("tax", String.valueOf(tax));
				sku.setAttribute("discount", String.valueOf(sql.getDouble(4)));
				prices.addContent(sku);
			}
		}
		return root;
	}

	private Element stkavail(String params) throws SQLException
	{
		throw new UnsupportedOperationException("not yet");
	}

	private Element corderModified(String params) throws SQLException
	{
		throw new UnsupportedOperationException("not yet");
	}

	private Element person(String params) throws SQLException
	{
		throw new UnsupportedOperationException("not yet");
	}

	private Element myFitSessions(String params) throws SQLException
	{
		throw new UnsupportedOperationException("not yet");
	}

	private Element grandParents(String params) throws SQLException
	{
		throw new UnsupportedOperationException("not yet");
	}

	private Element assocsPer(String params) throws SQLException
	{
		throw new UnsupportedOperationException("not yet");
	}

	private Element assocs(String params) throws SQLException
	{
		throw new UnsupportedOperationException("not yet");
	}

	private Element assocsRef(String params) throws SQLException
	{
		throw new UnsupportedOperationException("not yet");
	}
}
