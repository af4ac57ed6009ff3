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

	public static void onEdt(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}
}
