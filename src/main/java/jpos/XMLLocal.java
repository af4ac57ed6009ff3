package jpos;

import java.sql.Connection;
import java.sql.SQLException;

import org.jdom.Element;

/**
 * Builds reply elements from the store database, for use when the head office is not reached.
 */
public class XMLLocal
{
	public static Element getElement(java.sql.Connection conn, String type, String key)
	{
		if (type.equals("corder"))
		{
			try
			{
				return corder(conn, key);
			}
			catch (SQLException e)
			{
				PosUtils.logError(e);
				return null;
			}
		}
		throw new UnsupportedOperationException("not yet");
	}

	/**
	 * The customer order of this 714 header as StyleTable.populate reads it: root "trans" with the
	 * header as attributes, then for each of its transactions (the 714 and the 715s with its
	 * TRANS_NUMBER, oldest first) a "subtrans", a "styles" element holding its product lines
	 * ("style", text = qty, @packed, @taken, @orig_vshidx of an adjusted line) and discount lines,
	 * and a "payments" element with a "tender" a tender; null when there is no such order.
	 */
	static Element corder(Connection conn, String vhidx) throws SQLException
	{
		Element root = null;
		try (SqlQuery h = new SqlQuery(conn, "SELECT X.VHIDX, X.TR_TYPE, X.COMPLETE, X.DOCKET_NUMBER, X.TRANS_NUMBER, X.WIDX, "
				+ "X.PERIDX, X.CUSTIDX, X.SALESREP_PERIDX, X.NET FROM RET_TRANH H, RET_TRANH X WHERE H.VHIDX = ? AND H.TR_TYPE = 714 "
				+ "AND X.TRANS_NUMBER = H.TRANS_NUMBER AND X.TR_TYPE IN (714, 715) AND X.VHIDX >= H.VHIDX ORDER BY X.VHIDX",
				PosUtils.longVal(vhidx)))
		{
			String[] names = { "vhidx", "tr_type", "complete", "docket_number", "trans_number", "widx", "peridx", "custidx",
					"srepidx", "net" };
			while (h.next())
			{
				if (root == null)
				{
					root = new Element("trans");
					for (int i = 0; i < names.length; i++)
						if (h.getString(i + 1) != null)
							root.setAttribute(names[i], h.getString(i + 1));
				}
				root.addContent(new Element("subtrans").setAttribute("vhidx", h.getString(1)).setAttribute("tr_type", h.getString(2)));
				root.addContent(lines(conn, h.getString(1)));
				Element payments = new Element("payments");
				try (SqlQuery p = new SqlQuery(conn, "SELECT PAYMENT_TYPEIDX, AMOUNT FROM RET_TRANP WHERE VHIDX = ? ORDER BY VPIDX",
						h.getLong(1)))
				{
					while (p.next())
						payments.addContent(new Element("tender").setAttribute("payment_typeidx", p.getString(1)).setText(p.getString(2)));
				}
				root.addContent(payments);
			}
		}
		return root;
	}

	private static Element lines(Connection conn, String vhidx) throws SQLException
	{
		Element styles = new Element("styles").setAttribute("vhidx", vhidx);
		try (SqlQuery d = new SqlQuery(conn, "SELECT * FROM RET_TRAND WHERE VHIDX = ? AND \"ACTIVE\" = 1 ORDER BY SEQUENCE_NUMBER",
				PosUtils.longVal(vhidx)))
		{
			while (d.next())
			{
				boolean disc = d.getInt("LINE_TYPE") >= 6;
				Element line = new Element(disc ? "discount" : "style").setText(d.getString(disc ? "DISCOUNT_PER" : "QTY"));
				String[][] attrs = disc
						? new String[][] { { "reasonidx", "DISCOUNT_REASIDX" }, { "line_code", "LINE_CODE" }, { "promoidx", "PROMOIDX" } }
						: new String[][] { { "skuidx", "SKUIDX" }, { "price", "PRICE" }, { "taxper", "TAX_PER" }, { "descrip1", "DESCRIP1" },
								{ "descrip2", "DESCRIP2" }, { "packed", "PACKED_QTY" }, { "taken", "TAKEN_QTY" }, { "srepidx", "SALESREP_PERIDX" } };
				for (String[] a : attrs)
					if (d.getString(a[1]) != null)
						line.setAttribute(a[0], d.getString(a[1]));
				line.setAttribute("vshidx", d.getString("VSHIDX"));
				if (d.getString("ORIG_VSHIDX") != null)
					line.setAttribute("orig_vshidx", d.getString("ORIG_VSHIDX"));
				if (d.getInt("LINE_TYPE") == 7)
					line.setAttribute("loyalty", "true");
				styles.addContent(line);
			}
		}
		return styles;
	}
}
