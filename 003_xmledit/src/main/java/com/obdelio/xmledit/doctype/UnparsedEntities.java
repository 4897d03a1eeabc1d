package com.obdelio.xmledit.doctype;

/**
 * The unparsed entities against which ENTITY values are checked by
 * {@link DataType#parseData DataType.parseData}.
 */
public interface UnparsedEntities
{
}
