/*
 * Tests holding and recalling sales, loading a finished sale by docket or id, returns against a
 * loaded sale and stock reservations, all on one sales screen. The screen is opened once for the
 * class and shared through static fields. Each test starts with reset, so lines and state from an
 * earlier test do not carry over, and tests that add rows to tables delete them in finally blocks.
 * Dialogs are answered by handlers registered through Gui.whenShown before the button press that
 * opens them. Results are checked on the screen and in RET_TRANH, RET_TRAND, RET_TRANP, NOTES and
 * STOCK_RESERVE.
 */
package jpos;

import static jpos.Gui.messageWhenShown;
import static jpos.Gui.payCash;
import static jpos.Gui.press;
import static jpos.Gui.reset;
import static jpos.Gui.scan;
import static jpos.TestDb.lastVhidx;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Holding and recalling sales, loading an earlier sale by its docket, returns (F7) against it and
 * reserving stock (Alt+Z), driven through the sales screen and its dialogs.
 */
public class RecallTest
{
	private static final String TEE = "9300000000011";
	private static final String JEANS = "9300000000110";
	/**
	 * One signed-in sales screen shared by every test. Its body, foot and line table are cached in
	 * the fields below.
	 */
	private static FrSales frame;
	private static PaSales body;
	private static PaSalesFoot foot;
	private static StyleTable table;

	/**
	 * Fails a test that runs past two minutes, such as one left waiting on an unanswered dialog.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	@BeforeClass
	public static void open() throws Exception
	{
		frame = Gui.startSignedIn(1, "MGR");
		body = (PaSales) frame.paBody;
		foot = (PaSalesFoot) frame.paFoot;
		table = body.tblStyles;
	}

	@AfterClass
	public static void close() throws Exception
	{
		Gui.close(frame);
	}

	private static void select(int row) throws Exception
	{
		// Row selection is changed on the event thread, like other Swing changes in these tests.
		Gui.onEdt(() -> table.setRowSelectionInterval(row, row));
	}

	/** A sale of a tee and jeans, paid in cash; its docket number. */
	private static String paidSale() throws Exception
	{
		reset(frame);
		scan(frame, TEE);
		scan(frame, JEANS);
		// payCash returns the new sale's VHIDX, which is used to look up its docket number.
		return TestDb.value("SELECT DOCKET_NUMBER FROM RET_TRANH WHERE VHIDX = " + payCash(frame));
	}

	/** Answers the reason dialog with the reason of this code and the notes. */
	private static void reasonWhenShown(String code, String notes)
	{
		Gui.whenShown(DlgReason.class, d -> {
			// Picks entries whose text starts with the code and a space, so "SIZE" does not match
			// a longer code. If several match, the last one stays selected; if none match, nothing
			// is selected.
			for (int i = 0; i < d.lstReasons.getModel().getSize(); i++)
				if (d.lstReasons.getModel().getElementAt(i).startsWith(code + " "))
					d.lstReasons.setSelectedIndex(i);
			d.tfNotes.setText(notes);
			d.bOk.doClick();
		});
	}

	@Test
	public void aHeldSaleIsRecalledAfterAnotherSaleAndPaidOnce() throws Exception
	{
		reset(frame);
		scan(frame, TEE);
		scan(frame, JEANS);
		press(foot.bHold);
		long held = lastVhidx();
		// A held sale is saved incomplete (COMPLETE 0) with its total, two lines and no tenders.
		assertEquals("0 239 118.95", TestDb.value("SELECT COMPLETE || ' ' || TR_TYPE || ' ' || NET FROM RET_TRANH WHERE VHIDX = " + held));
		assertEquals("2", TestDb.value("SELECT COUNT(*) FROM RET_TRAND WHERE VHIDX = " + held));
		assertEquals("0", TestDb.value("SELECT COUNT(*) FROM RET_TRANP WHERE VHIDX = " + held));
		assertEquals(0, table.getRowCount());

		scan(frame, "9300000000012");
		// Another sale can be paid while the first is on hold, and it gets a higher VHIDX.
		assertTrue(payCash(frame) > held);

		Gui.recallHeld(frame, held);
		assertEquals(2, table.getRowCount());
		assertTrue(frame.isRecallSale());
		assertEquals(118.95, table.getDue(), 0.001);
		// A recalled sale stays editable, unlike a sale loaded by docket.
		assertTrue(table.isCellEditable(0, 6));

		long paid = payCash(frame);
		assertEquals("1 2 118.95", TestDb.value("SELECT H.COMPLETE || ' ' || COUNT(*) || ' ' || H.NET FROM RET_TRANH H, RET_TRAND D "
				+ "WHERE D.VHIDX = H.VHIDX AND H.VHIDX = " + paid + " GROUP BY H.COMPLETE, H.NET"));
		// Paying the recalled sale removes the held header, so the sale exists only under its new
		// VHIDX.
		assertNull(TestDb.value("SELECT VHIDX FROM RET_TRANH WHERE VHIDX = " + held));
		assertEquals(0, table.getRowCount());
		assertFalse(frame.isRecallSale());
	}

	@Test
	public void aRecalledSaleKeepsWhatItWasHeldWith() throws Exception
	{
		reset(frame);
		scan(frame, JEANS);
		scan(frame, "L9010001"); // Dana's loyalty discounts
		// The notes dialog handler is registered first, because the notes action below opens it.
		Gui.whenShown(DlgNotes.class, d -> {
			d.cbType.setSelectedIndex(1);
			d.taNew.setText("Wrap it");
			d.bAdd.doClick();
			d.bOk.doClick();
		});
		// The sales rep, fitting session, self-fit flag and coupon are set on the event thread
		// before the sale is held.
		Gui.onEdt(() -> {
			frame.getRootPane().getActionMap().get("notes").actionPerformed(null);
			frame.salesRep = new SalesRep(new User(2, "SALES", "Sam Sales"));
			frame.setMyFitSessionId("MF-1002");
			foot.setSelfFit(0);
			frame.setCouponCode("JEANS20");
		});
		double due = table.getDue();
		press(foot.bHold);
		Gui.recallHeld(frame, lastVhidx());
		// The due is captured before holding and must be unchanged after the recall, discounts
		// included.
		assertEquals(due, table.getDue(), 0.001);
		assertEquals("JEANS20", foot.lCoupon.getText());
		assertEquals(SP.getRS("SalesRep") + ": Sam Sales", body.lSalesRep.getText());
		assertEquals("MF-1002", frame.getMyFitSessionId());
		assertEquals(0, frame.selfFit);
		long paid = payCash(frame);
		// The session, self-fit flag and net carried over from the held sale are all saved with
		// the paid sale.
		assertEquals(String.format("MF-1002 0 %.2f", due), TestDb.value("SELECT MYFIT_SESSION_ID || ' ' || SELF_FIT || ' ' || NET FROM RET_TRANH WHERE VHIDX = " + paid));
		assertEquals("JEANS20", TestDb.value("SELECT DESCRIP2 FROM RET_TRAND WHERE COUPON_IDX = 2 AND VHIDX = " + paid));
		// The line note is linked through KEY_TYPE 'LINE' to the line's VSHIDX.
		assertEquals("Wrap it", TestDb.value("SELECT N.NOTE_TEXT FROM NOTES N, RET_TRAND D WHERE N.KEY_TYPE = 'LINE' AND N.KEY_IDX = D.VSHIDX "
				+ "AND D.VHIDX = " + paid));
	}

	@Test
	public void aCompletedSaleLoadsReadOnlyByItsDocketOrId() throws Exception
	{
		String docket = paidSale();
		long sale = lastVhidx();
		// The "D" prefix loads a sale by docket number. A load that works leaves the barcode field
		// empty.
		scan(frame, "D" + docket);
		assertEquals("", body.tfBarcode.getText());
		assertEquals(2, table.getRowCount());
		assertEquals(118.95, table.getDue(), 0.001);
		assertEquals(sale, frame.vhidx);
		assertEquals(docket, frame.docknum);
		assertEquals(docket, frame.transnum);
		Element tender = frame.transRoot.getChild("payments").getChild("tender");
		assertEquals("1 118.95", tender.getAttributeValue("payment_typeidx") + " " + tender.getText());
		// A loaded sale is read-only: cells cannot be edited and payment is off.
		assertFalse(table.isCellEditable(0, 6));
		assertFalse(foot.bPayment.isEnabled());
		// a person put on it (Alt+C) leaves it unpaid
		Gui.personWhenShown("archer");
		press(foot.bPerson);
		// Attaching a person writes PERIDX straight to the saved header, and payment stays
		// disabled.
		assertEquals("201", TestDb.value("SELECT PERIDX FROM RET_TRANH WHERE VHIDX = " + sale));
		assertFalse(foot.bPayment.isEnabled());
		scan(frame, "9300000000012");
		// Scanning onto a loaded sale adds no line.
		assertEquals(2, table.getRowCount());
		// its payment history: paid, nothing outstanding
		String[] outstanding = new String[1];
		Gui.whenShown(jpos.pay.DlgPaymentHistory.class, h -> {
			outstanding[0] = Gui.find(h, jpos.ui.LabelSubHeading.class).getText();
			h.cancelDialog();
		});
		press(foot.bHistory);
		// The history dialog heading shows nothing outstanding, in the store's currency format.
		assertEquals(SP.getRS("Outstanding") + " " + SP.sParams.storeCurrency.format(0), outstanding[0]);

		reset(frame);
		assertTrue(foot.bPayment.isEnabled());
		// The "I" prefix loads the same sale by its VHIDX.
		scan(frame, "I" + sale);
		assertEquals(docket, frame.docknum);
		assertEquals(2, table.getRowCount());
		reset(frame);
	}

	@Test
	public void aLineOfALoadedSaleIsReturnedForItsReasonAndAnOverReturnNeedsAnOverride() throws Exception
	{
		String docket = paidSale();
		long sale = lastVhidx();
		scan(frame, "D" + docket);
		// Row 1 is the jeans line of the loaded sale.
		select(1);
		reasonWhenShown("FAULTY", "Seam split");
		press(foot.bReturn);
		// Only the returned line stays on the screen, as a quantity of -1, so the due is -89.
		assertEquals(1, table.getRowCount());
		StyleLine jeans = (StyleLine) table.getItemAt(0);
		assertEquals(211, jeans.getSkuidx());
		assertEquals(-1, jeans.getQty(), 0);
		assertEquals("Seam split", jeans.reasonNotes.toString());
		assertTrue(frame.isReturningSale());
		assertEquals(docket, frame.docknum);
		assertEquals(-89, table.getDue(), 0.001);

		long refund = payCash(frame);
		assertEquals("-89.00 1", TestDb.value("SELECT NET || ' ' || COMPLETE FROM RET_TRANH WHERE VHIDX = " + refund));
		assertEquals("-1.000 27201 Seam split", TestDb.value("SELECT QTY || ' ' || REASON_RCIDX || ' ' || REASON_NOTES FROM RET_TRAND "
				+ "WHERE VHIDX = " + refund));
		// The refund line points back through ORIG_VSHIDX to the jeans line of the original sale.
		assertEquals(TestDb.value("SELECT VSHIDX FROM RET_TRAND WHERE SKUIDX = 211 AND VHIDX = " + sale),
				TestDb.value("SELECT ORIG_VSHIDX FROM RET_TRAND WHERE VHIDX = " + refund));
		assertEquals("-89.00", TestDb.value("SELECT AMOUNT FROM RET_TRANP WHERE VHIDX = " + refund));

		// the jeans are shown returned; returning them again is more than was sold
		scan(frame, "D" + docket);
		// Column 8 shows the quantity already returned for the jeans line.
		assertEquals(1, ((Number) table.getModel().getValueAt(1, 8)).doubleValue(), 0);
		select(1);
		reasonWhenShown("SIZE", "");
		press(foot.bReturn);
		scan(frame, TEE);
		// Scanning a tee after a return line makes the sale an exchange.
		assertTrue(frame.isExchange());
		String[] errors = new String[1];
		Gui.whenShown(DlgReturnOverride.class, d -> {
			errors[0] = d.taErrors.getText();
			d.cancelDialog();
		});
		press(foot.bPayment);
		// The override dialog lists the over-return, starting with the style, colour and size of
		// the jeans.
		assertTrue(errors[0], errors[0].startsWith("JEAN200 IND 30\n") && errors[0].contains(SP.getRS("At_Store", "City Store")));
		// The refused exchange saved nothing, so the refund is still the newest sale.
		assertEquals(refund, lastVhidx());

		// a gift voucher line is not returned
		reset(frame);
		scan(frame, "D" + docket);
		// The voucher type is added only for this part and removed in finally, even if an
		// assertion fails.
		TestDb.exec("INSERT INTO VOUCHER_TYPES (VTIDX, CODE, NAME, SKUIDX) VALUES (9801, 'TEST', 'Test voucher', 111)");
		try
		{
			List<String> messages = new ArrayList<>();
			select(0);
			messageWhenShown(messages);
			press(foot.bReturn);
			// Row 0 counts as a voucher line once this type exists, so its return is refused and
			// its quantity stays 1.
			assertEquals(List.of(SP.getRS("cannot_return_vouchers")), messages);
			assertEquals(1, ((StyleLine) table.getItemAt(0)).getQty(), 0);
		}
		finally
		{
			TestDb.exec("DELETE FROM VOUCHER_TYPES WHERE VTIDX = 9801");
			reset(frame);
		}
	}

	@Test
	public void stockIsReservedForThePersonWhenAvailable() throws Exception
	{
		// Reservations made here are the ones with RESIDX above this starting maximum, which the
		// finally block deletes.
		String before = TestDb.value("SELECT COALESCE(MAX(RESIDX), 0) FROM STOCK_RESERVE");
		try
		{
			reset(frame);
			frame.person = new Element("person").setAttribute("peridx", "201");
			scan(frame, "9300000000013");
			List<String> messages = new ArrayList<>();
			messageWhenShown(messages);
			press(foot.bReserve);
			assertEquals(List.of(SP.getRS("reserve_done")), messages);
			// One reservation row for sku 113 and person 201, with quantity 1.
			assertEquals("1 113 201 1.000 1", TestDb.value("SELECT WIDX || ' ' || SKUIDX || ' ' || PERIDX || ' ' || QTY || ' ' || MEMIDX "
					+ "FROM STOCK_RESERVE WHERE RESIDX > " + before));
			assertEquals(0, table.getRowCount());

			// what is reserved is no longer available
			double left = Double.parseDouble(TestDb.value("SELECT S.QTY - (SELECT SUM(QTY) FROM STOCK_RESERVE R WHERE R.WIDX = 1 "
					+ "AND R.SKUIDX = 113) FROM STOCK_ON_HAND S WHERE S.WIDX = 1 AND S.SKUIDX = 113"));
			frame.person = new Element("person").setAttribute("peridx", "201");
			// A quantity after the comma asks for one more than is free. With 4 free, for example,
			// 5 is asked for and the message reports 5 wanted and 4 available.
			scan(frame, "9300000000013," + (int) (left + 1));
			messages.clear();
			messageWhenShown(messages);
			press(foot.bReserve);
			assertEquals(List.of(SP.getRS("reserve_unavailable", "\n" + SP.getRS("reserve_short", "TEE100", "BLK", "L",
					String.valueOf((int) (left + 1)), String.valueOf((int) left)))), messages);
			// The refused reservation added no row, and the line stays on screen.
			assertEquals("1", TestDb.value("SELECT COUNT(*) FROM STOCK_RESERVE WHERE RESIDX > " + before));
			assertEquals(1, table.getRowCount());

			// a reservation needs a person
			frame.person = new Element("person");
			messages.clear();
			messageWhenShown(messages);
			press(foot.bReserve);
			assertEquals(List.of(SP.getRS("reserve_needs_person")), messages);

			// two lines of one sku (5 of sku 111 on hand) are reserved against that sku's stock together
			reset(frame);
			frame.person = new Element("person").setAttribute("peridx", "201");
			Gui.onEdt(() -> {
				// Two lines of 3 each make 6 wanted against the 5 on hand. The message reports the
				// sku's combined total, not each line on its own.
				table.addSku(111, 3, false, false);
				table.addSku(111, 3, false, false);
			});
			messages.clear();
			messageWhenShown(messages);
			press(foot.bReserve);
			assertEquals(List.of(SP.getRS("reserve_unavailable", "\n" + SP.getRS("reserve_short", "TEE100", "BLK", "S", "6", "5"))), messages);
			// Cutting the second line to 2 brings the total to 3 + 2 = 5, which fits.
			Gui.onEdt(() -> table.getModel().setValueAt("2", 1, StyleTableModel.SALES_QTY_COLUMN));
			messages.clear();
			messageWhenShown(messages);
			press(foot.bReserve);
			assertEquals(List.of(SP.getRS("reserve_done")), messages);
			assertEquals("5.000", TestDb.value("SELECT SUM(QTY) FROM STOCK_RESERVE WHERE SKUIDX = 111 AND RESIDX > " + before));
		}
		finally
		{
			TestDb.exec("DELETE FROM STOCK_RESERVE WHERE RESIDX > " + before);
			reset(frame);
		}
	}

	@Test
	public void returnsNeedAReasonAndAreNotReturnedAgain() throws Exception
	{
		reset(frame);
		scan(frame, TEE);
		// Cancelling the reason dialog leaves the line as a sale line.
		Gui.whenShown(DlgReason.class, d -> d.bCancel.doClick());
		press(foot.bReturn);
		assertEquals(1, ((StyleLine) table.getItemAt(0)).getQty(), 0);
		assertFalse(frame.isReturningSale());

		// the reason list holds the return reasons; OK without one picked asks for one
		List<String> reasons = new ArrayList<>();
		List<String> messages = new ArrayList<>();
		Gui.whenShown(DlgReason.class, d -> {
			for (int i = 0; i < d.lstReasons.getModel().getSize(); i++)
				reasons.add(d.lstReasons.getModel().getElementAt(i));
			// The message handler is registered inside the reason dialog, because the first OK
			// with nothing picked raises the message while that dialog is open.
			messageWhenShown(messages);
			d.bOk.doClick();
			// Entries look like code, two spaces, description, so the exact text is searched for.
			d.lstReasons.setSelectedIndex(reasons.indexOf("MIND  Change of mind"));
			d.bOk.doClick();
		});
		press(foot.bReturn);
		assertTrue(reasons.toString(), reasons.containsAll(List.of("FAULTY  Faulty", "MIND  Change of mind", "SIZE  Wrong size")));
		assertEquals(List.of(SP.getRS("select_reason")), messages);
		assertEquals(-1, ((StyleLine) table.getItemAt(0)).getQty(), 0);
		// The reason picked is stored on the line by its index.
		assertEquals("27203", ((StyleLine) table.getItemAt(0)).reasonIdx.toString());
		assertTrue(frame.isReturningSale());

		messages.clear();
		messageWhenShown(messages);
		// The line is now a return and cannot be returned again.
		press(foot.bReturn);
		assertEquals(List.of(SP.getRS("cannot_return_returns")), messages);
		reset(frame);
	}

	@Test
	public void heldSalesAndLoadedSalesKeepApart() throws Exception
	{
		// a held sale is not loaded by its docket, nor is an unknown docket
		reset(frame);
		scan(frame, TEE);
		press(foot.bHold);
		long held = lastVhidx();
		scan(frame, "D" + TestDb.value("SELECT DOCKET_NUMBER FROM RET_TRANH WHERE VHIDX = " + held));
		// An unloaded docket leaves the field showing the invalid-barcode text.
		assertEquals(StoreParams.invalidBarcode, body.tfBarcode.getText());
		scan(frame, "D99999999");
		assertEquals(StoreParams.invalidBarcode, body.tfBarcode.getText());
		assertEquals(0, table.getRowCount());

		// leaving the held-sales search recalls nothing
		Gui.whenShown(DlgSearch.class, d -> d.bCancel.doClick());
		press(foot.bHold);
		assertEquals(0, table.getRowCount());
		assertFalse(frame.isRecallSale());
		// Deletes the held sale, lines first and then the header, so later tests do not find it.
		TestDb.exec("DELETE FROM RET_TRAND WHERE VHIDX = " + held);
		TestDb.exec("DELETE FROM RET_TRANH WHERE VHIDX = " + held);

		// a loaded sale is not held
		scan(frame, "D" + paidSale());
		List<String> messages = new ArrayList<>();
		messageWhenShown(messages);
		press(foot.bHold);
		// A loaded sale is refused for hold and stays on the screen with its two lines.
		assertEquals(List.of(SP.getRS("cannot_hold_loaded")), messages);
		assertEquals(2, table.getRowCount());
		reset(frame);
	}
}
