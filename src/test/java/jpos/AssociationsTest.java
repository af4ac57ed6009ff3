package jpos;

import static jpos.Gui.all;
import static jpos.Gui.find;
import static jpos.Gui.reset;
import static jpos.Gui.scan;
import static org.junit.Assert.*;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;

import jpos.associations.Association;
import jpos.associations.AssociationSearchScreen;
import jpos.associations.AssociationSelectionScreen;
import jpos.associations.AssociationTable;
import jpos.ui.DialogButton;
import jpos.ui.TouchTextField;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Associations by line: the selection screen with its search screen, from the footer's Associations button.
 */
public class AssociationsTest
{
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
		TestDb.exec("DELETE FROM ASSOC_GROUPS WHERE RCIDX = 0");
		Gui.close(frame);
	}

	/** A tee on row 0, jeans on row 1, no person. */
	private static void twoLines() throws Exception
	{
		reset(frame);
		frame.person = new Element("person");
		scan(frame, "9300000000011");
		scan(frame, "9300000000110");
		assertEquals(2, table.getRowCount());
	}

	/** Presses Associations with the row selected; "selected" or "all" lines. */
	private static void associate(int row, boolean all) throws Exception
	{
		Gui.whenShown(AssocByLine.class, d -> (all ? d.bAll : d.bSelected).doClick());
		Gui.onEdt(() -> {
			table.selectRow(row);
			((PaSalesFoot) frame.paFoot).bAssociation.doClick();
		});
	}

	private static List<Long> ids(int row)
	{
		List<Long> ids = new ArrayList<Long>();
		for (Association a : ((StyleLine) table.getItemAt(row)).getAssociations())
			ids.add(a.getAscID());
		return ids;
	}

	@SuppressWarnings("unchecked")
	private static PosComboBox<Association> combo(AssociationSelectionScreen d, int row)
	{
		return all(d.getContentPane(), PosComboBox.class).get(row);
	}

	/** The search button of a row of the selection screen. */
	private static JButton searchButton(AssociationSelectionScreen d, int row)
	{
		List<JButton> buttons = new ArrayList<JButton>();
		for (JButton b : all(d.getContentPane(), JButton.class))
			if (!(b instanceof DialogButton) && !(b.getParent() instanceof JComboBox))
				buttons.add(b);
		return buttons.get(row);
	}

	/** Searches the row's group for the text and takes the first association found. */
	private static void search(AssociationSelectionScreen d, int row, String text)
	{
		Gui.whenShown(AssociationSearchScreen.class, s -> {
			find(s.getContentPane(), TouchTextField.class).setText(text);
			s.okDialog();
		});
		searchButton(d, row).doClick();
	}

	@Test
	public void picksAssociationsForTheSelectedLineThroughTheSelectionAndSearchScreens() throws Exception
	{
		twoLines();
		frame.person = new Element("person").setAttribute("peridx", "201");
		int[] rows = new int[4];
		Gui.whenShown(AssociationSelectionScreen.class, d -> {
			// each row holds the blank and Alice's association of that group
			rows[0] = combo(d, 0).getItemCount();
			combo(d, 0).setSelectedIndex(1);
			Gui.whenShown(AssociationSearchScreen.class, s -> {
				AssociationTable list = find(s.getContentPane(), AssociationTable.class);
				rows[1] = list.getRowCount();
				find(s.getContentPane(), TouchTextField.class).setText("river");
				rows[2] = list.getRowCount();
				s.okDialog();
			});
			searchButton(d, 1).doClick();
			rows[3] = combo(d, 1).getItemCount();
			d.okDialog();
		});
		associate(1, false);
		assertEquals(2, rows[0]);
		assertEquals(3, rows[1]); // the clubs of this store and of every store, not another store's
		assertEquals(1, rows[2]);
		assertEquals(3, rows[3]); // the one found joins the club row
		assertEquals(List.of(11L, 22L), ids(1));
		assertEquals("Riverside Football Club", ((StyleLine) table.getItemAt(1)).getAssociations().get(1).getName());
		assertEquals(List.of(), ids(0));
	}

	@Test
	public void allLinesTakeABlankSlotTheChoiceShowsAgainAndCancelOrOfflineChangesNothing() throws Exception
	{
		twoLines();
		// a group with neither id nor name at head office gets no row (removed again at close)
		TestDb.exec("INSERT IGNORE INTO ASSOC_GROUPS (RCIDX, NAME) VALUES (0, '')");
		int[] groups = new int[1];
		Gui.whenShown(AssociationSelectionScreen.class, d -> {
			groups[0] = all(d.getContentPane(), PosComboBox.class).size();
			d.cancelDialog();
		});
		associate(0, true);
		assertEquals(2, groups[0]);
		// no person: only blanks until a search; the school row is left blank
		Gui.whenShown(AssociationSelectionScreen.class, d -> {
			search(d, 1, "cycling");
			d.okDialog();
		});
		associate(0, true);
		assertEquals(List.of(0L, 23L), ids(0));
		assertEquals(List.of(0L, 23L), ids(1));

		// a line with more slots than there are groups (groups removed since) opens on the first ones
		Vector<Association> three = new Vector<Association>(((StyleLine) table.getItemAt(1)).getAssociations());
		three.add(three.get(1));
		((StyleLine) table.getItemAt(1)).setAssociations(three);
		long[] shown = new long[2];
		RuntimeException[] thrown = new RuntimeException[1];
		Gui.whenShown(AssociationSelectionScreen.class, d -> {
			shown[0] = ((Association) combo(d, 0).getSelectedItem()).getAscID();
			shown[1] = ((Association) combo(d, 1).getSelectedItem()).getAscID();
			search(d, 0, "hillcrest");
			try
			{
				search(d, 0, "zzz"); // finds nothing: OK leaves the row
			}
			catch (RuntimeException e)
			{
				thrown[0] = e;
			}
			d.cancelDialog();
		});
		associate(1, false);
		assertArrayEquals(new long[] { 0, 23 }, shown);
		assertNull(thrown[0]);
		assertEquals(List.of(0L, 23L, 23L), ids(1));

		Connection iconn = SP.sParams.iconn;
		SP.sParams.iconn = SP.sParams.createNewConnection();
		SP.sParams.iconn.close();
		try
		{
			associate(1, false);
		}
		finally
		{
			SP.sParams.iconn = iconn;
		}
		assertEquals(List.of(0L, 23L, 23L), ids(1));
	}

	@Test
	public void savedIdsAreAnsweredOnceEachWithABlankForTheBlankSlots() throws Exception
	{
		Element reply = SP.sParams.OnlineQueryProvider.getOnlineQuery("getAssocsRef", "0,21,11,0").getXML();
		List<String> found = new ArrayList<String>();
		for (Object el : reply.getChildren())
			found.add(new Association((Element) el).getAscID() + " " + new Association((Element) el).getName());
		found.sort(null);
		assertEquals(List.of("0 ", "11 Hillcrest College", "21 Harbour Netball Club"), found);
		assertEquals(0, SP.sParams.OnlineQueryProvider.getOnlineQuery("getAssocsRef", "").getXML().getChildren().size());
	}
}
