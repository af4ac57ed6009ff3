/*
 * Stand-in for the connection class of the outside receipt printer library (package
 * ReceiptPrinter). It stands for the till's receipt printer, which this program replaces by
 * text dockets written to the receipt folder of pos.properties.
 */
package ReceiptPrinter;

/**
 * The connection to the receipt printer that a Receipt prints on.
 */
public class DocketConnection {
}
