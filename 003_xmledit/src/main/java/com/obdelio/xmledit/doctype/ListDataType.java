package com.obdelio.xmledit.doctype;

/**
 * A data type whose values are white space separated lists of items.
 */
public interface ListDataType extends DataType
{
    public DataType getItemDataType();
}
