/*
 * Tests the payment path end to end by driving the sales screen and its modal dialogs, then
 * checking the rows saved in RET_TRANH, RET_TRAND and RET_TRANP and the receipt and mail files
 * written to the receipts and outbox folders. Each test registers its dialog handlers through
 * Gui.whenShown before pressing the button that opens the dialogs, so a handler is waiting when
 * its dialog appears. The helpers tender, key, tenders, newestFile and person set up input or read
 * back results. Tests that change system parameters or swap the shared connection put them back in
 * finally blocks, so later tests see the normal settings.
 */
package jpos;

import static jpos.Gui.button;
import static jpos.Gui.close;
import static jpos.Gui.find;
import static jpos.Gui.foot;
import static jpos.Gui.messageWhenShown;
import static jpos.Gui.personWhenShown;
import static jpos.Gui.press;
import static jpos.Gui.scan;
import static jpos.TestDb.lastVhidx;
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import javax.swing.JTextField;

import jpos.pay.AccountPaymentDlg;
import jpos.pay.DlgPayment;
import jpos.pay.DlgPaymentHistory;
import jpos.pay.DoPayments;
import jpos.pay.ReceiptReDeliveryMethodDlg;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Payment (F9) of a sale, account payments, payment history (F8) and receipts, driven through
 * the sales screen and its dialogs.
 */
public class PaymentTest
{
	/**
	 * Fails any test that runs past two minutes, such as one left waiting on a dialog that no
	 * handler answers.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	// ---- driving the screen

	private static FrSales start() throws Exception
	{
		return Gui.startSignedIn(1, "MGR");
	}

	/** Types the amount into the dialog's amount field and presses the pay type's button. */
	static void tender(DlgPayment d, String amount, String payType)
	{
		// The amount goes into the first DecimalField found, and the pay type's button then takes
		// it as that tender.
		find(d, DecimalField.class).setText(amount);
		button(d, payType).doClick();
	}

	static void key(PosDialog d, int keyCode)
	{
		// Builds a KEY_PRESSED event and passes it straight to the dialog's own handler, so the
		// key acts whatever has focus.
		d.myKeyPressed(new KeyEvent(d, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
	}

	/**
	 * Reads the tenders saved for a sale as "type:amount/change" entries in VPIDX order, separated
	 * by spaces. A cash tender of 118.95 against 150 gives "1:118.95/31.05".
	 */
	private static String tenders(long vhidx) throws Exception
	{
		StringBuilder s = new StringBuilder();
		try (SqlQuery q = new SqlQuery(SP.sParams.conn, "SELECT PAYMENT_TYPEIDX, AMOUNT, CHANGE_AMT FROM RET_TRANP WHERE VHIDX = ? "
				+ "ORDER BY VPIDX", vhidx))
		{
			while (q.next())
				s.append(q.getLong(1)).append(':').append(q.getString(2)).append('/').append(q.getString(3)).append(' ');
		}
		return s.toString().trim();
	}

	/** The text of the newest file in the folder that contains the marker. */
	static String newestFile(String folder, String marker) throws Exception
	{
		// Null means no file in the folder holds the marker.
		String text = null;
		long newest = -1;
		File[] files = new File(folder).listFiles();
		// listFiles returns null when the folder is missing, and that case is read as an empty
		// folder.
		for (File f : files == null ? new File[0] : files)
		{
			String t = new String(Files.readAllBytes(f.toPath()), "UTF-8");
			// The >= lets a later file with the same modified time replace an earlier one.
			if (t.contains(marker) && f.lastModified() >= newest)
			{
				newest = f.lastModified();
				text = t;
			}
		}
		return text;
	}

	private static Element person(long peridx, long custidx)
	{
		Element p = new Element("person");
		p.setAttribute("peridx", String.valueOf(peridx));
		// A custidx of zero or less leaves the attribute off, so the person is not tied to an
		// account.
		if (custidx > 0)
			p.setAttribute("custidx", String.valueOf(custidx));
		return p;
	}

	// ---- jobs

	@Test
	public void twoItemsForCashWithChangeAreSavedPrintedAndCleared() throws Exception
	{
		FrSales f = start();
		scan(f, "9300000000011");
		scan(f, "9300000000110");
		PaSales body = (PaSales) f.paBody;
		// The tee and the jeans add up to 118.95; the jeans line further down is 89.00, so the tee
		// is 29.95.
		assertEquals(118.95, body.tblStyles.getDue(), 0.001);
		long before = lastVhidx();
		// Tendering 150 in cash against 118.95 leaves 150 − 118.95 = 31.05 change, which the
		// message captured next must report.
		Gui.whenShown(DlgPayment.class, d -> tender(d, "150", "Cash"));
		String[] change = messageWhenShown();
		press(foot(f).bPayment);

		long vhidx = lastVhidx();
		// Any new header row gets a higher VHIDX than the one read before the sale.
		assertTrue(vhidx > before);
		assertEquals(SP.getRS("Change_Due", "31.05"), change[0]);
		assertEquals("118.95", TestDb.value("SELECT NET FROM RET_TRANH WHERE COMPLETE = 1 AND TR_TYPE = 239 AND VHIDX = " + vhidx));
		assertEquals("1", TestDb.value("SELECT MEMIDX FROM RET_TRANH WHERE VHIDX = " + vhidx));
		assertEquals("2 118.95", TestDb.value("SELECT COUNT(*) || ' ' || SUM(NET) FROM RET_TRAND WHERE LINE_TYPE = 1 AND VHIDX = " + vhidx));
		assertEquals("89.00", TestDb.value("SELECT NET FROM RET_TRAND WHERE SKUIDX = 211 AND QTY = 1 AND VHIDX = " + vhidx));
		assertEquals("1:118.95/31.05", tenders(vhidx));
		// The receipt is found by the docket-number text it must contain, built from the saved
		// DOCKET_NUMBER.
		String docket = newestFile("receipts", SP.getRS("Docket_No", TestDb.value("SELECT DOCKET_NUMBER FROM RET_TRANH WHERE VHIDX = " + vhidx)));
		assertNotNull(docket);
		assertTrue(docket, docket.contains("Classic Tee") && docket.contains("Slim Jeans") && docket.contains("118.95")
				&& docket.contains("150.00") && docket.contains("31.05"));
		// After a sale is saved, the screen is cleared for the next one.
		assertEquals(0, body.tblStyles.getRowCount());
		close(f);
	}

	@Test
	public void aSaleThatCannotBeSavedGivesBackItsCardPayment() throws Exception
	{
		FrSales f = start();
		// The card number is made unique for each run by taking current milliseconds mod 10^12,
		// zero-padded to twelve digits.
		String card = String.format("6280%012d", System.currentTimeMillis() % 1000000000000L);
		scan(f, card);
		Gui.onEdt(() -> ((PaSales) f.paBody).tblStyles.getModel().setValueAt("40.00", 0, StyleTableModel.SALES_PRICE_COLUMN));
		// another till has activated the card: the gateway refuses it and the sale is not saved
		TestDb.exec("INSERT INTO VOUCHER_GATEWAY_CARDS (CARD_NUMBER, AMOUNT) VALUES ('" + card + "', 20)");
		long before = lastVhidx();
		// Characters 1 to 3 of a terminal reply hold a three-digit count. This probe call reads
		// the count before the sale.
		int count = Integer.parseInt(standin.CardTerminal.transact(0.01).substring(1, 4));
		String[] message = messageWhenShown();
		Gui.whenShown(DlgPayment.class, d -> button(d, "Card").doClick());
		press(foot(f).bPayment);
		assertEquals(SP.getRS("payment_not_saved"), message[0]);
		// The card was charged, but no sale row was written.
		assertEquals(before, lastVhidx());
		// the terminal counted the charge and its refund
		assertEquals((count + 3) % 1000, Integer.parseInt(standin.CardTerminal.transact(0.01).substring(1, 4)));
		close(f);
	}

	@Test
	public void partCardPartCash() throws Exception
	{
		FrSales f = start();
		scan(f, "9300000000110");
		Gui.whenShown(DlgPayment.class, d -> {
			tender(d, "50", "Card");
			// With the card taking 50 of the 89.00 due, the amount field holds 89 − 50 = 39.00
			// when the Cash button is clicked.
			button(d, "Cash").doClick(); // the field now holds the 39.00 left
		});
		press(foot(f).bPayment);
		long vhidx = lastVhidx();
		// Tenders are listed in the order they were made, so the card comes before the cash.
		assertEquals("2:50.00/0.00 1:39.00/0.00", tenders(vhidx));
		// The card tender must carry a reference back from the terminal.
		assertNotNull(TestDb.value("SELECT REFERENCE FROM RET_TRANP WHERE PAYMENT_TYPEIDX = 2 AND VHIDX = " + vhidx));
		close(f);
	}

	private enum Outcome { PASSES, REFUSED, OFFLINE }

	/**
	 * Account payment of the amount for the account customer; the message shown, if any. Without
	 * lines it is paid onto the account in cash, else it is the sale's Account tender.
	 */
	private static String accountPayment(FrSales f, String amount, Outcome outcome) throws Exception
	{
		// with nobody attached, the account customer is asked for and found by name
		if (f.getPerson().getAttribute("peridx") == null)
			personWhenShown("cole");
		// One-element arrays let the dialog lambdas hand results back, since a lambda can only
		// capture effectively final locals.
		String[] message = new String[1];
		if (outcome == Outcome.REFUSED)
			Gui.whenShown(DlgMessage.class, m -> {
				message[0] = m.taMessage.getText();
				m.bYes.doClick();
			});
		// A screen with lines makes this an Account tender on the sale. An empty screen makes it a
		// payment onto the account, tendered in cash.
		boolean sale = ((PaSales) f.paBody).tblStyles.getRowCount() > 0;
		Gui.whenShown(DlgPayment.class, p -> {
			button(p, sale ? "Account" : "Cash").doClick();
			// If the dialog is still open after the click, it is cancelled, so a refusal cannot
			// leave press waiting.
			if (p.isShowing())
				p.cancelDialog();
		});
		if (outcome == Outcome.OFFLINE)
			Gui.whenShown(DlgOfflineCredCheck.class, o -> {
				o.tfCode.setText("MGR");
				o.tfPassword.setText("mgr");
				o.bOK.doClick();
			});
		Gui.whenShown(AccountPaymentDlg.class, d -> {
			find(d, DecimalField.class).setText(amount);
			button(d, SP.getRS("OK")).doClick();
			if (d.isShowing())
				d.cancelDialog();
		});
		// Saves the shared connection so it can be restored whatever happens during the press.
		Connection iconn = SP.sParams.iconn;
		try
		{
			if (outcome == Outcome.OFFLINE)
			{
				// A connection that is opened and then closed at once makes the credit check run
				// as if offline.
				SP.sParams.iconn = StoreParams.createNewConnection();
				SP.sParams.iconn.close();
			}
			press(foot(f).bPayment);
		}
		finally
		{
			// Restores the real connection even if the press throws, so later steps and tests keep
			// working.
			SP.sParams.iconn = iconn;
		}
		return message[0];
	}

	@Test
	public void accountPaymentIsNotCreditCheckedTheAccountTenderOverLimitIsRefusedOfflineNeedsAnAuthoriser() throws Exception
	{
		FrSales f = start();
		long before = lastVhidx();
		accountPayment(f, "50", Outcome.PASSES);
		long vhidx = lastVhidx();
		assertTrue(vhidx > before);
		// The account tender of -50 is matched by 50 in cash, so the sale nets to zero while the
		// money goes onto account 501.
		assertEquals("3:-50.00/0.00 1:50.00/0.00", tenders(vhidx));
		assertEquals("501", TestDb.value("SELECT CUSTIDX FROM RET_TRANH WHERE VHIDX = " + vhidx));

		// paying in lowers the balance: all 900 owed is taken (limit 1000)
		accountPayment(f, "900", Outcome.PASSES);
		assertEquals("3:-900.00/0.00 1:900.00/0.00", tenders(lastVhidx()));

		// a sale charged to the account: balance 900 + 118.95 is over the limit of 1000
		f.person = person(203, 501);
		scan(f, "9300000000011");
		scan(f, "9300000000110");
		vhidx = lastVhidx();
		// A negative amount is refused as more than what remains, and no sale is saved.
		assertEquals(SP.getRS("amount_over_remaining"), accountPayment(f, "-10", Outcome.REFUSED));
		assertEquals(SP.getRS("cred_lim_exc_contact_ho", "\n"), accountPayment(f, "118.95", Outcome.REFUSED));
		// Neither refused attempt wrote a sale.
		assertEquals(vhidx, lastVhidx());

		accountPayment(f, "118.95", Outcome.OFFLINE);
		vhidx = lastVhidx();
		// Offline, the whole 118.95 goes through as a single Account tender.
		assertEquals("3:118.95/0.00", tenders(vhidx));
		assertEquals("MGR", TestDb.value("SELECT AUTHORISED_BY FROM RET_TRANP WHERE PAYMENT_TYPEIDX = 3 AND VHIDX = " + vhidx));
		close(f);
	}

	@Test
	public void historyShowsTheSaleAndItsReceiptIsPrintedAndEmailedAgain() throws Exception
	{
		FrSales f = start();
		f.person = person(203, 501);
		scan(f, "9300000000011");
		Gui.whenShown(DlgPayment.class, d -> button(d, "Card").doClick());
		press(foot(f).bPayment);
		long vhidx = lastVhidx();
		String docketNo = TestDb.value("SELECT DOCKET_NUMBER FROM RET_TRANH WHERE VHIDX = " + vhidx);
		String marker = SP.getRS("Docket_No", docketNo);

		// print only: email off, print on
		String[] shown = new String[1];
		Gui.whenShown(DlgPaymentHistory.class, h -> {
			// Column 1 of the first history row is expected to show the sale's docket number.
			shown[0] = String.valueOf(find(h, PosTable.class).getValueAt(0, 1));
			Gui.whenShown(ReceiptReDeliveryMethodDlg.class, r -> {
				// The keys are sent in this order and set the delivery so the receipt is only
				// printed.
				key(r, KeyEvent.VK_F7);
				key(r, KeyEvent.VK_F9);
				key(r, KeyEvent.VK_F10);
			});
			button(h, SP.getRS("Resend_Receipt")).doClick();
			h.cancelDialog();
		});
		// The time is taken before the press, so only receipt files written after this point are
		// counted.
		long printed = System.currentTimeMillis();
		press(foot(f).bHistory);
		assertEquals(docketNo, shown[0]);
		File docket = null;
		for (File x : new File("receipts").listFiles())
			if (x.lastModified() >= printed - 1000 && new String(Files.readAllBytes(x.toPath()), "UTF-8").contains(marker))
				docket = x;
		assertNotNull(docket);
		// a sale of another till is printed again with that till's number
		TestDb.exec("UPDATE RET_TRANH SET TILLNUM = 'till2' WHERE VHIDX = " + vhidx);
		assertTrue(jpos.pay.PayUtils.getDocketText(vhidx, false).contains("till2"));
		TestDb.exec("UPDATE RET_TRANH SET TILLNUM = 'till1' WHERE VHIDX = " + vhidx);

		// email to the person's address; an invalid address is refused and the dialog stays open
		String[] refusal = new String[1];
		boolean[] stayedOpen = new boolean[1];
		Gui.whenShown(DlgPaymentHistory.class, h -> {
			Gui.whenShown(ReceiptReDeliveryMethodDlg.class, r -> {
				// The email field is filled in from the attached person's address.
				JTextField email = find(r, StringField.class);
				assertEquals("carol@example.com", email.getText());
				email.setText("carol@nowhere.invalid");
				// The handler for the refusal is registered before F10 is sent, because the
				// refusal comes up while F10 is being handled.
				Gui.whenShown(DlgMessage.class, m -> {
					refusal[0] = m.taMessage.getText();
					m.bYes.doClick();
					// If the delivery dialog is shown again after the refusal, the dialog stayed
					// open. The valid address is then typed back in and the receipt is sent.
					Gui.whenShown(ReceiptReDeliveryMethodDlg.class, again -> {
						stayedOpen[0] = true;
						email.setText("carol@example.com");
						key(again, KeyEvent.VK_F10);
					});
				});
				key(r, KeyEvent.VK_F10);
			});
			button(h, SP.getRS("Resend_Receipt")).doClick();
			h.cancelDialog();
		});
		press(foot(f).bHistory);
		assertTrue(refusal[0], refusal[0].contains("nowhere.invalid"));
		assertTrue(stayedOpen[0]);
		String mail = newestFile("outbox", marker);
		assertNotNull(mail);
		assertTrue(mail.startsWith("To: carol@example.com"));
		// No mail file names the refused address.
		assertNull(newestFile("outbox", "To: carol@nowhere.invalid"));
		close(f);
	}

	@Test
	public void bagPromptAddsABagLineAndACardFeeSkuAddsItsPercentage() throws Exception
	{
		// Switches on the setting this test needs, and reloads so the cached settings see it. The
		// finally block turns it off and reloads again.
		TestDb.exec("UPDATE SYSPARAM SET PARLNKIDX = 1 WHERE PARIDX = 763");
		SystemSettings.reload();
		try
		{
			FrSales f = start();
			StyleTable table = ((PaSales) f.paBody).tblStyles;
			scan(f, "9300000000011");
			double[] due = new double[1];
			Gui.whenShown(DlgAddBagPrompt.class, b -> {
				Gui.whenShown(DlgPayment.class, d -> {
					// The due is read when the payment dialog opens, which is after the bag line
					// was added; the dialog is then cancelled so the sale stays open.
					due[0] = table.getDue();
					d.cancelDialog();
				});
				b.bagButtons.get(0).doClick();
			});
			press(foot(f).bPayment);
			// 29.95 for the tee plus 0.20 for the bag gives 30.15.
			assertEquals(30.15, due[0], 0.001);
			// The bag goes in as the second line, with sku 5001.
			assertEquals(5001, table.getStyleLines().get(1).getSkuidx());

			// the card fee is its percent of the due: 1.5% of 118.95 + 0.20
			scan(f, "9300000000110");
			Gui.whenShown(DlgList.class, l -> {
				// Picks the second entry of the list shown for the jeans scan.
				l.lItems.setSelectedIndex(1);
				l.bOk.doClick();
			});
			scan(f, "9300000005101");
			assertEquals(4, table.getStyleLines().size());
			// The fee line is the fourth line. 1.5% of the 119.15 due before it (118.95 plus the
			// 0.20 bag) is 1.787, which rounds to 1.79.
			assertEquals(1.79, table.getStyleLines().get(3).getNet(), 0.001);
			assertTrue(table.getStyleLines().get(3).styledesc.contains("Credit card 1.5%"));
			close(f);
		}
		finally
		{
			TestDb.exec("UPDATE SYSPARAM SET PARLNKIDX = 0 WHERE PARIDX = 763");
			SystemSettings.reload();
		}
	}

	// ---- rules and error paths

	@Test
	public void tradingNeedsTheStartOfDayBalanceWhenEnforced() throws Exception
	{
		// Switches on the setting checked here for this test. It is restored and reloaded in
		// finally.
		TestDb.exec("UPDATE SYSPARAM SET PARLNKIDX = 1 WHERE PARIDX = 708");
		SystemSettings.reload();
		try
		{
			FrSales f = start();
			scan(f, "9300000000011");
			long before = lastVhidx();
			String[] message = messageWhenShown();
			press(foot(f).bPayment);
			assertEquals(SP.getRS("start_of_day_required_before_trading"), message[0]);
			// The payment is blocked before anything is saved.
			assertEquals(before, lastVhidx());
			// A start-of-day row for this till and today is what canTrade looks for. The finally
			// block deletes every TILL_BALANCE row.
			TestDb.exec("INSERT INTO TILL_BALANCE (WIDX, TILLNUM, BALANCE_DATE, START_OF_DAY) VALUES (1, 'till1', CURRENT_DATE, 1)");
			assertTrue(jpos.tillbalance.TillBalanceUtils.canTrade());
			close(f);
		}
		finally
		{
			TestDb.exec("DELETE FROM TILL_BALANCE");
			TestDb.exec("UPDATE SYSPARAM SET PARLNKIDX = 0 WHERE PARIDX = 708");
			SystemSettings.reload();
		}
	}

	@Test
	public void tendersPastTheRemainderAreRefusedNoVoucherTenderAndCancelKeepsTheSale() throws Exception
	{
		FrSales f = start();
		scan(f, "9300000000011");
		long before = lastVhidx();
		String[] messages = new String[1];
		boolean[] voucher = new boolean[1];
		Gui.whenShown(DlgPayment.class, d -> {
			// A missing button gives null, which records whether a Gift Voucher tender exists.
			voucher[0] = button(d, "Gift Voucher") != null;
			// The refusal handler is registered before tendering, because the refusal appears
			// during the click. After closing it, the payment dialog is cancelled.
			Gui.whenShown(DlgMessage.class, m -> {
				messages[0] = m.taMessage.getText();
				m.bYes.doClick();
				d.cancelDialog();
			});
			// A card tender of 40 against a remainder of 29.95 is more than what is left.
			tender(d, "40", "Card");
		});
		press(foot(f).bPayment);
		assertEquals(SP.getRS("amount_over_remaining"), messages[0]);
		// nothing redeems gift vouchers: there is no such tender
		assertFalse(voucher[0]);
		assertEquals(before, lastVhidx());
		// Cancelling keeps the scanned line on the screen.
		assertEquals(1, ((PaSales) f.paBody).tblStyles.getRowCount());
		close(f);
	}

	@Test
	public void afterpayHistoryAndSalesRepRules() throws Exception
	{
		FrSales f = start();
		DoPayments pay = new DoPayments(f);
		Element trans = new Element("trans");
		Element payments = new Element("payments");
		trans.addContent(payments);
		// A tender of type 1 alone does not count as afterpay history.
		payments.addContent(new Element("tender").setAttribute("payment_typeidx", "1").setText("20"));
		assertFalse(pay.hasAfterpayHistory(trans));
		payments.addContent(new Element("tender").setAttribute("payment_typeidx", "851").setText("30"));
		// Adding a tender of type 851 makes hasAfterpayHistory true.
		assertTrue(pay.hasAfterpayHistory(trans));
		// A null transaction returns false rather than failing.
		assertFalse(pay.hasAfterpayHistory(null));

		assertTrue(SalesRep.isSalesRepValid(new SalesRep()));
		// A null sales rep is invalid, and a new empty one is valid.
		assertFalse(SalesRep.isSalesRepValid(null));
		close(f);
	}
}
