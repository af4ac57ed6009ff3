/*
 * Maps a FITSession to the value shown in one table cell.
 */
package jpos.fitsession;

@FunctionalInterface
public interface IOrderCellValue {
    Object getValue(FITSession session);
}
