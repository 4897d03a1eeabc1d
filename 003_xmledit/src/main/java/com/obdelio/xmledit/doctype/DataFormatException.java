package com.obdelio.xmledit.doctype;

/**
 * Thrown by {@link DataType#parseData DataType.parseData} for an invalid lexical value.
 */
public class DataFormatException extends Exception
{
    public DataFormatException(String message)
    {
        super(message);
    }
}
