package jpos;

import java.util.Map;
import java.util.Vector;

/**
 * Lists the over-return errors per sku code and lets a manager override them.
 */
public class DlgReturnOverride extends PosDialog {

    private boolean result = false;

    public DlgReturnOverride(FrSales owner, Map<String, Vector<String>> errors) {
        super(owner, "", true);
        throw new UnsupportedOperationException("not yet");
    }

    /** True = override and continue. */
    public boolean getResult() {
        return result;
    }
}
