/*
 * Wraps an AssociationTableModel in a single-selection table whose column widths come from each
 * AssociationColumn, and loads rows with an online "getAssocs" query. Callers add or remove
 * columns and rows through the table, and every call is passed to the model. The model owns the
 * rows and the filtering, so row indexes from the table always refer to the currently filtered
 * rows.
 */
package jpos.associations;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import jpos.PosTable;
import jpos.SP;

import org.jdom.Element;

public class AssociationTable extends PosTable {   
	public static final int MAX_ASSOCIATIONS_DISPLAYED = 20;
	private static final String pickToolip = SP.getRS("Check_All");

    private static final AssociationColumn[] defaultColumns = new AssociationColumn[] {
    	AssociationColumn.name, AssociationColumn.contactPerson, AssociationColumn.address1, AssociationColumn.address2, AssociationColumn.city, AssociationColumn.postcode
    };
    
    private AssociationTableModel model; 
   
	public AssociationTable(Window parentWindow) {
		super(parentWindow, new AssociationTableModel()); 
		// The model passed to super is read back and cast so that later calls can use the
		// association-specific methods without casting again.
		this.model = (AssociationTableModel) this.getModel(); 

        // Selection Model
        ListSelectionModel selectionModel = getSelectionModel();
        selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // Column Model
        TableColumnModel colModel = getColumnModel();
        // This listener is registered before createColumns runs, so the default columns also pass
        // through configureColumn. Columns added later through addColumn get the same treatment.
        colModel.addColumnModelListener(new TableColumnModelListener() {
			public void columnAdded(TableColumnModelEvent e) { configureColumn(e); }
			public void columnRemoved(TableColumnModelEvent e) { }
			public void columnMoved(TableColumnModelEvent e) { }
			public void columnMarginChanged(ChangeEvent e) { }
			public void columnSelectionChanged(ListSelectionEvent e) { }
			
			// automatically setup the column widths
			private void configureColumn(TableColumnModelEvent e) {
				
				// The new column's position is used to look up its AssociationColumn in the model,
				// which works because the model keeps columns in the order they were added.
				int index = e.getToIndex(); 
				AssociationColumn col = model.getColumnType(index); 
				
				// A null type means the index is outside the model's column list, and then the
				// column keeps Swing's default width.
				if (col == null) return; 
				
				TableColumn tableCol = getColumnModel().getColumn(index);				
				if (col.getWidth() > 0) {
					
					tableCol.setPreferredWidth(col.getWidth());					
					if (!col.isResizable()) {
						
						// For a non-resizable column, setting the minimum and maximum to the same
						// value fixes its width. For example, a width of 80 pins the column at
						// exactly 80 pixels.
						tableCol.setMinWidth(col.getWidth());
						tableCol.setMaxWidth(col.getWidth());
						tableCol.setResizable(false);
					}
				}
			}
		});
        createColumns();
	}
	
	private void createColumns() {
		for(AssociationColumn col : defaultColumns) {
			model.addColumn(col);
		}
	}
		
	public void addColumn(AssociationColumn column) {
		model.addColumn(column);
	}
	
	public void addAssociations(List<Association> associations, boolean overwrite) {
		model.addAssociations(associations, overwrite);
	}
	
	public void addAssociation(Association association) {
		model.addAssociation(association);
	}
	
	public Association getAssociation(int row) {
		return model.getAssociation(row); 
	}
	
	public void addSelectionListener(ListSelectionListener listener) {
		this.getSelectionModel().addListSelectionListener(listener); 
	}
	
	public boolean populateAssociations(boolean limited, long rpcidx) {
		int index = 0;
		// Any open edit is stopped first so that no editor stays attached to a row that the reload
		// replaces.
		if (isEditing()) getCellEditor().stopCellEditing();
		
		long maxAssociations = (limited) ? MAX_ASSOCIATIONS_DISPLAYED : -1; 
		
		// Try to fetch association data. 
		if (SP.sParams.checkIConn())
		{

			// The query argument joins the parent index and the store index with a comma. For
			// example, rpcidx 12 and store 3 give "12,3".
			Element result = SP.sParams.OnlineQueryProvider.getOnlineQuery("getAssocs", Long.toString(rpcidx) + "," + Long.toString(SP.sParams.getStoreIdx())).getXML();
			
			if (result != null) {
				List<Association> associations = new ArrayList<Association>();
				List<?> associationElements = result.getChildren();		
				for (Object association : associationElements) {
					//we have an association, add it.
						associations.add(new Association((Element) association));
					index++;
				}
				// Passing overwrite as true replaces every earlier row instead of appending to it.
				model.addAssociations(associations, true);
			}
			
			// A true return only means the connection check passed. A null result leaves the rows
			// unchanged and still returns true.
			return true;
		}
		else {
			return false;
		}
		
	}
    
	public Association getSelectedAssociation() {
		// When no row is selected, getSelectedRow gives -1 and the model returns null.
		return this.model.getAssociation(this.getSelectedRow());
	}

	public void filter(String searchString) {
		model.filter(searchString); 
		this.selectFirstRow();
	}
	
	public void removeAssociations(Association association) { 
		
		model.getAssociationRow(association); 
		// Any open edit is stopped before the row goes away, so the editor does not keep pointing
		// at a deleted row.
		if (isEditing()) getCellEditor().stopCellEditing();
		model.removeAssociation(association); 
	}
	
	
}
