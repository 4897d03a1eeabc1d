/*
 * Combines particles with sequence, choice or all semantics over sets of child positions. Sequence
 * feeds each particle's end positions to the next particle, choice unions the ends of every
 * alternative, and all greedily takes unused particles one child at a time. Occurrence counts are
 * handled by the inherited ends method.
 */
package com.obdelio.xmledit.xsd.validate;

import java.util.BitSet;

/**
 * A sequence, choice or all group of particles.
 */
public class ModelGroup extends Particle
{
    public static final int SEQUENCE = 0;
    public static final int CHOICE = 1;
    public static final int ALL = 2;

    int compositor;
    Particle[] particles;

    public ModelGroup(int compositor, Particle[] particles, int minOccurs, int maxOccurs)
    {
        this.compositor = compositor;
        this.particles = particles;
        setOccurs(minOccurs, maxOccurs);
    }

    public int getCompositor()
    {
        return compositor;
    }

    public Particle[] getParticles()
    {
        return particles;
    }

    /**
     * A choice is emptiable if any particle is, and sequence or all only if every particle is.
     * With no particles, a choice is not emptiable but a sequence or all is. The loop returns as
     * soon as it meets the first deciding particle.
     */
    boolean isTermEmptiable()
    {
        for (int i = 0; i < particles.length; ++i) {
            boolean e = particles[i].isEmptiable();
            if (compositor == CHOICE ? e : !e) {
                return compositor == CHOICE;
            }
        }
        return compositor != CHOICE;
    }

    void matchTerm(Object[] children, int p, BitSet out, int[] reach)
    {
        BitSet start = new BitSet();
        start.set(p);
        if (compositor == SEQUENCE) {
            // The loop stops early once no start positions remain, because later particles could
            // not match anything.
            for (int i = 0; i < particles.length && !start.isEmpty(); ++i) {
                start = particles[i].ends(children, start, reach);
            }
            out.or(start);
        } else if (compositor == CHOICE) {
            for (int i = 0; i < particles.length; ++i) {
                out.or(particles[i].ends(children, start, reach));
            }
        } else {
            // All: each particle at most once, in any order. Names tell particles apart, so the
            // first particle matching a child is the one.
            boolean[] used = new boolean[particles.length];
            // Example with particles a and b and children [b, a]. At q=0 the group is not
            // complete; b matches the child at 0 and is marked used. At q=1, a matches. At q=2
            // every particle is used, so 2 is added to out, nothing more matches, and the loop
            // breaks.
            for (int q = p; ; ++q) {
                boolean complete = true;
                for (int i = 0; i < particles.length; ++i) {
                    complete &= used[i] || particles[i].isEmptiable();
                }
                if (complete) {
                    out.set(q);
                }
                int i = 0;
                // Picks the first unused particle whose match from q ends exactly one child later.
                // A particle whose match covers several children, or none, is never chosen here.
                while (i < particles.length && (used[i] ||
                       !particles[i].ends(children, single(q), reach).get(q + 1))) {
                    ++i;
                }
                if (i == particles.length) {
                    break;
                }
                used[i] = true;
            }
        }
    }

    /**
     * Builds the one-position start set that the all branch needs for each ends call.
     */
    private static BitSet single(int p)
    {
        BitSet b = new BitSet();
        b.set(p);
        return b;
    }
}
