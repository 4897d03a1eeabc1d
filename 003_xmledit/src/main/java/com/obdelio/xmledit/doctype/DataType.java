package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

/**
 * The type of attribute values and of element data content.
 */
public interface DataType
{
    /**
     * Parses the lexical form of a value of this type.
     *
     * @param prefixToNamespace resolves the prefixes of qualified names; may be null
     * @param unparsedEntities the unparsed entities the value may name
     * @exception DataFormatException if the text is not a valid value
     */
    public Data parseData(String text, PrefixToNamespace prefixToNamespace,
                          UnparsedEntities unparsedEntities)
        throws DataFormatException;

    /**
     * Returns a short description of this type, e.g. "xsd:int".
     */
    public String getDataTypeLabel(NamespaceToPrefixes namespaceToPrefixes);
}
