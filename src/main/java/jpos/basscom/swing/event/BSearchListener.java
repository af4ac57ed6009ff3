package jpos.basscom.swing.event;

/**
 * Told when a search of a BJTextField has picked a row (actionSearch) or the search key was
 * pressed with Shift (actionShiftSearch).
 */
public interface BSearchListener
{
	void actionSearch();

	void actionShiftSearch();
}
