package jpos;

/**
 * Picks a reason code of a reason group; writes its idx into reasonIdx ("-1" = none) and the
 * notes into reasonNotes. extraWhere narrows the reasons (alias R = REFCODE). The callers pass
 * true for both flags; their meaning is the reason dialog's to define.
 */
public class DlgReason extends PosDialog {

    public DlgReason(PosFrame owner, String title, boolean modal, long group, StringBuffer reasonIdx,
            StringBuffer reasonNotes, boolean flag1, String extraWhere, boolean flag2) {
        super(owner, title, modal);
        throw new UnsupportedOperationException("not yet");
    }
}
