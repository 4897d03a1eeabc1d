package com.obdelio.xmledit.xsd.validate;

import java.io.Serializable;
import java.util.BitSet;

/**
 * A term of a content model with its occurrences. Matching works on sets of positions in the
 * list of child elements, so no backtracking is needed. Each child element is given by a key: its
 * name, or the wildcard field it stands for.
 */
public abstract class Particle implements Serializable
{
    int minOccurs = 1;
    /** Integer.MAX_VALUE means unbounded. */
    int maxOccurs = 1;

    public void setOccurs(int minOccurs, int maxOccurs)
    {
        this.minOccurs = minOccurs;
        this.maxOccurs = maxOccurs;
    }

    public int getMinOccurs()
    {
        return minOccurs;
    }

    public int getMaxOccurs()
    {
        return maxOccurs;
    }

    public boolean isEmptiable()
    {
        return minOccurs == 0 || isTermEmptiable();
    }

    boolean isTermEmptiable()
    {
        return false;
    }

    /**
     * Returns the positions where a match of this particle, starting at a position of from, can
     * end. reach[0] receives the number of children matched by the longest partial match.
     */
    BitSet ends(Object[] children, BitSet from, int[] reach)
    {
        BitSet result = new BitSet();
        if (minOccurs == 0) {
            result.or(from);
        }
        BitSet current = from;
        for (int i = 1; i <= maxOccurs && !current.isEmpty(); ++i) {
            BitSet next = new BitSet();
            for (int p = current.nextSetBit(0); p >= 0; p = current.nextSetBit(p + 1)) {
                matchTerm(children, p, next, reach);
            }
            if (i >= minOccurs) {
                BitSet added = (BitSet) next.clone();
                added.andNot(result);
                result.or(next);
                // Stop when a repetition gives nothing new.
                if (added.isEmpty() && i > minOccurs) {
                    break;
                }
            }
            current = next;
        }
        return result;
    }

    /**
     * Adds to out the positions where one occurrence of the term, starting at position p, can
     * end.
     */
    abstract void matchTerm(Object[] children, int p, BitSet out, int[] reach);
}
