/*
 * Checks extended tax on the sales grid with and without the region tax lookup: tax added on top
 * of prices, which region the lookup uses, the Retry, Disable and Close choices after a failed
 * lookup, edits of rate and amount, and what payment saves. All tests share one frame. newSale
 * sets the two store flags and the buyer's region on a fresh sale. restore runs after each test,
 * puts the flags back as read at open, and resets again.
 */
package jpos;

import static jpos.Gui.find;
import static jpos.Gui.payCash;
import static jpos.Gui.reset;
import static jpos.Gui.scan;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import jpos.custorder.DeliveryInfo;

/**
 * The external tax lookup (through its stand-in) and extended tax on the sales screen.
 */
public class TaxTest
{
	/**
	 * Each test gets 120 seconds, so a dialog left unanswered fails the test instead of hanging
	 * the run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	private static final int RATE = StyleTableModel.SALES_EXT_TAX_RATE_COLUMN;
	private static final int AMOUNT = StyleTableModel.SALES_EXT_TAX_AMT_COLUMN;
	/**
	 * Column 13 is the line net, the same column the sales tests read.
	 */
	private static final int NET = 13;

	private static FrSales frame;
	private static PaSales body;
	private static StyleTable table;
	/**
	 * The flags as read at open, so restore can undo each test's changes.
	 */
	private static boolean usingTaxLookup;
	private static boolean usingExtendedTax;

	@BeforeClass
	public static void open() throws Exception
	{
		TestDb.open();
		usingTaxLookup = SP.sParams.bUsingTaxLookup;
		usingExtendedTax = SP.sParams.bUsingExtendedTax;
		frame = Gui.startSignedIn(1, "MGR");
		body = (PaSales) frame.paBody;
		table = body.tblStyles;
	}

	@AfterClass
	public static void close() throws Exception
	{
		Gui.close(frame);
	}

	@After
	public void restore() throws Exception
	{
		SP.sParams.bUsingTaxLookup = usingTaxLookup;
		SP.sParams.bUsingExtendedTax = usingExtendedTax;
		reset(frame);
	}

	/** Switches the store's tax settings and starts a new sale for a buyer of the region. */
	private static void newSale(boolean taxLookup, boolean extendedTax, String region) throws Exception
	{
		SP.sParams.bUsingTaxLookup = taxLookup;
		SP.sParams.bUsingExtendedTax = extendedTax;
		reset(frame);
		// The region is set after reset so the new sale's buyer carries it.
		frame.person.setAttribute("state", region);
	}

	private static void edit(String value, int row, int col) throws Exception
	{
		Gui.onEdt(() -> table.getModel().setValueAt(value, row, col));
	}

	private static double value(int row, int col)
	{
		return ((Number) table.getModel().getValueAt(row, col)).doubleValue();
	}

	private static double totalNet()
	{
		TotalsTable totals = find(body, TotalsTable.class);
		return ((Number) totals.getModel().getValueAt(0, NET)).doubleValue();
	}

	@Test
	public void scannedLinesTakeTheirTaxFromTheTaxServiceAndTheTotalIncludesIt() throws Exception
	{
		newSale(true, true, "NY");
		scan(frame, "9300000000011");
		scan(frame, "9300000000110");
		// NY taxes 8.875% on top of the prices: 29.95 -> 2.66, 89.00 -> 7.90
		assertEquals(2.66, value(0, AMOUNT), 0.001);
		assertEquals(32.61, value(0, NET), 0.001);
		assertEquals(7.90, value(1, AMOUNT), 0.001);
		assertEquals(96.90, value(1, NET), 0.001);
		// Sale tax is 2.66 + 7.90 = 10.56, and the due is 29.95 + 89.00 + 10.56 = 129.51.
		assertEquals(10.56, table.getTax(), 0.001);
		assertEquals(129.51, totalNet(), 0.001);
		assertEquals(129.51, table.getDue(), 0.001);

		// a changed line is looked up again: 2 x 29.95 -> 5.32
		edit("2", 0, StyleTableModel.SALES_QTY_COLUMN);
		assertEquals(5.32, value(0, AMOUNT), 0.001);
		// The new total is 59.90 + 5.32 + 96.90 = 162.12.
		assertEquals(162.12, totalNet(), 0.001);
	}

	@Test
	public void theAttachedBuyersRegionIsUsed() throws Exception
	{
		newSale(true, true, "");
		// Buyer 202 gets NY for this test and is set back to NSW afterwards.
		TestDb.exec("UPDATE PERSON SET STATE = 'NY' WHERE PERIDX = 202");
		try
		{
			CustomerTest.attach(frame, "baker");
			scan(frame, "9300000000011");
			// NY 8.875%, not the store's CA 7.25%
			assertEquals(2.66, value(0, AMOUNT), 0.001);
		}
		finally
		{
			TestDb.exec("UPDATE PERSON SET STATE = 'NSW' WHERE PERIDX = 202");
		}
	}

	@Test
	public void withoutExtendedTaxNoLookupIsMadeAtPayment() throws Exception
	{
		newSale(true, false, "NY");
		// Comparing the lookup journal's length before and after payment shows whether any lookup
		// was logged.
		File journal = new File(StoreParams.getSetting("tax.lookup.log", "logs/taxlookup.log"));
		long before = journal.length();
		scan(frame, "9300000000011");
		payCash(frame);
		// The saved net is the bare price, with no tax added.
		assertEquals("29.95", TestDb.value("SELECT NET FROM RET_TRANH WHERE VHIDX = (SELECT MAX(VHIDX) FROM RET_TRANH)"));
		assertEquals(before, journal.length());
	}

	@Test
	public void aFailedLookupOffersRetryDisableAndCloseAndDisableStopsLookupsForTheSale() throws Exception
	{
		// With region ZZ the lookup fails, so the failure dialog appears.
		newSale(true, true, "ZZ");
		String[] shown = new String[3];
		int[] asked = new int[1];
		// Retry asks the service again, which fails again; Close then gives up for now
		Gui.whenShown(DlgMessage.class, m -> {
			asked[0]++;
			shown[0] = m.getTitle();
			shown[1] = m.taMessage.getText();
			shown[2] = m.bYes.getText() + "|" + m.bNo.getText() + "|" + m.bCancel.getText();
			// The second handler is armed inside the first so it answers, with Close, the dialog
			// that Retry brings up.
			Gui.whenShown(DlgMessage.class, again -> {
				asked[0]++;
				again.bCancel.doClick();
			});
			m.bYes.doClick();
		});
		scan(frame, "9300000000011");
		assertEquals(2, asked[0]);
		assertEquals(SP.getRS("Tax_Lookup_Failed"), shown[0]);
		assertTrue(shown[1], shown[1].contains("ZZ"));
		assertEquals(SP.getRS("Tax_Lookup_Retry") + "|" + SP.getRS("Tax_Lookup_Disable") + "|" + SP.getRS("Tax_Lookup_Close"),
				shown[2]);
		// Close leaves lookups on for this sale.
		assertFalse(frame.isTaxLookupDisabled());
		// the line keeps its style's rate, 10%
		assertEquals(3.00, value(0, AMOUNT), 0.001);

		// the next change asks again; Disable stops the lookups of this sale
		Gui.whenShown(DlgMessage.class, m -> m.bNo.doClick());
		// Answering No chooses Disable.
		scan(frame, "9300000000110");
		assertTrue(frame.isTaxLookupDisabled());
		frame.person.setAttribute("state", "NY");
		scan(frame, "9300000000012");
		// Even with NY set now, the new line keeps the style's 10% of 29.95 = 3.00, because
		// lookups are off.
		assertEquals(3.00, value(2, AMOUNT), 0.001);

		// a new sale looks up again
		reset(frame);
		assertFalse(frame.isTaxLookupDisabled());
		frame.person.setAttribute("state", "NY");
		scan(frame, "9300000000012");
		assertEquals(2.66, value(0, AMOUNT), 0.001);
	}

	@Test
	public void editingALinesExtendedTaxRateChangesItsTaxAndNet() throws Exception
	{
		newSale(false, true, "");
		scan(frame, "9300000000011");
		// the style's 10% is added on top of 29.95
		assertEquals(10, value(0, RATE), 0.0001);
		assertEquals(3.00, value(0, AMOUNT), 0.001);
		assertEquals(32.95, value(0, NET), 0.001);
		// Without the lookup the rate is editable and the amount is not; with the lookup on, the
		// delivery test shows the reverse.
		assertTrue(table.getModel().isCellEditable(0, RATE));
		assertFalse(table.getModel().isCellEditable(0, AMOUNT));

		edit("5", 0, RATE);
		// 5% of 29.95 is 1.4975, shown as 1.50, so the net is 29.95 + 1.50 = 31.45.
		assertEquals(1.50, value(0, AMOUNT), 0.001);
		assertEquals(31.45, value(0, NET), 0.001);
		assertEquals(1.50, table.getTax(), 0.001);
		assertEquals(31.45, totalNet(), 0.001);

		// held and recalled, the line keeps the rate it was saved with
		Gui.press(Gui.foot(frame).bHold);
		// Hold saves the sale, and recallHeld loads it back by the newest vhidx.
		Gui.recallHeld(frame, TestDb.lastVhidx());
		assertEquals(5, value(0, RATE), 0.0001);
		assertEquals(31.45, totalNet(), 0.001);
		reset(frame);
	}

	@Test
	public void deliveryRegionComesFirstAndATypedTaxAmountIsKeptOverLookups() throws Exception
	{
		newSale(true, true, "NY");
		frame.deliveryInfo.setDeliveryOption(DeliveryInfo.DeliveryOptions.DELIVERY);
		// The delivery region TX is used ahead of the buyer's NY.
		frame.deliveryInfo.setState("TX");
		scan(frame, "9300000000011");
		// delivered to TX, 6.25%: 29.95 -> 1.87
		assertEquals(1.87, value(0, AMOUNT), 0.001);
		// With the lookup on, the amount is editable and the rate is not.
		assertTrue(table.getModel().isCellEditable(0, AMOUNT));
		assertFalse(table.getModel().isCellEditable(0, RATE));

		edit("1.00", 0, AMOUNT);
		scan(frame, "9300000000110");
		// The second scan runs the lookup again, but row 0 keeps its typed 1.00; row 1 gets 6.25%
		// of 89.00 = 5.56, so the total is 30.95 + 94.56 = 125.51.
		assertEquals(1.00, value(0, AMOUNT), 0.001);
		assertEquals(30.95, value(0, NET), 0.001);
		assertEquals(5.56, value(1, AMOUNT), 0.001);
		assertEquals(125.51, totalNet(), 0.001);
		// held and recalled, the typed amount is kept
		Gui.press(Gui.foot(frame).bHold);
		Gui.recallHeld(frame, TestDb.lastVhidx());
		assertEquals(1.00, value(0, AMOUNT), 0.001);
		reset(frame);
	}

	@Test
	public void atPaymentTheTaxIsLookedUpWithLoggingAndSavedWithTheLines() throws Exception
	{
		newSale(true, true, "NY");
		scan(frame, "9300000000011");
		long vhidx = payCash(frame);
		// The header net includes the looked-up tax, 29.95 + 2.66.
		assertEquals("32.61", TestDb.value("SELECT NET FROM RET_TRANH WHERE VHIDX = " + vhidx));
		// TAX_PER is the rate of the tax on top: 2.66 of 29.95
		assertEquals("32.61 2.66 8.881", TestDb.value("SELECT NET || ' ' || TAX || ' ' || TAX_PER FROM RET_TRAND WHERE VHIDX = " + vhidx));
		List<String> journal = Files.readAllLines(Paths.get(StoreParams.getSetting("tax.lookup.log", "logs/taxlookup.log")));
		// The last journal line ends with the region, rate, line count and tax of this payment's
		// lookup.
		assertTrue(journal.get(journal.size() - 1).endsWith("NY 8.875% 1 lines tax 2.66"));
	}
}
