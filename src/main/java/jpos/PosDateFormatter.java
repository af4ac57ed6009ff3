package jpos;

import java.sql.Timestamp;
import java.text.DateFormat;

/**
 * Formats a timestamp in the till's style: dateStyle and timeStyle are DateFormat styles, and the
 * kind is 0 for the date, 1 for the time, 2 for date and time.
 */
public class PosDateFormatter
{
	private Timestamp timestamp;
	private DateFormat format;

	public PosDateFormatter(Timestamp timestamp)
	{
		this(timestamp, DateFormat.SHORT, DateFormat.SHORT, 2);
	}

	public PosDateFormatter(Timestamp timestamp, int dateStyle, int timeStyle, int kind)
	{
		this.timestamp = timestamp;
		setFormat(dateStyle, timeStyle, kind);
	}

	public void setFormat(int dateStyle, int timeStyle, int kind)
	{
		if (kind == 0)
			format = DateFormat.getDateInstance(dateStyle);
		else if (kind == 1)
			format = DateFormat.getTimeInstance(timeStyle);
		else
			format = DateFormat.getDateTimeInstance(dateStyle, timeStyle);
	}

	public void setTimestamp(Timestamp timestamp)
	{
		this.timestamp = timestamp;
	}

	public Timestamp getTimestamp()
	{
		return timestamp;
	}

	public String toString()
	{
		return timestamp == null ? "" : format.format(timestamp);
	}
}
