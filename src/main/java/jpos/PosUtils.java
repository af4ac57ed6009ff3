package jpos;

import java.awt.Window;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Statement;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;

import jpos.person.Country;
import jpos.pointspartner.PointsPartners;
import jpos.voucher.VoucherGatewayManager;

public class PosUtils
{
	/**
	 * Prints the error to System.out, which FrErrors sends to the log file and the database.
	 */
	public static void logError(Throwable e)
	{
		System.out.print(getStackTrace(e));
	}

	public static void logError(String msg)
	{
		System.out.println(msg);
	}

	public static String getStackTrace(Throwable e)
	{
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Centres the window on its owner, or on the screen when it has none.
	 */
	public static void centreWindow(Window window)
	{
		window.setLocationRelativeTo(window.getOwner());
	}

	public static String nextValSyntax(String seq)
	{
		return seq + ".NEXTVAL";
	}

	public static String StringToSqlString(String s)
	{
		return "'" + s.replace("\\", "\\\\").replace("'", "''") + "'";
	}

	public static void closeStatement(Statement stmt)
	{
		try
		{
			if (stmt != null)
				stmt.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads a number as the till shows it (grouping and decimal signs of the locale); 0 when it
	 * is not a number.
	 */
	public static double doubleValFormatted(String s)
	{
		if (s == null)
			return 0;
		ParsePosition pos = new ParsePosition(0);
		Number n = NumberFormat.getNumberInstance().parse(s.trim(), pos);
		return n == null ? 0 : n.doubleValue();
	}

	/**
	 * Reads a number as XML and the database write it; 0 when it is not a number.
	 */
	public static double doubleValInternal(String s)
	{
		try
		{
			return Double.parseDouble(s.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public static long longVal(String s)
	{
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (Exception e)
		{
			return (long) doubleValInternal(s);
		}
	}

	public static double scale(double value, int places)
	{
		return new BigDecimal(Double.toString(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}

	public static long getFreightSku()
	{
		return SP.sParams.freightSku;
	}

	/**
	 * False for the codes the sales screen handles itself: loyalty cards ("L..."), dockets ("D...")
	 * and transactions ("I...") as PaSales reads them, gateway vouchers and points partner cards. A
	 * quantity after a comma ("code,3") is left out.
	 */
	public static boolean isProductBarcode(String code)
	{
		String c = (code.indexOf(',') < 0 ? code : code.substring(0, code.indexOf(','))).trim();
		String first = c.isEmpty() ? "" : c.substring(0, 1).toUpperCase();
		if ((first.equals("L") && c.length() > 3) || (first.equals("D") && c.length() > 2) || (first.equals("I") && c.length() > 1))
			return false;
		return !VoucherGatewayManager.getInstance().isValidGatewayVoucher(c) && new PointsPartners().getPartnerFromBarcode(c) == null;
	}

	/**
	 * The earlier returns against the lines of the transaction of this store (WIDX) with this docket
	 * or transaction number: the return lines whose ORIG_VSHIDX is one of its lines, oldest first.
	 */
	public static ArrayList<LinkedReturn> getLinkedReturns(String widx, String transOrDocketNo)
	{
		return linkedReturns("H.WIDX = ? AND (H.DOCKET_NUMBER = ? OR H.TRANS_NUMBER = ?)", longVal(widx), transOrDocketNo,
				transOrDocketNo);
	}

	/**
	 * The earlier returns against the lines of the customer order with this number.
	 */
	public static ArrayList<LinkedReturn> getLinkedCustOrderReturns(String custOrderNo)
	{
		return linkedReturns("H.TR_TYPE IN (714, 715) AND H.TRANS_NUMBER = ?", custOrderNo);
	}

	private static ArrayList<LinkedReturn> linkedReturns(String where, Object... params)
	{
		ArrayList<LinkedReturn> returns = new ArrayList<LinkedReturn>();
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT D.SKUIDX, R.QTY, D.QTY, RH.TRANS_DATE, W.NAME "
				+ "FROM RET_TRANH H JOIN RET_TRAND D ON D.VHIDX = H.VHIDX JOIN RET_TRAND R ON R.ORIG_VSHIDX = D.VSHIDX "
				+ "JOIN RET_TRANH RH ON RH.VHIDX = R.VHIDX LEFT JOIN WHSE W ON W.WIDX = RH.WIDX "
				+ "WHERE D.LINE_TYPE = 1 AND R.LINE_TYPE = 1 AND R.QTY < 0 AND RH.COMPLETE = 1 AND " + where
				+ " ORDER BY RH.VHIDX", params))
		{
			while (sql.next())
				returns.add(new LinkedReturn(sql.getString(1), "", sql.getDouble(2), sql.getDouble(3), sql.getTimestamp(4),
						StringUtils.nullToEmpty(sql.getString(5))));
		}
		catch (java.sql.SQLException e)
		{
			logError(e);
		}
		return returns;
	}

	/**
	 * The country of this store (STOREPARAMS.COUNTRY); null when it cannot be read.
	 */
	public static Country getCountryOfOrigin()
	{
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT COUNTRY FROM STOREPARAMS WHERE STORENO = ?",
				SP.sParams.store.getStoreNo()))
		{
			if (sql.next())
				return new Country(sql.getString(1));
		}
		catch (java.sql.SQLException e)
		{
			logError(e);
		}
		return null;
	}
}
