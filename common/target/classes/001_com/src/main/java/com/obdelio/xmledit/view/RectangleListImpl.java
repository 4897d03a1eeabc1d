package com.obdelio.xmledit.view;

import java.awt.Rectangle;

/**
 * The implementation of RectangeList interface.
 */
public final class RectangleListImpl implements RectangleList
{
    /**
     * Current number of rectangles used.
     */
    public int size;

    /**
     * The rectangles list.
     */
    public Rectangle[] list;

    /**
     * Starts empty; the first appendRectangle allocates ten slots.
     */
    public RectangleListImpl()
    {
        this.size = 0;
        this.list = new Rectangle[0];
    }

    public void appendRectangle(int x, int y, int width, int height)
    {
        if (size+1 > list.length) {
            // Grow list:

            int newCapacity = Math.max(10, 2*list.length);
            Rectangle[] newList = new Rectangle[newCapacity];

            if (size > 0) {
                System.arraycopy(list, 0, newList, 0, size);
            }

            // Every slot past size gets its own Rectangle, so appendRectangle can fill list[size]
            // in place with no null check.
            for (int i = size; i < newCapacity; ++i) {
                newList[i] = new Rectangle();
            }

            list = newList;
        }

        // Slots are reused, so any Rectangle a caller got from list is overwritten after removeAll
        // and the next append.
        Rectangle rect = list[size++];
        rect.x = x;
        rect.y = y;
        rect.width = width;
        rect.height = height;
    }

    private static final int CAPACITY_LIMIT = 100;

    public void removeAll()
    {
        // Keeps the first 100 slots, which are all non-null because size exceeded 100.
        if (size > CAPACITY_LIMIT) {
            // Shrink list:

            Rectangle[] newList = new Rectangle[CAPACITY_LIMIT];
            System.arraycopy(list, 0, newList, 0, CAPACITY_LIMIT);
            list = newList;
        }

        size = 0;
    }
}
