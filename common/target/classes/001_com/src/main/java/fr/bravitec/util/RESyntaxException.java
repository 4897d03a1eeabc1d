package fr.bravitec.util;

/**
 * Carries the regular expression library's syntax error as its cause.
 */
public class RESyntaxException extends WrappedException
{
    public RESyntaxException(Exception cause)
    {
        super(cause);
    }
}
