package com.obdelio.xmledit.xsd.datatype;

/**
 * A data type derivation which is not allowed, for example a facet which does not apply to its
 * base type.
 */
public class InvalidTypeException extends Exception
{
    public InvalidTypeException(String message)
    {
        super(message);
    }
}
