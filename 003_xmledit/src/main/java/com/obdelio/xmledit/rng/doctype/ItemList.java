package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doctype.Item;

/**
 * A growable array of Items, filled by Pattern.expand.
 */
final class ItemList
{
    public Item[] list = new Item[16];
    public int size;

    public void add(Item item)
    {
        if (size == list.length) {
            Item[] newList = new Item[2*size];
            System.arraycopy(list, 0, newList, 0, size);
            list = newList;
        }

        list[size++] = item;
    }

    /**
     * Truncates the list to newSize items.
     */
    public void setSize(int newSize)
    {
        for (int i = newSize; i < size; ++i) {
            list[i] = null;
        }
        size = newSize;
    }
}
