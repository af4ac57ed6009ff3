package jpos;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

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
		FrSales[] frame = new FrSales[1];
		Gui.onEdt(() -> {
			frame[0] = new FrSales(1);
			frame[0].setVisible(true);
		});
		Gui.whenShown(DlgSignIn.class, d -> {
			d.tfCode.setText("mgr");
			d.tfPassword.setText("mgr");
			d.bOK.doClick();
		});
		Gui.onEdt(() -> frame[0].isLoggedIn(true));
		return frame[0];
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

	private static void press(Container c, String key)
	{
		for (JButton b : find(c, JButton.class))
			if (b.getText().equals(SP.getRS(key)))
			{
				b.doClick();
				return;
			}
		fail("no button " + key);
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
				press(d, "OK");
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
				press(d, "OK");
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
		Gui.whenShown(FITSessionScreen.class, d -> press(d, "Cancel"));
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
				press(m, "OK");
				stillOpen[0] = m.isShowing();
				field.setText(id);
				press(m, "OK");
			});
			press(d, "Manual");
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
	public void selfFitTogglesWithItsTick() throws Exception
	{
		FrSales frame = signedIn();
		PaSalesFoot foot = (PaSalesFoot) frame.paFoot;
		String tick = ((javax.swing.ImageIcon) foot.bSelfFit.getIcon()).getDescription();
		assertEquals(1, frame.selfFit);
		Gui.onEdt(() -> foot.bSelfFit.doClick());
		assertEquals(0, frame.selfFit);
		assertNotEquals(tick, ((javax.swing.ImageIcon) foot.bSelfFit.getIcon()).getDescription());
		Gui.onEdt(() -> foot.bSelfFit.doClick());
		assertEquals(1, frame.selfFit);
		assertEquals(tick, ((javax.swing.ImageIcon) foot.bSelfFit.getIcon()).getDescription());
		Gui.onEdt(() -> frame.dispose());
	}
}
