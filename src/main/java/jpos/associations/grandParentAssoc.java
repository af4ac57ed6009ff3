package jpos.associations;

import java.util.Vector;

/**
 * rcidx is matched against an association's rpcidx, and name against its label, when the selection
 * screen fills its rows.
 */
public class grandParentAssoc {  //class for grand parent associations that holds the grand parent and its specific associations
	private Vector<Association> associations = new Vector<Association>();  
	private long rcidx = 0;
	private String name = "";
	
	public grandParentAssoc( long rcidx, String name){ 
		this.rcidx = rcidx;
		this.name = name;
	}
	
	public long getRcidx(){
		return this.rcidx; 
	} 
	
	public String getName(){
		return this.name;
	}
	
//Adds one association to the current grand parent's associations vector
	public void addAssociation(Association assoc){ 
		this.associations.add(assoc);
	} 
	
	/**
	 * This returns the vector itself, so the caller's changes alter this object's list.
	 */
	public Vector<Association> getAssociations(){
		return associations;  
	}
	 
	
}
