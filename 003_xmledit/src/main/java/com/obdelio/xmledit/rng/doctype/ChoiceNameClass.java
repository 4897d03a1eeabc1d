/*
 * Represents the union of two name classes: a name matches when either side matches, and the label
 * joins both labels with a vertical bar.
 */
package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;

/**
 * The union of two name classes.
 */
final class ChoiceNameClass extends NameClassBase
{
    public NameClassBase nameClass1;
    public NameClassBase nameClass2;

    public ChoiceNameClass(NameClassBase nameClass1, NameClassBase nameClass2)
    {
        this.nameClass1 = nameClass1;
        this.nameClass2 = nameClass2;
    }

    public boolean containsName(Name name)
    {
        return (nameClass1.containsName(name) || nameClass2.containsName(name));
    }

    public boolean containsAnyName()
    {
        return (nameClass1.containsAnyName() || nameClass2.containsAnyName());
    }

    public void toLabel(boolean noEmptyPrefix,
                        NamespaceToPrefixes namespaceToPrefixes,
                        StringBuffer buffer)
    {
        // Labels go straight into the shared buffer, e.g. choice(a, choice(b, c)) yields a | b |
        // c.
        nameClass1.toLabel(noEmptyPrefix, namespaceToPrefixes, buffer);
        buffer.append(" | ");
        nameClass2.toLabel(noEmptyPrefix, namespaceToPrefixes, buffer);
    }

    public int hashCode()
    {
        // XOR is symmetric while equals compares operands in order, so choice(a, b) and choice(b,
        // a) hash alike but are unequal; equal operands hash to zero.
        return nameClass1.hashCode() ^ nameClass2.hashCode();
    }

    public boolean equals(Object other)
    {
        return (other instanceof ChoiceNameClass &&
                nameClass1.equals(((ChoiceNameClass) other).nameClass1) &&
                nameClass2.equals(((ChoiceNameClass) other).nameClass2));
    }
}
