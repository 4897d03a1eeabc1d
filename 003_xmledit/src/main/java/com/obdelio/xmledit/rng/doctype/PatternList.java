/*
 * Keeps patterns in an array that doubles when full, with a count of used slots; slots at or past
 * size are never read.
 */
package com.obdelio.xmledit.rng.doctype;

/**
 * A growable array of Patterns.
 */
final class PatternList
{
    public Pattern[] list = new Pattern[8];
    public int size;

    public void add(Pattern pattern)
    {
        if (size == list.length) {
            // Doubling from 8 gives 16, then 32; size equals the capacity here, so it is never 0.
            Pattern[] newList = new Pattern[2*size];
            System.arraycopy(list, 0, newList, 0, size);
            list = newList;
        }

        list[size++] = pattern;
    }

    /**
     * Patterns are compared by identity.
     */
    public boolean contains(Pattern pattern)
    {
        for (int i = 0; i < size; ++i) {
            if (list[i] == pattern) {
                return true;
            }
        }

        return false;
    }
}
