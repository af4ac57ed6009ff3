package jpos.basscom.swing.event;

/**
 * Told when a BJTextField validates its value.
 */
public interface BValidateListener
{
	void actionValidate();
}
