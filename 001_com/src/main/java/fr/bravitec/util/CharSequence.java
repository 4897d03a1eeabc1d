package fr.bravitec.util;

/**
 * A readable sequence of characters that regular expressions can search (see {@link RE}).
 */
public interface CharSequence extends java.lang.CharSequence
{
    CharSequence subSequence(int start, int end);
}
