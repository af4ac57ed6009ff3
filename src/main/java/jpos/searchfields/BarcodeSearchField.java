package jpos.searchfields;

import java.awt.event.KeyEvent;

import jpos.SP;
import jpos.ui.TouchTextField;

/**
 * The product scan field. F12 searches the styles; picking one validates the field, and
 * getidx() is then the style's idx.
 */
public class BarcodeSearchField extends HintTextField
{
	/** The search of the styles by code or description (SEARCH_DEFS). */
	static final int STYLE_SEARCH = 101;

	public BarcodeSearchField(TouchTextField.FontSize size)
	{
		super(SP.getRS("Search_F12"), size);
		setCache(SP.sParams.cacher, STYLE_SEARCH, "", "", "");
		setSearchKey(KeyEvent.VK_F12);
		setFieldWidth(250);
	}

	protected void searchDone()
	{
		actionValidate();
	}
}
