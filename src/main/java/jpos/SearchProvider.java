/*
 * Runs a cached search for a search type and criteria, and unpacks the XML answer into two
 * caller-supplied buffers: one for the result text and one for a cookie that carries state into
 * the next call. It returns 1 when an answer was handled and 0 when nothing could be returned.
 */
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
     * sCookie is read as input before it is cleared and refilled. A version mismatch or a null
     * root returns 0 with both buffers untouched.
     */
    public int search(String searchType, String criteria, StringBuffer sReturn, StringBuffer sCookie) {
        if(sParams.misMatchVersion)
            return(0);
        CacheSearch cs = (CacheSearch)sParams.CacheSearchProvider.getCacheSearch(sCookie.toString(), criteria, searchType);
        Element root = cs.getXML();
        if(root==null) {
            return(0);
        }
        sReturn.setLength(0);
        sCookie.setLength(0);
        if(root.getName().equals("searchResult")) {
            Element data = root.getChild("data");
            Element cookie = root.getChild("cookie");
            Element result = root.getChild("result");
            if(data == null) {
                return(0);
            }
            // sReturn gets the first two characters of the data text, followed by the serialized
            // first child of result when there is one.
            sReturn.append(data.getText().substring(0, 2));
            XMLOutputter outp = new XMLOutputter();
            if(result != null && result.getChildren().size() > 0) {
                sReturn.append(outp.outputString((Element)result.getChildren().get(0)));
            }
            if(null != cookie) {
                sCookie.append(cookie.getText());
            }
            return(1);
        }
        // A root with any other name still returns 1, with both buffers left empty.
        return(1);
    }
}
