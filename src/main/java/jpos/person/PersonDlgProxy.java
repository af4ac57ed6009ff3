package jpos.person;

import jpos.PosDialog;
import jpos.PosFrame;

import org.jdom.Element;

/**
 * Person maintenance dialog; edits the given person element in place.
 */
public class PersonDlgProxy extends PosDialog implements AutoCloseable {

    public PersonDlgProxy(PosFrame owner, String title, Element person, boolean[] security, boolean[] flags, long custidx,
            boolean pFlag) {
        super(owner, title, true);
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * true skips the outside CRM maintenance screen.
     */
    public void suppressOmneoPersonMaint(boolean suppress) {
        throw new UnsupportedOperationException("not yet");
    }

    public void close() {
        dispose();
    }
}
