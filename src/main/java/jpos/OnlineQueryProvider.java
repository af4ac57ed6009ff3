package jpos;

import java.sql.SQLException;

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

	private Element price(String params) throws SQLException
	{
		throw new UnsupportedOperationException("not yet");
	}

	private Element stkavail(String params) throws SQLException
	{
		throw new UnsupportedOperationException("not yet");
	}

	/**
	 * Records that a store changed a customer order (params: originalVhidx,memidx,widx,[timestamp
	 * the store loaded it with]): its change stamp becomes now, with the store and user. Reply
	 * root @vhidx @modified (the new stamp) and @conflict 1 when it had been changed since the
	 * given stamp.
	 */
	private Element corderModified(String params) throws SQLException
	{
		String[] p = params.split(",", -1);
		long vhidx = PosUtils.longVal(p[0]);
		Element root = new Element("corder_modified").setAttribute("vhidx", String.valueOf(vhidx));
		try (SqlQuery sql = new SqlQuery(sParams.iconn, "SELECT MODIFIED FROM CUST_ORDERS WHERE VHIDX = ?", vhidx))
		{
			if (!sql.next())
				return root;
			root.setAttribute("conflict", p.length > 3 && !p[3].isEmpty() && !p[3].equals(sql.getString(1)) ? "1" : "0");
		}
		try (java.sql.PreparedStatement ps = sParams.iconn.prepareStatement("UPDATE CUST_ORDERS SET MODIFIED = CURRENT_TIMESTAMP(3), "
				+ "MODIFIED_MEMIDX = ?, MODIFIED_WIDX = ? WHERE VHIDX = ?"))
		{
			ps.setLong(1, PosUtils.longVal(p[1]));
			ps.setLong(2, PosUtils.longVal(p[2]));
			ps.setLong(3, vhidx);
			ps.executeUpdate();
		}
		try (SqlQuery sql = new SqlQuery(sParams.iconn, "SELECT MODIFIED FROM CUST_ORDERS WHERE VHIDX = ?", vhidx))
		{
			sql.next();
			root.setAttribute("modified", sql.getString(1));
		}
		return root;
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
