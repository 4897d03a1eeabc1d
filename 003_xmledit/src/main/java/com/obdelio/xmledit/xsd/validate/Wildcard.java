/*
 * Represents an xs:any or xs:anyAttribute as a set of namespaces: either those listed or, when not
 * is set, all but those listed. The same object serves as the content-model particle, as the field
 * recorded for what it matches and as the name class that decides membership, so all three answer
 * through allows.
 */
package com.obdelio.xmledit.xsd.validate;

import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.NameClass;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;

import java.util.BitSet;

/**
 * xs:any or xs:anyAttribute: names of some namespaces. It is also the field of the attributes
 * or child elements it matches.
 */
public class Wildcard extends Particle implements Field, NameClass
{
    /**
     * The processContents values.
     */
    public static final int SKIP = 0;
    public static final int LAX = 1;
    public static final int STRICT = 2;

    /** The namespaces allowed, or when not is true, those not allowed. */
    Namespace[] namespaces;
    boolean not;
    int processContents;

    public Wildcard(Namespace[] namespaces, boolean not, int processContents,
                    int minOccurs, int maxOccurs)
    {
        this.namespaces = namespaces;
        this.not = not;
        this.processContents = processContents;
        setOccurs(minOccurs, maxOccurs);
    }

    public int getProcessContents()
    {
        return processContents;
    }

    public boolean allows(Namespace namespace)
    {
        // Namespaces are compared by identity. With namespaces {A}, a plain wildcard allows only A
        // and a negated one allows every namespace but A.
        for (int i = 0; i < namespaces.length; ++i) {
            if (namespaces[i] == namespace) {
                return !not;
            }
        }
        return not;
    }

    public Name getFieldName()
    {
        return null;
    }

    public NameClass getFieldNameClass()
    {
        return this;
    }

    public String getFieldLabel(boolean noEmptyPrefix, NamespaceToPrefixes prefixes)
    {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < namespaces.length; ++i) {
            // A name with local part "x" is formatted and its last character cut, leaving the
            // prefix and colon to put before '*', for example "p:*".
            String s = Name.get(namespaces[i], "x").format(noEmptyPrefix, prefixes);
            b.append(i == 0 ? "" : " | ").append(s, 0, s.length() - 1).append('*');
        }
        // A negated empty list reads "*", a negated list "* - (p:* | q:*)", a plain list "p:* |
        // q:*".
        return !not ? b.toString() : b.length() == 0 ? "*" : "* - (" + b + ")";
    }

    public boolean containsName(Name name)
    {
        return allows(name.getNamespace());
    }

    public boolean containsAnyName()
    {
        // Only a negation of nothing covers every name.
        return not && namespaces.length == 0;
    }

    void matchTerm(Object[] children, int p, BitSet out, int[] reach)
    {
        // A key is consumed when it is this wildcard itself, as checkElementStructure passes it,
        // or a name in an allowed namespace; the position after it then becomes reachable and
        // reach keeps the furthest one.
        if (p < children.length && (children[p] == this || children[p] instanceof Name &&
                                    allows(((Name) children[p]).getNamespace()))) {
            out.set(p + 1);
            reach[0] = Math.max(reach[0], p + 1);
        }
    }
}
