/*
 * Holds the full list of associations, a filtered view of that list wrapped in pick pairs, and the
 * list of column types shown by the table. Every change to the data rebuilds or trims the view and
 * then fires a table event. Search text is filtered step by step: when the new text extends the
 * last filter, only the rows still visible are searched again.
 */
package jpos.associations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import jpos.StringUtils;

public class AssociationTableModel extends AbstractTableModel {
			
	/**
	 * Only this list backs row indexes, so row numbers always refer to the filtered view and not
	 * to allAssociations.
	 */
	List<AssociationsPickPair> visibleAssociations = new ArrayList<AssociationsPickPair>();
	List<Association> allAssociations = new ArrayList<Association>();
    List<AssociationColumn> columns = new ArrayList<AssociationColumn>(); 
    /**
     * Holds the last normalized search text. It is empty after any reset.
     */
    String previousFilter = "";
    
    /**
     * Pairs an association with a pick flag that starts as false. Because resets and full
     * refilters create new pairs, those operations clear every pick flag.
     */
    private static class AssociationsPickPair implements Map.Entry<Association, Boolean>
    {
    	Association association;
    	boolean pick;
    	
		@Override
		public Association getKey() {
			return this.association;
		}

		@Override
		public Boolean getValue() {
			return this.pick;
		}

		@Override
		public Boolean setValue(Boolean value) {
			// Returns whether the flag changed, not its old value.
			if (this.pick == value) return false;			
			this.pick = value;
			return true;
		}
		
		public AssociationsPickPair(Association association) {
			this.association = association;
			this.pick = false; 
		}
    	
    }
	
	@Override public int getRowCount() { return this.visibleAssociations.size(); }
	@Override public int getColumnCount() { return this.columns.size(); }
	
	@Override
	public Class<?> getColumnClass(int col) {
		return Object.class;
	}
	
	@Override public boolean isCellEditable(int row, int col) {return false; }
	
	@Override
	public Object getValueAt(int row, int col) {
		
		// An index outside the visible rows gives an empty cell instead of an exception.
		if (row >= visibleAssociations.size() || row < 0) return "";
		
		// Get column
		AssociationColumn column = this.getColumnType(col);
		if (column == null) return "";
		
		// Get association
		Association association = this.visibleAssociations.get(row).getKey(); 
		if (association != null)
			return column.getValue(association);
		
		return "";
	}
	
	@Override 
	public String getColumnName(int col) {
		AssociationColumn column = this.getColumnType(col);
		
		return (column != null) ? column.getName() : ""; 
	}
	
	public AssociationColumn getColumnType(int col) {
		if (col >= this.columns.size() || col < 0) return null;
		
		return columns.get(col); 
	}
	
	public void addAssociation(Association association) {
		this.allAssociations.add(association); 
		this.resetFilter(); 
	}
	
	public void removeAssociation(Association association) {
		this.allAssociations.remove(association);
		this.visibleAssociations.remove(association);
		this.resetFilter(); 
	}
	
	public void addAssociations(List<Association> associations, boolean overwrite) {
		if (overwrite)
			this.allAssociations = new ArrayList<Association>(associations);
		else
			this.allAssociations.addAll(associations); 
		
		this.resetFilter();
	}
	
	public void addColumn(AssociationColumn column) {
		this.columns.add(column);
		// The structure change makes the table rebuild its columns, which triggers the
		// column-added handling in AssociationTable.
		this.fireTableStructureChanged();
	}
	
	public Association getAssociation(int row) {
		if (row >= visibleAssociations.size() || row < 0) return null;
		
		return visibleAssociations.get(row).getKey();
	}
	
	public int getAssociationRow(Association association) {
		for (int i = 0; i < this.visibleAssociations.size(); i++) {
			// Rows are matched by identity (==), not equals. A row that is filtered out gives -1.
			if (this.visibleAssociations.get(i).getKey() == association)
				return i; 
		}
		
		return -1; 
	}
	
	public AssociationTableModel() { }
	
	private void resetFilter() {
		
		this.previousFilter = "";
		this.visibleAssociations.clear(); 
		for (Association association : this.allAssociations) {
			this.visibleAssociations.add(new AssociationsPickPair(association)); 
		} 
		
		this.fireTableDataChanged(); 
	}
	
	// filter for the search box, filters the list based on the previous search
	public void filter(String searchString) {
		// Null becomes empty and the text is trimmed and upper-cased before any comparison, so "
		// smi " and "SMI" are handled the same way.
		searchString = StringUtils.nullToEmpty(searchString).trim().toUpperCase(); 
		
		if (searchString.isEmpty()) {
			resetFilter();
		} else if (this.previousFilter.isEmpty() || !searchString.contains(this.previousFilter)) {
			//apply filter to all associations
			applyFilter(searchString, false);
		} else {
			//apply filter to existing list
			if (searchString.startsWith(this.previousFilter)) {
				String[] words = searchString.split("\\s+");
				if (words.length > 0) {
	                // When the new text starts with the previous one, only the visible rows are
	                // checked, and only against the last word. For example, previous "JOHN" and
	                // new "JOHN SM" splits into ["JOHN", "SM"] and narrows by "SM".
	                applyFilter(words[words.length - 1], true);
	            }
			} else {
				// The new text contains the previous text but does not start with it, for example
				// previous "SM" and new "J SM". The visible rows are narrowed by the whole string.
				applyFilter(searchString, true);
			}
		}
		
		// This value is saved only after filtering, so the next call compares against the text
		// that was just applied.
		this.previousFilter = searchString;
	}
	 
	private void applyFilter(String searchString, boolean onExistingFilter) {
		
		if (onExistingFilter) {
			// Removing through the iterator trims the list in place without a
			// ConcurrentModificationException, and the existing pick pairs keep their flags.
			Iterator<AssociationsPickPair> iterator = this.visibleAssociations.iterator();
			while (iterator.hasNext()) {
	            AssociationsPickPair associationPick = iterator.next();
	            if (!associationPick.getKey().search(searchString)) {
	                iterator.remove();
	            }
	        }
		} else {
			// A filter that starts from all associations rebuilds the view from allAssociations
			// with new, unpicked pairs.
			this.visibleAssociations.clear();	
			for (Association association : this.allAssociations) {
				if (association.search(searchString))
					visibleAssociations.add(new AssociationsPickPair(association)); 
			}
		}
		
		this.fireTableDataChanged(); 
	}
}
