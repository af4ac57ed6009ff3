package jpos;

import java.sql.Connection;
import java.sql.SQLException;

import jpos.voucher.VoucherGatewayManager;

import org.jdom.Element;

/**
 * Builds reply elements from the store database, for use when the head office is not reached.
 */
public class XMLLocal
{
	private static final String[] PERSON_FIELDS = { "PERIDX", "WIDX", "CUSTIDX", "FIRSTNAME", "SURNAME", "EMAIL", "PHONE", "STATE" };

	/**
	 * The element of this type and key: a person by its PERIDX ("person"), a transaction by its
	 * VHIDX ("trans") or by its docket number ("docket"); null when the database fails.
	 */
	public static Element getElement(Connection conn, String type, String key)
	{
		try
		{
			if (type.equals("person"))
				return person(conn, key);
			if (type.equals("trans") || type.equals("docket"))
				return trans(conn, type.equals("trans") ? "H.VHIDX" : "H.DOCKET_NUMBER", key);
		}
		catch (SQLException e)
		{
			PosUtils.logError(e);
			return null;
		}
		throw new IllegalArgumentException("Unknown element type " + type);
	}

	/**
	 * The person of this id, its fields as lower-case attributes (peridx, widx, custidx, ...); an empty
	 * person element when there is none. The head-office "person" query gives the same element.
	 */
	static Element person(Connection conn, String peridx) throws SQLException
	{
		Element person = new Element("person");
		try (SqlQuery sql = new SqlQuery(conn, "SELECT " + String.join(", ", PERSON_FIELDS) + " FROM PERSON WHERE PERIDX = ?",
				PosUtils.longVal(peridx)))
		{
			if (sql.next())
				for (String field : PERSON_FIELDS)
					if (sql.getString(field) != null)
						person.setAttribute(field.toLowerCase(), sql.getString(field));
		}
		return person;
	}

	/**
	 * The transaction as StyleTable.populate reads it: root "trans" with the header as attributes
	 * (docket_number only once it is complete, so a held sale's lines stay new), a "styles"
	 * element (@vhidx) holding each product line ("style", text = qty, its notes as "note"
	 * children) followed by its discount
	 * lines ("discount", text = percent), and a "payments" element with a "tender" a tender
	 * (@payment_typeidx, text = amount). The newest match of the column counts.
	 */
	static Element trans(Connection conn, String column, String key) throws SQLException
	{
		Element trans = new Element("trans");
		try (SqlQuery sql = new SqlQuery(conn, "SELECT H.VHIDX, H.TR_TYPE, H.COMPLETE, H.DOCKET_NUMBER, H.TRANS_NUMBER, H.WIDX, "
				+ "H.PERIDX, H.CUSTIDX, H.SALESREP_PERIDX, H.TRANS_DATE, H.NET, H.CUST_ORDER_NUM, H.MYFIT_SESSION_ID, H.SELF_FIT FROM RET_TRANH H WHERE " + column + " = ? "
				+ "ORDER BY H.VHIDX DESC", key))
		{
			if (!sql.next())
				return null;
			String[] names = { "vhidx", "tr_type", "complete", "docket_number", "trans_number", "widx", "peridx", "custidx",
					"srepidx", "trans_date", "net", "cust_order_num", "myfit_session_id", "self_fit" };
			for (int i = 0; i < names.length; i++)
				if (sql.getString(i + 1) != null && (i != 3 || sql.getInt("COMPLETE") == 1))
					trans.setAttribute(names[i], sql.getString(i + 1));
		}
		Element styles = new Element("styles").setAttribute("vhidx", trans.getAttributeValue("vhidx"));
		trans.addContent(styles);
		try (SqlQuery sql = new SqlQuery(conn, "SELECT * FROM RET_TRAND WHERE VHIDX = ? AND \"ACTIVE\" = 1 ORDER BY SEQUENCE_NUMBER",
				trans.getAttributeValue("vhidx")))
		{
			while (sql.next())
			{
				int type = sql.getInt("LINE_TYPE");
				Element line;
				if (type == 6 || type == 7)
				{
					line = new Element("discount").setText(sql.getString("DISCOUNT_PER"));
					if (type == 7)
						line.setAttribute("loyalty", "true");
					set(line, sql, "reasonidx", "DISCOUNT_REASIDX");
					set(line, sql, "line_code", "LINE_CODE");
					set(line, sql, "orig_vshidx", "ORIG_VSHIDX");
					set(line, sql, "override_srepidx", "OVERRIDE_SREPIDX");
					set(line, sql, "descrip2", "DESCRIP2");
					set(line, sql, "coupon_idx", "COUPON_IDX");
					set(line, sql, "promo_v", "PROMO_V");
					set(line, sql, "old_held_value", "OLD_HELD_VALUE");
				}
				else
				{
					line = new Element("style").setText(sql.getString("QTY"));
					set(line, sql, "skuidx", "SKUIDX");
					set(line, sql, "price", "PRICE");
					set(line, sql, "orig_price", "ORIG_PRICE");
					set(line, sql, "taxper", "TAX_PER");
					set(line, sql, "ext_taxrate", "TAX_PER");
					set(line, sql, "tax_donotrefresh_flag", "TAX_DONOTREFRESH");
					set(line, sql, "cost", "COST");
					set(line, sql, "srepidx", "SALESREP_PERIDX");
					set(line, sql, "ret_reasidx", "REASON_RCIDX");
					set(line, sql, "gvnum", "GVNUM");
					if (sql.getString("GVNUM") != null && VoucherGatewayManager.getInstance().isValidGatewayVoucher(sql.getString("GVNUM")))
						line.setAttribute("voucher_gateway_idx", VoucherGatewayManager.getInstance().getGatewayIdx());
					set(line, sql, "assocs", "ASSOC_IDS");
					set(line, sql, "descrip2", "DESCRIP2");
					set(line, sql, "orig_vshidx", "ORIG_VSHIDX");
					set(line, sql, "packed", "PACKED_QTY");
					set(line, sql, "taken", "TAKEN_QTY");
					if (sql.getTimestamp("GV_EXPIRY") != null)
						line.setAttribute("expiry_date", sql.getTimestamp("GV_EXPIRY").toString());
					for (Element note : Note.getNotes(sql.getLong("VSHIDX"), "LINE", conn))
						line.addContent(note);
				}
				set(line, sql, "vshidx", "VSHIDX");
				set(line, sql, "descrip1", "DESCRIP1");
				set(line, sql, "promoidx", "PROMOIDX");
				styles.addContent(line);
			}
		}
		Element payments = new Element("payments");
		trans.addContent(payments);
		try (SqlQuery sql = new SqlQuery(conn, "SELECT PAYMENT_TYPEIDX, AMOUNT FROM RET_TRANP WHERE VHIDX = ? ORDER BY VPIDX",
				trans.getAttributeValue("vhidx")))
		{
			while (sql.next())
				payments.addContent(new Element("tender").setAttribute("payment_typeidx", sql.getString(1)).setText(sql.getString(2)));
		}
		return trans;
	}

	/** Sets the attribute from the column when the column is not null. */
	private static void set(Element el, SqlQuery sql, String name, String column) throws SQLException
	{
		if (sql.getString(column) != null)
			el.setAttribute(name, sql.getString(column));
	}
}
