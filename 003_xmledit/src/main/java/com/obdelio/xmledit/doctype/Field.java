package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;

/**
 * A declared attribute or child element slot. Exactly one of getFieldName and
 * getFieldNameClass returns non-null.
 */
public interface Field extends Item
{
    /**
     * Returns the name of the field when it matches a single name, otherwise null.
     */
    public Name getFieldName();

    /**
     * Returns the names matched by the field when it matches more than a single name, otherwise
     * null.
     */
    public NameClass getFieldNameClass();

    /**
     * Returns a label describing the names matched by this field.
     */
    public String getFieldLabel(boolean noEmptyPrefix,
                                NamespaceToPrefixes namespaceToPrefixes);
}
