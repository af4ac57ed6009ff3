package jpos;

/**
 * The body panel of the transfer-in frame.
 */
public class PaTransferIn extends PaTransferInAbstract {

    public PaTransferIn(PosFrame pfrParent) {
        super(pfrParent);
    }
}
