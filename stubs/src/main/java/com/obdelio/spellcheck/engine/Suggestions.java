// Stand-in for Suggestions of the maker's spell-check engine (com.obdelio.spellcheck.engine).
package com.obdelio.spellcheck.engine;

/**
 * The words a SpellChecker proposes for a misspelt word, best first.
 */
public class Suggestions
{
    private final String[] words;

    Suggestions(String[] words)
    {
        this.words = words;
    }

    public String[] toArray()
    {
        return words.clone();
    }
}
