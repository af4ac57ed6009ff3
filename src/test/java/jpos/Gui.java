package jpos;

import java.awt.Window;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Drives modal windows from tests: the action runs on the event thread once a window of the type
 * is showing.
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

	/**
	 * Signs the manager in on the frame through its sign-in dialog.
	 */
	public static void signIn(PosFrame frame) throws Exception
	{
		whenShown(DlgSignIn.class, d -> {
			d.tfCode.setText("MGR");
			d.tfPassword.setText("mgr");
			d.bOK.doClick();
		});
		onEdt(() -> frame.isLoggedIn(true));
	}

	/**
	 * Opens the sales screen of this frame type, as the program's start does, and signs the manager in.
	 */
	public static FrSales startSignedIn(int frameType) throws Exception
	{
		FrSales[] frame = new FrSales[1];
		onEdt(() -> {
			frame[0] = new FrSales(frameType);
			frame[0].setVisible(true);
		});
		signIn(frame[0]);
		return frame[0];
	}

	public static void onEdt(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}
}
