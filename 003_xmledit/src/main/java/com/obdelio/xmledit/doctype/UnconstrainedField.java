package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;

/**
 * The field matching any attribute or element name.
 */
public final class UnconstrainedField implements Field, NameClass
{
    public static final UnconstrainedField INSTANCE = new UnconstrainedField();

    private UnconstrainedField()
    {
    }

    public Name getFieldName()
    {
        return null;
    }

    /**
     * This field is its own name class, which contains any name.
     */
    public NameClass getFieldNameClass()
    {
        return this;
    }

    public String getFieldLabel(boolean noEmptyPrefix,
                                NamespaceToPrefixes namespaceToPrefixes)
    {
        return "*";
    }

    public boolean containsName(Name name)
    {
        return true;
    }

    public boolean containsAnyName()
    {
        return true;
    }
}
