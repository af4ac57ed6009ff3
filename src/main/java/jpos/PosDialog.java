package jpos;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Base of the till dialogs. Every key pressed in the dialog goes first to myKeyPressed; Escape
 * and the close button call cancelDialog (unless setCancelOnEscape(false) or
 * DO_NOTHING_ON_CLOSE). Enter is left to the dialog's components.
 */
public abstract class PosDialog extends JDialog
{
	/**
	 * Hands each key press to the PosDialog that holds the focused component.
	 */
	private static final KeyEventDispatcher KEY_DISPATCHER = new KeyEventDispatcher()
	{
		public boolean dispatchKeyEvent(KeyEvent e)
		{
			if (e.getID() != KeyEvent.KEY_PRESSED)
				return false;
			Component c = e.getComponent();
			Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
			if (w instanceof PosDialog && ((PosDialog) w).myKeyPressed(e))
			{
				e.consume();
				return true;
			}
			return false;
		}
	};

	static
	{
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(KEY_DISPATCHER);
	}

	protected StoreParams sParams = SP.sParams;
	protected PosFrame frParent;
	private boolean cancelOnEscape = true;

	public PosDialog(PosFrame owner, String title, boolean modal)
	{
		this((Window) owner, title, modal);
	}

	public PosDialog(Window owner, String title, boolean modal)
	{
		super(owner, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
		if (owner instanceof PosFrame)
			frParent = (PosFrame) owner;
		else if (owner instanceof PosDialog)
			frParent = ((PosDialog) owner).frParent;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// Escape is bound to the root pane, so a component that uses Escape itself (a table
		// editor, an open combo list) gets it first.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				"posCancelDialog");
		getRootPane().getActionMap().put("posCancelDialog", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (cancelOnEscape)
					cancelDialog();
			}
		});
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				if (getDefaultCloseOperation() != DO_NOTHING_ON_CLOSE)
					cancelDialog();
			}
		});
	}

	/**
	 * The OK action; this base closes the dialog.
	 */
	public void okDialog()
	{
		dispose();
	}

	/**
	 * The cancel action (Escape, close button); this base closes the dialog.
	 */
	public void cancelDialog()
	{
		dispose();
	}

	/**
	 * Sees every key pressed while the dialog has the focus, before its components do. True means
	 * the key was handled and goes no further; this base handles none.
	 */
	protected boolean myKeyPressed(KeyEvent e)
	{
		return false;
	}

	public void setCancelOnEscape(boolean cancel)
	{
		cancelOnEscape = cancel;
	}
}
