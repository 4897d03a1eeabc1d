/*
 * Keeps patterns as a stack in an array that doubles when full; pop clears the slot it frees so it
 * no longer holds the pattern.
 */
package com.obdelio.xmledit.rng.doctype;

/**
 * The ancestors of the pattern being scanned, innermost last.
 */
final class PatternStack
{
    public Pattern[] list = new Pattern[16];
    public int size;

    public void push(Pattern pattern)
    {
        if (size == list.length) {
            Pattern[] newList = new Pattern[2*size];
            System.arraycopy(list, 0, newList, 0, size);
            list = newList;
        }

        list[size++] = pattern;
    }

    public void pop()
    {
        list[--size] = null;
    }
}
