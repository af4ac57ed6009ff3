/*
 * Reads the mode and settings file from the arguments, sets the shared store parameters and the
 * error log, then shows the sales frame on the Swing event thread.
 */
package jpos;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import jpos.ErrorHandler.ErrorLogging;

/**
 * Starts the till: java -jar jpos.jar [sales|debtor|orders] [settings file]
 */
public class Pos
{
	public static void main(String[] args) throws Exception
	{
		String mode = args.length > 0 ? args[0] : "sales";
		SP.sParams = new StoreParams(args.length > 1 ? args[1] : "pos.properties");
		new File("logs").mkdirs();
		new FrErrors(SP.sParams.conn, ErrorLogging.ScreenAndFile, "logs/pos.log", JFrame.HIDE_ON_CLOSE);
		// Any other mode, an unknown one too, gives frame type 1.
		final int frameType = mode.equals("debtor") ? 10 : mode.equals("orders") ? 12 : 1;
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				FrSales frame = new FrSales(frameType);
				frame.setVisible(true);
				frame.setFocus();
			}
		});
	}
}
