/*
 * Builds the validation particle for a loaded xs:choice as a ModelGroup of kind CHOICE.
 */
package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.xsd.validate.ModelGroup;
import com.obdelio.xmledit.xsd.validate.Particle;

/**
 * xs:choice.
 */
final class ChoiceInfo extends ModelGroupInfo
{
    public ChoiceInfo(Info parent)
    {
        super(parent);
    }

    /**
     * Each particle is one alternative; minOccurs and maxOccurs bound the repetitions of the whole
     * choice.
     */
    protected Particle createParticle(Particle[] particles, int minOccurs, int maxOccurs,
                                      LoadState state)
    {
        return new ModelGroup(ModelGroup.CHOICE, particles, minOccurs, maxOccurs);
    }
}
