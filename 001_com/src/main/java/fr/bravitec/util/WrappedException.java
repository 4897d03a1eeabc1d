package fr.bravitec.util;

/**
 * A checked exception that carries another exception as its cause and reports the cause's
 * message as its own.
 */
public class WrappedException extends Exception
{
    public WrappedException(Exception cause)
    {
        super(cause.getMessage(), cause);
    }
}
