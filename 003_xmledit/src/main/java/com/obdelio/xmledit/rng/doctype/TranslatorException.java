package com.obdelio.xmledit.rng.doctype;

/**
 * Thrown when a compiled schema cannot be translated into Patterns.
 */
public class TranslatorException extends Exception
{
    public TranslatorException(String message)
    {
        super(message);
    }
}
