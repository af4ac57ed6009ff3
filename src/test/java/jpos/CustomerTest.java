/*
 * Tests the customer side of a sale on the frame-type-1 sales screen: attaching and creating
 * persons, loyalty cards, points partners, coupons and rewards. Each case is checked against the
 * screen and the saved rows. Dialog answers are queued with Gui.whenShown before the press that
 * opens them, and are nested when one dialog opens another. Tests that change shared rows
 * (SYSPARAM through setting, POINTS_PARTNERS, PERSON_LOYALTY, the rewards tables, a new person)
 * put them back in finally blocks. error, attach and fillPersonForm are package-visible for reuse.
 */
package jpos;

import static jpos.Gui.all;
import static jpos.Gui.button;
import static jpos.Gui.close;
import static jpos.Gui.find;
import static jpos.Gui.foot;
import static jpos.Gui.messageWhenShown;
import static jpos.Gui.payCash;
import static jpos.Gui.personWhenShown;
import static jpos.Gui.press;
import static jpos.Gui.reset;
import static jpos.Gui.scan;
import static jpos.Gui.search;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import jpos.coupons.DlgApplyCoupon;
import jpos.pay.DlgPayment;
import jpos.person.PersonDlgProxy;
import jpos.person.PersonInterface;
import jpos.pointspartner.DlgPointsPartner;
import jpos.rewards.DlgRewardsAmount;
import jpos.ui.LabelNormal;
import jpos.ui.TouchTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The customer side of a sale: persons, loyalty cards, rewards, coupons and points partners,
 * driven through the sales screen and its dialogs.
 */
public class CustomerTest
{
	/**
	 * Each test gets at most 120 seconds, so a dialog left unanswered fails the test instead of
	 * stalling the run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	// ---- driving the screen

	private static FrSales start() throws Exception
	{
		// Signed in as MGR; the person-form test later signs in as SALES to check the rights.
		return Gui.startSignedIn(1, "MGR");
	}

	private static void click(Component c) throws Exception
	{
		// A synthetic click dispatched on the event thread, which also reaches labels such as the
		// rewards icon that have no doClick.
		Gui.onEdt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
	}

	/** The red message of a dialog; "" when none shows. */
	static String error(Container d)
	{
		LabelNormal l = find(d, LabelNormal.class, x -> Color.RED.equals(x.getForeground()));
		// When no label is red, find gives null and "" is returned.
		return l == null ? "" : l.getText();
	}

	/** Attaches the person found by the text through Alt+C. */
	static void attach(FrSales f, String text) throws Exception
	{
		// The search text is queued before Alt+C is pressed.
		personWhenShown(text);
		press(foot(f).bPerson);
	}

	/** Types into the fields of the person form (null leaves one) and presses Done. */
	static void fillPersonForm(PersonInterface.Form form, String... values)
	{
		// The i-th value goes into the i-th StringField of the form.
		List<StringField> fields = all(form, StringField.class);
		for (int i = 0; i < values.length; i++)
			if (values[i] != null)
				fields.get(i).setText(values[i]);
		// Done is pressed even when the form will refuse, so callers can read the red message
		// afterwards.
		button(form, SP.getRS("Done")).doClick();
	}

	private static void setting(long paridx, long value) throws Exception
	{
		// The row is removed first, so a negative value leaves the parameter unset.
		TestDb.exec("DELETE FROM SYSPARAM WHERE PARIDX = " + paridx);
		if (value >= 0)
			TestDb.exec("INSERT INTO SYSPARAM (PARIDX, PARLNKIDX) VALUES (" + paridx + ", " + value + ")");
		// Reloaded so the changed row is read.
		SystemSettings.reload();
	}

	// ---- jobs

	@Test
	public void pointsPartnerCardIsAcceptedAndAMalformedOneShowsTheError() throws Exception
	{
		FrSales f = start();
		PaSales body = (PaSales) f.paBody;
		// A well-formed partner card is taken from the barcode field and named in a green message.
		scan(f, "700100000012");
		assertEquals(SP.getRS("Points_Partner_Added", "Fly Points", "700100000012"), f.paHead.lMessage.getText());
		assertEquals(new Color(0, 128, 0), f.paHead.lMessage.getForeground());
		assertEquals("Fly Points", f.pointsPartners.getCurrentPartner().getName());
		assertEquals("", body.tfBarcode.getText());

		// wrong check digit, then too short
		scan(f, "700100000013");
		// The refusal starts with the resource text formatted with an empty card argument; the
		// field then shows invalidBarcode.
		assertTrue(f.paHead.lMessage.getText().startsWith(SP.getRS("Points_Partner_Refused", "Fly Points", "")));
		assertEquals(Color.RED, f.paHead.lMessage.getForeground());
		assertEquals(StoreParams.invalidBarcode, body.tfBarcode.getText());
		scan(f, "70010000001");
		// The 11-digit code gets a message mentioning 12, and no line is added.
		assertTrue(f.paHead.lMessage.getText().contains("12"));
		assertEquals(0, body.tblStyles.getRowCount());
		close(f);
	}

	@Test
	public void partnerThatAlwaysPromptsAsksAtPaymentUntilAnAcceptedCardOrSkip() throws Exception
	{
		// Partner 1 is set to prompt every time; finally turns this off again.
		TestDb.exec("UPDATE POINTS_PARTNERS SET ALWAYS_PROMPT = 1 WHERE PPIDX = 1");
		try
		{
			FrSales f = start();
			scan(f, "9300000000011");
			String[] error = new String[1];
			// Within one showing, a product barcode is refused as unknown, the red text is read,
			// and then the partner card is accepted.
			Gui.whenShown(DlgPointsPartner.class, d -> {
				TouchTextField number = find(d, TouchTextField.class);
				number.setText("9300000000011");
				d.okDialog();
				error[0] = find(d, jpos.ui.LabelNormal.class, x -> Color.RED.equals(x.getForeground())).getText();
				number.setText("700100000012");
				d.okDialog();
			});
			Gui.whenShown(DlgPayment.class, p -> p.cancelDialog());
			press(foot(f).bPayment);
			assertEquals(SP.getRS("Points_Partner_Unknown"), error[0]);
			assertEquals("Fly Points", f.pointsPartners.getCurrentPartner().getName());

			// with a partner on the sale it is not asked again; a new sale asks again and Skip goes on
			boolean[] asked = new boolean[1];
			Gui.whenShown(DlgPayment.class, p -> p.cancelDialog());
			press(foot(f).bPayment);
			reset(f);
			scan(f, "9300000000011");
			// Cancelling the prompt goes on with no partner on the sale.
			Gui.whenShown(DlgPointsPartner.class, d -> {
				asked[0] = true;
				d.cancelDialog();
			});
			Gui.whenShown(DlgPayment.class, p -> p.cancelDialog());
			press(foot(f).bPayment);
			assertTrue(asked[0]);
			assertNull(f.pointsPartners.getCurrentPartner());
			close(f);
		}
		finally
		{
			TestDb.exec("UPDATE POINTS_PARTNERS SET ALWAYS_PROMPT = 0 WHERE PPIDX = 1");
		}
	}

	@Test
	public void attachAPersonBySearchChangeToAnotherAndAddANewOne() throws Exception
	{
		FrSales f = start();
		PaSales body = (PaSales) f.paBody;
		PaSalesFoot foot = (PaSalesFoot) f.paFoot;
		assertEquals(SP.getRS("AltC"), foot.bPerson.getText());
		attach(f, "archer"); // one match: taken without the popup
		assertEquals("201", f.getPerson().getAttributeValue("peridx"));
		assertEquals("Alice Archer", body.lPerson.getText());
		assertEquals(SP.getRS("AltC_Change_Person"), foot.bPerson.getText());

		// Alt+C again: several match "a", Bob is picked in the popup
		Gui.whenShown(PersonDlgProxy.class, d -> {
			search(d, "a", "Bob Baker");
			d.okDialog();
		});
		press(foot.bPerson);
		assertEquals("202", f.getPerson().getAttributeValue("peridx"));
		assertEquals("Bob Baker", body.lPerson.getText());

		// a new person (F7): the form saves them and they are attached
		Gui.whenShown(PersonDlgProxy.class, d -> {
			// The form is queued inside the search dialog's handler, because F7 in that dialog
			// opens it.
			Gui.whenShown(PersonInterface.Form.class, form -> fillPersonForm(form, "Zoe", "Zed", "zoe@example.com", "0499000111"));
			PaymentTest.key(d, KeyEvent.VK_F7);
			d.okDialog();
		});
		press(foot.bPerson);
		String peridx = f.getPerson().getAttributeValue("peridx");
		try
		{
			assertEquals("Zoe Zed", body.lPerson.getText());
			// The new person is saved with WIDX 1 and an id of at least 1000; finally deletes the
			// row even if a check fails.
			assertEquals("Zoe/Zed/zoe@example.com/0499000111/1", TestDb.value("SELECT FIRSTNAME || '/' || SURNAME || '/' || EMAIL || '/' || PHONE "
					+ "|| '/' || WIDX FROM PERSON WHERE PERIDX = " + peridx));
			assertTrue(Long.parseLong(peridx) >= 1000);
		}
		finally
		{
			TestDb.exec("DELETE FROM PERSON WHERE PERIDX = " + peridx);
		}
		close(f);
	}

	@Test
	public void changingThePersonOfALoadedTransactionSavesItThere() throws Exception
	{
		FrSales f = start();
		attach(f, "archer");
		scan(f, "9300000000011");
		long vhidx = payCash(f);
		// Scanning D plus the docket number brings back the paid sale with its person.
		scan(f, "D" + TestDb.value("SELECT DOCKET_NUMBER FROM RET_TRANH WHERE VHIDX = " + vhidx));
		assertEquals("201", f.getPerson().getAttributeValue("peridx"));
		attach(f, "baker");
		assertEquals("Bob Baker", ((PaSales) f.paBody).lPerson.getText());
		// Attaching Baker to the loaded sale writes 202 into its header.
		assertEquals("202", TestDb.value("SELECT PERIDX FROM RET_TRANH WHERE VHIDX = " + vhidx));
		close(f);
	}

	@Test
	public void personFormChecksNameAndEmailAndCancelKeepsThePerson() throws Exception
	{
		FrSales f = start();
		attach(f, "archer");
		String[] errors = new String[3];
		boolean[] stillOpen = new boolean[1];
		Gui.whenShown(PersonDlgProxy.class, d -> {
			Gui.whenShown(PersonInterface.Form.class, form -> {
				// An empty surname gives the name-required error.
				fillPersonForm(form, "Yan", "", "yan@example.com", null);
				errors[0] = error(form);
				// the email service refuses the domain; an address it cannot check is the user's call
				Gui.whenShown(DlgMessage.class, m -> {
					errors[2] = m.taMessage.getText();
					m.bNo.doClick();
				});
				// A refused domain shows red text naming it.
				fillPersonForm(form, null, "Young", "yan@nowhere.invalid", null);
				errors[1] = error(form);
				// Answering No to the message about an address that cannot be checked leaves the
				// form open.
				fillPersonForm(form, null, null, "yan@mailbox.test", null);
				stillOpen[0] = form.isShowing();
				form.cancelDialog();
			});
			PaymentTest.key(d, KeyEvent.VK_F7);
			d.cancelDialog();
		});
		press(foot(f).bPerson);
		assertEquals(SP.getRS("Person_Name_Required"), errors[0]);
		assertTrue(errors[1], errors[1].contains("nowhere.invalid"));
		assertTrue(errors[2], errors[2].contains("yan@mailbox.test"));
		assertTrue(stillOpen[0]);
		// Nothing was saved, and the attached person is unchanged.
		assertEquals("0", TestDb.value("SELECT COUNT(*) FROM PERSON WHERE FIRSTNAME = 'Yan'"));
		assertEquals("201", f.getPerson().getAttributeValue("peridx"));

		// a user without the add right cannot add a person
		boolean[] canAdd = new boolean[1];
		// Sign-out runs on the event thread; SALES then finds F7 New Person disabled.
		Gui.onEdt(() -> f.signOut());
		Gui.signIn(f, "SALES");
		Gui.whenShown(PersonDlgProxy.class, d -> {
			canAdd[0] = button(d, SP.getRS("F7_New_Person")).isEnabled();
			d.cancelDialog();
		});
		press(foot(f).bPerson);
		assertFalse(canAdd[0]);
		close(f);
	}

	@Test
	public void loyaltyCardAttachesItsHolderAndTheirProgramsDiscountTheLines() throws Exception
	{
		FrSales f = start();
		PaSales body = (PaSales) f.paBody;
		scan(f, "9300000000110"); // jeans 89.00
		scan(f, "L9010001"); // Dana's Gold Club card (10%); her Student card (5%) comes too
		assertEquals("204", f.getPerson().getAttributeValue("peridx"));
		assertEquals("Dana Drake", body.lPerson.getText());
		assertEquals("", body.tfBarcode.getText());
		// 89.00 less 10% (8.90) and 5% (4.45) is 75.65.
		assertEquals(75.65, body.tblStyles.getDue(), 0.001);
		scan(f, "9300000000310"); // gift wrap 5.00, scanned after the card, takes the discounts too
		// The wrap adds 5.00 less 0.50 and 0.25, that is 4.25, giving 79.90.
		assertEquals(79.90, body.tblStyles.getDue(), 0.001);

		// An unknown card shows invalidBarcode, and the holder and total stay.
		scan(f, "L9999999");
		assertEquals(StoreParams.invalidBarcode, body.tfBarcode.getText());
		assertEquals("204", f.getPerson().getAttributeValue("peridx"));
		assertEquals(79.90, body.tblStyles.getDue(), 0.001);

		// paid: the loyalty rows are saved as line type 7 with their program
		long vhidx = payCash(f);
		assertEquals("204", TestDb.value("SELECT PERIDX FROM RET_TRANH WHERE VHIDX = " + vhidx));
		// Discounts saved per program: 8.90 + 0.50 = 9.40 under 901 and 4.45 + 0.25 = 4.70 under
		// 902.
		assertEquals("-9.40 -4.70", TestDb.value("SELECT SUM(CASE WHEN LINE_CODE = 901 THEN NET END) || ' ' || SUM(CASE WHEN LINE_CODE = 902 "
				+ "THEN NET END) FROM RET_TRAND WHERE LINE_TYPE = 7 AND VHIDX = " + vhidx));
		close(f);
	}

	@Test
	public void cardsThatDoNotCombineAreRefusedAndANewCardReplacesTheOldHolder() throws Exception
	{
		// Dana gets card 903 and Bob card 902; finally removes both.
		TestDb.exec("INSERT INTO PERSON_LOYALTY (PERIDX, CODE, REFIDX) VALUES (204, 'L9030001', 903)");
		TestDb.exec("INSERT INTO PERSON_LOYALTY (PERIDX, CODE, REFIDX) VALUES (202, 'L9020002', 902)");
		try
		{
			FrSales f = start();
			PaSales body = (PaSales) f.paBody;
			scan(f, "9300000000110");
			// The returned array is filled with the text of the next message shown.
			String[] message = messageWhenShown();
			scan(f, "L9010001"); // the Staff card of Dana does not combine with her Gold Club card
			assertEquals(SP.getRS("cards_not_compatible", "'Staff Card'", "'Gold Club'"), message[0]);
			// The total stays at 75.65 from the two discounts already applied.
			assertEquals(75.65, body.tblStyles.getDue(), 0.001);

			// Bob's student card: Dana and her cards go, only the student discount stays
			scan(f, "L9020002");
			assertEquals("202", f.getPerson().getAttributeValue("peridx"));
			// Only Bob's 5% applies: 89.00 × 0.95 = 84.55.
			assertEquals(84.55, body.tblStyles.getDue(), 0.001);
			close(f);
		}
		finally
		{
			TestDb.exec("DELETE FROM PERSON_LOYALTY WHERE CODE IN ('L9030001', 'L9020002')");
		}
	}

	@Test
	public void validCouponDiscountsItsLinesAndAnUnknownOneIsRefused() throws Exception
	{
		// Parameter 805 is set to 1 here and removed in finally.
		setting(805, 1);
		try
		{
			FrSales f = start();
			PaSales body = (PaSales) f.paBody;
			PaSalesFoot foot = (PaSalesFoot) f.paFoot;
			scan(f, "9300000000110"); // jeans 89.00
			scan(f, "9300000000011"); // tee 29.95
			Gui.whenShown(DlgApplyCoupon.class, d -> {
				find(d, TouchTextField.class).setText("jeans20");
				d.okDialog();
			});
			// Typed in lower case, the code is kept as JEANS20; 118.95 − 17.80 = 101.15.
			press(foot.bCoupon);
			assertEquals(101.15, body.tblStyles.getDue(), 0.001); // 20% off the jeans only
			assertEquals("JEANS20", foot.lCoupon.getText());
			assertTrue(body.lCoupons.isVisible());

			String[] refusal = new String[1];
			boolean[] stayed = new boolean[1];
			Gui.whenShown(DlgApplyCoupon.class, d -> {
				find(d, TouchTextField.class).setText("NOPE");
				d.okDialog();
				refusal[0] = error(d);
				stayed[0] = d.isShowing();
				d.cancelDialog();
			});
			press(foot.bCoupon);
			// The unknown coupon leaves the dialog open with red text, and JEANS20 stays.
			assertEquals(SP.getRS("Coupon_Unknown", "NOPE"), refusal[0]);
			assertTrue(stayed[0]);
			assertEquals("JEANS20", f.getCouponCode());

			long vhidx = payCash(f);
			// The discount row carries reason 849, coupon 2, net −17.80 and the code; after
			// payment the coupon is cleared.
			assertEquals("849/2/-17.80/JEANS20", TestDb.value("SELECT DISCOUNT_REASIDX || '/' || COUPON_IDX || '/' || NET || '/' || DESCRIP2 "
					+ "FROM RET_TRAND WHERE LINE_TYPE = 6 AND VHIDX = " + vhidx));
			assertEquals("", f.getCouponCode());
			assertEquals("", foot.lCoupon.getText());
			close(f);
		}
		finally
		{
			setting(805, -1);
		}
	}

	@Test
	public void couponThatDiscountsNothingIsReportedAtPaymentAndTakenOff() throws Exception
	{
		FrSales f = start();
		PaSales body = (PaSales) f.paBody;
		scan(f, "9300000000011"); // tee: the jeans coupon finds nothing
		// Set directly on the event thread instead of through the coupon dialog.
		Gui.onEdt(() -> f.setCouponCode("JEANS20"));
		assertEquals("JEANS20", f.getCouponCode());
		assertEquals(29.95, body.tblStyles.getDue(), 0.001);
		String[] message = messageWhenShown();
		Gui.whenShown(DlgPayment.class, d -> d.cancelDialog());
		press(foot(f).bPayment);
		// At payment, the coupon that changed nothing is reported and removed.
		assertEquals(SP.getRS("Coupons_DidNotAffectTransaction_Text", "\n", "Jeans 20% off", "JEANS20"), message[0]);
		assertEquals("", f.getCouponCode());

		// lines scanned after the coupon take it too; another coupon replaces it; "" takes it off
		Gui.onEdt(() -> f.setCouponCode("JEANS20"));
		scan(f, "9300000000110");
		assertEquals(101.15, body.tblStyles.getDue(), 0.001);
		Gui.onEdt(() -> f.setCouponCode("save10"));
		// save10 replaces JEANS20, taking 11.90 off the 118.95 total.
		assertEquals(107.05, body.tblStyles.getDue(), 0.001);
		Gui.onEdt(() -> f.setCouponCode(""));
		// An empty code takes the coupon off, leaving the full 118.95.
		assertEquals(118.95, body.tblStyles.getDue(), 0.001);
		close(f);
	}

	@Test
	public void rewardsMemberIsOfferedTheirGiftAtPaymentAndRedeemsItWithRewards() throws Exception
	{
		// Parameter 760 is set for this test; finally resets it along with the gift and the 25.00
		// balance.
		setting(760, 1);
		try
		{
			FrSales f = start();
			PaSales body = (PaSales) f.paBody;
			PaSalesFoot foot = (PaSalesFoot) f.paFoot;
			scan(f, "9300000000110"); // jeans 89.00
			attach(f, "ellis");
			// Attaching Ellis shows both the rewards and the gift icons.
			assertTrue(body.lRewards.isVisible());
			assertTrue(body.lGift.isVisible());

			// pay: the gift is offered, taken, and the payment stops
			String[] offer = new String[1];
			// Yes takes the gift, and the list that follows is confirmed; no payment dialog is
			// queued because the payment stops here.
			Gui.whenShown(DlgMessage.class, m -> {
				offer[0] = m.taMessage.getText();
				Gui.whenShown(DlgList.class, l -> l.okDialog());
				m.bYes.doClick();
			});
			press(foot.bPayment);
			assertEquals(SP.getRS("Gift_Available"), offer[0]);
			assertEquals(89.00, body.tblStyles.getDue(), 0.001); // the gift wrap comes free
			assertEquals(1, body.tblStyles.getGifts().size());
			assertFalse(body.lGift.isVisible());

			// the rewards icon: 10.00 of the 25.00 balance is spent
			Gui.whenShown(DlgRewardsAmount.class, d -> {
				find(d, DecimalField.class).setText("10");
				d.okDialog();
			});
			click(body.lRewards);
			// 89.00 − 10.00 = 79.00.
			assertEquals(79.00, body.tblStyles.getDue(), 0.001);

			long vhidx = payCash(f);
			assertEquals("79.00", TestDb.value("SELECT NET FROM RET_TRANH WHERE VHIDX = " + vhidx));
			assertEquals("1", TestDb.value("SELECT REDEEMED FROM REWARDS_GIFTS WHERE GIFTIDX = 1"));
			// 25.00 − 10.00 = 15.00 left on the account.
			assertEquals("15.00", TestDb.value("SELECT BALANCE FROM REWARDS_ACCOUNTS WHERE PERIDX = 205"));
			assertEquals("-5.00 Free gift wrap", TestDb.value("SELECT NET || ' ' || DESCRIP1 FROM RET_TRAND WHERE LINE_TYPE = 6 "
					+ "AND DISCOUNT_REASIDX = 787 AND VHIDX = " + vhidx));
			assertEquals("-10.00 City Rewards", TestDb.value("SELECT NET || ' ' || DESCRIP1 FROM RET_TRAND WHERE LINE_TYPE = 7 AND VHIDX = "
					+ vhidx));

			// the jeans returned from the sale give their rewards back; the sale loaded to be seen shows no rewards icons
			scan(f, "D" + TestDb.value("SELECT DOCKET_NUMBER FROM RET_TRANH WHERE VHIDX = " + vhidx));
			assertFalse(body.lRewards.isVisible() || body.lGift.isVisible());
			// Returning sku 211 and paying gives the 10.00 back, so the balance is 25.00 again.
			Gui.returnSku(f, 211);
			payCash(f);
			assertEquals("25.00", TestDb.value("SELECT BALANCE FROM REWARDS_ACCOUNTS WHERE PERIDX = 205"));
			close(f);
		}
		finally
		{
			setting(760, -1);
			TestDb.exec("UPDATE REWARDS_GIFTS SET REDEEMED = 0 WHERE GIFTIDX = 1");
			TestDb.exec("UPDATE REWARDS_ACCOUNTS SET BALANCE = 25 WHERE PERIDX = 205");
		}
	}

	/** At payment the rewards member takes the gift offered; then 10.00 of the rewards is spent. */
	private static void takeGiftAndSpendTen(FrSales f) throws Exception
	{
		// Both handlers are queued before the press; the payment stops after the gift is taken, so
		// no payment dialog is queued.
		Gui.whenShown(DlgMessage.class, m -> {
			Gui.whenShown(DlgList.class, l -> l.okDialog());
			m.bYes.doClick();
		});
		press(foot(f).bPayment);
		Gui.whenShown(DlgRewardsAmount.class, d -> {
			find(d, DecimalField.class).setText("10");
			d.okDialog();
		});
		click(((PaSales) f.paBody).lRewards);
	}

	@Test
	public void aRefusedRedemptionTakesTheRewardsAndGiftOffBeforePayment() throws Exception
	{
		setting(760, 1);
		try
		{
			FrSales f = start();
			PaSales body = (PaSales) f.paBody;
			scan(f, "9300000000110"); // jeans 89.00
			attach(f, "ellis");
			takeGiftAndSpendTen(f);
			assertEquals(79.00, body.tblStyles.getDue(), 0.001);
			// another person attached takes Evan's gift and rewards off the sale
			attach(f, "archer");
			assertEquals(0, body.tblStyles.getGifts().size());
			assertEquals(89.00, body.tblStyles.getDue(), 0.001);
			attach(f, "ellis");
			takeGiftAndSpendTen(f);
			assertEquals(79.00, body.tblStyles.getDue(), 0.001);
			// his own fit session picked keeps them
			TestDb.exec("INSERT INTO MYFIT_SESSIONS (MS_ID, WIDX, MYFITSESSION_ID, TIME_CREATED, SREP_PERIDX, PERIDX) "
					+ "VALUES (9, 1, 'MF-1009', CURRENT_TIMESTAMP, 101, 205)");
			// Ellis's own session MF-1009 is picked, and the total stays at 79.00.
			Gui.whenShown(jpos.fitsession.FITSessionScreen.class, d -> {
				find(d, jpos.ui.TouchTextField.class).setText("ellis");
				button(d, SP.getRS("OK")).doClick();
			});
			Gui.onEdt(() -> foot(f).bMyFitSessions.doClick());
			assertEquals("MF-1009", f.getMyFitSessionId());
			assertEquals(79.00, body.tblStyles.getDue(), 0.001);

			// another till has spent the balance down to 4.00
			TestDb.exec("UPDATE REWARDS_ACCOUNTS SET BALANCE = 4 WHERE PERIDX = 205");
			String[] message = messageWhenShown();
			double[] due = new double[1];
			// The due is read as the payment dialog shows, after the refused redemption took the
			// 10.00 and the gift off: 89.00.
			Gui.whenShown(DlgPayment.class, d -> {
				due[0] = body.tblStyles.getDue();
				d.cancelDialog();
			});
			press(foot(f).bPayment);
			assertEquals(SP.getRS("Rewards_Not_Redeemed", "The balance is 4.00."), message[0]);
			assertEquals(89.00, due[0], 0.001);
			assertEquals(0, body.tblStyles.getGifts().size());
			// another person's fit session picked: Evan's rewards account goes with him
			Gui.whenShown(jpos.fitsession.FITSessionScreen.class, d -> {
				find(d, jpos.ui.TouchTextField.class).setText("baker");
				button(d, SP.getRS("OK")).doClick();
			});
			Gui.onEdt(() -> foot(f).bMyFitSessions.doClick());
			// Picking Baker's session makes 202 the person, and the rewards icon goes.
			assertEquals("202", f.getPerson().getAttributeValue("peridx"));
			assertFalse(body.lRewards.isVisible());
			close(f);
		}
		finally
		{
			setting(760, -1);
			TestDb.exec("UPDATE REWARDS_ACCOUNTS SET BALANCE = 25 WHERE PERIDX = 205");
			TestDb.exec("DELETE FROM MYFIT_SESSIONS WHERE MS_ID = 9");
		}
	}

	@Test
	public void rewardsAmountIsLimitedByBalanceAndLinesAndFollowsTheLines() throws Exception
	{
		setting(760, 1);
		try
		{
			FrSales f = start();
			PaSales body = (PaSales) f.paBody;
			scan(f, "9300000000310"); // gift wrap 5.00: at most 5.00 of the 25.00 can be spent
			attach(f, "ellis");
			String[] refusal = new String[1];
			// 6 exceeds the 5.00 of lines and is refused with the range text; 5 is then accepted,
			// bringing the due to 0.
			Gui.whenShown(DlgRewardsAmount.class, d -> {
				find(d, DecimalField.class).setText("6");
				d.okDialog();
				refusal[0] = error(d);
				find(d, DecimalField.class).setText("5");
				d.okDialog();
			});
			click(body.lRewards);
			assertEquals(SP.getRS("Rewards_Amount_Range", SP.sParams.storeCurrency.format(5)), refusal[0]);
			assertEquals(0.00, body.tblStyles.getDue(), 0.001);

			// a new line shares the 5.00 spent
			scan(f, "9300000000011");
			assertEquals(29.95, body.tblStyles.getDue(), 0.001);
			// The 5.00 spent stays under 787 after the tee, so the due is 5.00 + 29.95 − 5.00 =
			// 29.95.
			assertEquals(5.00, body.tblStyles.getLoyaltyTotal(787), 0.001);
			close(f);
		}
		finally
		{
			setting(760, -1);
		}
	}
}
