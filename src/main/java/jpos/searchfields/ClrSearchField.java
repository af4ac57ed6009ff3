package jpos.searchfields;

import jpos.SP;

/**
 * Picks a colour of a style; picking one validates the field, and getidx() is then the colour's
 * idx.
 */
public class ClrSearchField extends HintTextField
{
	/** The search of the colours of a style (SEARCH_DEFS). */
	static final int COLOUR_SEARCH = 102;

	public ClrSearchField()
	{
		super("");
		setCache(SP.sParams.cacher, COLOUR_SEARCH, "", "", "");
	}

	/**
	 * Shows the colours of the style; styleText (the style as scanned) goes in the popup's title.
	 */
	public void search(long styleidx, String styleText)
	{
		titleExt = "- " + styleText;
		if (showSearchPopup(String.valueOf(styleidx)))
			searchDone();
	}

	protected void searchDone()
	{
		actionValidate();
	}
}
