/*
 * Stores text ranges in an array whose TextRange slots are allocated ahead, so append fills an
 * existing object and removeAll only resets size.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.TextNode;

/**
 * A list of text ranges, read through <code>list[0..size-1]</code>. The TextRange objects are
 * reused after {@link #removeAll}.
 */
public final class TextRangeList
{
    public int size = 0;
    public TextRange[] list = new TextRange[0];

    public void append(TextNode text, int offset, int count)
    {
        if (size == list.length) {
            // Grows to 10 slots, then doubles (0 to 10, 10 to 20); only the new slots get fresh
            // TextRange objects, so ranges already appended keep their objects.
            TextRange[] newList = new TextRange[Math.max(10, 2*list.length)];
            System.arraycopy(list, 0, newList, 0, size);
            for (int i = size; i < newList.length; ++i)
                newList[i] = new TextRange();
            list = newList;
        }

        TextRange range = list[size++];
        range.text = text;
        range.offset = offset;
        range.count = count;
    }

    public void removeAll()
    {
        size = 0;
    }
}
