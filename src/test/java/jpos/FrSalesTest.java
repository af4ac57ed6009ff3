/*
 * Checks the sale frame in its three modes (1, 10 and 12), the sign-in dialog and the AssocByLine
 * choice dialog. Each mode must start without printing anything, show the barcode field and an
 * empty table, and use its own transaction type: 239, 556 and 714 in turn. Each mode must also
 * show only its own footer buttons. Sign-in tests cover a refused password, security checks, and a
 * footer action that asks for sign-in first.
 */
package jpos;

import static jpos.Gui.close;
import static jpos.Gui.start;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class FrSalesTest
{
	@BeforeClass
	public static void open()
	{
		TestDb.open();
	}

	@Test
	public void startsInEachModeWithItsButtonsAndNoError() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.out is captured while the frames start, and the finally restores it; the assert
		// below then requires that nothing at all was printed.
		System.setOut(new PrintStream(log, true));
		FrSales sales, debtor, orders;
		try
		{
			sales = start(1);
			debtor = start(10);
			orders = start(12);
		}
		finally
		{
			System.setOut(out);
		}
		assertEquals("", log.toString());
		for (FrSales f : new FrSales[] { sales, debtor, orders })
		{
			PaSales body = (PaSales) f.paBody;
			assertTrue(body.tfBarcode.isShowing());
			assertTrue(body.tblStyles.isShowing());
			assertEquals(0, body.tblStyles.getRowCount());
		}
		PaSalesFoot foot = (PaSalesFoot) sales.paFoot;
		assertEquals(239, sales.transType);
		assertTrue(foot.bLayBy.isShowing());
		assertTrue(foot.bReturn.isShowing());
		assertFalse(foot.bRefresh.isShowing());
		foot = (PaSalesFoot) debtor.paFoot;
		assertEquals(556, debtor.transType);
		assertTrue(foot.bRefresh.isShowing());
		assertTrue(foot.bAccountSearch.isShowing());
		assertTrue(((PaSales) debtor.paBody).tfCust.isShowing());
		assertFalse(foot.bLayBy.isShowing());
		foot = (PaSalesFoot) orders.paFoot;
		assertEquals(714, orders.transType);
		assertTrue(foot.bCustOrder.isShowing());
		assertEquals(SP.getRS("F9_Pack_Pay"), foot.bPayment.getText());
		// The frames are disposed on the event thread because they are Swing windows.
		Gui.onEdt(() -> {
			sales.dispose();
			debtor.dispose();
			orders.dispose();
		});
	}

	@Test
	public void signInRefusesWrongPasswordAndIsAskedBeforeAFooterAction() throws Exception
	{
		FrSales frame = start(1);
		String[] message = new String[1];
		// The first OK with a wrong password brings up the Invalid_Sign_In message and leaves the
		// dialog showing, and the second OK with the right password signs in.
		Gui.whenShown(DlgSignIn.class, d -> {
			d.tfCode.setText("mgr");
			d.tfPassword.setText("wrong");
			Gui.whenShown(DlgMessage.class, m -> {
				message[0] = m.taMessage.getText();
				m.bYes.doClick();
			});
			d.bOK.doClick();
			assertTrue(d.isShowing());
			d.tfPassword.setText("mgr");
			d.bOK.doClick();
		});
		boolean[] loggedIn = new boolean[1];
		Gui.onEdt(() -> loggedIn[0] = frame.isLoggedIn(true));
		assertEquals(SP.getRS("Invalid_Sign_In"), message[0]);
		assertTrue(loggedIn[0]);
		assertEquals(1, frame.getUser().getMemidx());
		assertEquals(SP.getRS("Signed_In_As", "Morgan Manager"), frame.paHead.lUser.getText());
		// The manager holds security 11135 but not 99999.
		assertTrue(frame.hasSecurity(11135L, 0));
		assertFalse(frame.hasSecurity(99999L, 0));

		// signed out, a footer button asks for a sign-in first and does nothing when it is cancelled
		boolean[] asked = new boolean[1];
		// Pressing the sign-in button while signed in signs the user out, as the null user below
		// confirms.
		Gui.onEdt(() -> frame.paHead.signInButton.doClick());
		assertNull(frame.getUser());
		Gui.whenShown(DlgSignIn.class, d -> {
			asked[0] = true;
			d.bCancel.doClick();
		});
		Gui.onEdt(() -> ((PaSalesFoot) frame.paFoot).bDelete.doClick());
		assertTrue(asked[0]);
		assertNull(frame.getUser());
		close(frame);
	}

	@Test
	public void assocByLineFillsTheBufferOrCancels() throws Exception
	{
		FrSales frame = start(1);
		// The dialog writes its choice into this buffer: F7 gives "selected" and F8 gives "all". A
		// cancelled dialog leaves the earlier "all" untouched and sets canceled.
		StringBuffer type = new StringBuffer("none");
		AssocByLine[] dlg = new AssocByLine[1];
		Gui.whenShown(AssocByLine.class, d -> d.myKeyPressed(new java.awt.event.KeyEvent(d, 0, 0, 0, java.awt.event.KeyEvent.VK_F7, ' ')));
		Gui.onEdt(() -> {
			dlg[0] = new AssocByLine(frame, true, type);
			dlg[0].setVisible(true);
		});
		assertEquals("selected", type.toString());
		Gui.whenShown(AssocByLine.class, d -> d.myKeyPressed(new java.awt.event.KeyEvent(d, 0, 0, 0, java.awt.event.KeyEvent.VK_F8, ' ')));
		Gui.onEdt(() -> new AssocByLine(frame, true, type).setVisible(true));
		assertEquals("all", type.toString());
		Gui.whenShown(AssocByLine.class, d -> d.cancelDialog());
		Gui.onEdt(() -> {
			dlg[0] = new AssocByLine(frame, true, type);
			dlg[0].setVisible(true);
		});
		assertEquals("all", type.toString());
		assertTrue(dlg[0].canceled);
		close(frame);
	}
}
