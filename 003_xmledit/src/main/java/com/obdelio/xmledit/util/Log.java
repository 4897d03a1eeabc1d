/*
 * Keeps one list, shared by the whole process, of timestamped Items in the order they were logged.
 * It holds at most 1000 items and drops the oldest first. The log method, getCategories and the
 * filtered get all lock the class, so each sees a whole list.
 */
package com.obdelio.xmledit.util;

import java.util.ArrayList;
import java.util.Date;

/**
 * A log of the messages of the application, kept in memory, by category.
 */
public final class Log {
    private static final int MAX_ITEMS = 1000;
    private static final ArrayList items = new ArrayList();

    private Log() {}

    public static final class Item {
        public final long date;
        public final String category;
        public final String message;

        Item(String category, String message) {
            date = System.currentTimeMillis();
            this.category = category;
            this.message = message;
        }

        public String toString() {
            return new Date(date) + " [" + category + "] " + message;
        }
    }

    public static synchronized void log(String category, String message) {
        // Checking == is enough because each call adds one item after removing at most one, so the
        // size never goes past the cap.
        if (items.size() == MAX_ITEMS)
            items.remove(0);
        items.add(new Item(category, message));
    }

    public static synchronized String[] getCategories() {
        // Categories come out in the order they first appear among the items still kept, with
        // duplicates skipped.
        ArrayList categories = new ArrayList();
        for (int i = 0; i < items.size(); ++i) {
            String category = ((Item) items.get(i)).category;
            if (!categories.contains(category))
                categories.add(category);
        }
        return (String[]) categories.toArray(new String[categories.size()]);
    }

    /**
     * Returns the last <code>maxCount</code> items, oldest first.
     */
    public static Item[] get(int maxCount) {
        return get(null, maxCount);
    }

    /**
     * Returns the last <code>maxCount</code> items of a category (any if null),
     * oldest first.
     */
    public static synchronized Item[] get(String category, int maxCount) {
        ArrayList list = new ArrayList();
        // Walks from the newest item back and puts each match in front, so the result is oldest
        // first. With items A, B, C, D and maxCount 2, D is added, then C goes before it, giving
        // C, D. A maxCount of zero or less gives an empty array.
        for (int i = items.size() - 1; i >= 0 && list.size() < maxCount; --i) {
            Item item = (Item) items.get(i);
            if (category == null || category.equals(item.category))
                list.add(0, item);
        }
        return (Item[]) list.toArray(new Item[list.size()]);
    }
}
