/*
 * Turns an xs:all group into a ModelGroup of kind ALL, but only when the group and every child
 * particle allow at most one occurrence; otherwise it reports cos-all-limited and yields no
 * particle.
 */
package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.xsd.validate.ModelGroup;
import com.obdelio.xmledit.xsd.validate.Particle;

/**
 * xs:all.
 */
final class AllInfo extends ModelGroupInfo
{
    public AllInfo(Info parent)
    {
        super(parent);
    }

    protected Particle createParticle(Particle[] particles, int minOccurs, int maxOccurs,
                                      LoadState state)
    {
        // Each particle of an all group, and the group itself, occurs at most once.
        boolean limited = maxOccurs <= 1;
        // A single child with maxOccurs 2, or "unbounded" (Integer.MAX_VALUE), clears limited.
        for (int i = 0; i < particles.length; ++i) {
            limited &= particles[i].getMaxOccurs() <= 1;
        }
        if (!limited) {
            state.errors.append(this, "cos-all-limited", "invalidAllGroup");
            return null;
        }
        return new ModelGroup(ModelGroup.ALL, particles, minOccurs, maxOccurs);
    }
}
