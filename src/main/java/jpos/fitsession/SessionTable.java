/*
 * Shows FITSession rows in a single-selection table backed by SessionTableModel, which owns the
 * session lists, the column list and the filtering; most methods here just forward to it. The
 * constructor registers a column-model listener before adding the three default columns, so each
 * column the table adds gets the width rules of its SessionColumn. populateSessions loads sessions
 * from the online query "get_myfitsessions" for the current store and replaces the model's
 * contents. filter narrows the visible rows by a search string.
 */
package jpos.fitsession;

import java.awt.Window;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;

import jpos.PosDateFormatter;
import jpos.PosTable;
import jpos.SP;

import org.jdom.Element;

public class SessionTable extends PosTable {
	/**
	 * Cap on loaded sessions, used by populateSessions when it is called with limited true.
	 */
	public static final int MAX_SESSION_DISPLAYED = 20;

	private static final String pickToolip = SP.getRS("Check_All");

	private static final SessionColumn[] defaultColumns = {
		SessionColumn.TimeCreated, SessionColumn.custName, SessionColumn.memName };

	private SessionTableModel model;

	public SessionTable(Window parentWindow) {
		super(parentWindow, new SessionTableModel());

		// Kept as the concrete type so the wrappers below can reach the session and filter methods
		// that TableModel lacks.
		this.model = (SessionTableModel) getModel();
		getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Registered before createColumns so the default columns already pass through
		// configureColumn; columnAdded is the only callback that does any work.
		getColumnModel().addColumnModelListener(new TableColumnModelListener() {
			public void columnSelectionChanged(ListSelectionEvent e) {
			}

			public void columnRemoved(TableColumnModelEvent e) {
			}

			public void columnMoved(TableColumnModelEvent e) {
			}

			public void columnMarginChanged(ChangeEvent e) {
			}

			public void columnAdded(TableColumnModelEvent e) {
				configureColumn(e);
			}

			private void configureColumn(TableColumnModelEvent e) {
				// getToIndex is the new column's position, and the model's SessionColumn at that
				// index supplies its sizing; a null type leaves the column untouched.
				int index = e.getToIndex();
				SessionColumn col = model.getColumnType(index);
				if (col != null) {
					TableColumn tableCol = getColumnModel().getColumn(index);
					// A width of 0 or less keeps the table's default sizing. Example: width 120
					// and not resizable sets preferred, min and max all to 120, so the user cannot
					// drag the column.
					if (col.getWidth() > 0) {
						tableCol.setPreferredWidth(col.getWidth());
						if (!col.isResizable()) {
							tableCol.setMinWidth(col.getWidth());
							tableCol.setMaxWidth(col.getWidth());
							tableCol.setResizable(false);
						}
					}
				}
			}
		});

		createColumns();
	}

	private void createColumns() {
		for (SessionColumn col : defaultColumns)
			model.addColumn(col);
	}

	public void addColumn(SessionColumn column) {
		model.addColumn(column);
	}

	public void addSessions(List<FITSession> sessions, boolean overwrite) {
		model.addSessions(sessions, overwrite);
	}

	public void addSession(FITSession session) {
		model.addSession(session);
	}

	public FITSession getSession(int row) {
		return model.getSession(row);
	}

	public void addSelectionListener(ListSelectionListener listener) {
		getSelectionModel().addListSelectionListener(listener);
	}

	/**
	 * Returns false only when there is no online connection, leaving the model as it was. If the
	 * query yields no XML it still returns true without changing any rows. Any open cell edit is
	 * stopped before the rows are replaced.
	 */
	public boolean populateSessions(boolean limited) {
		int index = 0;
		if (isEditing())
			getCellEditor().stopCellEditing();

		// -1 means no limit. Example: 35 session elements with limited true keeps the first 20;
		// the loop still visits the other 15 but adds none.
		long maxSessions = limited ? MAX_SESSION_DISPLAYED : -1;

		if (SP.sParams.checkIConn()) {
			Element result = SP.sParams.OnlineQueryProvider.getOnlineQuery("get_myfitsessions",
					Long.toString(SP.sParams.getStoreIdx())).getXML();
			if (result != null) {
				List<FITSession> sessions = new ArrayList<FITSession>();
				PosDateFormatter formatter = new PosDateFormatter(null, DateFormat.SHORT, DateFormat.SHORT, 2);
				@SuppressWarnings("unchecked")
				List<Element> sessionElements = result.getChildren();
				for (Element session : sessionElements) {
					if (maxSessions == -1 || index < maxSessions) {
						sessions.add(new FITSession(session, formatter));
						index++;
					}
				}
				// Overwrite replaces every session, and the model's rebuild also drops any active
				// filter.
				model.addSessions(sessions, true);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * getSelectedRow is -1 when nothing is selected, which the model maps to null.
	 */
	public FITSession getSelectedSession() {
		return model.getSession(getSelectedRow());
	}

	public void filter(String searchString) {
		model.filter(searchString);
		selectFirstRow();
	}

	/**
	 * Stops any open cell edit before the model drops the session and rebuilds its visible rows.
	 */
	public void removeSession(FITSession session) {
		model.getSessionRow(session);
		if (isEditing())
			getCellEditor().stopCellEditing();
		model.removeSession(session);
	}

}
