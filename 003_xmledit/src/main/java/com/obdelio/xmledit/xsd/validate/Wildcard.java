package com.obdelio.xmledit.xsd.validate;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.xmlutil.Namespace;

import java.util.BitSet;

/**
 * xs:any or xs:anyAttribute: names of some namespaces.
 */
public class Wildcard extends Particle
{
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
        for (int i = 0; i < namespaces.length; ++i) {
            if (namespaces[i] == namespace) {
                return !not;
            }
        }
        return not;
    }

    void matchTerm(Element[] children, int p, BitSet out, int[] reach)
    {
        if (p < children.length && allows(children[p].getNamespace())) {
            out.set(p + 1);
            reach[0] = Math.max(reach[0], p + 1);
        }
    }
}
