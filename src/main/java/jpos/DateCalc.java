package jpos;

/**
 * The rule that gives a layby its due date; handed to StoreParams.getLDueDate.
 */
public class DateCalc
{
}
