package com.obdelio.xmledit.modeltool;

import com.obdelio.xmledit.model.DocumentEvent;
import com.obdelio.xmledit.model.TextModel;

/**
 * Describes the transfer of charCount characters from srcText at srcOffset to dstText at
 * dstOffset.
 */
public class TextTransferEvent extends DocumentEvent
{
    // -----------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------

    public TextTransferEvent()
    {}

    public TextTransferEvent(Object notifier,
        TextModel srcText, int srcOffset,
        TextModel dstText, int dstOffset, int charCount)
    {
        initialize(notifier, srcText, srcOffset, dstText, dstOffset, charCount);
    }

    /**
     * Refills this instance so one event object can be reused; the id is always ID.
     */
    public void initialize(Object notifier,
        TextModel srcText, int srcOffset,
        TextModel dstText, int dstOffset, int charCount)
    {
        super.initialize(notifier, ID);

        this.srcText = srcText;
        this.srcOffset = srcOffset;
        this.dstText = dstText;
        this.dstOffset = dstOffset;
        this.charCount = charCount;
    }

    // -----------------------------------------------------------------------
    // Public stuff
    // -----------------------------------------------------------------------

    public static final int ID = 101;

    public TextModel srcText;
    public int srcOffset;

    public TextModel dstText;
    public int dstOffset;

    public int charCount;
}
