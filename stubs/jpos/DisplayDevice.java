package jpos;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Stand-in for the customer pole display: each line it would show is appended to a log file.
 */
public class DisplayDevice
{
	private String logFile;

	public DisplayDevice(String logFile)
	{
		this.logFile = logFile;
		new java.io.File(logFile).getAbsoluteFile().getParentFile().mkdirs();
	}

	private void show(String line1, String line2)
	{
		try (FileWriter w = new FileWriter(logFile, true))
		{
			w.write(line1 + " | " + line2 + System.lineSeparator());
		}
		catch (IOException e)
		{
			PosUtils.logError(e);
		}
	}

	public void productChange(long skuidx, double price, boolean added, double totalDisc)
	{
		show((added ? "+ SKU " : "- SKU ") + skuidx + " " + SP.sParams.storeCurrency.format(price),
				"DISC " + SP.sParams.storeCurrency.format(totalDisc));
	}

	public void discountChange(double totalDisc)
	{
		show("DISCOUNT", SP.sParams.storeCurrency.format(totalDisc));
	}

	public void showPaymentTotal(double disc, double due)
	{
		show("DISC " + SP.sParams.storeCurrency.format(disc), "TOTAL " + SP.sParams.storeCurrency.format(due));
	}

	public void ambushNextWelcomeWithAThankyou()
	{
		show("THANK YOU", "");
	}
}
