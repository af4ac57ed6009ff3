package jpos;

import static jpos.Gui.find;
import static jpos.Gui.messageWhenShown;
import static jpos.Gui.press;
import static jpos.Gui.reset;
import static jpos.Gui.scan;
import static jpos.Gui.signIn;
import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.ListModel;

import jpos.Promotions.PromotionUtils;
import jpos.pay.DlgPayment;
import jpos.ui.Colours;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Discounts (F4), promotions, sales reps (Alt+S) and line notes on the sales screen, with a sales
 * assistant signed in (no discount security of their own).
 */
public class LineActionsTest
{
	private static FrSales frame;
	private static PaSales body;
	private static StyleTable table;

	@BeforeClass
	public static void open() throws Exception
	{
		frame = Gui.startSignedIn(1, "SALES");
		body = (PaSales) frame.paBody;
		table = body.tblStyles;
	}

	@AfterClass
	public static void close() throws Exception
	{
		Gui.close(frame);
	}

	private static void select(int first, int last) throws Exception
	{
		Gui.onEdt(() -> table.setRowSelectionInterval(first, last));
	}

	/** Takes the item shown as text. */
	private static void pick(DlgList list, String text)
	{
		ListModel<Object> items = list.lItems.getModel();
		for (int i = 0; i < items.getSize(); i++)
			if (items.getElementAt(i).toString().equals(text))
				list.lItems.setSelectedIndex(i);
		list.bOk.doClick();
	}

	/** F4 on the chosen lines ("selected" or "all") with the reason shown as text. */
	private static void discount(String lines, String reason) throws Exception
	{
		Gui.whenShown(DlgDisc.class, d -> (lines.equals("all") ? d.bAll : d.bSelected).doClick());
		Gui.whenShown(DlgList.class, l -> pick(l, reason));
		press(frame, KeyEvent.VK_F4, 0);
	}

	/** Pays what is due in cash (F9) and gives the saved sale's header id. */
	private static long pay() throws Exception
	{
		Gui.whenShown(DlgPayment.class, d -> find(d, DecimalField.class).postActionEvent());
		press(frame, KeyEvent.VK_F9, 0);
		assertEquals(0, table.getRowCount());
		return TestDb.lastVhidx();
	}

	private static Object cell(int row, int col)
	{
		return table.getModel().getValueAt(row, col);
	}

	private static double value(int row, int col)
	{
		return ((Number) cell(row, col)).doubleValue();
	}

	@Test
	public void discountOnTwoOfThreeLinesPutsRowsUnderThemAndLowersTheTotals() throws Exception
	{
		reset(frame);
		scan(frame, "9300000000011");
		scan(frame, "9300000000110");
		scan(frame, "9300000000111");
		select(1, 2);
		// cancelling the selected/all question does nothing
		Gui.whenShown(DlgDisc.class, d -> d.bCancel.doClick());
		press(frame, KeyEvent.VK_F4, 0);
		assertEquals(3, table.getRowCount());

		discount("selected", "Damaged 10%");
		assertEquals(5, table.getRowCount());
		assertTrue(table.getItemAt(0) instanceof StyleLine);
		for (int row : new int[] { 2, 4 })
		{
			assertTrue(table.getItemAt(row) instanceof DiscLine);
			assertEquals("DISC", cell(row, 1));
			assertEquals("Damaged 10%", cell(row, 2));
			assertEquals("10%", cell(row, 4));
			assertEquals(8.90, value(row, 12), 0.001);
		}
		assertEquals(8.90, value(1, 12), 0.001);
		assertEquals(80.10, value(1, 13), 0.001);
		assertEquals(0, value(0, 12), 0.001);
		assertEquals(190.15, table.getDue(), 0.001);
		TotalsTable totals = find(body, TotalsTable.class);
		assertEquals(17.80, ((Number) totals.getModel().getValueAt(0, 12)).doubleValue(), 0.001);

		// saved with the sale: one row for each discounted line, from that line
		long vhidx = pay();
		assertEquals("190.15", TestDb.value("SELECT NET FROM RET_TRANH WHERE VHIDX = " + vhidx));
		// the docket shows each line before its discount, the discount below it
		assertTrue(jpos.pay.PayUtils.getDocketText(vhidx, false).matches("(?s).*1 x Slim Jeans IND 30 +89\\.00\n +DISC +-8\\.90\n.*"));
		assertEquals("2 -17.80 DISC", TestDb.value("SELECT COUNT(*) || ' ' || SUM(D.NET) || ' ' || MAX(D.DESCRIP1) "
				+ "FROM RET_TRAND D, RET_TRAND L WHERE D.VHIDX = " + vhidx + " AND D.LINE_TYPE = 6 AND D.DISCOUNT_REASIDX = 1 "
				+ "AND D.DISCOUNT_PER = 10 AND L.VSHIDX = D.FROM_VSHIDX AND L.SKUIDX IN (211, 212)"));
	}

	@Test
	public void aManagerOnlyReasonAsksForAManagerWithTheRight() throws Exception
	{
		reset(frame);
		scan(frame, "9300000000110");
		scan(frame, "9300000000011");
		select(0, 0);
		String[] message = new String[1];
		// the assistant signs in first (no right), is refused and the list comes back; then the manager
		Gui.whenShown(DlgSignIn.class, d -> signIn(d, "SALES"));
		Gui.whenShown(DlgMessage.class, m -> {
			message[0] = m.taMessage.getText();
			Gui.whenShown(DlgList.class, l -> pick(l, "Manager 50%"));
			Gui.whenShown(DlgSignIn.class, d -> {
				assertEquals(SP.getRS("Manager_Override"), d.getTitle());
				signIn(d, "MGR");
			});
			m.bYes.doClick();
		});
		discount("selected", "Manager 50%");
		assertEquals(SP.getRS("no_security"), message[0]);
		assertEquals(3, table.getRowCount());
		assertEquals("50%", cell(1, 4));
		assertEquals(44.50, value(1, 12), 0.001);
		// the manager shows beside the discount
		assertEquals("Morgan Manager", cell(1, 3));
		long vhidx = pay();
		assertEquals("-44.50 101", TestDb.value("SELECT NET || ' ' || OVERRIDE_SREPIDX FROM RET_TRAND WHERE LINE_TYPE = 6 AND VHIDX = "
				+ vhidx));

		// a signed-in user with the right is not asked
		assertTrue(Security.hasSecurity(frame, 11122, 1, 0, false, new Security.OverrideUser()));
		assertFalse(Security.hasSecurity(frame, 11122, 2, 0, false, new Security.OverrideUser()));
	}

	@Test
	public void discountAmountsFollowTheLinesAndOneRowDeletedTakesTheWholeDiscount() throws Exception
	{
		reset(frame);
		scan(frame, "9300000000110");
		scan(frame, "9300000000011");
		discount("all", "Damaged 10%");
		assertEquals(4, table.getRowCount());
		assertEquals(3.00, value(3, 12), 0.001); // 2.995 rounds to even
		Gui.onEdt(() -> table.getModel().setValueAt("2", 0, StyleTableModel.SALES_QTY_COLUMN));
		assertEquals(17.80, value(1, 12), 0.001);
		assertEquals(160.20, value(0, 13), 0.001);
		assertEquals(Colours.BLUE, table.getDisplayForegroundAt(null, 1, 2));
		// a line of quantity 0 leaves its discount taking nothing: shown red
		Gui.onEdt(() -> table.getModel().setValueAt("0", 0, StyleTableModel.SALES_QTY_COLUMN));
		assertEquals(0, value(1, 12), 0.001);
		assertEquals(Colours.RED, table.getDisplayForegroundAt(null, 3, 2));
		Gui.onEdt(() -> table.getModel().setValueAt("1", 0, StyleTableModel.SALES_QTY_COLUMN));

		// F2 on one discount row removes every row of that discount, not the lines
		select(3, 3);
		press(frame, KeyEvent.VK_F2, 0);
		assertEquals(2, table.getRowCount());
		assertTrue(table.getItemAt(1) instanceof StyleLine);
		assertEquals(118.95, table.getDue(), 0.001);

		// deleting a discounted line leaves the discount on the other
		discount("all", "Damaged 10%");
		select(0, 0);
		press(frame, KeyEvent.VK_F2, 0);
		assertEquals(2, table.getRowCount());
		assertEquals(3.00, value(1, 12), 0.001);
		assertEquals(1, ((DiscLine) table.getItemAt(1)).getDiscParent().getDiscLines().size());
		reset(frame);
	}

	@Test
	public void linesWithANoFurtherDiscountOrAColourThatStopsDiscountsTakeNone() throws Exception
	{
		reset(frame);
		try
		{
			TestDb.exec("UPDATE CLR SET STOP_DISCOUNTS = 1 WHERE CLRIDX = 12");
			scan(frame, "9300000000110");
			scan(frame, "9300000000021");
			select(0, 0);
			discount("selected", "Staff 20% - " + SP.getRS("No_Further_Discounts"));
			assertEquals(17.80, value(1, 12), 0.001);

			String[] message = messageWhenShown();
			discount("all", "Damaged 10%");
			assertEquals(SP.getRS("no_disc_lines"), message[0]);
			assertEquals(3, table.getRowCount());
			assertEquals(89.00 - 17.80 + 29.95, table.getDue(), 0.001);
		}
		finally
		{
			TestDb.exec("UPDATE CLR SET STOP_DISCOUNTS = 0 WHERE CLRIDX = 12");
		}
		reset(frame);
	}

	@Test
	public void theScarfPromotionAppliesByItselfWhenAScarfIsScanned() throws Exception
	{
		reset(frame);
		scan(frame, "9300000006001");
		assertEquals(2, table.getRowCount());
		DiscLine promo = (DiscLine) table.getItemAt(1);
		assertTrue(promo.isPromotion());
		assertEquals("PROMO", cell(1, 1));
		assertEquals("Scarf week 25% off", cell(1, 2));
		assertEquals(10.00, value(1, 12), 0.001);
		assertEquals(30.00, table.getDue(), 0.001);
		// a discounted line takes no more: a second scarf is a line of its own, with its promotion
		scan(frame, "9300000006001");
		assertEquals(4, table.getRowCount());
		assertEquals(10.00, value(3, 12), 0.001);
		assertEquals(60.00, table.getDue(), 0.001);
		// F2 does not delete a promotion
		select(1, 1);
		press(frame, KeyEvent.VK_F2, 0);
		assertEquals(4, table.getRowCount());
		// a manual discount comes off the gross, below the promotion
		select(0, 0);
		discount("selected", "Damaged 10%");
		assertEquals(5, table.getRowCount());
		assertEquals("Damaged 10%", cell(2, 2));
		assertEquals(4.00, value(2, 12), 0.001);
		assertEquals(56.00, table.getDue(), 0.001);
		// the second scarf: staff 20%, which allows no more, below its promotion
		select(3, 3);
		discount("selected", "Staff 20% - " + SP.getRS("No_Further_Discounts"));
		assertEquals(48.00, table.getDue(), 0.001);
		// held and recalled, where the promotions are worked out again, the sale comes back as it was
		Gui.press(Gui.foot(frame).bHold);
		Gui.recallHeld(frame, TestDb.lastVhidx());
		assertEquals(48.00, table.getDue(), 0.001);
		long vhidx = pay();
		assertEquals("2 -20.00", TestDb.value("SELECT COUNT(*) || ' ' || SUM(NET) FROM RET_TRAND WHERE LINE_TYPE = 6 AND PROMOIDX = 601 "
				+ "AND DESCRIP1 = 'Scarf week 25% off' AND VHIDX = " + vhidx));
	}

	@Test
	public void aSecondPromotionComesOffWhatTheFirstLeaves() throws Exception
	{
		reset(frame);
		try
		{
			TestDb.exec("INSERT INTO PROMOTIONS (PROMOIDX, NAME, DISC_PER) VALUES (-602, 'Extra 10%', 10)");
			TestDb.exec("INSERT INTO PROMOTION_STYLES (PROMOIDX, STYLEIDX) VALUES (-602, 60)");
			PromotionUtils.preInitialiseDiscountEngine();
			scan(frame, "9300000006001");
			// -602 runs first: 10% of 40.00, then 25% of the 36.00 left
			assertEquals(3, table.getRowCount());
			assertEquals("Extra 10%", cell(1, 2));
			assertEquals(4.00, value(1, 12), 0.001);
			assertEquals(9.00, value(2, 12), 0.001);
			assertEquals(27.00, table.getDue(), 0.001);
		}
		finally
		{
			TestDb.exec("DELETE FROM PROMOTION_STYLES WHERE PROMOIDX = -602");
			TestDb.exec("DELETE FROM PROMOTIONS WHERE PROMOIDX = -602");
		}
		reset(frame);
	}

	@Test
	public void theSalesRepChangesForTheWholeSaleAndForASelectedLine() throws Exception
	{
		reset(frame);
		scan(frame, "9300000000011");
		scan(frame, "9300000000110");
		// Alt+S while reps are not kept by line: the sale's rep, on every line
		Gui.whenShown(DlgList.class, l -> pick(l, "Sam Sales"));
		press(frame, KeyEvent.VK_S, InputEvent.ALT_DOWN_MASK);
		assertEquals(102, frame.salesRep.getPeridx());
		assertTrue(body.lSalesRep.getText().contains("Sam Sales"));
		assertEquals("Sam Sales", cell(0, StyleTableModel.SALES_SALESREP));
		assertEquals(102, ((StyleLine) table.getItemAt(1)).getSalesRepIdx());

		boolean byLine = SP.sParams.bAllowSalesRepByLine;
		try
		{
			SP.sParams.bAllowSalesRepByLine = true;
			select(1, 1);
			Gui.whenShown(SRepByLine.class, d -> d.bSelected.doClick());
			Gui.whenShown(DlgList.class, l -> pick(l, "Morgan Manager"));
			press(frame, KeyEvent.VK_S, InputEvent.ALT_DOWN_MASK);
			assertEquals("Sam Sales", cell(0, StyleTableModel.SALES_SALESREP));
			assertEquals("Morgan Manager", cell(1, StyleTableModel.SALES_SALESREP));
			assertEquals(101, ((StyleLine) table.getItemAt(1)).getSalesRepIdx());
			assertEquals(102, frame.salesRep.getPeridx());
			// cancelled: nothing changes
			Gui.whenShown(SRepByLine.class, d -> d.bCancel.doClick());
			press(frame, KeyEvent.VK_S, InputEvent.ALT_DOWN_MASK);
			assertEquals("Morgan Manager", cell(1, StyleTableModel.SALES_SALESREP));
		}
		finally
		{
			SP.sParams.bAllowSalesRepByLine = byLine;
		}
		long vhidx = pay();
		assertEquals("111:102 211:101", TestDb.value("SELECT GROUP_CONCAT(SKUIDX || ':' || SALESREP_PERIDX ORDER BY "
				+ "SEQUENCE_NUMBER SEPARATOR ' ') FROM RET_TRAND WHERE VHIDX = " + vhidx));
		assertEquals(0, frame.salesRep.getPeridx());
	}

	@Test
	public void aNoteAddedToALineShowsUnderIt() throws Exception
	{
		reset(frame);
		scan(frame, "9300000000011");
		scan(frame, "9300000000110");
		select(0, 0);
		String[] shown = new String[2];
		Gui.whenShown(DlgNotes.class, d -> {
			// a note needs its text
			Gui.whenShown(DlgMessage.class, m -> {
				shown[0] = m.taMessage.getText();
				m.bYes.doClick();
			});
			d.bAdd.doClick();
			d.cbType.setSelectedIndex(1);
			d.taNew.setText("Wrap in red paper");
			d.bAdd.doClick();
			shown[1] = d.taNotes.getText();
			d.taNew.setText("Card inside");
			d.bAdd.doClick();
			d.bOk.doClick();
		});
		// Alt+N
		Gui.onEdt(() -> frame.getRootPane().getActionMap().get("notes").actionPerformed(null));
		assertEquals(SP.getRS("enter_note"), shown[0]);
		assertEquals("GIFT: Wrap in red paper", shown[1]);
		assertEquals(4, table.getRowCount());
		assertTrue(table.getItemAt(1) instanceof Note);
		assertEquals("GIFT", cell(1, StyleTableModel.NOTE_CODE_COLUMN));
		// in the order they were added, as Return finds a note's line by it
		assertEquals("Wrap in red paper", cell(1, StyleTableModel.NOTE_DESC_COLUMN).toString());
		assertEquals("Card inside", cell(2, StyleTableModel.NOTE_DESC_COLUMN).toString());
		assertSame(table.getItemAt(0), ((Note) table.getItemAt(1)).styleParent);
		long vhidx = pay();
		assertEquals("31502 Wrap in red paper", TestDb.value("SELECT N.RCIDX || ' ' || N.NOTE_TEXT FROM NOTES N, RET_TRAND D "
				+ "WHERE N.KEY_TYPE = 'LINE' AND N.KEY_IDX = D.VSHIDX AND D.SKUIDX = 111 AND N.NOTE_TEXT LIKE 'Wrap%' AND D.VHIDX = " + vhidx));
	}
}
