/*
 * Tests the fit-session controls of a plain sale frame (type 1) signed in as the manager. Picking
 * a session on the session screen attaches its person, sales rep and session id. The manual screen
 * takes a typed id of up to 100 characters. The self-fit button toggles a flag. Each result is
 * checked on the frame and then in the saved sale header read back by scanAndPay. Each screen is
 * answered by a handler registered with Gui.whenShown before the click that opens it, and the
 * handler closes the screen.
 */
package jpos;

import static jpos.Gui.button;
import static jpos.Gui.close;
import static jpos.Gui.find;
import static jpos.Gui.payCash;
import static jpos.Gui.scan;
import static org.junit.Assert.*;

import javax.swing.ImageIcon;

import jpos.fitsession.FITSessionScreen;
import jpos.fitsession.ManualScreen;
import jpos.fitsession.SessionTable;
import jpos.ui.TouchTextField;

import org.junit.Test;

public class FitSessionTest
{
	private static FrSales signedIn() throws Exception
	{
		return Gui.startSignedIn(1, "MGR");
	}

	/** Scans a tee and pays it in cash; the saved header's person, rep, fit session id and self fit. */
	private static String scanAndPay(FrSales frame) throws Exception
	{
		scan(frame, "9300000000011");
		// Remembering the last header id lets the query below pick out only the header that
		// payCash saves, assuming that one sale is the only row added.
		long before = TestDb.lastVhidx();
		payCash(frame);
		// The four columns are joined with slashes, so a sale with person 202, rep 101, session
		// MF-1002 and self fit 0 reads "202/101/MF-1002/0".
		return TestDb.value("SELECT PERIDX || '/' || SALESREP_PERIDX || '/' || MYFIT_SESSION_ID || '/' || SELF_FIT FROM RET_TRANH"
				+ " WHERE VHIDX > " + before);
	}

	@Test
	public void pickedSessionAttachesPersonAndRepAndIsSavedWithTheSale() throws Exception
	{
		FrSales frame = signedIn();
		PaSalesFoot foot = (PaSalesFoot) frame.paFoot;
		assertTrue(foot.bMyFitSessions.isShowing());
		scan(frame, "L9010001"); // Dana with her loyalty discounts, whom the session's person replaces
		int[] rows = new int[2];
		// The handler counts the session rows before and after the filter text is typed, so the
		// test can check both the store's list and the narrowed list; the finally disposes the
		// screen even if a lookup fails, so the test cannot hang on it.
		Gui.whenShown(FITSessionScreen.class, d -> {
			try
			{
				SessionTable table = find(d, SessionTable.class);
				rows[0] = table.getRowCount();
				find(d, TouchTextField.class).setText("bob");
				rows[1] = table.getRowCount();
				button(d, SP.getRS("OK")).doClick();
			}
			finally
			{
				d.dispose();
			}
		});
		Gui.onEdt(() -> foot.bMyFitSessions.doClick());
		// the store's two sessions (not the other store's), narrowed to Bob's
		assertArrayEquals(new int[] { 2, 1 }, rows);
		assertEquals("202", frame.getPerson().getAttributeValue("peridx"));
		assertEquals("Bob Baker", ((PaSales) frame.paBody).lPerson.getText());
		// Once a person is attached, the person button's label changes to the change-person text.
		assertEquals(SP.getRS("AltC_Change_Person"), foot.bPerson.getText());
		assertEquals(101, frame.salesRep.getPeridx());
		assertEquals(SP.getRS("SalesRep") + ": " + frame.salesRep.getName(), ((PaSales) frame.paBody).lSalesRep.getText());
		assertEquals("MF-1002", frame.myFitSessionId);
		assertEquals(0, frame.selfFit);

		assertEquals("202/101/MF-1002/0", scanAndPay(frame));
		// The saved sale must hold no line of type 7, so picking a session adds no extra line to
		// the sale.
		assertEquals("0", TestDb.value("SELECT COUNT(*) FROM RET_TRAND WHERE LINE_TYPE = 7 AND VHIDX = " + TestDb.lastVhidx()));
		// the next sale starts without them
		assertEquals("", ((PaSales) frame.paBody).lSalesRep.getText());
		assertEquals("", frame.myFitSessionId);
		assertEquals(1, frame.selfFit);
		close(frame);
	}

	@Test
	public void offlineThePickedPersonIsReadFromTheStore() throws Exception
	{
		FrSales frame = signedIn();
		// The head-office connection is kept here so it can be put back after the handler blanks
		// it.
		java.sql.Connection ho = SP.sParams.iconn;
		Gui.whenShown(FITSessionScreen.class, d -> {
			try
			{
				find(d, TouchTextField.class).setText("alice");
				// With the head-office connection null when OK is pressed, the picked person can
				// only be read from the store database.
				SP.sParams.iconn = null;
				button(d, SP.getRS("OK")).doClick();
			}
			finally
			{
				// Restoring the connection in the finally keeps it in place for later tests even
				// if the click throws.
				SP.sParams.iconn = ho;
				d.dispose();
			}
		});
		Gui.onEdt(() -> ((PaSalesFoot) frame.paFoot).bMyFitSessions.doClick());
		assertEquals("201", frame.getPerson().getAttributeValue("peridx"));
		assertEquals("alice@example.com", frame.getPerson().getAttributeValue("email"));
		assertEquals("Alice Archer", ((PaSales) frame.paBody).lPerson.getText());
		assertEquals(102, frame.salesRep.getPeridx());
		assertEquals("MF-1001", frame.myFitSessionId);

		// without a store connection for the person screen the error is logged and nothing more is applied
		java.lang.reflect.Field field = StoreParams.class.getDeclaredField("settings");
		field.setAccessible(true);
		java.util.Properties settings = (java.util.Properties) field.get(null);
		String url = settings.getProperty("db.url");
		RuntimeException[] thrown = new RuntimeException[1];
		Gui.whenShown(FITSessionScreen.class, d -> {
			find(d, TouchTextField.class).setText("bob");
			settings.setProperty("db.url", "jdbc:mariadb://localhost:1/none");
			try
			{
				button(d, SP.getRS("OK")).doClick();
			}
			catch (RuntimeException e)
			{
				thrown[0] = e;
			}
			finally
			{
				settings.setProperty("db.url", url);
				d.dispose();
			}
		});
		Gui.onEdt(() -> ((PaSalesFoot) frame.paFoot).bMyFitSessions.doClick());
		// No RuntimeException may escape the OK click, and the person and session from the first
		// pick must stay as they were.
		assertNull(thrown[0]);
		assertEquals("201", frame.getPerson().getAttributeValue("peridx"));
		assertEquals("MF-1001", frame.myFitSessionId);
		close(frame);
	}

	@Test
	public void manualIdOfAtMost100CharactersIsApplied() throws Exception
	{
		FrSales frame = signedIn();
		PaSalesFoot foot = (PaSalesFoot) frame.paFoot;
		// cancel applies nothing
		Gui.whenShown(FITSessionScreen.class, d -> button(d, SP.getRS("Cancel")).doClick());
		Gui.onEdt(() -> foot.bMyFitSessions.doClick());
		assertEquals("", frame.myFitSessionId);
		assertEquals(1, frame.selfFit);

		String[] message = new String[1];
		boolean[] stillOpen = new boolean[1];
		// The limit is 100 characters: the 101-character id brings up the too-big message and
		// leaves the manual screen open, while exactly 100 characters is accepted.
		String id = "F".repeat(100);
		Gui.whenShown(FITSessionScreen.class, d -> {
			Gui.whenShown(ManualScreen.class, m -> {
				TouchTextField field = find(m, TouchTextField.class);
				field.setText(id + "X");
				Gui.whenShown(DlgMessage.class, msg -> {
					message[0] = msg.taMessage.getText();
					msg.bYes.doClick();
				});
				button(m, SP.getRS("OK")).doClick();
				stillOpen[0] = m.isShowing();
				field.setText(id);
				button(m, SP.getRS("OK")).doClick();
			});
			button(d, SP.getRS("Manual")).doClick();
		});
		Gui.onEdt(() -> foot.bMyFitSessions.doClick());
		assertEquals(SP.getRS("FITTooBig"), message[0]);
		assertTrue(stillOpen[0]);
		assertEquals(id, frame.myFitSessionId);
		// Applying a manual id clears self fit but attaches no person.
		assertEquals(0, frame.selfFit);
		assertEquals("", ((PaSales) frame.paBody).lPerson.getText());
		close(frame);
	}

	@Test
	public void selfFitTogglesWithItsTickAndIsSaved() throws Exception
	{
		FrSales frame = signedIn();
		PaSalesFoot foot = (PaSalesFoot) frame.paFoot;
		// The icon's description stands for the tick state, so the state can be compared before
		// and after a click.
		String tick = ((ImageIcon) foot.bSelfFit.getIcon()).getDescription();
		assertEquals(1, frame.selfFit);
		Gui.onEdt(() -> foot.bSelfFit.doClick());
		assertEquals(0, frame.selfFit);
		assertNotEquals(tick, ((ImageIcon) foot.bSelfFit.getIcon()).getDescription());
		// The last slash-separated field is SELF_FIT, so "/0" means the sale was saved with self
		// fit off.
		assertTrue(scanAndPay(frame).endsWith("/0"));
		// on again for the next sale, and saved so
		assertEquals(tick, ((ImageIcon) foot.bSelfFit.getIcon()).getDescription());
		assertTrue(scanAndPay(frame).endsWith("/1"));
		close(frame);
	}
}
