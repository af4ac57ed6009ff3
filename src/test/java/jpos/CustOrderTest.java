package jpos;

import static org.junit.Assert.*;

import java.util.function.Consumer;

import javax.swing.AbstractButton;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Customer orders (frame type 12): new orders packed and paid, recalled orders picked up,
 * despatched or cancelled, pick lists and kit entry, driven through the orders screen.
 */
public class CustOrderTest
{
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	@BeforeClass
	public static void open()
	{
		TestDb.open();
	}

	private static FrSales start() throws Exception
	{
		FrSales[] frame = new FrSales[1];
		Gui.onEdt(() -> {
			frame[0] = new FrSales(12);
			frame[0].setVisible(true);
		});
		Gui.whenShown(DlgSignIn.class, d -> {
			d.tfCode.setText("MGR");
			d.tfPassword.setText("mgr");
			d.bOK.doClick();
		});
		Gui.onEdt(() -> frame[0].isLoggedIn(true));
		return frame[0];
	}

	private static void press(AbstractButton b) throws Exception
	{
		Gui.onEdt(() -> b.doClick());
	}

	private static <T extends java.awt.Window> void when(Class<T> type, Consumer<T> action)
	{
		Gui.whenShown(type, action);
	}

	private static StyleTable table(FrSales f)
	{
		return ((PaSales) f.paBody).tblStyles;
	}

	private static PaSalesFoot foot(FrSales f)
	{
		return (PaSalesFoot) f.paFoot;
	}

	@Test
	public void kitEntryAddsTheKitsItems() throws Exception
	{
		FrSales f = start();
		when(DlgList.class, d -> {
			d.lItems.setSelectedValue("STARTER", false);
			d.bOk.doClick();
		});
		press(foot(f).bKit);
		StyleTable t = table(f);
		assertEquals(2, t.getStyleLines().size());
		assertEquals(112, t.getStyleLines().get(0).getSkuidx());
		assertEquals(2, t.getStyleLines().get(0).getQty(), 0);
		assertEquals(211, t.getStyleLines().get(1).getSkuidx());
		assertEquals(2 * 29.95 + 89, t.getDue(), 0.001);
		Gui.onEdt(() -> f.dispose());
	}
}
