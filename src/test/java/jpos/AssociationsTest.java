package jpos;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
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
import org.junit.BeforeClass;
import org.junit.Test;

public class AssociationsTest
{
	@BeforeClass
	public static void open()
	{
		TestDb.open();
	}

	private static <T> List<T> find(Container c, Class<T> type, List<T> found)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				find((Container) child, type, found);
		}
		return found;
	}

	private static <T> T find(Container c, Class<T> type, int index)
	{
		return find(c, type, new ArrayList<T>()).get(index);
	}

	/** The search button of each row of the selection screen, in row order. */
	private static JButton searchButton(AssociationSelectionScreen d, int row)
	{
		List<JButton> buttons = new ArrayList<JButton>();
		for (JButton b : find(d.getContentPane(), JButton.class, new ArrayList<JButton>()))
			if (!(b instanceof DialogButton) && !(b.getParent() instanceof JComboBox))
				buttons.add(b);
		return buttons.get(row);
	}

	private static FrSales start() throws Exception
	{
		FrSales[] frame = new FrSales[1];
		Gui.onEdt(() -> {
			frame[0] = new FrSales(1);
			frame[0].setVisible(true);
		});
		return frame[0];
	}

	private static Vector<Association> choose(FrSales frame, String type) throws Exception
	{
		List<Vector<Association>> chosen = new ArrayList<Vector<Association>>();
		Gui.onEdt(() -> chosen.add(frame.changeAssociationByLine(((PaSales) frame.paBody).tblStyles, new StringBuffer(type))));
		return chosen.get(0);
	}

	private static List<Long> ids(Vector<Association> associations)
	{
		List<Long> ids = new ArrayList<Long>();
		for (Association a : associations)
			ids.add(a.getAscID());
		return ids;
	}

	@Test
	public void picksAnAssociationAGroupThroughTheSelectionAndItsSearchScreen() throws Exception
	{
		FrSales frame = start();
		frame.person = new Element("person").setAttribute("peridx", "201");
		int[] rows = new int[4];
		Gui.whenShown(AssociationSelectionScreen.class, d -> {
			// School row: the blank and Alice's school; Club row: the blank and Alice's club
			rows[0] = find(d.getContentPane(), PosComboBox.class, 0).getItemCount();
			find(d.getContentPane(), PosComboBox.class, 0).setSelectedIndex(1);
			Gui.whenShown(AssociationSearchScreen.class, s -> {
				AssociationTable table = find(s.getContentPane(), AssociationTable.class, 0);
				rows[1] = table.getRowCount();
				find(s.getContentPane(), TouchTextField.class, 0).setText("river");
				rows[2] = table.getRowCount();
				s.okDialog();
			});
			searchButton(d, 1).doClick();
			rows[3] = find(d.getContentPane(), PosComboBox.class, 1).getItemCount();
			d.okDialog();
		});
		Vector<Association> chosen = choose(frame, "selected");
		assertEquals(2, rows[0]);
		assertEquals(3, rows[1]); // the clubs of this store and of every store, not another store's
		assertEquals(1, rows[2]);
		assertEquals(3, rows[3]); // the search result joins the club row
		assertEquals(List.of(11L, 22L), ids(chosen));
		assertEquals("Riverside Football Club", chosen.get(1).getName());
		assertSame(chosen, frame.associations);
		Gui.onEdt(() -> frame.dispose());
	}

	@Test
	public void cancelGivesNullABlankRowABlankSlotAndOfflineNothingToChoose() throws Exception
	{
		FrSales frame = start();
		Gui.whenShown(AssociationSelectionScreen.class, d -> d.cancelDialog());
		assertNull(choose(frame, "selected"));

		// no person: only the blanks, a search still finds; the school row is left blank
		Gui.whenShown(AssociationSelectionScreen.class, d -> {
			Gui.whenShown(AssociationSearchScreen.class, s -> {
				find(s.getContentPane(), TouchTextField.class, 0).setText("cycling");
				s.okDialog();
			});
			searchButton(d, 1).doClick();
			d.okDialog();
		});
		Vector<Association> chosen = choose(frame, "all");
		assertEquals(List.of(0L, 23L), ids(chosen));

		// a search cancelled leaves the row as it was
		Gui.whenShown(AssociationSelectionScreen.class, d -> {
			Gui.whenShown(AssociationSearchScreen.class, s -> s.cancelDialog());
			searchButton(d, 0).doClick();
			d.okDialog();
		});
		assertEquals(List.of(0L, 0L), ids(choose(frame, "selected")));

		Connection iconn = SP.sParams.iconn;
		SP.sParams.iconn = SP.sParams.createNewConnection();
		SP.sParams.iconn.close();
		try
		{
			assertNull(choose(frame, "selected"));
		}
		finally
		{
			SP.sParams.iconn = iconn;
		}
		Gui.onEdt(() -> frame.dispose());
	}

	@Test
	public void savedIdsReadBackInTheirSlots() throws Exception
	{
		Element reply = SP.sParams.OnlineQueryProvider.getOnlineQuery("getAssocsRef", "0,21,11,0").getXML();
		List<Long> found = new ArrayList<Long>();
		for (Object el : reply.getChildren())
			found.add(new Association((Element) el).getAscID());
		found.sort(null);
		assertEquals(List.of(0L, 11L, 21L), found);
		assertEquals(0, SP.sParams.OnlineQueryProvider.getOnlineQuery("getAssocsRef", "").getXML().getChildren().size());
	}
}
