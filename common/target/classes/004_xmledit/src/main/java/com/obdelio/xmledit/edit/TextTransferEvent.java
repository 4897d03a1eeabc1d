package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.DocumentEvent;
import com.obdelio.xmledit.doc.TextNode;

public class TextTransferEvent extends DocumentEvent
{
	public static final int ID = 205;

	public TextNode srcText;

	public int srcOffset;

	public TextNode dstText;

	public int dstOffset;

	public int charCount;

	public TextTransferEvent()
	{}

	public TextTransferEvent(Object source,
		TextNode srcText, int srcOffset,
		TextNode dstText, int dstOffset,
		int charCount)
	{
		initialize(source, srcText, srcOffset, dstText, dstOffset, charCount);
	}

	/**
	 * charCount characters go from srcOffset in srcText to dstOffset in dstText; offsets and count
	 * are not checked.
	 */
	public void initialize(Object source,
		TextNode srcText, int srcOffset,
		TextNode dstText, int dstOffset,
		int charCount)
	{
		super.initialize(source, ID);

		this.srcText = srcText;
		this.srcOffset = srcOffset;
		this.dstText = dstText;
		this.dstOffset = dstOffset;
		this.charCount = charCount;
	}
}
