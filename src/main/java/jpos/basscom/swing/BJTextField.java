package jpos.basscom.swing;

import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JTextField;

import jpos.DlgSearch;
import jpos.SqlQuery;
import jpos.basscom.cache.SearchCache;
import jpos.basscom.swing.event.BSearchListener;
import jpos.basscom.swing.event.BValidateListener;
import jpos.basscom.utils.Utils;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * A text field bound to a cached search. The search key (setSearchKey), or Enter after
 * searchWithEnter(true), calls actionSearch, which shows the search popup; when a row is picked
 * the BSearchListeners are told (searchDone). Shift with the search key tells them
 * actionShiftSearch. Enter otherwise calls actionValidate, which tells the BValidateListeners.
 * getidx/getidxStr/getDesc give the last picked row, idx -1 when none. The search goes through the
 * search cache's provider; a single match is taken without the popup unless
 * setShowSearchForOneResult(true), no match beeps.
 */
public class BJTextField extends JTextField
{
	private SearchCache searchCache;
	private Connection searchConn;
	private int searchId;
	private String searchCols;
	private String searchArg;
	private String searchWhere;
	/** The flag of HintTextField's setCache form. */
	protected boolean searchFlag;
	/** SQL expressions of the result columns not shown (TransactionSearchField). */
	protected String[] hiddenSearchCols;
	/** Sort direction of the results, e.g. "DESC" (TransactionSearchField). */
	protected String searchOrderBy;
	/** Added to the popup's title. */
	protected String titleExt;
	private boolean showForOneResult = false;
	private int searchKey = 0;
	private boolean enterSearches = false;
	private long idx = -1;
	private String desc = "";
	private Vector<BSearchListener> searchListeners = new Vector<BSearchListener>();
	private Vector<BValidateListener> validateListeners = new Vector<BValidateListener>();

	public BJTextField()
	{
		addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				if (searchKey != 0 && e.getKeyCode() == searchKey)
				{
					e.consume();
					if (e.isShiftDown())
					{
						for (BSearchListener l : new Vector<BSearchListener>(searchListeners))
							l.actionShiftSearch();
					}
					else
						actionSearch();
				}
				else if (e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					if (enterSearches)
					{
						e.consume();
						actionSearch();
					}
					else
						actionValidate();
				}
			}
		});
	}

	/**
	 * Binds the field to search searchId of the store database: colIds are the result columns,
	 * where the extra condition; arg is passed to the search as given.
	 */
	public void setCache(SearchCache cache, int searchId, String colIds, String arg, String where)
	{
		setCache(cache, null, searchId, colIds, arg, where);
	}

	/**
	 * As the other form, the search running on conn (the head-office connection).
	 */
	public void setCache(SearchCache cache, Connection conn, int searchId, String colIds, String arg, String where)
	{
		searchCache = cache;
		searchConn = conn;
		this.searchId = searchId;
		searchCols = colIds;
		searchArg = arg;
		searchWhere = where;
	}

	public void setSearchKey(int keyCode)
	{
		searchKey = keyCode;
	}

	public void searchWithEnter(boolean search)
	{
		enterSearches = search;
	}

	/**
	 * true shows the popup even when the search finds a single row.
	 */
	public void setShowSearchForOneResult(boolean show)
	{
		showForOneResult = show;
	}

	public void addBSearchListener(BSearchListener l)
	{
		searchListeners.add(l);
	}

	public void addBValidateListener(BValidateListener l)
	{
		validateListeners.add(l);
	}

	/**
	 * Searches for the field's text; a picked row ends in searchDone.
	 */
	public void actionSearch()
	{
		if (showSearchPopup(getText()))
			searchDone();
	}

	/**
	 * A row was picked: tells the BSearchListeners.
	 */
	protected void searchDone()
	{
		for (BSearchListener l : new Vector<BSearchListener>(searchListeners))
			l.actionSearch();
	}

	public void actionValidate()
	{
		for (BValidateListener l : new Vector<BValidateListener>(validateListeners))
			l.actionValidate();
	}

	public long getidx()
	{
		return idx;
	}

	public String getidxStr()
	{
		return String.valueOf(idx);
	}

	public String getDesc()
	{
		return desc;
	}

	/**
	 * Empties the field and forgets the picked row.
	 */
	public void clear()
	{
		setText("");
		idx = -1;
		desc = "";
	}

	/**
	 * Runs the search set by setCache for criteria and shows the results in a popup. When the user
	 * picks a row, sets idx, desc and the text of the field from it and returns true; false when
	 * nothing was picked.
	 */
	protected boolean showSearchPopup(String criteria)
	{
		StringBuffer reply = new StringBuffer();
		StringBuffer cookie = new StringBuffer();
		Element rows = null;
		String cols = searchCols;
		try
		{
			if (hiddenSearchCols != null)
				cols = visibleColumns();
		}
		catch (SQLException e)
		{
			Utils.logError(e);
		}
		// the search type names the definition, the columns and the extra condition (see CacheSearch)
		if (searchCache.search(searchConn, searchId + "|" + cols + "|" + searchWhere, criteria, reply, cookie) == 1
				&& reply.length() > 2)
		{
			try
			{
				rows = new SAXBuilder().build(new StringReader(reply.substring(2))).getRootElement();
			}
			catch (Exception e)
			{
				Utils.logError(e);
			}
		}
		if (rows == null)
		{
			Toolkit.getDefaultToolkit().beep();
			return false;
		}
		if ("DESC".equalsIgnoreCase(searchOrderBy))
		{
			// the search gives its rows in its own order: reversed, they come last first
			List<Object> reversed = new ArrayList<Object>(rows.getChildren("row"));
			Collections.reverse(reversed);
			rows.removeChildren("row");
			for (Object row : reversed)
				rows.addContent((Element) row);
		}
		List<?> found = rows.getChildren("row");
		int pick = 0;
		if (found.size() > 1 || showForOneResult)
		{
			String title = rows.getAttributeValue("title");
			if (titleExt != null && titleExt.length() > 0)
				title += " " + titleExt;
			pick = DlgSearch.showDialog(this, title, rows);
			if (pick < 0)
				return false;
		}
		Element row = (Element) found.get(pick);
		idx = Long.parseLong(row.getAttributeValue("idx"));
		desc = row.getAttributeValue("desc");
		setText(row.getAttributeValue("code"));
		return true;
	}

	/**
	 * The ids of the search's columns (those set, else its own) less those whose expression is
	 * among hiddenSearchCols.
	 */
	private String visibleColumns() throws SQLException
	{
		Connection conn = searchCache.getConnection();
		List<String> ids = new ArrayList<String>();
		if (searchCols.trim().isEmpty())
		{
			try (SqlQuery sql = new SqlQuery(conn, "SELECT COLIDX FROM SEARCH_COLS WHERE SEARCHIDX = ? ORDER BY COLIDX", searchId))
			{
				while (sql.next())
					ids.add(sql.getString(1));
			}
		}
		else
			ids.addAll(Arrays.asList(searchCols.split(",")));
		StringBuilder visible = new StringBuilder();
		for (String id : ids)
			try (SqlQuery sql = new SqlQuery(conn, "SELECT EXPR FROM SEARCH_COLS WHERE COLIDX = ?", Integer.valueOf(id.trim())))
			{
				if (sql.next() && !Arrays.asList(hiddenSearchCols).contains(sql.getString(1)))
					visible.append(visible.length() == 0 ? "" : ",").append(id.trim());
			}
		return visible.toString();
	}
}
