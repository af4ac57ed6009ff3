package jpos.associations;

import jpos.SP;

/**
 * This enum maps the columns on the Association Screen to a value
 * that will be displayed in that cell.
 */
public enum AssociationColumn implements IOrderCellValue 
{
    /**
     * The ids are what getById looks up. Each must be unique, because the first constant with a
     * given id wins.
     */
    name(0, SP.getRS("Name"), 200, true, Association::getName),
    contactPerson(1, SP.getRS("Contact_Person"),250, true, Association::getContactPerson),
    address1(2, SP.getRS("Address1"), 150, true, Association::getAddress1),
    address2(3, SP.getRS("Address2"), 150, true, Association::getAddress2),
	city(4, SP.getRS("City"), 150, true, Association::getCity),
	postcode(5, SP.getRS("Post_Code"), 150, true, Association::getPostcode);
    
    private final int id;
    private final String assocName;
    private final int width;
    private final boolean resizable;
    /**
     * Getter that supplies this column's cell value for an Association.
     */
    private final IOrderCellValue func;

    AssociationColumn(final int id, final String name,
            final int width, final boolean resizable,
            final IOrderCellValue func) 
    {
    	this.id = id;
        this.assocName = name;
        this.width = width;
        this.resizable = resizable;
        this.func = func;
    }

    public int getId() 
    {
        return this.id;
    }

    public String getName() 
    {
        return this.assocName;
    }

    public int getWidth() 
    {
        return this.width;
    }

    public boolean isResizable() 
    {
        return this.resizable;
    }

    /**
     * Delegates to the getter given at construction, so each column shows its own field.
     */
    @Override
    public Object getValue(Association association) 
    {
        return this.func.getValue(association);
    }

    /**
     * Gets the Association Column Enum from an ID
     * @param columnId the column ID
     * @return An Association Column Enum, or null if none matches
     */
    public static AssociationColumn getById(int columnId) 
    {
        // Scans all constants. An unknown id returns null, so callers must check before use.
        for (final AssociationColumn column : values()) 
        {
            if (column.getId() == columnId) 
            {
                return column;
            }
        }
        return null;
    }
}
