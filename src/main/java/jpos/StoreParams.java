package jpos;

import java.awt.Cursor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import jpos.basscom.cache.SearchCache;
import jpos.cachesearches.CacheSearchProvider;
import jpos.SystemSettings.SystemSetting;

import org.jdom.Element;

import ReceiptPrinter.DocketConnection;

/**
 * Store and till configuration: the settings file, the store and head-office connections, the
 * STOREPARAMS row of this store and the texts of the program.
 */
public class StoreParams
{
	public static ResourceBundle res = ResourceBundle.getBundle("jpos/Res");
	public static String VERSION = "1.0";
	public static Format qtyFormat = new DecimalFormat("#,##0.##");
	public static Format extendedTaxFormat = new DecimalFormat("#,##0.0000");
	public static String invalidBarcode = res.getString("invalidBarcode");
	public static String totalText = res.getString("totalText");
	public static String refundreasmsg = res.getString("refundreasmsg");
	public static String LOYALTY_MSG = res.getString("LOYALTY_MSG");
	public static String COUPON_MSG = res.getString("COUPON_MSG");
	public static String PROMO_MSG = res.getString("PROMO_MSG");
	public static String DISC_MSG = res.getString("DISC_MSG");
	public static Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	public static Cursor normalCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	private static Properties settings = new Properties();

	public Connection conn;
	public Connection iconn;
	public jpos.OnlineQueryProvider OnlineQueryProvider;
	public Element root;
	public SearchCache cacher;
	public CacheSearchProvider CacheSearchProvider;
	public boolean misMatchVersion = false;
	public Store store;
	public String tillnum;
	public String imagepath;
	public NumberFormat currFormat = NumberFormat.getNumberInstance();
	public Currency storeCurrency;
	public boolean useDisplayDevice;
	public DisplayDevice displayDevice;
	public Collection<String> defaultSkus = new Vector<String>();

	public boolean bUsingExtendedTax, bUsingTaxLookup, bUsingSOHInStockReceipts, bUsingSOHInCustOrders;
	public boolean bAllowSalesRepByLine, bAllowAssociationByLine, bUsingLaybys, bUsingSpecialOrders, bMyFit, kitOrderEntry;
	public boolean bApplyFTDRestrictions, bShipFromCurrentStore, bAccountPayRefs;
	public int promptForPerson;
	public String sWhseRefSecWhereRETAIL = "";
	public long lbAdminFeeSku, lbCancFeeSku, specOrdAdminFeeSku, specOrdCancFeeSku, freightSku;
	private long storeIdx;

	/**
	 * Reads the settings file, opens the store and head-office connections and loads this store's
	 * STOREPARAMS row.
	 */
	public StoreParams(String settingsFile) throws Exception
	{
		try (InputStream in = new FileInputStream(settingsFile))
		{
			settings.load(in);
		}
		tillnum = getSetting("till.no", "1");
		imagepath = getSetting("image.path", "images/");
		conn = createNewConnection();
		iconn = DriverManager.getConnection(getSetting("ho.url", getSetting("db.url", "")),
				getSetting("db.user", ""), getSetting("db.password", ""));
		OnlineQueryProvider = new jpos.OnlineQueryProvider(this);
		cacher = new SearchCache(conn);
		CacheSearchProvider = new CacheSearchProvider();
		currFormat.setMinimumFractionDigits(2);
		currFormat.setMaximumFractionDigits(2);
		storeCurrency = new Currency(currFormat);
		String storeNo = getSetting("store.no", "");
		try (SqlQuery sql = new SqlQuery(conn, "SELECT W.WIDX, W.NAME, W.CODE, W.TRADE_NAME, S.* FROM STOREPARAMS S, WHSE W "
				+ "WHERE W.STORENO = S.STORENO AND S.STORENO = ?", storeNo))
		{
			if (!sql.next())
				throw new SQLException("No STOREPARAMS row for store " + storeNo);
			storeIdx = sql.getLong("WIDX");
			store = new Store(sql.getString("NAME"), sql.getString("CODE"), storeNo, storeIdx, sql.getString("TRADE_NAME"), 0);
			bUsingTaxLookup = sql.getBoolean("USING_TAX_LOOKUP");
			bAllowSalesRepByLine = sql.getBoolean("SALESREP_BY_LINE");
			bAllowAssociationByLine = sql.getBoolean("ASSOC_BY_LINE");
			bUsingLaybys = sql.getBoolean("USING_LAYBYS");
			bUsingSpecialOrders = sql.getBoolean("USING_SPECIAL_ORDERS");
			bMyFit = sql.getBoolean("MYFIT");
			kitOrderEntry = sql.getBoolean("KIT_ORDER_ENTRY");
			bApplyFTDRestrictions = sql.getBoolean("APPLY_FTD_RESTRICTIONS");
			bAccountPayRefs = sql.getBoolean("ACCOUNT_PAY_REFS");
			promptForPerson = sql.getInt("PROMPT_FOR_PERSON");
			useDisplayDevice = sql.getBoolean("USE_DISPLAY_DEVICE");
			lbAdminFeeSku = sql.getLong("LB_ADMIN_FEE_SKU");
			lbCancFeeSku = sql.getLong("LB_CANC_FEE_SKU");
			specOrdAdminFeeSku = sql.getLong("SO_ADMIN_FEE_SKU");
			specOrdCancFeeSku = sql.getLong("SO_CANC_FEE_SKU");
			freightSku = sql.getLong("FREIGHT_SKU");
		}
		SystemSettings systemSettings = SystemSettings.getInstance();
		bUsingExtendedTax = systemSettings.getBoolean(SystemSetting.USE_EXTENDED_TAX);
		bUsingSOHInCustOrders = systemSettings.getBoolean(SystemSetting.SHOW_SOH_IN_CUST_ORDERS);
		bUsingSOHInStockReceipts = systemSettings.getBoolean(SystemSetting.SHOW_SOH_IN_STOCK_RECEIPTS);
		bShipFromCurrentStore = systemSettings.getBoolean(SystemSetting.SHIP_FROM_STORE);
		for (String sku : systemSettings.getText(SystemSetting.DEFAULT_SKUS).split(","))
			if (!sku.trim().isEmpty())
				defaultSkus.add(sku.trim());
		if (useDisplayDevice)
			displayDevice = new DisplayDevice(getSetting("display.log", "logs/display.log"));
	}

	/**
	 * A value of the settings file; stand-ins read their settings here.
	 */
	public static String getSetting(String key, String dflt)
	{
		return settings.getProperty(key, dflt);
	}

	public static Connection createNewConnection() throws Exception
	{
		return DriverManager.getConnection(getSetting("db.url", ""), getSetting("db.user", ""), getSetting("db.password", ""));
	}

	public boolean checkIConn()
	{
		try
		{
			return iconn != null && iconn.isValid(5);
		}
		catch (SQLException e)
		{
			return false;
		}
	}

	public Statement getStmt() throws SQLException
	{
		return conn.createStatement();
	}

	public long nextVal(String seq) throws SQLException
	{
		return seqVal(seq + ".NEXTVAL");
	}

	public long currVal(String seq) throws SQLException
	{
		return seqVal(seq + ".CURRVAL");
	}

	private long seqVal(String expr) throws SQLException
	{
		try (SqlQuery sql = new SqlQuery(conn, "SELECT " + expr + " FROM DUAL"))
		{
			sql.next();
			return sql.getLong(1);
		}
	}

	public long getStoreIdx()
	{
		return storeIdx;
	}

	/**
	 * Currency rounding to the cent, halves away from zero.
	 */
	public double rnd(double value)
	{
		return new java.math.BigDecimal(Double.toString(value)).setScale(2, java.math.RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Bankers' rounding to the cent.
	 */
	public double rndEven(double value)
	{
		return new java.math.BigDecimal(Double.toString(value)).setScale(2, java.math.RoundingMode.HALF_EVEN).doubleValue();
	}

	/**
	 * The receipt printer: the stand-in prints to the receipt folder of the settings file.
	 */
	public DocketConnection getDocketConnection()
	{
		return new DocketConnection(getSetting("receipt.dir", "receipts/"));
	}

	/**
	 * The store's email rule (SYSPARAM EMAIL_VALIDATION_FORMULA).
	 */
	public EmailValidator getEmailValidator()
	{
		return new EmailValidator(SystemSettings.getInstance().getText(SystemSetting.EMAIL_VALIDATION_FORMULA));
	}

	public boolean isLaybyFeeSku(long skuidx)
	{
		return skuidx != 0 && (skuidx == lbAdminFeeSku || skuidx == lbCancFeeSku);
	}

	/**
	 * The smallest sale that may be put on layby.
	 */
	public double getMinLbSale()
	{
		return storeParam("LB_MIN_SALE");
	}

	/**
	 * The admin fee of a new layby of this value: a fixed amount plus a percent of it.
	 */
	public double getLBAdminFee(double due)
	{
		return fee("LB_ADMIN_FEE", due);
	}

	/**
	 * The fee kept when a layby of this value (without its admin fee) is cancelled.
	 */
	public double getLBCancFee(double due)
	{
		return fee("LB_CANC_FEE", due);
	}

	public double getSpecOrdAdminFee(double due)
	{
		return fee("SO_ADMIN_FEE", due);
	}

	public double getSpecOrdCancFee(double due)
	{
		return fee("SO_CANC_FEE", due);
	}

	/**
	 * The due date of a layby started today: LB_DUE_DAYS later; null when the store sets none.
	 */
	public java.util.Date getLDueDate(DateCalc dateCalc)
	{
		int days = (int) storeParam("LB_DUE_DAYS");
		return days > 0 ? dateCalc.daysFromToday(days) : null;
	}

	/**
	 * The fee of the column pair (amount and percent, column + "_PER") for the value, to the cent.
	 */
	private double fee(String column, double due)
	{
		return rnd(storeParam(column) + due * storeParam(column + "_PER") / 100);
	}

	/**
	 * A number of this store's STOREPARAMS row; 0 (logged) when it cannot be read.
	 */
	double storeParam(String column)
	{
		try (SqlQuery sql = new SqlQuery(conn, "SELECT " + column + " FROM STOREPARAMS WHERE STORENO = ?", store.getStoreNo()))
		{
			return sql.next() ? sql.getDouble(1) : 0;
		}
		catch (SQLException e)
		{
			PosUtils.logError(e);
			return 0;
		}
	}
}
