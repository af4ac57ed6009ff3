/*
 * Table model for FITSession rows: allSessions keeps every loaded session, and visibleSessions
 * holds the rows currently shown, each wrapped with a pick flag that starts false. Columns are
 * SessionColumn values that supply both the header text and the cell values. Any add or remove
 * rebuilds the visible rows from all sessions, which drops an active filter. filter narrows the
 * rows by a search string and reuses the previous result when the new string extends the old one.
 */
package jpos.fitsession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import jpos.StringUtils;

public class SessionTableModel extends AbstractTableModel {

	/**
	 * Row order of the table; the row indexes passed to getValueAt and getSession are positions in
	 * this list.
	 */
	List<SessionPickPair> visibleSessions = new ArrayList<SessionPickPair>();
	List<FITSession> allSessions = new ArrayList<FITSession>();
	List<SessionColumn> columns = new ArrayList<SessionColumn>();

	@Override
	public int getRowCount() {
		return visibleSessions.size();
	}

	@Override
	public int getColumnCount() {
		return columns.size();
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return Object.class;
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return false;
	}

	@Override
	public Object getValueAt(int row, int col) {
		// Out-of-range rows, unknown columns and null sessions all render as an empty string
		// rather than throwing.
		if (row >= visibleSessions.size() || row < 0)
			return "";

		SessionColumn column = getColumnType(col);
		if (column == null)
			return "";

		FITSession session = visibleSessions.get(row).getKey();

		if (session == null)
			return "";
		else
			return column.getValue(session);
	}

	@Override
	public String getColumnName(int col) {
		SessionColumn column = getColumnType(col);

		return column != null ? column.getName() : "";
	}

	public SessionColumn getColumnType(int col) {
		if (col >= columns.size() || col < 0)
			return null;

		return columns.get(col);
	}

	public void addSession(FITSession session) {
		allSessions.add(session);
		resetFilter();
	}

	public void removeSession(FITSession session) {
		allSessions.remove(session);
		visibleSessions.remove(session);
		resetFilter();
	}

	public void addSessions(List<FITSession> sessions, boolean overwrite) {
		if (overwrite) {
			allSessions = new ArrayList<FITSession>(sessions);
		} else {
			allSessions.addAll(sessions);
		}
		resetFilter();
	}

	public void addColumn(SessionColumn column) {
		columns.add(column);
		// Signals a structure change so the table rebuilds its columns and headers from the new
		// list.
		fireTableStructureChanged();
	}

	public FITSession getSession(int row) {
		if (row >= visibleSessions.size() || row < 0)
			return null;

		return visibleSessions.get(row).getKey();
	}

	/**
	 * Matches by identity (==), not equals. Returns -1 when the session is filtered out or absent.
	 */
	public int getSessionRow(FITSession session) {
		for (int i = 0; i < visibleSessions.size(); i++) {
			SessionPickPair sessionPick = visibleSessions.get(i);
			if (sessionPick.getKey() == session) {
				return i;
			}
		}
		return -1;
	}

	private static class SessionPickPair implements Map.Entry<FITSession, Boolean> {
		FITSession session;
		boolean pick;

		@Override
		public FITSession getKey() {
			return session;
		}

		@Override
		public Boolean getValue() {
			return pick;
		}

		/**
		 * Returns true only when the flag actually changed, and false when it already held that
		 * value.
		 */
		@Override
		public Boolean setValue(Boolean value) {
			if (pick == value)
				return false;

			pick = value;
			return true;
		}

		public SessionPickPair(FITSession session) {
			this.session = session;
			this.pick = false;
		}
	}

	/**
	 * Also clears previousFilter so the next filter call searches all sessions again instead of
	 * narrowing stale rows. Every rebuilt pair starts unpicked.
	 */
	private void resetFilter() {
		previousFilter = "";
		visibleSessions.clear();
		for (FITSession session : allSessions) {
			visibleSessions.add(new SessionPickPair(session));
		}
		fireTableDataChanged();
	}

	String previousFilter = "";

	public void filter(String searchString) {
		// Null becomes empty, and the term is trimmed and upper-cased, so " jo " and "JO" filter
		// the same way.
		searchString = StringUtils.nullToEmpty(searchString).trim().toUpperCase();

		if (searchString.isEmpty()) {
			resetFilter();
		} else {
			// Narrowing is taken only when the new string contains the previous one, since the
			// visible rows already passed that term. Example: previous "JOHN" and new "JOHN SM"
			// starts with it, so only the last word "SM" is tested against the visible rows.
			// Previous "SMITH" and new "JOHN SMITH" contains it but does not start with it, so the
			// whole string is tested on the visible rows. Any other change searches allSessions
			// afresh.
			if (!previousFilter.isEmpty() && searchString.contains(previousFilter)) {
				if (searchString.startsWith(previousFilter)) {
					String[] words = searchString.split("\\s+");
					if (words.length > 0) {
						String newestWord = words[words.length - 1];
						applyFilter(newestWord, true);
					}
				} else {
					applyFilter(searchString, true);
				}
			} else {
				applyFilter(searchString, false);
			}
		}

		previousFilter = searchString;
	}

	private void applyFilter(String searchString, boolean onExistingFilter) {
		if (onExistingFilter) {
			// Removing through the iterator avoids a ConcurrentModificationException while the
			// list is being walked.
			Iterator<SessionPickPair> iterator = visibleSessions.iterator();
			while (iterator.hasNext()) {
				SessionPickPair sessionPick = iterator.next();
				if (!sessionPick.getKey().search(searchString)) {
					iterator.remove();
				}
			}
		} else {
			// Starts over from allSessions and creates fresh, unpicked pairs for the matching
			// sessions.
			visibleSessions.clear();
			for (FITSession session : allSessions) {
				if (session.search(searchString)) {
					visibleSessions.add(new SessionPickPair(session));
				}
			}
		}
		fireTableDataChanged();
	}

}
