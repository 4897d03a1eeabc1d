package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doctype.NameClass;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;

/**
 * Base of the name classes of element and attribute fields. Name classes are compared
 * structurally by equals.
 */
abstract class NameClassBase implements NameClass
{
    public abstract boolean containsName(Name name);

    public boolean containsAnyName()
    {
        return false;
    }

    /**
     * Returns the only name of this name class, or null if it contains more than one name.
     */
    public Name getInstance()
    {
        return null;
    }

    /**
     * Appends a label such as "p:a", "p:*" or "* - (a | b)" to buffer.
     */
    public abstract void toLabel(boolean noEmptyPrefix,
                                 NamespaceToPrefixes namespaceToPrefixes,
                                 StringBuffer buffer);
}
