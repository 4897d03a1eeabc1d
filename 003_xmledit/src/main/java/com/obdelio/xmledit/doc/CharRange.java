package com.obdelio.xmledit.doc;

/**
 * A range of characters, first to last inclusive. Ranges sort by their first
 * character.
 */
public final class CharRange implements Comparable
{
    public final char first;
    public final char last;

    public CharRange(char first, char last)
    {
        this.first = first;
        this.last = last;
    }

    public int compareTo(Object other)
    {
        return first - ((CharRange) other).first;
    }

    /**
     * Tells whether <code>c</code> is in one of the sorted <code>ranges</code>.
     */
    public static boolean contains(CharRange[] ranges, char c)
    {
        int low = 0;
        int high = ranges.length - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            CharRange range = ranges[middle];
            if (c < range.first)
                high = middle - 1;
            else if (c > range.last)
                low = middle + 1;
            else
                return true;
        }
        return false;
    }
}
