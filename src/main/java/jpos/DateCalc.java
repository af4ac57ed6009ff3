package jpos;

/**
 * The date rule of laybys: their due date and payment dates fall whole days from today
 * (StoreParams.getLDueDate, FrSales.setPaymentDate).
 */
public class DateCalc
{
	/**
	 * The start of the day the given number of days after today.
	 */
	public java.util.Date daysFromToday(int days)
	{
		return java.sql.Date.valueOf(java.time.LocalDate.now().plusDays(days));
	}
}
