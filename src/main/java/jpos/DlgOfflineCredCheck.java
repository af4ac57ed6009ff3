package jpos;

import javax.swing.JDialog;

/**
 * Offline credit authorisation; writes the authoriser into result, or "<CANCEL>".
 */
public class DlgOfflineCredCheck extends PosDialog {

    public DlgOfflineCredCheck(FrSales frSales, JDialog parent, String title, boolean modal, StringBuffer result) {
        super(parent, title, modal);
        throw new UnsupportedOperationException("not yet");
    }
}
