package jpos.associations;

/**
 * This supplies the value of one cell from an association. Being a functional interface, it can be
 * given as a lambda.
 */
@FunctionalInterface
public interface IOrderCellValue {
		
	/**
	 * Returns the value that should be displayed in the cell for the associated column
	 */
	Object getValue(Association association); 
	
}
