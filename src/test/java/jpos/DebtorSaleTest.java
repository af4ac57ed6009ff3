package jpos;

import static jpos.Gui.button;
import static jpos.Gui.close;
import static jpos.Gui.foot;
import static jpos.Gui.messageWhenShown;
import static jpos.Gui.personWhenShown;
import static jpos.Gui.press;
import static jpos.Gui.scan;
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.sql.Connection;

import jpos.pay.AccountPaymentDlg;
import jpos.pay.DlgPayment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Debtor sales (frame type 10): the account customer and pickup person, credit checks, head-office
 * prices, payment on account, the account search and kit entry.
 */
public class DebtorSaleTest
{
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	private static FrSales start(String user) throws Exception
	{
		return Gui.startSignedIn(10, user);
	}

	/** Types the text into the customer field and presses Enter (which searches). */
	private static void findCustomer(FrSales f, String text) throws Exception
	{
		PaSales body = (PaSales) f.paBody;
		Gui.onEdt(() -> {
			body.tfCust.setText(text);
			body.tfCust.dispatchEvent(new KeyEvent(body.tfCust, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
					KeyEvent.VK_ENTER, '\n'));
		});
	}

	/**
	 * Finds the customer and picks the pickup person found by the text; the customer's notes (their
	 * text goes to notes[0]) are closed.
	 */
	private static String[] chooseCustomer(FrSales f, String code, String person) throws Exception
	{
		String[] notes = new String[1];
		personWhenShown(person);
		if (code.equals("DUNN"))
			Gui.whenShown(DlgNotes.class, d -> {
				notes[0] = d.taNotes.getText();
				d.bOk.doClick();
			});
		findCustomer(f, code);
		return notes;
	}

	@Test
	public void accountCustomerAndPickupPersonOpenTheSaleToItems() throws Exception
	{
		FrSales f = start("MGR");
		PaSales body = (PaSales) f.paBody;
		scan(f, "9300000000011");
		assertEquals(0, body.tblStyles.getRowCount());

		String[] notes = chooseCustomer(f, "DUNN", "Dana");
		assertEquals("Dunn Decor", body.lCustDets.getText());
		assertEquals(504, body.tfCust.getidx());
		assertEquals("5041", f.getPerson().getAttributeValue("peridx"));
		assertEquals("ACC: Order number required on every sale.", notes[0]);
		assertEquals("504", f.transRoot.getAttributeValue("custidx"));
		assertTrue(body.tblStyles.isEditable());
		// another customer found replaces the first (the manager is warned Fox is over the limit)
		messageWhenShown();
		chooseCustomer(f, "FOX", "Frank");
		assertEquals("506", f.transRoot.getAttributeValue("custidx"));
		assertEquals("5061", f.getPerson().getAttributeValue("peridx"));
		// a customer found with no pickup person chosen does not keep the person of the one before
		Gui.whenShown(jpos.person.PersonDlgProxy.class, d -> d.cancelDialog());
		findCustomer(f, "DUNN");
		assertNull(f.getPerson().getAttribute("peridx"));
		assertFalse(body.tblStyles.isEditable());
		chooseCustomer(f, "DUNN", "Dana");
		scan(f, "9300000000011");
		scan(f, "9300000000110");
		assertEquals(2, body.tblStyles.getStyleLines().size());
		// unpriced until the head office prices them
		assertEquals(0, body.tblStyles.getDue(), 0);

		// reset: the next sale needs its customer again
		messageWhenShown();
		press(foot(f).bReset);
		assertEquals("", body.lCustDets.getText());
		assertFalse(body.tblStyles.isEditable());
		close(f);
	}

	/**
	 * Sells the item to Dunn Decor, paying cash first when given, the rest on account; the id of the
	 * saved sale.
	 */
	private static long sell(FrSales f, String barcode, String cash) throws Exception
	{
		chooseCustomer(f, "DUNN", "Dana");
		scan(f, barcode);
		Gui.whenShown(DlgPayment.class, d -> {
			if (cash != null)
				PaymentTest.tender(d, cash, "Cash");
			if (d.isShowing())
			{
				Gui.whenShown(AccountPaymentDlg.class, a -> button(a, SP.getRS("OK")).doClick());
				button(d, "Account").doClick();
			}
		});
		press(foot(f).bPayment);
		return TestDb.lastVhidx();
	}

	@Test
	public void debtorSaleIsPaidOnAccountAndFoundOutstandingByTheAccountSearch() throws Exception
	{
		FrSales f = start("MGR");
		PaSales body = (PaSales) f.paBody;
		// payment prices the lines first: 2 x the customer's 25.30
		Gui.onEdt(() -> body.tfCustOrderNum.setText("PO-7781"));
		long onAccount = sell(f, "9300000000011,2", null);
		assertEquals("556 504 5041 50.60", TestDb.value("SELECT TR_TYPE || ' ' || CUSTIDX || ' ' || PERIDX || ' ' || NET FROM RET_TRANH "
				+ "WHERE VHIDX = " + onAccount));
		assertEquals("50.60 0.00", TestDb.value("SELECT FAMT || ' ' || FPAID FROM ACCOUNT_AMOUNTS WHERE VHIDX = " + onAccount));
		long part = sell(f, "9300000000022", "10");
		assertEquals("29.95 10.00", TestDb.value("SELECT FAMT || ' ' || FPAID FROM ACCOUNT_AMOUNTS WHERE VHIDX = " + part));
		long paid = sell(f, "9300000000021", "29.95");
		assertEquals("29.95 29.95", TestDb.value("SELECT FAMT || ' ' || FPAID FROM ACCOUNT_AMOUNTS WHERE VHIDX = " + paid));

		// F5 lists what is still owed on account, newest first; the one paid in full is not there
		String docket = TestDb.value("SELECT DOCKET_NUMBER FROM RET_TRANH WHERE VHIDX = " + onAccount);
		String partDocket = TestDb.value("SELECT DOCKET_NUMBER FROM RET_TRANH WHERE VHIDX = " + part);
		String paidDocket = TestDb.value("SELECT DOCKET_NUMBER FROM RET_TRANH WHERE VHIDX = " + paid);
		java.util.List<String> rows = new java.util.ArrayList<String>();
		Gui.whenShown(DlgSearch.class, d -> {
			for (int row = 0; row < d.tblRows.getRowCount(); row++)
			{
				rows.add(d.tblRows.getValueAt(row, 0) + " " + d.tblRows.getValueAt(row, 1) + " " + d.tblRows.getValueAt(row, 2));
				if (d.tblRows.getValueAt(row, 0).equals(docket))
					d.tblRows.selectRow(row);
			}
			d.okDialog();
		});
		press(foot(f).bAccountSearch);
		assertTrue(rows.toString(), rows.indexOf(partDocket + " Dunn Decor 19.95") >= 0);
		assertTrue(rows.toString(), rows.indexOf(partDocket + " Dunn Decor 19.95") < rows.indexOf(docket + " Dunn Decor 50.60"));
		assertFalse(rows.toString(), rows.toString().contains(paidDocket));
		// the sale is on screen with its customer, read only
		assertEquals(onAccount, f.vhidx);
		assertEquals(556, f.transType);
		assertEquals(1, body.tblStyles.getStyleLines().size());
		assertEquals(50.60, body.tblStyles.getDue(), 0.001);
		assertEquals(25.30, body.tblStyles.getStyleLines().get(0).getPrice(), 0.001);
		assertEquals(29.95, body.tblStyles.getStyleLines().get(0).getOrigPrice(), 0.001);
		assertEquals("Dunn Decor", body.lCustDets.getText());
		assertEquals("PO-7781", body.tfCustOrderNum.getText());
		assertFalse(body.tfCust.isEnabled());
		assertFalse(body.tblStyles.isEditable());
		close(f);
	}

	@Test
	public void suspendedCustomerIsRefusedAndOverTheLimitNeedsTheOverrideSecurity() throws Exception
	{
		FrSales f = start("SALES");
		PaSales body = (PaSales) f.paBody;
		String[] message = messageWhenShown();
		findCustomer(f, "EDGE");
		assertEquals(SP.getRS("ord_stat_susp_perm", "\n"), message[0]);
		assertEquals("", body.lCustDets.getText());
		assertEquals(-1, body.tfCust.getidx());
		assertFalse(body.tblStyles.isEditable());

		// without security 2084 an account over its limit is refused
		message = messageWhenShown();
		findCustomer(f, "FOX");
		assertEquals(SP.getRS("cred_lim_exc_contact_ho", "\n"), message[0]);
		assertFalse(body.tblStyles.isEditable());
		close(f);

		// with it, the user is warned and goes on
		FrSales m = start("MGR");
		message = messageWhenShown();
		chooseCustomer(m, "FOX", "Frank");
		assertEquals(SP.getRS("cust_bal_gr") + "\n" + SP.getRS("Continue_"), message[0]);
		assertTrue(((PaSales) m.paBody).tblStyles.isEditable());
		close(m);
	}

	@Test
	public void refreshPricesTheLinesForTheCustomerFromTheHeadOffice() throws Exception
	{
		FrSales f = start("MGR");
		PaSales body = (PaSales) f.paBody;
		chooseCustomer(f, "DUNN", "Dana");
		scan(f, "9300000000011"); // the customer's price 25.30
		scan(f, "9300000000022"); // no customer price: 29.95
		scan(f, "9300000000110"); // the customer's price 77.00, less 10%
		press(foot(f).bRefresh);
		StyleTable t = body.tblStyles;
		assertEquals(25.30, t.getStyleLines().get(0).getPrice(), 0.001);
		assertEquals(29.95, t.getStyleLines().get(1).getPrice(), 0.001);
		assertEquals(77.00, t.getStyleLines().get(2).getPrice(), 0.001);
		assertEquals(69.30, t.getStyleLines().get(2).getNet(), 0.001);
		assertEquals(124.55, t.getDue(), 0.001);
		// priced lines hold the customer
		assertFalse(body.tfCust.isEnabled());
		close(f);
	}

	@Test
	public void refreshRefusesASaleThatTakesTheAccountOverItsLimit() throws Exception
	{
		FrSales f = start("MGR");
		PaSales body = (PaSales) f.paBody;
		chooseCustomer(f, "COLE", "Carol");
		scan(f, "9300000000110");
		scan(f, "9300000000011");
		String[] message = messageWhenShown();
		press(foot(f).bRefresh);
		// 900 owed + 118.95 is over the limit of 1000
		assertEquals(SP.getRS("cred_lim_exc_contact_ho", "\n"), message[0]);
		assertEquals(118.95, body.tblStyles.getDue(), 0.001);
		close(f);
	}

	@Test
	public void kitEntryAddsTheKitsItemsUnpriced() throws Exception
	{
		FrSales f = start("MGR");
		PaSales body = (PaSales) f.paBody;
		chooseCustomer(f, "DUNN", "Dana");
		Gui.whenShown(DlgList.class, d -> {
			d.lItems.setSelectedValue("TEES", false);
			d.bOk.doClick();
		});
		press(foot(f).bKit);
		assertEquals(2, body.tblStyles.getStyleLines().size());
		assertEquals(111, body.tblStyles.getStyleLines().get(0).getSkuidx());
		assertEquals(121, body.tblStyles.getStyleLines().get(1).getSkuidx());
		assertEquals(0, body.tblStyles.getDue(), 0);
		press(foot(f).bRefresh);
		assertEquals(25.30 + 29.95, body.tblStyles.getDue(), 0.001);
		close(f);
	}

	@Test
	public void customerSearchRunsOnTheHeadOfficeAndLeavesOutStoreAndInactiveAccounts() throws Exception
	{
		FrSales f = start("MGR");
		PaSales body = (PaSales) f.paBody;
		Gui.onEdt(() -> body.tfCust.setText("CITY"));
		Gui.onEdt(() -> body.tfCust.actionSearch());
		assertEquals(-1, body.tfCust.getidx());
		TestDb.exec("UPDATE CUSTOMER SET \"ACTIVE\" = 0 WHERE CUSTIDX = 504");
		try
		{
			Gui.onEdt(() -> body.tfCust.setText("DUNN"));
			Gui.onEdt(() -> body.tfCust.actionSearch());
			assertEquals(-1, body.tfCust.getidx());
		}
		finally
		{
			TestDb.exec("UPDATE CUSTOMER SET \"ACTIVE\" = 1 WHERE CUSTIDX = 504");
		}
		// offline: the head office finds nothing, while the store's searches still run
		Connection iconn = SP.sParams.iconn;
		try
		{
			SP.sParams.iconn = StoreParams.createNewConnection();
			Gui.onEdt(() -> body.tfCust.setCache(SP.sParams.cacher, SP.sParams.iconn, 421, "561", "", "C.\"ACTIVE\"=1"));
			SP.sParams.iconn.close();
			Gui.onEdt(() -> body.tfCust.setText("DUNN"));
			Gui.onEdt(() -> body.tfCust.actionSearch());
			assertEquals(-1, body.tfCust.getidx());
			Gui.onEdt(() -> body.tfBarcode.setText("JEAN"));
			Gui.whenShown(DlgSearch.class, d -> d.cancelDialog());
			Gui.onEdt(() -> body.tfBarcode.actionSearch());
			assertEquals(2, body.tfBarcode.getidx());
		}
		finally
		{
			SP.sParams.iconn = iconn;
		}
		close(f);
	}
}
