package jpos.ui;

import java.awt.Color;

/**
 * Colours of the till screens: line colours of the sale grid and disabled text.
 */
public class Colours
{
	public static final Color BLUE = new Color(0, 0, 200);
	public static final Color RED = new Color(200, 0, 0);
	public static final Color GREY = new Color(128, 128, 128);
	public static final Color BLACK = Color.BLACK;
}
