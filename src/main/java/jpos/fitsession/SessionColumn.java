/*
 * Defines the session table's three columns. Each one carries a numeric id, header text, width, a
 * resizable flag and a FITSession getter that supplies its cell values. The TimeCreated header is
 * a fixed string, while the other two headers are read through SP.getRS.
 */
package jpos.fitsession;

import jpos.SP;

public enum SessionColumn implements IOrderCellValue {
    TimeCreated(0,"Time Created", 200, true, FITSession::getTimeCreated),
    custName(1, SP.getRS("Person"), 250, true, FITSession::getCustName),
    memName(2, SP.getRS("SalesRep"), 150, true, FITSession::getMemName);

    private final int id;
    private final String name;
    private final int width;
    private final boolean resizable;
    private final IOrderCellValue func;

    SessionColumn(int id, String name, int width, boolean resizable, IOrderCellValue func) {
        this.id = id;
        this.name = name;
        this.width = width;
        this.resizable = resizable;
        this.func = func;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public boolean isResizable() {
        return resizable;
    }

    /**
     * Delegates to the getter stored for this column, so custName.getValue(s) returns
     * s.getCustName().
     */
    @Override
    public Object getValue(FITSession session) {
        return func.getValue(session);
    }

    /**
     * Scans every constant in declaration order: ids 0 to 2 return a column, and any other id
     * returns null.
     */
    public static SessionColumn getById(int id){
        for(SessionColumn col : values()){
            if(col.getId() == id) return col;
        }
        return null;
    }
}
