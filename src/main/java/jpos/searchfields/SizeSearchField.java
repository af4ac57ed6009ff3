package jpos.searchfields;

/**
 * Picks a size (sku) of a colour; picking one validates the field, and getidx() is then the
 * sku's idx.
 */
public class SizeSearchField extends HintTextField
{
	public SizeSearchField()
	{
		super("");
	}

	/**
	 * Shows the sizes of the colour; the style and colour go in the popup's title.
	 */
	public void search(long clridx, String styleText, String clrName)
	{
		titleExt = styleText + " " + clrName;
		if (showSearchPopup(String.valueOf(clridx)))
			searchDone();
	}

	protected void searchDone()
	{
		actionValidate();
	}
}
