/*
 * Tests membership of exactly one name and labels it with that name's formatted prefix and local
 * part.
 */
package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;

/**
 * A name class containing a single name.
 */
final class SingleNameClass extends NameClassBase
{
    public Name name;

    public SingleNameClass(Name name)
    {
        this.name = name;
    }

    public boolean containsName(Name name)
    {
        // Names are compared by identity, not by equals, so two distinct Name objects with the
        // same parts do not match.
        return (name == this.name);
    }

    public Name getInstance()
    {
        return name;
    }

    public void toLabel(boolean noEmptyPrefix,
                        NamespaceToPrefixes namespaceToPrefixes,
                        StringBuffer buffer)
    {
        buffer.append(name.format(noEmptyPrefix, namespaceToPrefixes));
    }

    public int hashCode()
    {
        // Derived only from the name, like equals, so equal name classes hash alike.
        return name.hashCode();
    }

    public boolean equals(Object other)
    {
        // Identity of names again, so equality is structural only as far as Name objects are
        // shared.
        return (other instanceof SingleNameClass &&
                ((SingleNameClass) other).name == name);
    }
}
