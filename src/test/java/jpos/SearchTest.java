/*
 * Exercises the F12 style search of the sales screen, the search provider's reply, and a warehouse
 * search field. The screen tests nest Gui.whenShown handlers so each DlgSearch popup is answered
 * as it opens, in the order colour then size. What the popups showed is stored in arrays and
 * checked after the key press returns. Each screen test opens and closes its own signed-in frame.
 */
package jpos;

import static jpos.Gui.close;
import static jpos.Gui.pick;
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;

import jpos.searchfields.HintTextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class SearchTest
{
	@BeforeClass
	public static void open()
	{
		TestDb.open();
	}

	private static FrSales signedIn() throws Exception
	{
		return Gui.startSignedIn(1, "MGR");
	}

	private static void pressF12(PaSales body, String text) throws Exception
	{
		Gui.onEdt(() -> {
			body.tfBarcode.setText(text);
			// The key goes straight to the barcode field through dispatchEvent, so no focus is
			// needed; the text set just before is the search text.
			body.tfBarcode.dispatchEvent(new KeyEvent(body.tfBarcode, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
					KeyEvent.VK_F12, KeyEvent.CHAR_UNDEFINED));
		});
	}

	@Test(timeout = 60000)
	public void f12PicksStyleThenColourThenSizeAndAddsItsDefaultBarcode() throws Exception
	{
		FrSales frame = signedIn();
		PaSales body = (PaSales) frame.paBody;
		String[] titles = new String[2];
		// The size handler is registered inside the colour handler, so it is armed only once the
		// colour popup is up and it catches the next DlgSearch.
		Gui.whenShown(DlgSearch.class, clr -> {
			titles[0] = clr.getTitle();
			Gui.whenShown(DlgSearch.class, size -> {
				titles[1] = size.getTitle();
				pick(size, "M");
			});
			pick(clr, "WHT");
		});
		pressF12(body, "tee");
		assertEquals(SP.getRS("Colour_Search") + " - TEE100", titles[0]);
		assertEquals(SP.getRS("Size_Search") + " - TEE100 White", titles[1]);
		// Picking M sets the size field to sku index 122.
		assertEquals(122, body.tfSize.getidx());
		// the default barcode of the sku is added once the event queue is free
		Gui.onEdt(() -> {});
		assertEquals(1, body.tblStyles.getRowCount());
		assertEquals("TEE100", body.tblStyles.getModel().getValueAt(0, 1));
		assertEquals("WHT", body.tblStyles.getModel().getValueAt(0, 3));
		assertEquals("M", body.tblStyles.getModel().getValueAt(0, 4));
		close(frame);
	}

	@Test(timeout = 60000)
	public void oneStyleOrColourIsTakenWithoutAskingAndCancelAddsNothing() throws Exception
	{
		FrSales frame = signedIn();
		PaSales body = (PaSales) frame.paBody;
		String[] title = new String[1];
		// one style matches and it has one colour: the first popup is the size pick
		Gui.whenShown(DlgSearch.class, size -> {
			title[0] = size.getTitle();
			size.cancelDialog();
		});
		pressF12(body, "slim");
		// Only the size popup was seen, so style and colour were filled without asking; cancelling
		// it leaves the style field on JEAN200 with index 2, the size at -1, and no line added.
		assertEquals(SP.getRS("Size_Search") + " - JEAN200 Indigo", title[0]);
		assertEquals(2, body.tfBarcode.getidx());
		assertEquals("JEAN200", body.tfBarcode.getText());
		assertEquals(-1, body.tfSize.getidx());
		Gui.onEdt(() -> {});
		assertEquals(0, body.tblStyles.getRowCount());
		close(frame);
	}

	@Test
	public void searchProviderRepliesWithDataPrefixAndFirstResultOrLeavesBuffersWhenNothingMatches()
	{
		SearchProvider provider = new SearchProvider(SP.sParams);
		StringBuffer reply = new StringBuffer("old");
		StringBuffer cookie = new StringBuffer("cookie");
		// A hit returns 1, writes OK followed by the rows XML in place of the old reply, and
		// empties the cookie.
		assertEquals(1, provider.search("101||", "TEE", reply, cookie));
		assertEquals("OK<rows title=\"" + SP.getRS("Style_Search") + "\"><heading>" + SP.getRS("Code") + "</heading><heading>"
				+ SP.getRS("Description") + "</heading><row idx=\"1\" code=\"TEE100\" desc=\"Classic Tee\"><col>TEE100</col>"
				+ "<col>Classic Tee</col></row></rows>", reply.toString());
		assertEquals("", cookie.toString());

		reply = new StringBuffer("old");
		cookie = new StringBuffer("cookie");
		// With no matching style, or with the search number 999, the result is 0 and neither
		// buffer is touched.
		assertEquals(0, provider.search("101||", "NO SUCH STYLE", reply, cookie));
		assertEquals(0, provider.search("999||", "TEE", reply, cookie));
		assertEquals("old", reply.toString());
		assertEquals("cookie", cookie.toString());
	}

	@Test(timeout = 60000)
	public void warehouseSearchKeepsTheCallersConditionAndShowsEvenOneRow() throws Exception
	{
		// An extra store row of type S is added; the caller's condition keeps only type W rows or
		// this store, so it is left out of the 2 rows listed.
		TestDb.exec("INSERT INTO WHSE (WIDX, STORENO, CODE, NAME, \"TYPE\") VALUES (9901, '991', 'DOWNTOWN', 'Other Store', 'S')");
		try
		{
			HintTextField field = new HintTextField("");
			field.setCache(SP.sParams.cacher, 701, "", "", "AND (W.\"TYPE\" = 'W' OR W.WIDX = " + SP.sParams.getStoreIdx() + ") ",
					false);
			// This flag makes the popup appear even for the single match of d below.
			field.setShowSearchForOneResult(true);
			int[] rows = new int[2];
			Gui.whenShown(DlgSearch.class, d -> {
				rows[0] = d.tblRows.getRowCount();
				d.cancelDialog();
			});
			Gui.onEdt(() -> field.actionSearch());
			assertEquals(2, rows[0]);
			// After a cancel, the field has no index (-1) and empty text.
			assertEquals(-1, field.getidx());
			assertEquals("", field.getText());

			field.setText("d");
			Gui.whenShown(DlgSearch.class, d -> {
				rows[1] = d.tblRows.getRowCount();
				pick(d, "DC");
			});
			Gui.onEdt(() -> field.actionSearch());
			assertEquals(1, rows[1]);
			// Picking DC fills the index, code and description of the Distribution Centre.
			assertEquals(2, field.getidx());
			assertEquals("DC", field.getText());
			assertEquals("Distribution Centre", field.getDesc());
		}
		finally
		{
			TestDb.exec("DELETE FROM WHSE WHERE WIDX = 9901");
		}
	}
}
