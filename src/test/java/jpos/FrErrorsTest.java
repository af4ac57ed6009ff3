/*
 * Tests FrErrors built with ScreenAndFile logging. Text printed to System.out or System.err is
 * written to the log file and to the POS_ERRORS and YPOS_ERRORS tables, with the text stored in
 * BLOBTEXT. The window then shows the generic error text. logToFileOnly writes the file alone.
 * Database rows stop at twenty, and shutdown must return within a second. The finally disposes the
 * window and puts back the original System.out and System.err, which the constructor must have
 * redirected for the printed text to be caught.
 */
package jpos;

import static jpos.Gui.find;
import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import jpos.ErrorHandler.ErrorLogging;
import jpos.ui.TouchTextArea;

import org.junit.Test;

public class FrErrorsTest
{
	private static int count(String table) throws Exception
	{
		return Integer.parseInt(TestDb.value("SELECT COUNT(*) FROM " + table));
	}

	@Test
	public void printedTextGoesToFileDatabaseAndConsoleAtMostTwentyAnHour() throws Exception
	{
		TestDb.open();
		TestDb.exec("DELETE FROM POS_ERRORS");
		TestDb.exec("DELETE FROM YPOS_ERRORS");
		File log = new File("target/frerrors-test.log");
		log.delete();
		PrintStream out = System.out, err = System.err;
		FrErrors frErrors = new FrErrors(SP.sParams.conn, ErrorLogging.ScreenAndFile, log.getPath(), JFrame.DISPOSE_ON_CLOSE);
		try
		{
			System.out.print("first failure text");
			// An empty invokeAndWait returns only after the events queued before it have run on
			// the event thread, so the window and file updates caused by the print are done before
			// the asserts.
			SwingUtilities.invokeAndWait(() -> { });
			assertTrue(Files.readString(log.toPath()).contains("first failure text"));
			assertEquals(1, count("POS_ERRORS"));
			assertEquals(1, count("YPOS_ERRORS"));
			assertEquals("first failure text", TestDb.value("SELECT B.BLOBTEXT FROM BLOBTEXT B, POS_ERRORS P WHERE P.BLOBIDX = B.BLOBIDX"));
			assertTrue(Long.parseLong(TestDb.value("SELECT BLOBIDX FROM POS_ERRORS")) < 0);
			assertTrue(frErrors.isVisible());
			assertEquals(SP.getRS("unexpected_error"), find(frErrors.getContentPane(), TouchTextArea.class).getText());

			frErrors.logToFileOnly("file only text");
			assertTrue(Files.readString(log.toPath()).contains("file only text"));
			assertEquals(1, count("POS_ERRORS"));

			for (int i = 0; i < 25; i++)
				System.err.print("more text " + i);
			// One earlier row plus 25 more prints would give 26, but rows stop at 20, and the
			// newest row holds the limit notice; the file still gets every print, up to "more text
			// 24".
			assertEquals(20, count("POS_ERRORS"));
			assertTrue(TestDb.value("SELECT B.BLOBTEXT FROM BLOBTEXT B, POS_ERRORS P WHERE P.BLOBIDX = B.BLOBIDX AND P.IDX = (SELECT MAX(IDX) FROM POS_ERRORS)")
					.contains("MAXIMUM LOGS PER HOUR REACHED"));
			assertTrue(Files.readString(log.toPath()).contains("more text 24"));

			long start = System.currentTimeMillis();
			FrErrors.shutdown();
			assertTrue(System.currentTimeMillis() - start < 1000);
		}
		finally
		{
			frErrors.dispose();
			System.setOut(out);
			System.setErr(err);
		}
		assertFalse(frErrors.isVisible());
		// Shutting down and disposing the window must leave the shared store connection open.
		assertFalse(SP.sParams.conn.isClosed());
	}
}
