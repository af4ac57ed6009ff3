package jpos;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.sql.Connection;

import org.junit.BeforeClass;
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

	@BeforeClass
	public static void open()
	{
		TestDb.open();
	}

	private static FrSales start(String user) throws Exception
	{
		FrSales[] frame = new FrSales[1];
		Gui.onEdt(() -> {
			frame[0] = new FrSales(10);
			frame[0].setVisible(true);
		});
		Gui.whenShown(DlgSignIn.class, d -> {
			d.tfCode.setText(user);
			d.tfPassword.setText(user.toLowerCase());
			d.bOK.doClick();
		});
		Gui.onEdt(() -> frame[0].isLoggedIn(true));
		return frame[0];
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

	/** The text of the next message, answered with its first button. */
	private static String[] answerMessage()
	{
		String[] message = new String[1];
		Gui.whenShown(DlgMessage.class, m -> {
			message[0] = m.taMessage.getText();
			m.bYes.doClick();
		});
		return message;
	}

	@Test
	public void suspendedCustomerIsRefusedAndOverTheLimitNeedsTheOverrideSecurity() throws Exception
	{
		FrSales f = start("SALES");
		PaSales body = (PaSales) f.paBody;
		String[] message = answerMessage();
		findCustomer(f, "EDGE");
		assertEquals(SP.getRS("ord_stat_susp_perm", "\n"), message[0]);
		assertEquals("", body.lCustDets.getText());
		assertEquals(-1, body.tfCust.getidx());
		assertFalse(body.tblStyles.isEditable());

		// without security 2084 an account over its limit is refused
		message = answerMessage();
		findCustomer(f, "FOX");
		assertEquals(SP.getRS("cred_lim_exc_contact_ho", "\n"), message[0]);
		assertFalse(body.tblStyles.isEditable());
		Gui.onEdt(() -> f.dispose());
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
		Gui.onEdt(() -> f.dispose());
	}
}
