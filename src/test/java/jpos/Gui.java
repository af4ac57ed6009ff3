package jpos;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import jpos.pay.DlgPayment;
import jpos.person.PersonDlgProxy;
import jpos.searchfields.HintTextField;

/**
 * Drives the sales screen and its windows from tests; modal windows through whenShown: the action
 * runs on the event thread once a window of the type is showing.
 */
public class Gui
{
	public static <T extends Window> void whenShown(final Class<T> type, final Consumer<T> action)
	{
		final Timer timer = new Timer(50, null);
		timer.addActionListener(e -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
				{
					timer.stop();
					action.accept(type.cast(w));
					return;
				}
		});
		timer.start();
	}

	/** Types the user's code, and the code in lower case as the password, into the sign-in dialog and presses OK. */
	public static void signIn(DlgSignIn d, String user)
	{
		d.tfCode.setText(user);
		d.tfPassword.setText(user.toLowerCase());
		d.bOK.doClick();
	}

	/**
	 * Signs the user in on the frame through its sign-in dialog.
	 */
	public static void signIn(PosFrame frame, String user) throws Exception
	{
		whenShown(DlgSignIn.class, d -> signIn(d, user));
		onEdt(() -> frame.isLoggedIn(true));
	}

	/**
	 * Opens the sales screen of this frame type, as the program's start does (with the demo store).
	 */
	public static FrSales start(int frameType) throws Exception
	{
		TestDb.open();
		FrSales[] frame = new FrSales[1];
		onEdt(() -> {
			frame[0] = new FrSales(frameType);
			frame[0].setVisible(true);
		});
		return frame[0];
	}

	/**
	 * Opens the sales screen of this frame type, as the program's start does, and signs the user in.
	 */
	public static FrSales startSignedIn(int frameType, String user) throws Exception
	{
		FrSales frame = start(frameType);
		signIn(frame, user);
		return frame;
	}

	/** Closes the window. */
	public static void close(Window w) throws Exception
	{
		onEdt(() -> w.dispose());
	}

	public static void onEdt(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}

	/** Scans the code on the sales screen; afterwards the events it queued have run. */
	public static void scan(FrSales f, String code) throws Exception
	{
		PaSales body = (PaSales) f.paBody;
		onEdt(() -> {
			body.tfBarcode.setText(code);
			body.tfBarcode.postActionEvent();
		});
		onEdt(() -> {});
		onEdt(() -> {});
	}

	/** Clears the sale without asking. */
	public static void reset(FrSales f) throws Exception
	{
		onEdt(() -> f.voidTrans(false));
	}

	/** Presses the button; afterwards the events it queued have run. */
	public static void press(AbstractButton b) throws Exception
	{
		onEdt(() -> b.doClick());
		onEdt(() -> {});
	}

	/** Presses a key bound on the frame. */
	public static void press(JFrame f, int key, int modifiers) throws Exception
	{
		String name = KeyStroke.getKeyStroke(key, modifiers).toString();
		onEdt(() -> f.getRootPane().getActionMap().get(name).actionPerformed(new ActionEvent(f, 0, name)));
	}

	/** The footer of the sales screen. */
	public static PaSalesFoot foot(FrSales f)
	{
		return (PaSalesFoot) f.paFoot;
	}

	/** Pays what is due in cash with the Payment button; the newest transaction's vhidx. */
	public static long payCash(FrSales f) throws Exception
	{
		whenShown(DlgPayment.class, d -> button(d, "Cash").doClick());
		press(foot(f).bPayment);
		return TestDb.lastVhidx();
	}

	/** Answers the next message with its first button and keeps its text in messages. */
	public static void messageWhenShown(List<String> messages)
	{
		whenShown(DlgMessage.class, m -> {
			messages.add(m.taMessage.getText());
			m.bYes.doClick();
		});
	}

	/** The text of the next message, answered with its first button. */
	public static String[] messageWhenShown()
	{
		String[] text = new String[1];
		whenShown(DlgMessage.class, m -> {
			text[0] = m.taMessage.getText();
			m.bYes.doClick();
		});
		return text;
	}

	/** Searches the person dialog for the text; when several match, picks the named one in the popup. */
	public static void search(PersonDlgProxy d, String text, String pick)
	{
		if (pick != null)
			whenShown(DlgSearch.class, s -> {
				for (int row = 0; row < s.tblRows.getRowCount(); row++)
					if (s.tblRows.getValueAt(row, 0).equals(pick))
						s.tblRows.selectRow(row);
				s.okDialog();
			});
		HintTextField field = find(d, HintTextField.class);
		field.setText(text);
		field.actionSearch();
	}

	/** Answers the person dialog with the person found by the text. */
	public static void personWhenShown(String text)
	{
		whenShown(PersonDlgProxy.class, d -> {
			search(d, text, null);
			d.okDialog();
		});
	}

	/** Returns (F7) the line of the sku on the screen, for the first return reason. */
	public static void returnSku(FrSales f, long skuidx) throws Exception
	{
		StyleTable table = ((PaSales) f.paBody).tblStyles;
		for (int row = 0; row < table.getRowCount(); row++)
			if (table.getItemAt(row) instanceof StyleLine && ((StyleLine) table.getItemAt(row)).getSkuidx() == skuidx)
				table.setRowSelectionInterval(row, row);
		whenShown(DlgReason.class, d -> {
			d.lstReasons.setSelectedIndex(0);
			d.bOk.doClick();
		});
		press(foot(f).bReturn);
	}

	/** Recalls the held sale through the held-sales search (Hold on an empty sale). */
	public static void recallHeld(FrSales f, long held) throws Exception
	{
		String number = TestDb.value("SELECT DOCKET_NUMBER FROM RET_TRANH WHERE VHIDX = " + held);
		whenShown(DlgSearch.class, d -> pick(d, number));
		press(foot(f).bHold);
	}

	/** Picks the row whose first column is value, with Enter. */
	public static void pick(DlgSearch d, String value)
	{
		for (int row = 0; row < d.tblRows.getRowCount(); row++)
			if (value.equals(d.tblRows.getValueAt(row, 0)))
				d.tblRows.selectRow(row);
		d.myKeyPressed(new KeyEvent(d, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
	}

	/** The components of the type under root, in the order they were added. */
	public static <T extends Component> List<T> all(Container root, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents())
		{
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	/** The first component of the type under root that passes the test; null when none does. */
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test)
	{
		return all(root, type).stream().filter(test).findFirst().orElse(null);
	}

	/** The first component of the type under root; null when there is none. */
	public static <T extends Component> T find(Container root, Class<T> type)
	{
		return find(root, type, x -> true);
	}

	/** The button with the text under root; null when there is none. */
	public static AbstractButton button(Container root, String text)
	{
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}
}
