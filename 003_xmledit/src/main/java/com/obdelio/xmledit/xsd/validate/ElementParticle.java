/*
 * A leaf of a content model that matches a single child whose key is the very same Name object as
 * its own name.
 */
package com.obdelio.xmledit.xsd.validate;

import com.obdelio.xmledit.xmlutil.Name;

import java.util.BitSet;

/**
 * A particle matching one element name.
 */
public class ElementParticle extends Particle
{
    Name name;

    public ElementParticle(Name name, int minOccurs, int maxOccurs)
    {
        this.name = name;
        setOccurs(minOccurs, maxOccurs);
    }

    public Name getName()
    {
        return name;
    }

    void matchTerm(Object[] children, int p, BitSet out, int[] reach)
    {
        // One occurrence consumes exactly one child. It also pushes reach past p so that error
        // reporting can point at the next child.
        if (p < children.length && children[p] == name) {
            out.set(p + 1);
            reach[0] = Math.max(reach[0], p + 1);
        }
    }
}
