package jpos;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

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

	/**
	 * The stock available at a store (params: storeIdx,sku1,sku2,...): a sku element a sku, @skuidx,
	 * text = stock on hand less what is reserved.
	 */
	private Element stkavail(String params) throws SQLException
	{
		String[] ids = params.split(",");
		Element root = new Element("stkavail");
		for (int i = 1; i < ids.length; i++)
		{
			try (SqlQuery sql = new SqlQuery(sParams.iconn, "SELECT COALESCE((SELECT SUM(QTY) FROM STOCK_ON_HAND WHERE WIDX = ? AND "
					+ "SKUIDX = ?), 0) - COALESCE((SELECT SUM(QTY) FROM STOCK_RESERVE WHERE WIDX = ? AND SKUIDX = ?), 0) FROM DUAL",
					PosUtils.longVal(ids[0]), PosUtils.longVal(ids[i]), PosUtils.longVal(ids[0]), PosUtils.longVal(ids[i])))
			{
				sql.next();
				root.addContent(new Element("sku").setAttribute("skuidx", ids[i].trim()).setText(String.valueOf(sql.getDouble(1))));
			}
		}
		return root;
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

	/**
	 * params "peridx,storeIdx": the person element of XMLLocal, read from the head office.
	 */
	private Element person(String params) throws SQLException
	{
		return XMLLocal.person(sParams.iconn, params.split(",")[0]);
	}

	/**
	 * params storeIdx: the store's fit sessions, newest first, one session element each.
	 */
	private Element myFitSessions(String params) throws SQLException
	{
		Element root = new Element("sessions");
		try (SqlQuery sql = new SqlQuery(sParams.iconn, "SELECT M.MS_ID, M.MYFITSESSION_ID, TO_CHAR(M.TIME_CREATED, 'YYYY-MM-DD HH24:MI'),"
				+ " M.SREP_PERIDX, M.PERIDX, TRIM(R.FIRSTNAME || ' ' || R.SURNAME), TRIM(P.FIRSTNAME || ' ' || P.SURNAME)"
				+ " FROM MYFIT_SESSIONS M LEFT JOIN PERSON R ON R.PERIDX = M.SREP_PERIDX LEFT JOIN PERSON P ON P.PERIDX = M.PERIDX"
				+ " WHERE M.WIDX = ? ORDER BY M.TIME_CREATED DESC, M.MS_ID DESC", PosUtils.longVal(params)))
		{
			while (sql.next())
			{
				Element session = new Element("session");
				session.setAttribute("ms_id", sql.getString(1));
				session.setAttribute("myfitsession_id", StringUtils.nullToEmpty(sql.getString(2)));
				session.setAttribute("time_created", StringUtils.nullToEmpty(sql.getString(3)));
				session.setAttribute("sRepPeridx", String.valueOf(sql.getLong(4)));
				session.setAttribute("personIdx", String.valueOf(sql.getLong(5)));
				session.setAttribute("salesrep", StringUtils.nullToEmpty(sql.getString(6)));
				session.setAttribute("person", StringUtils.nullToEmpty(sql.getString(7)));
				root.addContent(session);
			}
		}
		return root;
	}

	/**
	 * The association groups, one child (rcidx, name) a group.
	 */
	private Element grandParents(String params) throws SQLException
	{
		try (SqlQuery sql = new SqlQuery(sParams.iconn, "SELECT RCIDX, NAME FROM ASSOC_GROUPS ORDER BY RCIDX"))
		{
			return assocReply("grandparents", sql, "rcidx", "name");
		}
	}

	private static final String ASSOC_COLUMNS = "A.ASCID, A.RPCIDX, A.NAME, A.CONTACTPERSON, A.ADDRESS1, A.ADDRESS2, A.CITY, A.POSTCODE";
	private static final String[] ASSOC_NAMES = { "ascId", "rpcidx", "name", "contactperson", "address1", "address2", "city", "postcode" };

	/**
	 * The associations of the person (params = peridx), each labelled with its group name.
	 */
	private Element assocsPer(String params) throws SQLException
	{
		String[] names = Arrays.copyOf(ASSOC_NAMES, ASSOC_NAMES.length + 1);
		names[ASSOC_NAMES.length] = "label";
		try (SqlQuery sql = new SqlQuery(sParams.iconn, "SELECT " + ASSOC_COLUMNS + ", G.NAME FROM PERSON_ASSOCS P"
				+ " JOIN ASSOCIATIONS A ON A.ASCID = P.ASCID JOIN ASSOC_GROUPS G ON G.RCIDX = A.RPCIDX"
				+ " WHERE P.PERIDX = ? ORDER BY A.NAME", PosUtils.longVal(params)))
		{
			return assocReply("assocs", sql, names);
		}
	}

	/**
	 * The associations of a group for a store (params = "rpcidx,storeIdx"); WIDX 0 serves every store.
	 */
	private Element assocs(String params) throws SQLException
	{
		String[] p = params.split(",");
		try (SqlQuery sql = new SqlQuery(sParams.iconn, "SELECT " + ASSOC_COLUMNS + " FROM ASSOCIATIONS A"
				+ " WHERE A.RPCIDX = ? AND A.WIDX IN (0, ?) ORDER BY A.NAME",
				PosUtils.longVal(p[0]), p.length > 1 ? PosUtils.longVal(p[1]) : 0L))
		{
			return assocReply("assocs", sql, ASSOC_NAMES);
		}
	}

	/**
	 * The associations of a comma list of ids, once each. An id 0 (a blank slot of a line) is
	 * answered by one blank association, so the reader keeps the slots in place.
	 */
	private Element assocsRef(String params) throws SQLException
	{
		Set<Long> ids = new LinkedHashSet<Long>();
		for (String id : params.split(","))
			if (id.trim().length() > 0)
				ids.add(PosUtils.longVal(id));
		if (ids.isEmpty())
			return new Element("assocs");
		Element reply;
		try (SqlQuery sql = new SqlQuery(sParams.iconn, "SELECT " + ASSOC_COLUMNS + " FROM ASSOCIATIONS A WHERE A.ASCID IN ("
				+ String.join(",", Collections.nCopies(ids.size(), "?")) + ")", ids.toArray()))
		{
			reply = assocReply("assocs", sql, ASSOC_NAMES);
		}
		if (ids.contains(0L))
			reply.addContent(new Element("row").addContent(new Element("ascId").setText("0")));
		return reply;
	}

	/**
	 * One child "row" a result row, holding one child element a column, named in column order.
	 */
	private static Element assocReply(String rootName, SqlQuery sql, String... names) throws SQLException
	{
		Element reply = new Element(rootName);
		while (sql.next())
		{
			Element row = new Element("row");
			for (int i = 0; i < names.length; i++)
				row.addContent(new Element(names[i]).setText(StringUtils.nullToEmpty(sql.getString(i + 1))));
			reply.addContent(row);
		}
		return reply;
	}
}
