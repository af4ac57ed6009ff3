package jpos;

import static jpos.Gui.all;
import static jpos.Gui.button;
import static jpos.Gui.messageWhenShown;
import static jpos.Gui.payCash;
import static jpos.Gui.press;
import static jpos.Gui.reset;
import static jpos.Gui.scan;
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import jpos.ui.TouchTextField;
import jpos.voucher.DlgPhysicalDigital;
import jpos.voucher.DlgVoucherIssue;
import jpos.voucher.VoucherUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Gift vouchers sold on a sale: local vouchers with their number and expiry, refused numbers,
 * vouchers of the gateway stand-in (pos.properties: cards 6280..., at most 500, digital).
 */
public class GiftVoucherTest
{
	private static final String VOUCHER = "9300000012110";
	private static final String JEANS = "9300000000110";
	private static FrSales frame;
	private static PaSales body;
	private static StyleTable table;

	@BeforeClass
	public static void open() throws Exception
	{
		frame = Gui.startSignedIn(1, "MGR");
		body = (PaSales) frame.paBody;
		table = body.tblStyles;
	}

	@AfterClass
	public static void close() throws Exception
	{
		Gui.close(frame);
	}

	private static TouchTextField field(Window w, int i)
	{
		return all(w, TouchTextField.class).get(i);
	}

	/** Answers the physical/digital choice with a physical voucher of the number. */
	private static void physical(String number)
	{
		Gui.whenShown(DlgPhysicalDigital.class, d -> {
			Gui.whenShown(DlgVoucherIssue.class, v -> {
				field(v, 0).setText(number);
				v.okDialog();
			});
			button(d, SP.getRS("Physical")).doClick();
		});
	}

	private static StyleLine line(int row)
	{
		return (StyleLine) table.getItemAt(row);
	}

	@Test
	public void aVoucherSkuIssuesAVoucherOfTheNumberEnteredSavedWithItsExpiryWhenPaid() throws Exception
	{
		reset(frame);
		String number = VoucherUtils.getNextVoucherNumber("GV").toString();
		physical(number);
		scan(frame, VOUCHER);
		assertEquals(number, line(0).getGvNum());
		// its value is entered as the price
		assertTrue(table.getModel().isCellEditable(0, StyleTableModel.SALES_PRICE_COLUMN));
		Gui.onEdt(() -> table.getModel().setValueAt("50.00", 0, StyleTableModel.SALES_PRICE_COLUMN));
		assertEquals(50.00, table.getDue(), 0.001);
		payCash(frame);
		assertEquals(0, table.getRowCount());
		String saved = TestDb.value("SELECT SKUIDX || ' ' || NET || ' ' || GV_EXPIRY FROM RET_TRAND WHERE GVNUM = '" + number + "'");
		assertTrue(saved, saved.startsWith("1211 50.00 " + LocalDate.now().plusMonths(36)));
	}

	@Test
	public void numbersIssuedOnTheSaleOrOfNoTypeAreRefused() throws Exception
	{
		reset(frame);
		List<String> messages = new ArrayList<>();
		try
		{
			TestDb.exec("INSERT INTO RET_TRAND (VSHIDX, VHIDX, GVNUM) VALUES (-1200, -1200, '199200')");
			TestDb.exec("INSERT INTO VOUCHER_GATEWAY_CARDS (CARD_NUMBER, AMOUNT) VALUES ('6280000000001200', 20)");
			physical("199201");
			scan(frame, VOUCHER);
			// issued before, already on this sale, of no voucher type: each is refused and another
			// number asked for, until the issue is cancelled and the line goes
			Gui.whenShown(DlgPhysicalDigital.class, d -> {
				Gui.whenShown(DlgVoucherIssue.class, v -> {
					for (String number : new String[] { "199200", "199201", "12" })
					{
						messageWhenShown(messages);
						field(v, 0).setText(number);
						v.okDialog();
					}
					v.cancelDialog();
				});
				button(d, SP.getRS("Physical")).doClick();
			});
			scan(frame, VOUCHER);
			assertEquals(1, table.getRowCount());
			// a gateway card the gateway has activated before
			messageWhenShown(messages);
			scan(frame, "6280000000001200");
			assertEquals(1, table.getRowCount());
			assertEquals(List.of(SP.getRS("Voucher_Already_Issued", "199200"), SP.getRS("Voucher_On_Sale", "199201"),
					SP.getRS("Voucher_Number_Invalid", "12"), SP.getRS("Voucher_Already_Issued", "6280000000001200")), messages);
		}
		finally
		{
			TestDb.exec("DELETE FROM RET_TRAND WHERE VSHIDX = -1200");
			TestDb.exec("DELETE FROM VOUCHER_GATEWAY_CARDS WHERE CARD_NUMBER = '6280000000001200'");
		}
		reset(frame);
	}

	@Test
	public void gatewayCardsAreCappedAtTheLimitAndDigitalVouchersActivatedWithTheirRecipientWhenPaid() throws Exception
	{
		reset(frame);
		try
		{
			TestDb.exec("INSERT INTO SYSPARAM (PARIDX, PARLNKIDX) VALUES (695, 1)");
			SystemSettings.reload();
			scan(frame, JEANS);
			Gui.onEdt(() -> table.getModel().setValueAt("0", 0, StyleTableModel.SALES_QTY_COLUMN));
			Gui.onEdt(() -> table.getModel().setValueAt("-10", 0, StyleTableModel.SALES_QTY_COLUMN));
			assertEquals(-890.00, table.getDue(), 0.001);
			scan(frame, "6280000000005555");
			assertEquals(2, table.getRowCount());
			assertEquals("GIFTVOUCHER", line(1).stylecode);
			assertEquals("6280000000005555", line(1).getGvNum());
			assertEquals("standin.VoucherGateway", line(1).getVoucherGatewayIdx());
			assertEquals(500.00, line(1).getPrice(), 0.001);
			// so is a price typed in
			Gui.onEdt(() -> table.getModel().setValueAt("600", 1, StyleTableModel.SALES_PRICE_COLUMN));
			assertEquals(500.00, line(1).getPrice(), 0.001);
		}
		finally
		{
			TestDb.exec("DELETE FROM SYSPARAM WHERE PARIDX = 695");
			SystemSettings.reload();
		}
		reset(frame);

		// a digital voucher: its recipient needs an email address; the gateway gives the number and
		// activates it with its value and recipient when the sale is paid
		String[] message = new String[1];
		Gui.whenShown(DlgPhysicalDigital.class, d -> {
			String[] values = { "Dana", "Doe", "dana.example.com", "Happy birthday" };
			for (int i = 0; i < values.length; i++)
				field(d, i).setText(values[i]);
			Gui.whenShown(DlgMessage.class, m -> {
				message[0] = m.taMessage.getText();
				m.bYes.doClick();
			});
			d.okDialog();
			field(d, 2).setText("dana@example.com");
			d.okDialog();
		});
		scan(frame, VOUCHER);
		assertEquals(SP.getRS("Recipient_Required"), message[0]);
		String number = line(0).getGvNum();
		assertTrue(number, number.matches("6280[0-9]{12}"));
		Gui.onEdt(() -> table.getModel().setValueAt("80.00", 0, StyleTableModel.SALES_PRICE_COLUMN));
		payCash(frame);
		assertEquals("80.00 Dana Doe dana@example.com Happy birthday", TestDb.value("SELECT AMOUNT || ' ' || FIRSTNAME || ' ' "
				+ "|| SURNAME || ' ' || EMAIL || ' ' || MESSAGE FROM VOUCHER_GATEWAY_CARDS WHERE CARD_NUMBER = '" + number + "'"));
		assertEquals("80.00", TestDb.value("SELECT NET FROM RET_TRAND WHERE GVNUM = '" + number + "'"));

		// a card on a held sale is activated only once the sale is recalled and paid
		String card = String.format("6280%012d", System.currentTimeMillis() % 1000000000000L);
		scan(frame, card);
		Gui.onEdt(() -> table.getModel().setValueAt("40.00", 0, StyleTableModel.SALES_PRICE_COLUMN));
		Gui.press(Gui.foot(frame).bHold);
		assertNull(TestDb.value("SELECT AMOUNT FROM VOUCHER_GATEWAY_CARDS WHERE CARD_NUMBER = '" + card + "'"));
		Gui.recallHeld(frame, TestDb.lastVhidx());
		payCash(frame);
		assertEquals("40.00", TestDb.value("SELECT AMOUNT FROM VOUCHER_GATEWAY_CARDS WHERE CARD_NUMBER = '" + card + "'"));
	}

	@Test
	public void vouchersAreRefusedOnDebtorSalesAndCustomerOrdersAtZeroPriceOnLaybysAndReturns() throws Exception
	{
		List<String> messages = new ArrayList<>();
		for (int type : new int[] { 10, 12 })
		{
			FrSales other = Gui.start(type);
			messageWhenShown(messages);
			StyleTable otherTable = ((PaSales) other.paBody).tblStyles;
			// a debtor sale takes lines once its customer is attached
			otherTable.setEditable(true);
			Gui.onEdt(() -> otherTable.addEAN(VOUCHER));
			assertEquals(0, otherTable.getRowCount());
			Gui.close(other);
		}
		// on a sale a voucher is not paid without a price, not laid by and not returned
		reset(frame);
		physical("199300");
		scan(frame, VOUCHER);
		scan(frame, JEANS);
		for (int key : new int[] { KeyEvent.VK_F9, KeyEvent.VK_F6, KeyEvent.VK_F7 })
		{
			messageWhenShown(messages);
			if (key == KeyEvent.VK_F7)
				Gui.onEdt(() -> table.setRowSelectionInterval(0, 0));
			press(frame, key, 0);
		}
		assertEquals(List.of(SP.getRS("no_giv_debtor"), SP.getRS("no_giv_cust_order"), SP.getRS("GiftVoucherZeroPrice"),
				SP.getRS("gift_vouchers_on_layby"), SP.getRS("cannot_return_vouchers")), messages);
		assertEquals(239, frame.transType);
		reset(frame);
	}
}
