package jpos;

/**
 * A colour of a style.
 */
public class Clr {

    public Style style;
}
