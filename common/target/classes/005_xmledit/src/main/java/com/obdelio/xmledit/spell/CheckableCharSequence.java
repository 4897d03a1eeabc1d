package com.obdelio.xmledit.spell;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.search.ElementCharSequence;

/**
 * Adapts ElementCharSequence to the spell-check engine's CharSequence interface and adds no
 * behavior of its own.
 */
public class CheckableCharSequence extends ElementCharSequence 
    implements com.obdelio.spellcheck.util.CharSequence
{
    public CheckableCharSequence(Element start, TextOffset startOffset,
                                 TextOffset endOffset, String substitute,
                                 int maxChunkSize, String spaces)
    {
        super(start, startOffset, endOffset, substitute, maxChunkSize, spaces);
    }
}
