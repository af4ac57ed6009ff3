/*
 * Drives one signed-in sales frame, shared by all tests through static fields, to check how
 * scanned barcodes become grid lines, how edits of quantity, price and sales rep change line and
 * total values, and how F2 and F3 act on the grid. Each test begins with reset(frame), so no test
 * depends on lines left by another. Tests that change database rows put them back in a finally
 * block.
 */
package jpos;

import static jpos.Gui.find;
import static jpos.Gui.messageWhenShown;
import static jpos.Gui.reset;
import static jpos.Gui.scan;
import static org.junit.Assert.*;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Ringing up a sale: scanning, editing lines in the grid, F2 delete and F3 reset.
 */
public class SaleLinesTest
{
	/**
	 * Opened once in open() and closed once in close(); every test shares this frame, which is why
	 * each test resets it first.
	 */
	private static FrSales frame;
	private static PaSales body;
	private static StyleTable table;

	@BeforeClass
	public static void open() throws Exception
	{
		// Signs in as user 1 with the MGR code; the body panel and its grid are taken from this
		// frame so tests can read the grid model directly.
		frame = Gui.startSignedIn(1, "MGR");
		body = (PaSales) frame.paBody;
		table = body.tblStyles;
	}

	@AfterClass
	public static void close() throws Exception
	{
		Gui.close(frame);
	}

	/** Presses a key while the grid has the focus, as after a click on a line. */
	private static void press(int key) throws Exception
	{
		// The key event is redispatched to the grid on the event thread, so the grid's own key
		// handling sees it as if the key were pressed with the grid focused; the char is
		// CHAR_UNDEFINED because function keys have no character.
		Gui.onEdt(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(table,
				new KeyEvent(table, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED)));
	}

	private static double value(int row, int col)
	{
		// Cells are read as Number and widened to double so integer quantity cells and decimal
		// money cells compare alike; a cell that is not a Number would throw ClassCastException.
		return ((Number) table.getModel().getValueAt(row, col)).doubleValue();
	}

	@Test
	public void scansMergeRepeatsTakeAQuantityAndMarkUnknownCodes() throws Exception
	{
		reset(frame);
		scan(frame, "9300000000011");
		scan(frame, "9300000000110");
		// Repeating the first barcode adds to row 0 instead of making a third row, so its quantity
		// becomes 2 and its net 2 x 29.95 = 59.90.
		scan(frame, "9300000000011");
		assertEquals(2, table.getRowCount());
		assertEquals("TEE100", table.getModel().getValueAt(0, 1));
		assertEquals("Classic Tee", table.getModel().getValueAt(0, 2));
		assertEquals("BLK", table.getModel().getValueAt(0, 3));
		assertEquals("S", table.getModel().getValueAt(0, 4));
		assertEquals(2, value(0, 6), 0);
		assertEquals(59.90, value(0, 13), 0.001);
		assertEquals("JEAN200", table.getModel().getValueAt(1, 1));
		assertEquals(1, value(1, 6), 0);
		assertEquals(89.00, value(1, 9), 0.001);
		// tax is included in the price: 10% of 148.90 is 13.54
		assertEquals(13.54, table.getTax(), 0.001);
		TotalsTable totals = find(body, TotalsTable.class);
		// The totals row sums the lines: quantity 2 + 1 = 3 and net 59.90 + 89.00 = 148.90.
		assertEquals(3, ((Number) totals.getModel().getValueAt(0, 6)).doubleValue(), 0);
		assertEquals(148.90, ((Number) totals.getModel().getValueAt(0, 13)).doubleValue(), 0.001);

		// A comma and a number after the barcode set the quantity: three of this sku make a new
		// row adding 3 x 29.95 = 89.85, so the total net is 148.90 + 89.85 = 238.75, and the
		// barcode field is emptied.
		scan(frame, "9300000000012,3");
		assertEquals(3, table.getRowCount());
		assertEquals(3, value(2, 6), 0);
		assertEquals(6, ((Number) totals.getModel().getValueAt(0, 6)).doubleValue(), 0);
		assertEquals(238.75, ((Number) totals.getModel().getValueAt(0, 13)).doubleValue(), 0.001);
		assertEquals("", body.tfBarcode.getText());

		// An unknown code adds no row; the field is filled with the invalid-barcode marker, all of
		// it selected so the next scan overwrites it.
		scan(frame, "12345");
		assertEquals(3, table.getRowCount());
		assertEquals(StoreParams.invalidBarcode, body.tfBarcode.getText());
		assertEquals(StoreParams.invalidBarcode, body.tfBarcode.getSelectedText());
		// the next scan replaces the marker
		scan(frame, "9300000000011");
		// The scan merged into row 0, whose quantity goes from 2 to 3.
		assertEquals(3, value(0, 6), 0);
		reset(frame);
	}

	@Test
	public void inactiveSkusAreRefusedAndTheSaleRepShowsOnLinesWithoutOne() throws Exception
	{
		reset(frame);
		try
		{
			// Marking sku 113 inactive makes its barcode refused like an unknown one; the finally
			// block reactivates it so later tests can still scan it.
			TestDb.exec("UPDATE SKU SET \"ACTIVE\" = 0 WHERE SKUIDX = 113");
			scan(frame, "9300000000013");
			assertEquals(0, table.getRowCount());
			assertEquals(StoreParams.invalidBarcode, body.tfBarcode.getText());
		}
		finally
		{
			TestDb.exec("UPDATE SKU SET \"ACTIVE\" = 1 WHERE SKUIDX = 113");
		}
		scan(frame, "9300000000110");
		// Row 0 has no rep of its own, so its rep column shows the frame's current rep.
		frame.salesRep = new SalesRep(new User(2, "SALES", "Sam Sales"));
		assertEquals("Sam Sales", table.getModel().getValueAt(0, StyleTableModel.SALES_SALESREP));
		((StyleLine) table.getItemAt(0)).setSalesRep(101, "Morgan Manager");
		// A rep set on the line itself is shown in place of the frame's rep.
		assertEquals("Morgan Manager", table.getModel().getValueAt(0, StyleTableModel.SALES_SALESREP));
		reset(frame);
		// Reset also replaces the frame's rep with one whose peridx is 0.
		assertEquals(0, frame.salesRep.getPeridx());
	}

	@Test
	public void gridEditsOfQuantityAndPriceChangeNetAndTotals() throws Exception
	{
		reset(frame);
		scan(frame, "9300000000011");
		TotalsTable totals = find(body, TotalsTable.class);
		// The new quantity is passed as text, as an editor would pass it; 3 x 29.95 = 89.85, and
		// the totals row follows at once.
		Gui.onEdt(() -> table.getModel().setValueAt("3", 0, StyleTableModel.SALES_QTY_COLUMN));
		assertEquals(3, value(0, 6), 0);
		assertEquals(89.85, value(0, 13), 0.001);
		assertEquals(89.85, ((Number) totals.getModel().getValueAt(0, 13)).doubleValue(), 0.001);

		// the price is editable where price changes are allowed
		table.setPriceChangeAllowed(true);
		assertTrue(table.getModel().isCellEditable(0, StyleTableModel.SALES_PRICE_COLUMN));
		Gui.onEdt(() -> table.getModel().setValueAt("25.00", 0, StyleTableModel.SALES_PRICE_COLUMN));
		// Price changes are switched off again straight away so later tests see prices read-only;
		// the edit already made gives a net of 3 x 25.00 = 75.00.
		table.setPriceChangeAllowed(false);
		assertEquals(25.00, value(0, 9), 0.001);
		assertEquals(75.00, value(0, 13), 0.001);
		assertEquals(3, ((Number) totals.getModel().getValueAt(0, 6)).doubleValue(), 0);
		assertEquals(75.00, ((Number) totals.getModel().getValueAt(0, 13)).doubleValue(), 0.001);
		reset(frame);
	}

	@Test
	public void negativeQuantitiesPricesAndTextAreRefused() throws Exception
	{
		reset(frame);
		scan(frame, "9300000000110");
		// a line sold is not turned into a return: its negative quantity becomes 0
		Gui.onEdt(() -> table.getModel().setValueAt("-2", 0, StyleTableModel.SALES_QTY_COLUMN));
		assertEquals(0, value(0, 6), 0);
		// a line of 0 may go negative
		Gui.onEdt(() -> table.getModel().setValueAt("-1", 0, StyleTableModel.SALES_QTY_COLUMN));
		assertEquals(-1, value(0, 6), 0);
		assertEquals(-89.00, table.getDue(), 0.001);

		// Text that is not a number is ignored and the quantity stays at -1.
		Gui.onEdt(() -> table.getModel().setValueAt("two", 0, StyleTableModel.SALES_QTY_COLUMN));
		assertEquals(-1, value(0, 6), 0);

		// The catcher is armed before the edit, and message[0] receives the text of the dialog
		// that the negative price raises.
		String[] message = messageWhenShown();
		Gui.onEdt(() -> table.getModel().setValueAt("-5", 0, StyleTableModel.SALES_PRICE_COLUMN));
		assertEquals(SP.getRS("Price_not_negative"), message[0]);
		// The refused price leaves the line at its scanned 89.00.
		assertEquals(89.00, value(0, 9), 0.001);
		reset(frame);
	}

	@Test
	public void deleteRemovesTheSelectedLineAndResetClearsTheSaleWhenAnsweredYes() throws Exception
	{
		reset(frame);
		scan(frame, "9300000000011");
		scan(frame, "9300000000110");
		Gui.onEdt(() -> {
			// Selecting row 0 and focusing the grid makes F2 act on the TEE100 line; the loop
			// waits up to 40 x 50 ms = 2 seconds because requestFocusInWindow returns before focus
			// actually moves.
			table.changeSelection(0, StyleTableModel.SALES_DESC_COLUMN, false, false);
			table.requestFocusInWindow();
		});
		for (int i = 0; i < 40 && !table.isFocusOwner(); i++)
			Thread.sleep(50);
		press(KeyEvent.VK_F2);
		assertEquals(1, table.getRowCount());
		assertEquals("JEAN200", table.getModel().getValueAt(0, 1));
		assertEquals(89.00, table.getDue(), 0.001);

		// Filling the customer, transaction number, docket number, vhidx and transaction root lets
		// the test see which of them a confirmed F3 clears.
		frame.person = new Element("person").setAttribute("peridx", "201");
		frame.transnum = "L0011";
		frame.docknum = "123";
		frame.vhidx = 7;
		frame.transRoot = new Element("trans");
		// Answering No to the reset question leaves the line and the docket number as they were.
		Gui.whenShown(DlgMessage.class, m -> m.bNo.doClick());
		press(KeyEvent.VK_F3);
		assertEquals(1, table.getRowCount());
		assertEquals("123", frame.docknum);

		Gui.whenShown(DlgMessage.class, m -> m.bYes.doClick());
		press(KeyEvent.VK_F3);
		assertEquals(0, table.getRowCount());
		assertEquals(0.0, table.getDue(), 0);
		assertNull(frame.getPerson().getAttribute("peridx"));
		assertNull(frame.transnum);
		assertNull(frame.docknum);
		assertNull(frame.transRoot);
		assertEquals(-1, frame.vhidx);
		// After a Yes, vhidx goes back to -1 and the transaction type to 239.
		assertEquals(239, frame.transType);

		// an empty sale is reset without a question
		press(KeyEvent.VK_F3);
		assertEquals(0, table.getRowCount());
	}

	@Test
	public void styleNotesRecallsAndPicturesOfScannedProducts() throws Exception
	{
		reset(frame);
		String[] shown = new String[1];
		try
		{
			// The added rows give style 2 a CARE note and a recall whose log entry points at the
			// blob text; the finally block deletes them in reverse order.
			TestDb.exec("INSERT INTO NOTES (NOTEIDX, KEY_TYPE, KEY_IDX, RCIDX, NOTE_TEXT) VALUES (-1, 'STYLE', 2, 9901, 'Wash cold')");
			TestDb.exec("INSERT INTO BLOBTEXT (BLOBIDX, BLOBTEXT) VALUES (-900, 'Faulty zip')");
			TestDb.exec("INSERT INTO AP21LOG (LOGIDX, NOTES_BLOBIDX) VALUES (900, -900)");
			TestDb.exec("UPDATE STYLE SET RECALL = 1, RECALL_LOGIDX = 900 WHERE STYLEIDX = 2");
			// The notes text is kept and the dialog closed with OK so the scan can finish.
			Gui.whenShown(DlgNotes.class, d -> {
				shown[0] = d.taNotes.getText();
				d.bOk.doClick();
			});
			scan(frame, "9300000000110");
			assertEquals("CARE: Wash cold", shown[0]);
			// a merged scan shows no notes
			shown[0] = null;
			scan(frame, "9300000000110");
			assertEquals(2, value(0, 6), 0);
			assertNull(shown[0]);
			// No picture is shown for this line's style.
			assertNull(frame.paHead.lImage.getIcon());

			Gui.whenShown(DlgMessage.class, m -> {
				shown[0] = m.taMessage.getText();
				m.bYes.doClick();
			});
			boolean[] recalled = new boolean[1];
			// The recall check runs on the event thread because it opens a dialog; the handler
			// records the message text, answers Yes, and the check returns true.
			Gui.onEdt(() -> recalled[0] = table.checkForRecalledProduct());
			assertTrue(recalled[0]);
			assertEquals(SP.getRS("ProdRecallMsg", "Slim Jeans", "\n", "Faulty zip"), shown[0]);
		}
		finally
		{
			TestDb.exec("UPDATE STYLE SET RECALL = 0, RECALL_LOGIDX = NULL WHERE STYLEIDX = 2");
			TestDb.exec("DELETE FROM AP21LOG WHERE LOGIDX = 900");
			TestDb.exec("DELETE FROM BLOBTEXT WHERE BLOBIDX = -900");
			TestDb.exec("DELETE FROM NOTES WHERE NOTEIDX = -1");
		}
		// the picture of the selected line's style (images/TEE100.png), none when the style has none
		scan(frame, "9300000000011");
		assertNotNull(frame.paHead.lImage.getIcon());
		// Selecting row 0, the JEAN200 line, clears the picture that the TEE100 scan put up.
		Gui.onEdt(() -> table.setRowSelectionInterval(0, 0));
		assertNull(frame.paHead.lImage.getIcon());
		reset(frame);
		assertNull(frame.paHead.lImage.getIcon());
	}
}
