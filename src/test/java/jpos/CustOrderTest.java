/*
 * Drives the customer-orders screen end to end and checks both the widgets and the database rows
 * that result. Each test starts a signed-in screen, builds an order with pickupOrder or
 * deliveryOrder, recalls it with load, and presses foot buttons. Before each press it queues the
 * answers to the dialogs that press opens, through when. orderLines and orderPaid read the outcome
 * across every header that shares the order's transaction number with type 714 or 715, so the
 * transactions of a recalled order count together with the original. The rules tests edit
 * CUST_ORDERS rows directly between loads to reach the held, web, foreign-owner and
 * changed-elsewhere cases.
 */
package jpos;

import static jpos.Gui.button;
import static jpos.Gui.close;
import static jpos.Gui.find;
import static jpos.Gui.foot;
import static jpos.Gui.messageWhenShown;
import static jpos.Gui.payCash;
import static jpos.Gui.pick;
import static jpos.Gui.press;
import static jpos.Gui.scan;
import static jpos.TestDb.lastVhidx;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JTextField;

import jpos.custorder.DeliveryInfoDlg;
import jpos.custorder.DlgBookingSummary;
import jpos.custorder.DlgCancelItems;
import jpos.custorder.DlgDeliveryOptions;
import jpos.custorder.DlgPacking;
import jpos.custorder.DlgShipCurrent;
import jpos.custorder.scanpack.DlgScanPack;
import jpos.pay.DlgPayment;
import jpos.pay.DlgPaymentHistory;
import jpos.ui.LabelSubHeading;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Customer orders (frame type 12): new orders packed and paid, recalled orders picked up,
 * despatched or cancelled, pick lists and kit entry, driven through the orders screen.
 */
public class CustOrderTest
{
	/**
	 * Barcodes scanned by the tests; the assertions show the tee and the jeans ending up as skus
	 * 111 and 211.
	 */
	private static final String TEE = "9300000000011", JEANS = "9300000000110", WRAP = "9300000000310";

	/**
	 * Each test gets at most 120 seconds, so a dialog that is never answered fails the test
	 * instead of stalling the run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	// ---- driving the screen

	private static FrSales start() throws Exception
	{
		// Every test closes the frame it gets here with close at its end.
		return Gui.startSignedIn(12, "MGR");
	}

	private static <T extends Window> void when(Class<T> type, Consumer<T> action)
	{
		// The action must be queued before the press that shows the dialog, which is why every
		// test calls this first and presses afterwards.
		Gui.whenShown(type, action);
	}

	/** Clicks the button with the text of the resource key. */
	private static void click(Window w, String key)
	{
		// The caption is looked up through SP.getRS, so the click follows the resource text and
		// not a fixed label.
		button(w, SP.getRS(key)).doClick();
	}

	private static StyleTable table(FrSales f)
	{
		// The body panel is cast to PaSales to reach its styles table.
		return ((PaSales) f.paBody).tblStyles;
	}

	private static Element person(long peridx)
	{
		// A bare person element carrying only the id; tests assign it straight to f.person and
		// skip the person search.
		return new Element("person").setAttribute("peridx", String.valueOf(peridx));
	}

	/** Scans the code into the scan-pack dialog. */
	private static void packScan(DlgScanPack d, String code)
	{
		// The scan field is told apart from the dialog's other text fields as the one JTextField
		// that is not a StringField.
		JTextField field = find(d, JTextField.class, x -> !(x instanceof StringField));
		field.setText(code);
		// postActionEvent fires the field's action listeners as Enter would, which is what makes
		// the dialog take the code.
		field.postActionEvent();
	}

	/** The order's quantities by sku: ordered/packed/taken, over all its transactions. */
	private static String orderLines(long order) throws Exception
	{
		StringBuilder s = new StringBuilder();
		// H is the order's own header and X is every header with the same TRANS_NUMBER and type
		// 714 or 715, so lines from later transactions add in. Only line types 1 and 2 are summed.
		// For example, a fresh pickup order with only the jeans packed reads "111:1/0/0
		// 211:1/1/0".
		try (SqlQuery q = new SqlQuery(SP.sParams.conn, "SELECT D.SKUIDX, SUM(D.QTY), SUM(D.PACKED_QTY), SUM(D.TAKEN_QTY) FROM "
				+ "RET_TRANH H, RET_TRANH X, RET_TRAND D WHERE H.VHIDX = ? AND X.TRANS_NUMBER = H.TRANS_NUMBER AND X.TR_TYPE IN (714, 715) "
				+ "AND D.VHIDX = X.VHIDX AND D.LINE_TYPE IN (1, 2) GROUP BY D.SKUIDX ORDER BY D.SKUIDX", order))
		{
			// The sums are cast to int, so 1.0 prints as 1.
			while (q.next())
				s.append(q.getLong(1)).append(':').append((int) q.getDouble(2)).append('/').append((int) q.getDouble(3)).append('/')
						.append((int) q.getDouble(4)).append(' ');
		}
		// trim drops the space after the last group; an order with no matching lines gives an
		// empty string.
		return s.toString().trim();
	}

	/** What was paid on the order over all its transactions. */
	private static double orderPaid(long order) throws Exception
	{
		// COALESCE turns the absence of payment rows into 0, so parseDouble always gets a number.
		return Double.parseDouble(TestDb.value("SELECT COALESCE(SUM(P.AMOUNT), 0) FROM RET_TRANH H, RET_TRANH X, RET_TRANP P "
				+ "WHERE H.VHIDX = " + order + " AND X.TRANS_NUMBER = H.TRANS_NUMBER AND X.TR_TYPE IN (714, 715) AND P.VHIDX = X.VHIDX"));
	}

	/**
	 * A new pickup order of a tee and jeans for Alice, the jeans packed, with a cash deposit; its
	 * header id.
	 */
	private static long pickupOrder(FrSales f, String deposit) throws Exception
	{
		// Person 201 is set on the frame before the scans.
		f.person = person(201);
		scan(f, TEE);
		scan(f, JEANS);
		// Queued in the order the payment flow shows them: delivery options, the scan-pack dialog
		// where only the jeans are packed, and the payment dialog where the deposit is tendered in
		// cash and saved with Pay_Part.
		when(DlgDeliveryOptions.class, d -> click(d, "Customer_Pickup"));
		when(DlgScanPack.class, d -> {
			packScan(d, JEANS);
			d.okDialog();
		});
		when(DlgPayment.class, d -> {
			PaymentTest.tender(d, deposit, "Cash");
			click(d, "Pay_Part");
		});
		press(foot(f).bPayment);
		// The newest header after the press is taken as the saved order.
		return lastVhidx();
	}

	/**
	 * A new delivery order of jeans for Bob by express, sent from this store, paid in full; its
	 * header id.
	 */
	private static long deliveryOrder(FrSales f) throws Exception
	{
		f.person = person(202);
		scan(f, JEANS);
		// Queues the delivery dialogs; payCash then runs the payment and returns the header id.
		chooseDelivery();
		return payCash(f);
	}

	/** At the next payment, delivery by express from this store is chosen. */
	private static void chooseDelivery()
	{
		// Queued in the order the dialogs appear: the option, the confirmation for this store,
		// then the delivery details, where the combo's first entry is chosen.
		when(DlgDeliveryOptions.class, d -> click(d, "Delivery"));
		when(DlgShipCurrent.class, d -> click(d, "Yes"));
		when(DeliveryInfoDlg.class, d -> {
			find(d, PosComboBox.class).setSelectedIndex(0);
			click(d, "OK");
		});
	}

	/** Finds the order with F5 and loads it. */
	private static void load(FrSales f, long order) throws Exception
	{
		load(f, order, false);
	}

	/** Finds the order with F5, among the held ones when held, and loads it. */
	private static void load(FrSales f, long order, boolean held) throws Exception
	{
		// The F5 search is answered with the transaction number, not the header id, so the number
		// is read from RET_TRANH first.
		String number = TestDb.value("SELECT TRANS_NUMBER FROM RET_TRANH WHERE VHIDX = " + order);
		when(DlgSearch.class, d -> pick(d, number));
		when(DlgList.class, d -> {
			// With held set, the second entry of the list is chosen, otherwise the first.
			d.lItems.setSelectedIndex(held ? 1 : 0);
			d.bOk.doClick();
		});
		press(foot(f).bCustOrder);
		// Stops the test at once if the screen loaded some other header.
		assertEquals(order, f.vhidx);
	}

	// ---- jobs

	@Test
	public void newPickupOrderKeepsItsDepositWithPackedAndOutstandingQuantities() throws Exception
	{
		FrSales f = start();
		long order = pickupOrder(f, "50");
		// The saved order is type 714, not complete, with a CUSTOMER_PICKUP row in CUST_ORDERS.
		assertEquals("714 0 CUSTOMER_PICKUP", TestDb.value("SELECT H.TR_TYPE || ' ' || H.COMPLETE || ' ' || C.DELIVERY_OPTION "
				+ "FROM RET_TRANH H JOIN CUST_ORDERS C ON C.VHIDX = H.VHIDX WHERE H.VHIDX = " + order));
		// Tee ordered 1 and packed 0, jeans ordered 1 and packed 1; nothing is taken yet.
		assertEquals("111:1/0/0 211:1/1/0", orderLines(order));
		assertEquals(50, orderPaid(order), 0.001);
		// After the save the screen holds no lines.
		assertEquals(0, table(f).getRowCount());
		close(f);
	}

	@Test
	public void recalledOrderPackedPickedUpAndPaidIsComplete() throws Exception
	{
		FrSales f = start();
		long order = pickupOrder(f, "50");
		load(f, order);
		// A recalled order loads as type 715.
		assertEquals(715, f.transType);
		assertEquals(2, table(f).getOutstandingQty(), 0);
		assertEquals(1, table(f).getOutstandingPackedQty(), 0);
		// The balance is 29.95 + 89.00 − 50.00 deposit = 68.95.
		assertEquals(68.95, ((PaSales) f.paBody).tfOSBalance.getDouble(), 0.001);
		// F8: the order's payments, with what is outstanding
		String[] history = new String[1];
		when(DlgPaymentHistory.class, d -> {
			history[0] = find(d, LabelSubHeading.class).getText();
			d.cancelDialog();
		});
		press(foot(f).bHistory);
		assertEquals(SP.getRS("Outstanding") + " 68.95", history[0]);
		// Pack_All and then Pick_Up_All mark both lines packed and taken before payment.
		when(DlgScanPack.class, d -> {
			click(d, "Pack_All");
			click(d, "Pick_Up_All");
			d.okDialog();
		});
		payCash(f);
		assertEquals("1", TestDb.value("SELECT COMPLETE FROM RET_TRANH WHERE VHIDX = " + order));
		assertEquals("111:1/1/1 211:1/1/1", orderLines(order));
		// The 50.00 deposit plus the 68.95 paid now gives 118.95.
		assertEquals(118.95, orderPaid(order), 0.001);
		// the cleared screen owes nothing; the docket shows what was taken and charged now
		assertEquals(0, ((PaSales) f.paBody).tfOSBalance.getDouble(), 0.001);
		String docket = PaymentTest.newestFile("receipts", "Cash");
		assertTrue(docket, docket.contains("1 x Slim Jeans IND 30              89.00") && docket.contains("Total                              68.95")
				&& docket.contains("Includes tax                        6.27"));
		// the head office was told of the change
		assertEquals("1", TestDb.value("SELECT MODIFIED_WIDX FROM CUST_ORDERS WHERE VHIDX = " + order));
		close(f);
	}

	@Test
	public void deliveryOrderIsDespatchedByTheCourierAndItsLabelsReprinted() throws Exception
	{
		FrSales f = start();
		long order = deliveryOrder(f);
		// The delivery order records DESPATCH_WIDX 1 and the address chosen in the details dialog.
		assertEquals("DELIVERY 1 3 Bay Road 2095", TestDb.value("SELECT DELIVERY_OPTION || ' ' || DESPATCH_WIDX || ' ' || "
				+ "DEL_ADDRESS1 || ' ' || DEL_POSTCODE FROM CUST_ORDERS WHERE VHIDX = " + order));
		// The delivery adds a second line, sku 1011, at 20.00 net; 89.00 + 20.00 = 109 paid.
		assertEquals("211:1/0/0 1011:1/0/0", orderLines(order));
		assertEquals("20.00", TestDb.value("SELECT NET FROM RET_TRAND WHERE SKUIDX = 1011 AND VHIDX = " + order));
		assertEquals(109, orderPaid(order), 0.001);

		load(f, order);
		String[] summary = new String[1];
		when(DlgScanPack.class, d -> {
			click(d, "Pack_All");
			d.okDialog();
		});
		when(DlgPacking.class, d -> {
			// The packing dialog's empty text field is filled with 2.5 before the booking.
			find(d, JTextField.class, x -> x.getText().isEmpty()).setText("2.5");
			click(d, "Book_Despatch");
		});
		when(DlgBookingSummary.class, d -> {
			summary[0] = find(d, LabelSubHeading.class).getText();
			d.okDialog();
		});
		press(foot(f).bPayment);
		// The consignment number the test expects: CITY01-, the order id, then -1.
		String consignment = "CITY01-" + order + "-1";
		assertEquals(SP.getRS("Consignment_Booked", consignment, 1), summary[0]);
		File label = new File("labels/label-" + consignment + ".txt");
		assertTrue(new String(Files.readAllBytes(label.toPath()), "UTF-8").contains("3 Bay Road"));
		assertEquals(consignment + " 1 1", TestDb.value("SELECT C.CONSIGNMENT_NO || ' ' || C.MODIFIED_WIDX || ' ' || H.COMPLETE "
				+ "FROM CUST_ORDERS C JOIN RET_TRANH H ON H.VHIDX = C.VHIDX WHERE C.VHIDX = " + order));
		// After despatch both lines read ordered, packed and taken, and the header is complete.
		assertEquals("211:1/1/1 1011:1/1/1", orderLines(order));
		assertEquals("109.00", TestDb.value("SELECT GOODS_VALUE FROM COURIER_BOOKINGS WHERE CONSIGNMENT_NO = '" + consignment + "'"));

		// The label is deleted first, so the file read after the reprint must have been written
		// again; assertTrue also fails if there was no file to delete.
		assertTrue(label.delete());
		load(f, order);
		assertTrue(foot(f).bReprintLabels.isEnabled());
		press(foot(f).bReprintLabels);
		assertTrue(new String(Files.readAllBytes(label.toPath()), "UTF-8").startsWith("REPRINT\nConsignment " + consignment));
		close(f);
	}

	@Test
	public void pickListThenRemainingItemsCancelledAndDepositRefunded() throws Exception
	{
		FrSales f = start();
		long order = pickupOrder(f, "50");
		load(f, order);
		String number = TestDb.value("SELECT TRANS_NUMBER FROM RET_TRANH WHERE VHIDX = " + order);
		press(foot(f).bPrintPickList);
		// The pick list is found as the newest receipt whose name contains "order ", the number
		// and a space.
		String pickList = PaymentTest.newestFile("receipts", "order " + number + " ");
		assertNotNull(pickList);
		assertTrue(pickList, pickList.contains("1  Classic Tee BLK S") && pickList.contains("1  Slim Jeans IND 30"));

		List<String> messages = new ArrayList<String>();
		// Messages shown from here on are gathered into the list and compared in order below.
		messageWhenShown(messages);
		// Cancelling leads to the payment dialog, where the refund is taken in cash.
		when(DlgPayment.class, d -> button(d, "Cash").doClick());
		press(foot(f).bCancelCustOrder);
		assertEquals(List.of(java.text.MessageFormat.format(SP.getRS("Cancel_Remaining_Items_Message"), "\n")), messages);
		assertEquals("1", TestDb.value("SELECT COMPLETE FROM RET_TRANH WHERE VHIDX = " + order));
		// The cancelled lines drop to 0 ordered, and the refund brings the paid total back to 0.
		assertEquals("111:0/0/0 211:0/0/0", orderLines(order));
		assertEquals(0, orderPaid(order), 0.001);
		// the cleared screen owes nothing; the docket lists what was cancelled
		assertEquals(0, ((PaSales) f.paBody).tfOSBalance.getDouble(), 0.001);
		String docket = PaymentTest.newestFile("receipts", "Cash");
		// The docket shows the tee at −29.95 and a total of −50.00, the deposit returned.
		assertTrue(docket, docket.contains("-1 x Classic Tee BLK S            -29.95") && docket.contains("Total                             -50.00"));
		close(f);
	}

	@Test
	public void aPickupChosenAfterADeliveryLeftUnpaidCarriesNoFreight() throws Exception
	{
		FrSales f = start();
		f.person = person(202);
		scan(f, JEANS);
		chooseDelivery();
		// The first payment is cancelled, so the unsaved sale keeps the delivery's charge line:
		// two lines.
		when(DlgPayment.class, d -> d.cancelDialog());
		press(foot(f).bPayment);
		assertEquals(2, table(f).getStyleLines().size());
		// Choosing pickup at the next payment removes the charge line, leaving only the jeans,
		// 89.00 due.
		when(DlgDeliveryOptions.class, d -> click(d, "Customer_Pickup"));
		when(DlgScanPack.class, d -> d.okDialog());
		when(DlgPayment.class, d -> d.cancelDialog());
		press(foot(f).bPayment);
		assertEquals(1, table(f).getStyleLines().size());
		assertEquals(89.00, table(f).getDue(), 0.001);
		close(f);
	}

	@Test
	public void kitEntryAddsTheKitsItems() throws Exception
	{
		FrSales f = start();
		// The kit list is answered before the press; STARTER gives two of sku 112 and one of sku
		// 211, due 2 × 29.95 + 89 = 148.90.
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
		close(f);
	}

	// ---- rules

	@Test
	public void floorToDoorDeliveryRefusesProductsOutsideItsRules() throws Exception
	{
		FrSales f = start();
		f.person = person(202);
		scan(f, WRAP);
		scan(f, JEANS);
		// An unchanged newest header after the press shows that nothing was saved.
		long before = lastVhidx();
		List<String> messages = new ArrayList<String>();
		when(DlgDeliveryOptions.class, d -> click(d, "Delivery"));
		when(DlgShipCurrent.class, d -> click(d, "Yes"));
		// Queued after the delivery dialogs and before the press that leads to the refusal.
		messageWhenShown(messages);
		press(foot(f).bPayment);
		// The refusal names WRAP; both lines stay on the screen.
		assertEquals(List.of(SP.getRS("ftd_product_not_available", "WRAP")), messages);
		assertEquals(before, lastVhidx());
		assertEquals(2, table(f).getRowCount());
		close(f);
	}

	@Test
	public void ordersOnHoldOrFromTheWebTakeNoItemsAndNeitherOnHoldNorOwnedElsewhereArePacked() throws Exception
	{
		FrSales f = start();
		long order = pickupOrder(f, "50");
		List<String> messages = new ArrayList<String>();
		// an order with nothing paid is among the held ones
		TestDb.exec("DELETE FROM RET_TRANP WHERE VHIDX = " + order);
		TestDb.exec("UPDATE CUST_ORDERS SET ON_HOLD = 1 WHERE VHIDX = " + order);
		load(f, order, true);
		assertTrue(foot(f).lOnHold.isVisible());
		// One gathering is queued before each action that should show a message: here the packing
		// attempt, then the scan.
		messageWhenShown(messages);
		press(foot(f).bPayment);
		messageWhenShown(messages);
		scan(f, TEE);
		// The same order is now a web order and not held: a scan and a kit are each refused with
		// the web-order message.
		TestDb.exec("UPDATE CUST_ORDERS SET ON_HOLD = 0, WEB_ORDER = 1 WHERE VHIDX = " + order);
		load(f, order);
		assertFalse(foot(f).lOnHold.isVisible());
		messageWhenShown(messages);
		scan(f, TEE);
		// nor a kit
		messageWhenShown(messages);
		press(foot(f).bKit);
		// Finally the owner is store 99, and packing is refused because that owner is not local.
		TestDb.exec("UPDATE CUST_ORDERS SET WEB_ORDER = 0, OWNER_WIDX = 99 WHERE VHIDX = " + order);
		load(f, order);
		messageWhenShown(messages);
		press(foot(f).bPayment);
		// Five messages, in the order the actions showed them.
		assertEquals(List.of(SP.getRS("Cannot_Pack_On_Hold_Order"), SP.getRS("Cannot_insert_item_on_hold_order", "\n"),
				SP.getRS("cannot_insert_item_on_existing_web_order", "\n"), SP.getRS("cannot_insert_item_on_existing_web_order", "\n"),
				SP.getRS("Owner_Not_Exists_Local")), messages);
		// Only the order's own two lines remain; nothing was added.
		assertEquals(2, table(f).getRowCount());
		close(f);
	}

	@Test
	public void orderChangedElsewhereSinceLoadedIsNotPaid() throws Exception
	{
		FrSales f = start();
		long order = pickupOrder(f, "50");
		long before = lastVhidx();
		List<String> messages = new ArrayList<String>();
		// Stands for a change made elsewhere by moving MODIFIED one day back.
		String changed = "UPDATE CUST_ORDERS SET MODIFIED = CURRENT_TIMESTAMP(3) - INTERVAL 1 DAY WHERE VHIDX = " + order;
		// changed while it is being packed and paid: the save is refused
		load(f, order);
		// The lambda cannot throw the checked SQLException, so it is rethrown unchecked.
		when(DlgScanPack.class, d -> {
			try
			{
				TestDb.exec(changed);
			}
			catch (java.sql.SQLException e)
			{
				throw new RuntimeException(e);
			}
			d.okDialog();
		});
		when(DlgPayment.class, d -> button(d, "Cash").doClick());
		messageWhenShown(messages);
		// The change lands during packing, so the payment is not saved.
		press(foot(f).bPayment);
		// changed before the payment starts: the pickup order is given up
		load(f, order);
		// This time the change lands before the press, giving the order-modified message.
		TestDb.exec(changed);
		when(DlgScanPack.class, d -> d.okDialog());
		messageWhenShown(messages);
		press(foot(f).bPayment);
		assertEquals(List.of(SP.getRS("payment_not_saved"), SP.getRS("Order_Modified_Message")), messages);
		// No header was added in either attempt, and the screen is left empty.
		assertEquals(before, lastVhidx());
		assertEquals(0, table(f).getRowCount());
		close(f);
	}

	@Test
	public void deliveryGivenToAnotherStoreIsRefundedHere() throws Exception
	{
		FrSales f = start();
		long order = deliveryOrder(f);
		load(f, order);
		// Before reassignment the order does not count as a floor-to-door refund.
		assertFalse(f.isRefundFloorToDoorOrder());
		when(DlgList.class, d -> {
			d.lItems.setSelectedValue("NORTH  North Store", false);
			d.bOk.doClick();
		});
		press(foot(f).bReassignOrder);
		assertTrue(f.isRefundFloorToDoorOrder());
		// Reassigning moves DESPATCH_WIDX to 10.
		assertEquals("10", TestDb.value("SELECT DESPATCH_WIDX FROM CUST_ORDERS WHERE VHIDX = " + order));
		// Cancel_All cancels every line, and payCash refunds the 109 paid, so the paid total reads
		// 0.
		when(DlgCancelItems.class, d -> {
			click(d, "Cancel_All");
			d.okDialog();
		});
		payCash(f);
		assertEquals(0, ((PaSales) f.paBody).tfOSBalance.getDouble(), 0.001);
		assertEquals("211:0/0/0 1011:0/0/0", orderLines(order));
		assertEquals(0, orderPaid(order), 0.001);
		// The order ends complete with DESPATCH_WIDX null, shown as '-' by the COALESCE.
		assertEquals("1 -", TestDb.value("SELECT H.COMPLETE || ' ' || COALESCE(C.DESPATCH_WIDX, '-') FROM RET_TRANH H "
				+ "JOIN CUST_ORDERS C ON C.VHIDX = H.VHIDX WHERE H.VHIDX = " + order));
		close(f);
	}
}
