package jpos.searchfields;

import jpos.SP;

/**
 * Picks a size (sku) of a colour; picking one validates the field, and getidx() is then the
 * sku's idx.
 */
public class SizeSearchField extends HintTextField
{
	/** The search of the sizes (skus) of a colour (SEARCH_DEFS). */
	static final int SIZE_SEARCH = 103;

	public SizeSearchField()
	{
		super("");
		setCache(SP.sParams.cacher, SIZE_SEARCH, "", "", "");
	}

	/**
	 * Shows the sizes of the colour; the style and colour go in the popup's title.
	 */
	public void search(long clridx, String styleText, String clrName)
	{
		titleExt = "- " + styleText + " " + clrName;
		if (showSearchPopup(String.valueOf(clridx)))
			searchDone();
	}

	protected void searchDone()
	{
		actionValidate();
	}
}
