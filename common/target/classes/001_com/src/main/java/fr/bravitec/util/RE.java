package fr.bravitec.util;

// An interface for 'compiled' regular expressions.

public interface RE
{
    boolean search(String input);

    /**
     * Implementations here return null when there is no match at or after fromIndex.
     */
    REMatch[] getMatch(String input, int fromIndex);

    REMatch[] getMatch(CharSequence input, int fromIndex);
}
