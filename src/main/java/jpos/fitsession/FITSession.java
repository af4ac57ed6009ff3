/*
 * Holds one session record whose fields are read once, by name, from an XML element. Numeric
 * values come through XMLUtils.getLongValue and text values through XMLUtils.getValue. The getters
 * expose the stored values to the table columns and to the screen that applies a chosen session to
 * the sale. search matches free text against the person name and the sales rep name.
 */
package jpos.fitsession;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import jpos.PosDateFormatter;
import jpos.XMLUtils;

import org.jdom.Element;

public class FITSession {

    private static final DateTimeFormatter INSTANT_CREATOR = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC);

    private long mySessionID = 0;
    private String memName = "";
    private String custName = "";
    private String myFitSessionID = "";
    private String timeCreated;
    private long sRepPeridx = 0;
    private long personIdx = 0;

    /**
     * Copies each named value from the session element into a field. The field initialisers are
     * replaced by whatever XMLUtils returns here.
     */
    public FITSession(Element session, PosDateFormatter dateFormatter) {
        this.mySessionID = XMLUtils.getLongValue(session, "ms_id");
        this.memName = XMLUtils.getValue(session,"salesrep");
        this.custName = XMLUtils.getValue(session, "person");
        this.myFitSessionID = XMLUtils.getValue(session,"myfitsession_id");
        this.timeCreated = XMLUtils.getValue(session, "time_created");
        this.sRepPeridx = XMLUtils.getLongValue(session, "sRepPeridx");
        this.personIdx = XMLUtils.getLongValue(session, "personIdx");
    }

    public long getSessionID() {
        return mySessionID;
    }

    public long getsRepPeridx() {
        return sRepPeridx;
    }

    public long getPersonIdx() {
        return personIdx;
    }

    public String getMemName() {
        return memName;
    }

    public String getCustName() {
        return custName;
    }

    public String getFitSession() {
        return myFitSessionID;
    }

    public String getTimeCreated() {
        return timeCreated;
    }

    /**
     * Trims and uppercases the query, then splits it on runs of whitespace. Returns true when any
     * word is a substring of either name, ignoring case. For example, "  smi jo " gives
     * ["SMI","JO"], and a custName of "John Smith" contains "SMI", so the result is true.
     */
    public boolean search(String searchString){
        boolean found = false;
        String[] words = searchString.trim().toUpperCase().split("\\s+");
        for(String word : words) {
            // A blank or empty query splits to [""], which this check skips, so such a query
            // returns false.
            if(word.length() > 0) {
                if(custName.toUpperCase().contains(word)) {
                    found = true;
                }
                if(memName.toUpperCase().contains(word)) {
                    found = true;
                }
            }
        }
        return found;
    }
}
