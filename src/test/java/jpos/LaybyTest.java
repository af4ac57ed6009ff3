/*
 * Drives laybys and special orders through the sales screen with the Gui helpers and checks what
 * is saved in RET_TRANH, RET_TRAND and RET_TRANP through TestDb. Each test queues its dialog
 * answers with whenShown before pressing the foot button that opens them, because the dialogs are
 * modal and press blocks until the click has run. newOrder and recall are the shared steps, and
 * newOrder leaves the payment dialog's title in the static paymentTitle. The one test that edits a
 * header row directly puts it back in a finally block.
 */
package jpos;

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
import static jpos.PaymentTest.tender;
import static jpos.TestDb.lastVhidx;
import static org.junit.Assert.*;

import java.time.LocalDate;

import javax.swing.AbstractButton;

import jpos.pay.DlgPayment;
import jpos.pay.DlgPaymentHistory;
import jpos.ui.LabelSubHeading;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Laybys (F6) and special orders (F5) on the sales screen: new ones with their deposit, recall,
 * further payments, completion, cancellation and the payment history. Demo rules: layby from 50,
 * admin fee 5, cancel fee 10%; special order admin fee 10, cancel fee 20; due in 56 days.
 */
public class LaybyTest
{
	/**
	 * Gui.whenShown polls every 50 ms with no limit of its own, so a dialog that never shows ends
	 * the test here instead of hanging it.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	private static FrSales start(String user) throws Exception
	{
		return Gui.startSignedIn(1, user);
	}

	/**
	 * Appends the header filter, so sql must not carry its own WHERE; subqueries that alias the
	 * outer table H still work because the filter lands on the outer query.
	 */
	private static String value(String sql, long vhidx) throws Exception
	{
		return TestDb.value(sql + " WHERE VHIDX = " + vhidx);
	}

	/**
	 * Set on the event thread inside newOrder's payment callback and read by the test thread after
	 * press returns; being static, it keeps the last order's title between tests.
	 */
	private static String paymentTitle;

	/** A new order of the barcodes for Alice (201) by the button, with this deposit in cash; its vhidx. */
	private static long newOrder(FrSales f, AbstractButton b, String deposit, String... barcodes) throws Exception
	{
		// whenShown keeps polling until a person dialog shows, so the answer can be queued before
		// the scans and the press that lead to it.
		personWhenShown("archer");
		for (String code : barcodes)
			scan(f, code);
		// Tendering only the deposit and taking Pay_Part keeps the order open with the rest still
		// owing.
		Gui.whenShown(DlgPayment.class, d -> {
			paymentTitle = d.getTitle();
			tender(d, deposit, "Cash");
			button(d, SP.getRS("Pay_Part")).doClick();
		});
		// press runs the click and then one more event-thread pass, so lastVhidx afterwards reads
		// the header just saved for this order.
		press(b);
		return lastVhidx();
	}

	/** Finds the orders of the button's kind (no lines) and picks the newest. */
	private static int[] recall(FrSales f, AbstractButton b) throws Exception
	{
		// shape[0] gets the column count and shape[1] the row count. Row 0 is the one taken, which
		// these tests treat as the newest order.
		int[] shape = new int[2];
		Gui.whenShown(DlgSearch.class, d -> {
			shape[0] = d.tblRows.getColumnCount();
			shape[1] = d.tblRows.getRowCount();
			d.tblRows.setRowSelectionInterval(0, 0);
			d.okDialog();
		});
		press(b);
		return shape;
	}

	// ---- jobs

	@Test
	public void newLaybyIsSavedWithItsFeeDueDateAndDepositBelowTheMinimumItIsRefused() throws Exception
	{
		FrSales f = start("MGR");
		scan(f, "9300000000011");
		long before = lastVhidx();
		String[] refusal = messageWhenShown();
		press(foot(f).bLayBy);
		assertEquals(SP.getRS("Layby_Minimum1", "50.00"), refusal[0]);
		// An unchanged last vhidx shows the refused layby saved nothing.
		assertEquals(before, lastVhidx());

		// Adds the jeans to the line left from the refused attempt: 29.95 + 89.00 = 118.95 of
		// lines, plus the admin fee 5 gives the net 123.95.
		long vhidx = newOrder(f, foot(f).bLayBy, "20", "9300000000110");
		String due = LocalDate.now().plusDays(56).toString();
		assertTrue(paymentTitle, paymentTitle.startsWith(SP.getRS("Layby") + SP.getRS("_Due")));
		assertEquals("240 0 123.95 20.00 201 " + due, value("SELECT TR_TYPE || ' ' || COMPLETE || ' ' || NET || ' ' || DEPOSIT "
				+ "|| ' ' || PERIDX || ' ' || DATE_FORMAT(DUE_DATE, '%Y-%m-%d') FROM RET_TRANH", vhidx));
		assertEquals("5.00", TestDb.value("SELECT NET FROM RET_TRAND WHERE SKUIDX = 2401 AND VHIDX = " + vhidx));
		// Three detail rows: the two items and the admin fee row (sku 2401).
		assertEquals("3", value("SELECT COUNT(*) FROM RET_TRAND", vhidx));
		assertEquals("20.00", value("SELECT SUM(AMOUNT) FROM RET_TRANP", vhidx));
		// Once the order is saved the screen goes back to an empty sale of type 239.
		assertEquals(239, f.transType);
		assertEquals(0, ((PaSales) f.paBody).tblStyles.getRowCount());
		close(f);
	}

	@Test
	public void recalledLaybyTakesAPaymentAndCompletesWhenPaidUp() throws Exception
	{
		FrSales f = start("MGR");
		long vhidx = newOrder(f, foot(f).bLayBy, "20", "9300000000011", "9300000000110");
		PaSales body = (PaSales) f.paBody;

		// the number and type columns are hidden: date, customer, total, deposit, due
		assertEquals(5, recall(f, foot(f).bLayBy)[0]);
		assertEquals(vhidx, f.vhidx);
		assertEquals("201", f.getPerson().getAttributeValue("peridx"));
		assertEquals(242, f.transType);
		assertFalse(foot(f).bHold.isEnabled());
		assertEquals(3, body.tblStyles.getRowCount());
		assertEquals(20, f.totPaidOrder, 0.001);
		// 123.95 net less the 20 deposit leaves 103.95.
		assertEquals(103.95, body.tfOSBalance.getDouble(), 0.001);
		// another tee changes the layby (241): saved as the change of its lines
		scan(f, "9300000000011");
		assertEquals(241, f.transType);
		Gui.whenShown(DlgPayment.class, d -> {
			tender(d, "50", "Cash");
			button(d, SP.getRS("Pay_Part")).doClick();
		});
		press(foot(f).bPayment);
		long payment = lastVhidx();
		// 123.95 plus the added tee at 29.95 makes 153.90.
		assertEquals("241 153.90", value("SELECT TR_TYPE || ' ' || NET FROM RET_TRANH", payment));
		assertEquals("50.00", value("SELECT SUM(AMOUNT) FROM RET_TRANP", payment));
		assertEquals("1.000", value("SELECT SUM(QTY) FROM RET_TRAND", payment));
		// The payment header shares the layby's transaction number; the layby itself stays
		// incomplete.
		assertEquals(value("SELECT TRANS_NUMBER FROM RET_TRANH", vhidx), value("SELECT TRANS_NUMBER FROM RET_TRANH", payment));
		assertEquals("0", value("SELECT COMPLETE FROM RET_TRANH", vhidx));

		recall(f, foot(f).bLayBy);
		assertEquals(242, f.transType);
		assertEquals(153.90, body.tblStyles.getDue(), 0.001);
		// Paid so far is 20 + 50 = 70, so 153.90 - 70 leaves 83.90.
		assertEquals(83.90, body.tfOSBalance.getDouble(), 0.001);
		// payCash pays the whole 83.90, which marks the layby complete.
		payCash(f);
		assertEquals("1", value("SELECT COMPLETE FROM RET_TRANH", vhidx));

		recall(f, foot(f).bLayBy);
		assertTrue(f.lbsoComplete);
		// A completed layby is read-only and takes no more payments; only returns stay open.
		assertFalse(body.tblStyles.isEditable());
		assertFalse(foot(f).bPayment.isEnabled());
		assertTrue(foot(f).bReturn.isEnabled());
		// a line returned from it is refunded at its price as a sale's return, out of returns mode after
		Gui.returnSku(f, 211);
		long refund = payCash(f);
		assertEquals("239 -89.00 -89.00", value("SELECT TR_TYPE || ' ' || NET || ' ' || (SELECT SUM(AMOUNT) FROM RET_TRANP P "
				+ "WHERE P.VHIDX = H.VHIDX) FROM RET_TRANH H", refund));
		// confirmReturnMode is false once the refund is paid, meaning the screen has left returns
		// mode.
		assertFalse(body.tblStyles.confirmReturnMode());
		// the next sale can be held and given a person again
		reset(f);
		assertTrue(foot(f).bHold.isEnabled() && foot(f).bReserve.isEnabled() && foot(f).bPerson.isEnabled());
		close(f);
	}

	@Test
	public void cancelledLaybyKeepsItsFeesAndRefundsTheRest() throws Exception
	{
		FrSales f = start("MGR");
		// the scarf 40.00 less its promotion 10.00, and jeans
		long vhidx = newOrder(f, foot(f).bLayBy, "40", "9300000006001", "9300000000110");
		recall(f, foot(f).bLayBy);
		assertTrue(foot(f).bCancelLayBy.isShowing());
		// cancel fee 10% of 119.00 is 11.90; 40 paid less it and the admin fee 5
		Gui.whenShown(DlgPayment.class, d -> button(d, "Cash").doClick());
		press(foot(f).bCancelLayBy);
		long cancel = lastVhidx();
		assertEquals("241 1 -23.10", value("SELECT TR_TYPE || ' ' || LBSO_CANCEL || ' ' || (SELECT SUM(AMOUNT) FROM RET_TRANP P "
				+ "WHERE P.VHIDX = H.VHIDX) FROM RET_TRANH H", cancel));
		assertEquals("11.90", TestDb.value("SELECT NET FROM RET_TRAND WHERE SKUIDX = 2402 AND VHIDX = " + cancel));
		// Each of the two items comes back with quantity -1.
		assertEquals("-2.000", TestDb.value("SELECT SUM(QTY) FROM RET_TRAND WHERE SKUIDX IN (6001, 211) AND VHIDX = " + cancel));
		// the scarf given back with its promotion
		assertEquals("-119.00", TestDb.value("SELECT SUM(NET) FROM RET_TRAND WHERE (SKUIDX IN (6001, 211) OR LINE_TYPE = 6) AND VHIDX = " + cancel));
		// The admin fee row (2401) is not reversed in the cancel.
		assertNull(TestDb.value("SELECT 1 FROM RET_TRAND WHERE SKUIDX = 2401 AND QTY <> 0 AND VHIDX = " + cancel));
		assertEquals("1", value("SELECT COMPLETE FROM RET_TRANH", vhidx));

		recall(f, foot(f).bLayBy);
		assertTrue(f.lbsoCancel);
		// the lines as laid by, with the cancel fee
		assertEquals(5, ((PaSales) f.paBody).tblStyles.getRowCount());
		// 119.00 of lines + 5 admin fee + 11.90 cancel fee = 135.90.
		assertEquals(135.90, ((PaSales) f.paBody).tblStyles.getDue(), 0.001);
		assertFalse(((PaSales) f.paBody).tblStyles.isEditable());
		close(f);
	}

	@Test
	public void specialOrderIsCreatedRecalledAndCancelledNotWithoutTheRight() throws Exception
	{
		FrSales sales = start("SALES");
		scan(sales, "9300000024410");
		long before = lastVhidx();
		String[] refusal = messageWhenShown();
		// The SALES user has no right to create special orders; the unchanged vhidx shows nothing
		// was saved.
		press(foot(sales).bSpecialOrder);
		assertEquals(SP.getRS("no_create_special_orders_security"), refusal[0]);
		assertEquals(before, lastVhidx());
		close(sales);

		FrSales f = start("MGR");
		long vhidx = newOrder(f, foot(f).bSpecialOrder, "100", "9300000024410");
		// 260.00 is the item plus the 10.00 admin fee (sku 2431).
		assertEquals("243 0 260.00 100.00", value("SELECT TR_TYPE || ' ' || COMPLETE || ' ' || NET || ' ' || DEPOSIT FROM RET_TRANH",
				vhidx));
		assertEquals("10.00", TestDb.value("SELECT NET FROM RET_TRAND WHERE SKUIDX = 2431 AND VHIDX = " + vhidx));

		recall(f, foot(f).bSpecialOrder);
		assertEquals(245, f.transType);
		assertEquals(SP.getRS("F5_CancelSpecialOrder"), foot(f).bSpecialOrder.getText());
		// a loaded special order takes no more items
		String[] stop = messageWhenShown();
		scan(f, "9300000000011");
		assertEquals(SP.getRS("cant_modify_special_orders", "\n"), stop[0]);

		// the cancel fee 20 and the admin fee 10 are kept of the 100 paid
		Gui.whenShown(DlgPayment.class, d -> button(d, "Cash").doClick());
		// With the order loaded, the same F5 button cancels it: 100 - 20 - 10 = 70 is refunded.
		press(foot(f).bSpecialOrder);
		long cancel = lastVhidx();
		assertEquals("244 1 -70.00", value("SELECT TR_TYPE || ' ' || LBSO_CANCEL || ' ' || (SELECT SUM(AMOUNT) FROM RET_TRANP P "
				+ "WHERE P.VHIDX = H.VHIDX) FROM RET_TRANH H", cancel));
		assertEquals("20.00", TestDb.value("SELECT NET FROM RET_TRAND WHERE SKUIDX = 2432 AND VHIDX = " + cancel));
		assertEquals("1", value("SELECT COMPLETE FROM RET_TRANH", vhidx));
		close(f);
	}

	@Test
	public void historyListsTheLaybysPaymentsWithWhatRemains() throws Exception
	{
		FrSales f = start("MGR");
		newOrder(f, foot(f).bLayBy, "20", "9300000000110");
		recall(f, foot(f).bLayBy);
		Gui.whenShown(DlgPayment.class, d -> {
			tender(d, "30", "Card");
			button(d, SP.getRS("Pay_Part")).doClick();
		});
		press(foot(f).bPayment);
		recall(f, foot(f).bLayBy);

		String[] shown = new String[4];
		Gui.whenShown(DlgPaymentHistory.class, h -> {
			PosTable table = find(h, PosTable.class);
			shown[0] = String.valueOf(table.getRowCount());
			// Rows come newest first, so the card payment precedes the cash deposit.
			shown[1] = table.getValueAt(0, 2) + " " + table.getValueAt(0, 3) + ", " + table.getValueAt(1, 2) + " " + table.getValueAt(1, 3);
			shown[2] = find(h, LabelSubHeading.class, x -> x.getText().startsWith(SP.getRS("Outstanding"))).getText();
			shown[3] = find(h, LabelSubHeading.class, x -> x.getText().startsWith(SP.getRS("Layby"))).getText();
			h.cancelDialog();
		});
		press(foot(f).bHistory);
		assertEquals("2", shown[0]);
		assertEquals("Card 30.00, Cash 20.00", shown[1]);
		// Jeans 89.00 + admin fee 5 = 94.00, less 20 + 30 paid, leaves 44.00.
		assertEquals(SP.getRS("Outstanding") + " 44.00", shown[2]);
		assertTrue(shown[3], shown[3].startsWith(SP.getRS("Layby") + ": "));
		close(f);
	}

	// ---- rules

	@Test
	public void depositCoversTheAdminFeeCancelFeeIsCutToTheRestOnlyTheRaisingStoreCancels() throws Exception
	{
		FrSales f = start("MGR");
		scan(f, "9300000000110");
		personWhenShown("archer");
		String[] minimum = new String[1];
		Gui.whenShown(DlgPayment.class, d -> {
			tender(d, "3", "Cash");
			// The message handler is registered before the first Pay_Part click so it is already
			// waiting when 3 is refused. Inside it a further 7 is tendered, making the deposit 3 +
			// 7 = 10.
			Gui.whenShown(DlgMessage.class, m -> {
				minimum[0] = m.taMessage.getText();
				m.bYes.doClick();
				tender(d, "7", "Cash");
				button(d, SP.getRS("Pay_Part")).doClick();
			});
			button(d, SP.getRS("Pay_Part")).doClick();
		});
		press(foot(f).bLayBy);
		long vhidx = lastVhidx();
		assertEquals(SP.getRS("Pay_Part_Minimum", "5.00"), minimum[0]);
		assertEquals("10.00", value("SELECT DEPOSIT FROM RET_TRANH", vhidx));

		// Another WIDX stands for another raising store; the cancel must be refused, while a
		// payment is still taken.
		TestDb.exec("UPDATE RET_TRANH SET WIDX = 2 WHERE VHIDX = " + vhidx);
		try
		{
			recall(f, foot(f).bLayBy);
			String[] refusal = messageWhenShown();
			press(foot(f).bCancelLayBy);
			assertEquals(SP.getRS("layby_cancel_message"), refusal[0]);
			assertEquals(vhidx, lastVhidx());
			// a payment taken at this store is part of the order
			Gui.whenShown(DlgPayment.class, d -> {
				tender(d, "5", "Cash");
				button(d, SP.getRS("Pay_Part")).doClick();
			});
			press(foot(f).bPayment);
			recall(f, foot(f).bLayBy);
			// The earlier 10 plus the 5 taken here make 15.
			assertEquals(15, f.totPaidOrder, 0.001);
		}
		finally
		{
			// Removes the payment and anything else saved after the layby, with child tables
			// first, so the layby goes back to 10 paid at its own store.
			for (String table : new String[] { "RET_TRANP", "RET_TRAND", "RET_TRANH" })
				TestDb.exec("DELETE FROM " + table + " WHERE VHIDX > " + vhidx);
			TestDb.exec("UPDATE RET_TRANH SET WIDX = 1 WHERE VHIDX = " + vhidx);
		}

		// the cancel fee 8.90 is cut to the 5 paid beyond the admin fee: nothing is refunded
		reset(f);
		recall(f, foot(f).bLayBy);
		// No payment dialog is answered: the fee 89.00 × 10% = 8.90 is cut to 10 - 5 = 5, so
		// nothing is refunded and no RET_TRANP row is written.
		press(foot(f).bCancelLayBy);
		long cancel = lastVhidx();
		assertEquals("1", value("SELECT LBSO_CANCEL FROM RET_TRANH", cancel));
		assertEquals("5.00", TestDb.value("SELECT NET FROM RET_TRAND WHERE SKUIDX = 2402 AND VHIDX = " + cancel));
		assertNull(value("SELECT 1 FROM RET_TRANP", cancel));
		close(f);
	}
}
