/*
 * Shows a message with an icon and up to three buttons in a modal dialog, and returns the answer
 * as a JOptionPane value. The static showMessage methods fill in defaults, find the owner window
 * and build a dialog. Its jbInit sets the icon, wraps long text, shows the buttons of the option
 * type and picks the default button. The instance showMessage then sizes and shows the box and,
 * once it closes, returns result. A button press stores its answer through answer, while
 * cancelDialog stores closeAction.
 */
package jpos;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import jpos.ui.DialogButton;

/**
 * Modal message and question box. Option types, message types and results are those of
 * JOptionPane: DEFAULT_OPTION shows OK, YES_NO_OPTION Yes and No, YES_NO_CANCEL_OPTION Yes, No
 * and Cancel, OK_CANCEL_OPTION OK and Cancel. OK answers OK_OPTION (= YES_OPTION). Escape and the
 * close button answer the close action, CLOSED_OPTION unless setCloseAction changes it. Enter
 * presses the focused button, or the default one.
 */
public class DlgMessage extends PosDialog
{
	/** Messages with a longer line are wrapped to this width in pixels. */
	private static final int WRAP_WIDTH = 450;
	/**
	 * Lines longer than this many characters turn on wrapping; e.g. a 75-character line wraps, but
	 * several 40-character lines do not.
	 */
	private static final int WRAP_CHARS = 60;

	JPanel panel = new JPanel(new GridBagLayout());
	JPanel panelButtons = new JPanel(new GridBagLayout());
	JLabel lIcon = new JLabel();
	JTextArea taMessage = new JTextArea();
	DialogButton bYes = new DialogButton("");
	DialogButton bNo = new DialogButton("");
	DialogButton bCancel = new DialogButton("");
	/**
	 * The button that Enter and okDialog press, and that takes the focus on opening.
	 */
	private JButton bDefault;
	/**
	 * Stays CLOSED_OPTION until a button answer or cancelDialog overwrites it.
	 */
	private int result = JOptionPane.CLOSED_OPTION;
	private int closeAction = JOptionPane.CLOSED_OPTION;

	/**
	 * A Yes/No/Cancel box; the buttons may be relabelled before showMessage().
	 */
	public DlgMessage(PosFrame owner, String title, String msg, int messageType, int defaultOption)
	{
		// Nothing is sized or shown until showMessage() is called, which packs after any
		// relabelling.
		this(owner, title, msg, JOptionPane.YES_NO_CANCEL_OPTION, messageType, defaultOption);
	}

	private DlgMessage(Window owner, String title, String msg, int optionType, int messageType, int defaultOption)
	{
		super(owner, title, true);
		try
		{
			jbInit(msg, optionType, messageType, defaultOption);
		}
		catch (Exception e)
		{
			PosUtils.logError(e);
		}
	}

	public static int showMessage(Component parent, String msg)
	{
		return showMessage(parent, msg, "", JOptionPane.INFORMATION_MESSAGE);
	}

	public static int showMessage(Component parent, String msg, String title, int messageType)
	{
		return showMessage(parent, msg, title, JOptionPane.DEFAULT_OPTION, messageType);
	}

	public static int showMessage(Component parent, String msg, String title, int optionType, int messageType)
	{
		return showMessage(parent, msg, title, optionType, messageType, JOptionPane.YES_OPTION);
	}

	public static int showMessage(Component parent, String msg, String title, int optionType, int messageType,
			int defaultOption)
	{
		// A null parent stays null, a Window is used as it is, and any other component gives its
		// containing window.
		Window owner = parent == null || parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
		return new DlgMessage(owner, title, msg, optionType, messageType, defaultOption).showMessage();
	}

	/**
	 * Shows the box and waits for the answer.
	 */
	public int showMessage()
	{
		// Packing here rather than in jbInit sizes the box to fit buttons relabelled after
		// construction.
		pack();
		PosUtils.centreWindow(this);
		setVisible(true);
		// Read after the modal box has closed, so it holds the answer given.
		return result;
	}

	public JButton getYesButton()
	{
		return bYes;
	}

	public JButton getNoButton()
	{
		return bNo;
	}

	public JButton getCancelButton()
	{
		return bCancel;
	}

	/**
	 * The answer given when the box is closed by Escape or the close button.
	 */
	public void setCloseAction(int action)
	{
		closeAction = action;
	}

	void jbInit(String msg, int optionType, int messageType, int defaultOption) throws Exception
	{
		Icon icon = messageIcon(messageType);
		lIcon.setIcon(icon);
		// Message types with no icon, such as PLAIN_MESSAGE, hide the icon label.
		lIcon.setVisible(icon != null);

		taMessage.setText(msg == null ? "" : msg);
		taMessage.setEditable(false);
		// Not focusable, so the focus stays on the buttons and Enter reaches them.
		taMessage.setFocusable(false);
		taMessage.setOpaque(false);
		taMessage.setFont(lIcon.getFont().deriveFont(16f));
		if (longestLine(taMessage.getText()) > WRAP_CHARS)
		{
			taMessage.setLineWrap(true);
			taMessage.setWrapStyleWord(true);
			// Sizing the area first makes its preferred height that of the wrapped text.
			taMessage.setSize(new Dimension(WRAP_WIDTH, Short.MAX_VALUE));
		}

		// The first button reads OK for DEFAULT_OPTION and OK_CANCEL_OPTION and Yes otherwise;
		// either way it answers YES_OPTION, which equals OK_OPTION.
		boolean ok = optionType == JOptionPane.DEFAULT_OPTION || optionType == JOptionPane.OK_CANCEL_OPTION;
		bYes.setText(SP.getRS(ok ? "OK" : "Yes"));
		bNo.setText(SP.getRS("No"));
		bCancel.setText(SP.getRS("Cancel"));
		// DEFAULT_OPTION shows only the first button, YES_NO_OPTION hides Cancel, and
		// OK_CANCEL_OPTION hides No.
		bNo.setVisible(optionType == JOptionPane.YES_NO_OPTION || optionType == JOptionPane.YES_NO_CANCEL_OPTION);
		bCancel.setVisible(optionType == JOptionPane.YES_NO_CANCEL_OPTION || optionType == JOptionPane.OK_CANCEL_OPTION);
		bYes.addActionListener(answer(JOptionPane.YES_OPTION));
		bNo.addActionListener(answer(JOptionPane.NO_OPTION));
		bCancel.addActionListener(answer(JOptionPane.CANCEL_OPTION));
		// A default that names a hidden button falls back to the first one; e.g. NO_OPTION with
		// OK_CANCEL_OPTION makes OK the default.
		if (defaultOption == JOptionPane.NO_OPTION && bNo.isVisible())
			bDefault = bNo;
		else if (defaultOption == JOptionPane.CANCEL_OPTION && bCancel.isVisible())
			bDefault = bCancel;
		else
			bDefault = bYes;

		panelButtons.add(bYes, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		panelButtons.add(bNo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		panelButtons.add(bCancel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		panel.add(lIcon, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE,
				new Insets(15, 15, 10, 5), 0, 0));
		panel.add(taMessage, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(15, 10, 10, 15), 0, 0));
		panel.add(panelButtons, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(5, 10, 15, 10), 0, 0));
		getContentPane().add(panel, BorderLayout.CENTER);

		addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{
				// The default button takes the focus when the box opens, so Enter presses it at
				// once.
				bDefault.requestFocusInWindow();
			}
		});
	}

	/**
	 * Each button stores its own answer and closes the box.
	 */
	private ActionListener answer(final int option)
	{
		return new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				result = option;
				dispose();
			}
		};
	}

	/**
	 * Chooses the default answer, as Enter does.
	 */
	public void okDialog()
	{
		// doClick runs that button's listener, so result is set to its answer.
		bDefault.doClick();
	}

	public void cancelDialog()
	{
		// Answers closeAction rather than CANCEL_OPTION; e.g. after setCloseAction(NO_OPTION),
		// closing the box reads as No.
		result = closeAction;
		dispose();
	}

	/**
	 * Enter presses the focused button, or the default one when no button has the focus.
	 */
	protected boolean myKeyPressed(KeyEvent e)
	{
		if (e.getKeyCode() != KeyEvent.VK_ENTER)
			return false;
		Component focus = getFocusOwner();
		// A hidden button is not pressed even if it holds the focus; the default is pressed
		// instead.
		if (focus instanceof JButton && ((JButton) focus).isVisible())
			((JButton) focus).doClick();
		else
			okDialog();
		return true;
	}

	private static Icon messageIcon(int messageType)
	{
		switch (messageType)
		{
			case JOptionPane.ERROR_MESSAGE:
				// The icons come from the look and feel's UIManager defaults.
				return UIManager.getIcon("OptionPane.errorIcon");
			case JOptionPane.INFORMATION_MESSAGE:
				return UIManager.getIcon("OptionPane.informationIcon");
			case JOptionPane.WARNING_MESSAGE:
				return UIManager.getIcon("OptionPane.warningIcon");
			case JOptionPane.QUESTION_MESSAGE:
				return UIManager.getIcon("OptionPane.questionIcon");
			default:
				return null;
		}
	}

	private static int longestLine(String text)
	{
		int longest = 0;
		// Splits on newlines only and counts characters; an empty text gives 0.
		for (String line : text.split("\n"))
			longest = Math.max(longest, line.length());
		return longest;
	}
}
