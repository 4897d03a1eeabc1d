package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.xmlutil.Name;

/**
 * A set of names.
 */
public interface NameClass
{
    public boolean containsName(Name name);

    /**
     * Returns true if this name class contains any name.
     */
    public boolean containsAnyName();
}
