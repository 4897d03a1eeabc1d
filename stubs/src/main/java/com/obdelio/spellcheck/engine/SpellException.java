// Stand-in for SpellException of the maker's spell-check engine (com.obdelio.spellcheck.engine).
package com.obdelio.spellcheck.engine;

public class SpellException extends Exception
{
    public SpellException(String message)
    {
        super(message);
    }
}
