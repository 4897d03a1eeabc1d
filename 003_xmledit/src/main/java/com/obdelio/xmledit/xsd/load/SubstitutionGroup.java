/*
 * Holds the names of the elements allowed where a substitution group head is referenced, as built
 * by LoadState.getSubstitutionGroup, and turns them into a choice particle.
 */
package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.validate.ElementParticle;
import com.obdelio.xmledit.xsd.validate.ModelGroup;
import com.obdelio.xmledit.xsd.validate.Particle;

/**
 * The elements which may appear where the head of a substitution group is referenced.
 */
final class SubstitutionGroup
{
    private Name[] members;

    SubstitutionGroup(Name[] members)
    {
        this.members = members;
    }

    /**
     * Each member becomes an element particle that occurs exactly once. The bounds apply to the
     * whole CHOICE, so bounds 0 and 3 let up to three members appear, in any mix.
     */
    public Particle toParticle(int minOccurs, int maxOccurs)
    {
        Particle[] particles = new Particle[members.length];
        for (int i = 0; i < members.length; ++i) {
            particles[i] = new ElementParticle(members[i], 1, 1);
        }
        return new ModelGroup(ModelGroup.CHOICE, particles, minOccurs, maxOccurs);
    }
}
