package jpos;

import static org.junit.Assert.*;

import java.awt.Color;

import javax.swing.AbstractButton;

import jpos.pay.DlgPayment;
import jpos.pointspartner.DlgPointsPartner;
import jpos.ui.TouchTextField;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The customer side of a sale: persons, loyalty cards, rewards, coupons and points partners,
 * driven through the sales screen and its dialogs.
 */
public class CustomerTest
{
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	@BeforeClass
	public static void open()
	{
		TestDb.open();
	}

	// ---- driving the screen

	private static FrSales start() throws Exception
	{
		FrSales[] frame = new FrSales[1];
		Gui.onEdt(() -> {
			frame[0] = new FrSales(1);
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

	private static void scan(FrSales f, String code) throws Exception
	{
		PaSales body = (PaSales) f.paBody;
		Gui.onEdt(() -> {
			body.tfBarcode.setText(code);
			body.tfBarcode.postActionEvent();
		});
		Gui.onEdt(() -> {});
		Gui.onEdt(() -> {});
	}

	private static void press(AbstractButton b) throws Exception
	{
		Gui.onEdt(() -> b.doClick());
	}

	private static void close(FrSales f) throws Exception
	{
		Gui.onEdt(() -> f.dispose());
	}

	// ---- jobs

	@Test
	public void pointsPartnerCardIsAcceptedAndAMalformedOneShowsTheError() throws Exception
	{
		FrSales f = start();
		PaSales body = (PaSales) f.paBody;
		scan(f, "700100000012");
		assertEquals(SP.getRS("Points_Partner_Added", "Fly Points", "700100000012"), f.paHead.lMessage.getText());
		assertEquals(new Color(0, 128, 0), f.paHead.lMessage.getForeground());
		assertEquals("Fly Points", f.pointsPartners.getCurrentPartner().getName());
		assertEquals("", body.tfBarcode.getText());

		// wrong check digit, then too short
		scan(f, "700100000013");
		assertTrue(f.paHead.lMessage.getText().startsWith(SP.getRS("Points_Partner_Refused", "Fly Points", "")));
		assertEquals(Color.RED, f.paHead.lMessage.getForeground());
		assertEquals(StoreParams.invalidBarcode, body.tfBarcode.getText());
		scan(f, "70010000001");
		assertTrue(f.paHead.lMessage.getText().contains("12"));
		assertEquals(0, body.tblStyles.getRowCount());
		close(f);
	}

	@Test
	public void partnerThatAlwaysPromptsAsksAtPaymentUntilAnAcceptedCardOrSkip() throws Exception
	{
		TestDb.exec("UPDATE POINTS_PARTNERS SET ALWAYS_PROMPT = 1 WHERE PPIDX = 1");
		try
		{
			FrSales f = start();
			scan(f, "9300000000011");
			String[] error = new String[1];
			Gui.whenShown(DlgPointsPartner.class, d -> {
				TouchTextField number = PaymentTest.find(d, TouchTextField.class, x -> true);
				number.setText("9300000000011");
				d.okDialog();
				error[0] = PaymentTest.find(d, jpos.ui.LabelNormal.class, x -> Color.RED.equals(x.getForeground())).getText();
				number.setText("700100000012");
				d.okDialog();
			});
			Gui.whenShown(DlgPayment.class, p -> p.cancelDialog());
			press(((PaSalesFoot) f.paFoot).bPayment);
			assertEquals(SP.getRS("Points_Partner_Unknown"), error[0]);
			assertEquals("Fly Points", f.pointsPartners.getCurrentPartner().getName());

			// with a partner on the sale it is not asked again; a new sale asks again and Skip goes on
			boolean[] asked = new boolean[1];
			Gui.whenShown(DlgPayment.class, p -> p.cancelDialog());
			press(((PaSalesFoot) f.paFoot).bPayment);
			Gui.onEdt(() -> f.voidTrans(false));
			scan(f, "9300000000011");
			Gui.whenShown(DlgPointsPartner.class, d -> {
				asked[0] = true;
				d.cancelDialog();
			});
			Gui.whenShown(DlgPayment.class, p -> p.cancelDialog());
			press(((PaSalesFoot) f.paFoot).bPayment);
			assertTrue(asked[0]);
			assertNull(f.pointsPartners.getCurrentPartner());
			close(f);
		}
		finally
		{
			TestDb.exec("UPDATE POINTS_PARTNERS SET ALWAYS_PROMPT = 0 WHERE PPIDX = 1");
		}
	}
}
