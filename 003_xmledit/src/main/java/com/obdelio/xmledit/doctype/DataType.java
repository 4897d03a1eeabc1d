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
     * Returns text with its white space normalized as this type does before parsing it.
     */
    public String normalizeWhiteSpace(String text);

    /**
     * Returns the values this type is restricted to, or null if it is not an enumeration.
     */
    public Data[] getEnumeratedValues();

    /**
     * Returns a short description of this type, e.g. "xsd:int".
     */
    public String getDataTypeLabel(NamespaceToPrefixes namespaceToPrefixes);
}
