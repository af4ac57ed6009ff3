package jpos;

/**
 * A row written to the action/detail log (StyleTable.getRowsToLog).
 */
public interface IActionDetailLogWriter {
}
