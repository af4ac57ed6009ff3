/*
 * Caps a touch text field's content at a set length by installing a document filter in the
 * constructor; inserts route through replace, which trims incoming text to the room left.
 */
package jpos;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import jpos.ui.TouchTextField;

/**
 * A text field that holds at most maxLen characters; input beyond that is cut off.
 */
public class StringField extends TouchTextField
{
	private int maxLen;

	public StringField(int maxLen)
	{
		this(maxLen, FontSize.MEDIUM);
	}

	public StringField(int maxLen, FontSize size)
	{
		super(size);
		this.maxLen = maxLen;
		((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter()
		{
			public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException
			{
				replace(fb, offset, 0, text, attr);
			}

			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
					throws BadLocationException
			{
				if (text != null)
				{
					// Room counts the replaced span as freed: maxLen 5, length 5 with 2 selected
					// gives 5-(5-2)=2; negative room cuts text to empty.
					int room = StringField.this.maxLen - (fb.getDocument().getLength() - length);
					if (text.length() > room)
						text = text.substring(0, Math.max(room, 0));
				}
				fb.replace(offset, length, text, attrs);
			}
		});
	}
}
