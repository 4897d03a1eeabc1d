/*
 * Represents xs:sequence during loading: createParticle turns the particles it is given into a
 * SEQUENCE ModelGroup with the given occurrence bounds.
 */
package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.xsd.validate.ModelGroup;
import com.obdelio.xmledit.xsd.validate.Particle;

/**
 * xs:sequence.
 */
final class SequenceInfo extends ModelGroupInfo
{
    public SequenceInfo(Info parent)
    {
        super(parent);
    }

    protected Particle createParticle(Particle[] particles, int minOccurs, int maxOccurs,
                                      LoadState state)
    {
        return new ModelGroup(ModelGroup.SEQUENCE, particles, minOccurs, maxOccurs);
    }
}
