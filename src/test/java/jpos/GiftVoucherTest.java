package jpos;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.KeyStroke;

import jpos.pay.DlgPayment;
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
		TestDb.open();
		Gui.onEdt(() -> {
			frame = new FrSales(1);
			frame.setVisible(true);
		});
		body = (PaSales) frame.paBody;
		table = body.tblStyles;
		Gui.signIn(frame);
	}

	@AfterClass
	public static void close() throws Exception
	{
		Gui.onEdt(() -> frame.dispose());
	}

	private static void scan(String code) throws Exception
	{
		Gui.onEdt(() -> {
			body.tfBarcode.setText(code);
			body.tfBarcode.postActionEvent();
		});
	}

	private static void reset() throws Exception
	{
		Gui.onEdt(() -> frame.voidTrans(false));
	}

	private static void press(int key) throws Exception
	{
		String name = KeyStroke.getKeyStroke(key, 0).toString();
		Gui.onEdt(() -> frame.getRootPane().getActionMap().get(name).actionPerformed(new ActionEvent(frame, 0, name)));
	}

	private static <T> List<T> all(Container c, Class<T> type, List<T> found)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				all((Container) child, type, found);
		}
		return found;
	}

	private static TouchTextField field(Window w, int i)
	{
		return all(w, TouchTextField.class, new ArrayList<>()).get(i);
	}

	private static void click(Window w, String text)
	{
		for (AbstractButton b : all(w, AbstractButton.class, new ArrayList<>()))
			if (text.equals(b.getText()))
			{
				b.doClick();
				return;
			}
		fail("no button " + text);
	}

	/** Answers the physical/digital choice with a physical voucher of the number. */
	private static void physical(String number)
	{
		Gui.whenShown(DlgPhysicalDigital.class, d -> {
			Gui.whenShown(DlgVoucherIssue.class, v -> {
				field(v, 0).setText(number);
				v.okDialog();
			});
			click(d, SP.getRS("Physical"));
		});
	}

	private static void payCash() throws Exception
	{
		Gui.whenShown(DlgPayment.class, d -> click(d, "Cash"));
		Gui.onEdt(() -> ((PaSalesFoot) frame.paFoot).bPayment.doClick());
	}

	private static StyleLine line(int row)
	{
		return (StyleLine) table.getItemAt(row);
	}

	@Test
	public void aVoucherSkuIssuesAVoucherOfTheNumberEnteredSavedWithItsExpiryWhenPaid() throws Exception
	{
		reset();
		String number = VoucherUtils.getNextVoucherNumber("GV").toString();
		physical(number);
		scan(VOUCHER);
		assertEquals(number, line(0).getGvNum());
		// its value is entered as the price
		assertTrue(table.getModel().isCellEditable(0, StyleTableModel.SALES_PRICE_COLUMN));
		Gui.onEdt(() -> table.getModel().setValueAt("50.00", 0, StyleTableModel.SALES_PRICE_COLUMN));
		assertEquals(50.00, table.getDue(), 0.001);
		payCash();
		assertEquals(0, table.getRowCount());
		String saved = TestDb.value("SELECT SKUIDX || ' ' || NET || ' ' || GV_EXPIRY FROM RET_TRAND WHERE GVNUM = '" + number + "'");
		assertTrue(saved, saved.startsWith("1211 50.00 " + LocalDate.now().plusMonths(36)));
	}

	@Test
	public void numbersIssuedOnTheSaleOrOfNoTypeAreRefused() throws Exception
	{
		reset();
		List<String> messages = new ArrayList<>();
		try
		{
			TestDb.exec("INSERT INTO RET_TRAND (VSHIDX, VHIDX, GVNUM) VALUES (-1200, -1200, '199200')");
			TestDb.exec("INSERT INTO VOUCHER_GATEWAY_CARDS (CARD_NUMBER, AMOUNT) VALUES ('6280000000001200', 20)");
			physical("199201");
			scan(VOUCHER);
			// issued before, already on this sale, of no voucher type: each is refused and another
			// number asked for, until the issue is cancelled and the line goes
			Gui.whenShown(DlgPhysicalDigital.class, d -> {
				Gui.whenShown(DlgVoucherIssue.class, v -> {
					for (String number : new String[] { "199200", "199201", "12" })
					{
						Gui.whenShown(DlgMessage.class, m -> {
							messages.add(m.taMessage.getText());
							m.bYes.doClick();
						});
						field(v, 0).setText(number);
						v.okDialog();
					}
					v.cancelDialog();
				});
				click(d, SP.getRS("Physical"));
			});
			scan(VOUCHER);
			assertEquals(1, table.getRowCount());
			// a gateway card the gateway has activated before
			Gui.whenShown(DlgMessage.class, m -> {
				messages.add(m.taMessage.getText());
				m.bYes.doClick();
			});
			scan("6280000000001200");
			assertEquals(1, table.getRowCount());
			assertEquals(List.of(SP.getRS("Voucher_Already_Issued", "199200"), SP.getRS("Voucher_On_Sale", "199201"),
					SP.getRS("Voucher_Number_Invalid", "12"), SP.getRS("Voucher_Already_Issued", "6280000000001200")), messages);
		}
		finally
		{
			TestDb.exec("DELETE FROM RET_TRAND WHERE VSHIDX = -1200");
			TestDb.exec("DELETE FROM VOUCHER_GATEWAY_CARDS WHERE CARD_NUMBER = '6280000000001200'");
		}
		reset();
	}

	@Test
	public void gatewayCardsAreCappedAtTheLimitAndDigitalVouchersActivatedWithTheirRecipientWhenPaid() throws Exception
	{
		reset();
		try
		{
			TestDb.exec("INSERT INTO SYSPARAM (PARIDX, PARLNKIDX) VALUES (695, 1)");
			SystemSettings.reload();
			scan(JEANS);
			Gui.onEdt(() -> table.getModel().setValueAt("0", 0, StyleTableModel.SALES_QTY_COLUMN));
			Gui.onEdt(() -> table.getModel().setValueAt("-10", 0, StyleTableModel.SALES_QTY_COLUMN));
			assertEquals(-890.00, table.getDue(), 0.001);
			scan("6280000000005555");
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
		reset();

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
		scan(VOUCHER);
		assertEquals(SP.getRS("Recipient_Required"), message[0]);
		String number = line(0).getGvNum();
		assertTrue(number, number.matches("6280[0-9]{12}"));
		Gui.onEdt(() -> table.getModel().setValueAt("80.00", 0, StyleTableModel.SALES_PRICE_COLUMN));
		payCash();
		assertEquals("80.00 Dana Doe dana@example.com Happy birthday", TestDb.value("SELECT AMOUNT || ' ' || FIRSTNAME || ' ' "
				+ "|| SURNAME || ' ' || EMAIL || ' ' || MESSAGE FROM VOUCHER_GATEWAY_CARDS WHERE CARD_NUMBER = '" + number + "'"));
		assertEquals("80.00", TestDb.value("SELECT NET FROM RET_TRAND WHERE GVNUM = '" + number + "'"));
	}

	@Test
	public void vouchersAreRefusedOnDebtorSalesAndCustomerOrdersAtZeroPriceOnLaybysAndReturns() throws Exception
	{
		List<String> messages = new ArrayList<>();
		for (int type : new int[] { 10, 12 })
		{
			FrSales[] other = new FrSales[1];
			Gui.onEdt(() -> {
				other[0] = new FrSales(type);
				other[0].setVisible(true);
			});
			Gui.whenShown(DlgMessage.class, m -> {
				messages.add(m.taMessage.getText());
				m.bYes.doClick();
			});
			StyleTable otherTable = ((PaSales) other[0].paBody).tblStyles;
			// a debtor sale takes lines once its customer is attached
			otherTable.setEditable(true);
			Gui.onEdt(() -> otherTable.addEAN(VOUCHER));
			assertEquals(0, otherTable.getRowCount());
			Gui.onEdt(() -> other[0].dispose());
		}
		// on a sale a voucher is not paid without a price, not laid by and not returned
		reset();
		physical("199300");
		scan(VOUCHER);
		scan(JEANS);
		for (int key : new int[] { KeyEvent.VK_F9, KeyEvent.VK_F6, KeyEvent.VK_F7 })
		{
			Gui.whenShown(DlgMessage.class, m -> {
				messages.add(m.taMessage.getText());
				m.bYes.doClick();
			});
			if (key == KeyEvent.VK_F7)
				Gui.onEdt(() -> table.setRowSelectionInterval(0, 0));
			press(key);
		}
		assertEquals(List.of(SP.getRS("no_giv_debtor"), SP.getRS("no_giv_cust_order"), SP.getRS("GiftVoucherZeroPrice"),
				SP.getRS("gift_vouchers_on_layby"), SP.getRS("cannot_return_vouchers")), messages);
		assertEquals(239, frame.transType);
		reset();
	}
}
