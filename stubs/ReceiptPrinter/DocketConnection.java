/*
 * Stand-in for the connection class of the outside receipt printer library (package
 * ReceiptPrinter). It stands for the till's receipt printer, which this program replaces by
 * text dockets written to the receipt folder of pos.properties.
 */
package ReceiptPrinter;

import java.io.File;

/**
 * The connection to the receipt printer that a Receipt prints on: here the folder the dockets
 * are written to.
 */
public class DocketConnection {
    private File folder;

    public DocketConnection(String folder) {
        this.folder = new File(folder);
    }

    public File getFolder() {
        return folder;
    }
}
