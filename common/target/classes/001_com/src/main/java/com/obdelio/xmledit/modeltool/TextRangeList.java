package com.obdelio.xmledit.modeltool;

import com.obdelio.xmledit.model.TextModel;

/**
 * Growing the array fills every slot past size with a TextRange, so append only overwrites fields
 * and never allocates per call; removeAll keeps those objects for reuse.
 */
public final class TextRangeList
{
    public int size = 0;
    // Array whose length >= size.
    public TextRange[] list = new TextRange[0];

    // -----------------------------------------------------------------------
    // Additions
    // -----------------------------------------------------------------------

    public void append(TextModel text, int offset, int count)
    {
        if (size+1 > list.length) {
            // Capacity must be increased.

            int newCapacity = Math.max(10, 2*list.length);
            TextRange[] newList = new TextRange[newCapacity];

            if (size > 0) {
                System.arraycopy(list, 0, newList, 0, size);
            }

            for (int i = size; i < newCapacity; ++i) {
                newList[i] = new TextRange();
            }

            list = newList;
        }

        TextRange last = list[size++];
        last.text = text;
        last.offset = offset;
        last.count = count;
    }

    // -----------------------------------------------------------------------
    // Removals
    // -----------------------------------------------------------------------

    public void removeAll()
    {
        // Shrinks to 100 slots only when more than 100 were in use; the kept slots still hold
        // their TextRange objects.
        if (size > CAPACITY_LIMIT) {
            TextRange[] newList = new TextRange[CAPACITY_LIMIT];
            System.arraycopy(list, 0, newList, 0, CAPACITY_LIMIT);
            list = newList;
        }

        size = 0;
    }

    private static final int CAPACITY_LIMIT = 100;
}
