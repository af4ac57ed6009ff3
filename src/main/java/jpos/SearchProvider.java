package jpos;

import jpos.basscom.cache.IISSearchProvider;
import jpos.cachesearches.CacheSearch;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class SearchProvider extends IISSearchProvider {
    private StoreParams sParams;

    public SearchProvider(StoreParams pSparams) {
        super();
        sParams = pSparams;
    }

    /**
     * Returns 0 when nothing was produced and 1 otherwise. sCookie is both input and output, so it
     * is read here before it is cleared.
     */
    public int search(String searchType, String criteria, StringBuffer sReturn, StringBuffer sCookie) {
        if(sParams.misMatchVersion)
            return(0);
        CacheSearch Cs = (CacheSearch)sParams.CacheSearchProvider.getCacheSearch(sCookie.toString(), criteria, searchType);
        org.jdom.Element root = Cs.getXML();
        if(root==null) {
            return(0);
        }
        // Both buffers are cleared only once a non-null result exists, so an early 0 leaves the
        // caller's contents untouched.
        sReturn.setLength(0);
        sCookie.setLength(0);
        if(root.getName().equals("searchResult")) {
            org.jdom.Element data = root.getChild("data");
            org.jdom.Element cookie = root.getChild("cookie");
            org.jdom.Element result = root.getChild("result");
            if(data == null) {
                return(0);
            }
            // The reply starts with the first two characters of the data text, followed by the
            // first child of result serialised as XML.
            sReturn.append(data.getText().substring(0, 2));
            XMLOutputter outp = new XMLOutputter();
            if(result != null && result.getChildren().size() > 0) {
                sReturn.append(outp.outputString((org.jdom.Element)result.getChildren().get(0)));
            }
            if(null != cookie) {
                sCookie.append(cookie.getText());
            }
            return(1);
        }
        // A root with any other name still returns 1, but both buffers are left empty.
        return(1);
    }
}
