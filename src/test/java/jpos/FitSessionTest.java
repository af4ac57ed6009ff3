package jpos;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import jpos.fitsession.FITSessionScreen;
import jpos.fitsession.ManualScreen;
import jpos.fitsession.SessionTable;
import jpos.ui.TouchTextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class FitSessionTest
{
	@BeforeClass
	public static void open()
	{
		TestDb.open();
	}

	private static FrSales signedIn() throws Exception
	{
		return Gui.startSignedIn(1);
	}

	/** The components of this type inside the window, in layout order. */
	private static <T extends Component> List<T> find(Container c, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	private static void press(Container c, String text)
	{
		for (JButton b : find(c, JButton.class))
			if (b.getText().equals(text))
			{
				b.doClick();
				return;
			}
		fail("no button " + text);
	}

	/** Scans a tee and pays it in cash; the saved header's person, rep, fit session id and self fit. */
	private static String scanAndPay(FrSales frame) throws Exception
	{
		PaSales body = (PaSales) frame.paBody;
		Gui.onEdt(() -> {
			body.tfBarcode.setText("9300000000011");
			body.tfBarcode.postActionEvent();
		});
		Gui.onEdt(() -> {});
		String before = TestDb.value("SELECT COALESCE(MAX(VHIDX), 0) FROM RET_TRANH");
		Gui.whenShown(jpos.pay.DlgPayment.class, d -> press(d, "Cash"));
		Gui.onEdt(() -> ((PaSalesFoot) frame.paFoot).bPayment.doClick());
		return TestDb.value("SELECT PERIDX || '/' || SALESREP_PERIDX || '/' || MYFIT_SESSION_ID || '/' || SELF_FIT FROM RET_TRANH"
				+ " WHERE VHIDX > " + before);
	}

	@Test
	public void pickedSessionAttachesPersonAndRepAndIsSavedWithTheSale() throws Exception
	{
		FrSales frame = signedIn();
		PaSalesFoot foot = (PaSalesFoot) frame.paFoot;
		assertTrue(foot.bMyFitSessions.isShowing());
		int[] rows = new int[2];
		Gui.whenShown(FITSessionScreen.class, d -> {
			try
			{
				SessionTable table = find(d, SessionTable.class).get(0);
				rows[0] = table.getRowCount();
				find(d, TouchTextField.class).get(0).setText("bob");
				rows[1] = table.getRowCount();
				press(d, SP.getRS("OK"));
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
		assertEquals(SP.getRS("AltC_Change_Person"), foot.bPerson.getText());
		assertEquals(101, frame.salesRep.getPeridx());
		assertEquals(SP.getRS("SalesRep") + ": " + frame.salesRep.getName(), ((PaSales) frame.paBody).lSalesRep.getText());
		assertEquals("MF-1002", frame.myFitSessionId);
		assertEquals(0, frame.selfFit);

		assertEquals("202/101/MF-1002/0", scanAndPay(frame));
		// the next sale starts without them
		assertEquals("", ((PaSales) frame.paBody).lSalesRep.getText());
		assertEquals("", frame.myFitSessionId);
		assertEquals(1, frame.selfFit);
		Gui.onEdt(() -> frame.dispose());
	}

	@Test
	public void offlineThePickedPersonIsReadFromTheStore() throws Exception
	{
		FrSales frame = signedIn();
		java.sql.Connection ho = SP.sParams.iconn;
		Gui.whenShown(FITSessionScreen.class, d -> {
			try
			{
				find(d, TouchTextField.class).get(0).setText("alice");
				SP.sParams.iconn = null;
				press(d, SP.getRS("OK"));
			}
			finally
			{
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
		Gui.onEdt(() -> frame.dispose());
	}

	@Test
	public void manualIdOfAtMost100CharactersIsApplied() throws Exception
	{
		FrSales frame = signedIn();
		PaSalesFoot foot = (PaSalesFoot) frame.paFoot;
		// cancel applies nothing
		Gui.whenShown(FITSessionScreen.class, d -> press(d, SP.getRS("Cancel")));
		Gui.onEdt(() -> foot.bMyFitSessions.doClick());
		assertEquals("", frame.myFitSessionId);
		assertEquals(1, frame.selfFit);

		String[] message = new String[1];
		boolean[] stillOpen = new boolean[1];
		String id = "F".repeat(100);
		Gui.whenShown(FITSessionScreen.class, d -> {
			Gui.whenShown(ManualScreen.class, m -> {
				TouchTextField field = find(m, TouchTextField.class).get(0);
				field.setText(id + "X");
				Gui.whenShown(DlgMessage.class, msg -> {
					message[0] = msg.taMessage.getText();
					msg.bYes.doClick();
				});
				press(m, SP.getRS("OK"));
				stillOpen[0] = m.isShowing();
				field.setText(id);
				press(m, SP.getRS("OK"));
			});
			press(d, SP.getRS("Manual"));
		});
		Gui.onEdt(() -> foot.bMyFitSessions.doClick());
		assertEquals(SP.getRS("FITTooBig"), message[0]);
		assertTrue(stillOpen[0]);
		assertEquals(id, frame.myFitSessionId);
		assertEquals(0, frame.selfFit);
		assertEquals("", ((PaSales) frame.paBody).lPerson.getText());
		Gui.onEdt(() -> frame.dispose());
	}

	@Test
	public void selfFitTogglesWithItsTickAndIsSaved() throws Exception
	{
		FrSales frame = signedIn();
		PaSalesFoot foot = (PaSalesFoot) frame.paFoot;
		String tick = ((ImageIcon) foot.bSelfFit.getIcon()).getDescription();
		assertEquals(1, frame.selfFit);
		Gui.onEdt(() -> foot.bSelfFit.doClick());
		assertEquals(0, frame.selfFit);
		assertNotEquals(tick, ((ImageIcon) foot.bSelfFit.getIcon()).getDescription());
		assertTrue(scanAndPay(frame).endsWith("/0"));
		// on again for the next sale, and saved so
		assertEquals(tick, ((ImageIcon) foot.bSelfFit.getIcon()).getDescription());
		assertTrue(scanAndPay(frame).endsWith("/1"));
		Gui.onEdt(() -> frame.dispose());
	}
}
