package jpos;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.Vector;

/**
 * Tab order taken from a list: forward and back through it in a cycle, skipping components that
 * cannot take the focus (hidden, disabled or not focusable).
 */
public class PosFocusTraversalPolicy extends FocusTraversalPolicy
{
	private Vector<Component> order;

	public PosFocusTraversalPolicy(Vector<Component> order)
	{
		this.order = order;
	}

	public Component getComponentAfter(Container root, Component c)
	{
		return next(order.indexOf(c), 1);
	}

	public Component getComponentBefore(Container root, Component c)
	{
		int i = order.indexOf(c);
		return next(i < 0 ? order.size() : i, -1);
	}

	public Component getFirstComponent(Container root)
	{
		return next(-1, 1);
	}

	public Component getLastComponent(Container root)
	{
		return next(order.size(), -1);
	}

	public Component getDefaultComponent(Container root)
	{
		return getFirstComponent(root);
	}

	/**
	 * The first usable component stepping from index start (exclusive) in direction step, going
	 * round the list once; null when none can take the focus.
	 */
	private Component next(int start, int step)
	{
		int n = order.size();
		for (int k = 1; k <= n; k++)
		{
			Component c = order.get(Math.floorMod(start + k * step, n));
			if (c.isShowing() && c.isEnabled() && c.isFocusable())
				return c;
		}
		return null;
	}
}
