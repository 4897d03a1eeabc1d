// Stand-in for the text interface of the maker's spell-check engine (com.obdelio.spellcheck.util).
package com.obdelio.spellcheck.util;

/**
 * Text a SpellChecker can check.
 */
public interface CharSequence extends java.lang.CharSequence
{
}
