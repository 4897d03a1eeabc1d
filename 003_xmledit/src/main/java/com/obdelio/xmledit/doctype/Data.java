package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;

/**
 * A typed value, the result of {@link DataType#parseData DataType.parseData}.
 */
public interface Data
{
    /**
     * Returns this value in lexical form. namespaceToPrefixes (may be null) is used to format
     * qualified names.
     */
    public String formatData(NamespaceToPrefixes namespaceToPrefixes);
}
