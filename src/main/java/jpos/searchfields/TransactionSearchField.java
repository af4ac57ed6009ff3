package jpos.searchfields;

import jpos.basscom.swing.BJTextField;

/**
 * The hidden field of the secondary (transaction) search.
 */
public class TransactionSearchField extends BJTextField
{
	/**
	 * Result columns, given by their SQL expressions, that the popup does not show.
	 */
	public void hideSearchCols(String[] columnExprs)
	{
		hiddenSearchCols = columnExprs;
	}

	/**
	 * Sort direction of the results, e.g. "DESC".
	 */
	public void setSearchOrderBy(String orderBy)
	{
		searchOrderBy = orderBy;
	}

	/**
	 * Text added to the popup's title.
	 */
	public void setTitleExt(String ext)
	{
		titleExt = ext;
	}
}
