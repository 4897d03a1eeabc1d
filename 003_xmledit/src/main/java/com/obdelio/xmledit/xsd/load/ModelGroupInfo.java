/*
 * Shared base for compositor infos. init reads minOccurs and maxOccurs, then builds and
 * initializes one child Info for each element, sequence, choice, all, group or any child, in
 * document order. toParticle turns those children into particles and passes the non-null ones to
 * the subclass's createParticle. toParticle2 walks the same children for a second pass over a
 * shared Hashtable.
 */
package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.validate.Particle;

import java.util.Hashtable;

abstract class ModelGroupInfo extends Info 
{
    // List< Info >.
    public Info[] particleInfo = null;

    // Value of the minOccurs attribute (default 1).
    public int minOccurs = 1;

    // Value of the maxOccurs attribute (default 1).
    public int maxOccurs = 1;

    /**
     * Shared empty array, so toParticle can loop over the children without a null check.
     */
    private static final Info[] NO_PARTICLE_INFO = new Info[0];

    protected ModelGroupInfo(Info parent)
    {
        super(parent);
    }

    /**
     * Each call copies the children into a new array one slot longer, keeping insertion order;
     * three adds go null, [a], [a,b], [a,b,c].
     */
    public void add(Info particleInfo)
    {
        if (this.particleInfo == null) {
            this.particleInfo = new Info[] { particleInfo };
        } else {
            Info[] newSelectorInfo =
                new Info[this.particleInfo.length + 1];

            System.arraycopy(this.particleInfo, 0, newSelectorInfo, 0,
                             this.particleInfo.length);
            newSelectorInfo[this.particleInfo.length] = particleInfo;

            this.particleInfo = newSelectorInfo;
        }
    }

    public void init(Element element, SchemaInfo schemaInfo,
                     LoadContext loadContext,
                     SchemaErrors warningList, SchemaErrors errorList)
    {
        super.init(element, schemaInfo, loadContext, warningList, errorList);

        // A missing attribute yields 1 for both bounds.
        minOccurs = getNonNegativeIntAttribute(element, _MIN_OCCURS, 1);
        maxOccurs = getMaxOccursAttribute(element, _MAX_OCCURS, 1);

        // Children are built in document order; each nested init may itself recurse into deeper
        // groups. Children of any other name, such as annotation, add nothing.
        for (Node child = element.getFirstChild();
             child != null; child = child.getNextSibling()) {

            if (child.getNodeType() == Node.ELEMENT) {
                Element nested = (Element) child;
                Name qname = nested.getName();

                // Other child elements are ignored.
                if (qname == XSD_ELEMENT) {
                    ElementInfo elementInfo = new ElementInfo(this);
                    elementInfo.init(nested, schemaInfo, loadContext,
                                     warningList, errorList);
                    add(elementInfo);
                } else if (qname == XSD_SEQUENCE) {
                    SequenceInfo sequenceInfo = new SequenceInfo(this);
                    sequenceInfo.init(nested, schemaInfo, loadContext,
                                      warningList, errorList);
                    add(sequenceInfo);
                } else if (qname == XSD_CHOICE) {
                    ChoiceInfo choiceInfo = new ChoiceInfo(this);
                    choiceInfo.init(nested, schemaInfo, loadContext,
                                    warningList, errorList);
                    add(choiceInfo);
                } else if (qname == XSD_ALL) {
                    AllInfo allInfo = new AllInfo(this);
                    allInfo.init(nested, schemaInfo, loadContext,
                                 warningList, errorList);
                    add(allInfo);
                } else if (qname == XSD_GROUP) {
                    GroupInfo groupInfo = new GroupInfo(this);
                    groupInfo.init(nested, schemaInfo, loadContext,
                                   warningList, errorList);
                    add(groupInfo);
                } else if (qname == XSD_ANY) {
                    AnyInfo anyInfo = new AnyInfo(this);
                    anyInfo.init(nested, schemaInfo, loadContext,
                                 warningList, errorList);
                    add(anyInfo);
                }
            }
        }
    }

    /**
     * Writes the result into particle[index] and returns false on the first error. A null slot
     * means the group contributes nothing to match.
     */
    public boolean toParticle(Particle[] particle, int index,
                              LoadState loadState)
    {
        // Nothing is written into particle[index] when the occurrence range is rejected.
        if (!checkOccurs(minOccurs, maxOccurs, loadState)) {
            return false;
        }

        // A group that may occur zero times at most can never match anything, so its children are
        // not converted at all.
        if (minOccurs == 0 && maxOccurs == 0) {
            // Nothing has to match.
            particle[index] = null;
        } else {
            Info[] particleInfo = (this.particleInfo != null) ?
                this.particleInfo : NO_PARTICLE_INFO;

            // p has room for every child, but a child may write null into its slot. np counts only
            // the real particles, so the next child reuses the slot a null child left.
            Particle[] p = new Particle[particleInfo.length];
            int np = 0;

            for (int i = 0; i < particleInfo.length; ++i) {
                if (!particleInfo[i].toParticle(p, np, loadState)) {
                    return false;
                }

                if (p[np] != null) {
                    ++np;
                }
            }

            if (np == 0) {
                // Empty group: no particle.
                particle[index] = null;
            } else {
                // With three children where the middle one yields null, np is 2 and p is copied
                // into a two-element array.
                if (np != p.length) {
                    // trim array[p] to actual size. 
                    Particle[] trim = new Particle[np];
                    System.arraycopy(p, 0, trim, 0, np);

                    p = trim;
                }

                // A null from createParticle counts as failure, unlike a null child result, which
                // is just dropped.
                particle[index] =
                    createParticle(p, minOccurs, maxOccurs, loadState);

                if (particle[index] == null) {
                    return false; // more errors may have been added.
                }
            }
        }

        return true;
    }

    abstract protected Particle
        createParticle(Particle[] particle, int minOccurs, int maxOccurs,
                       LoadState loadState);

    /**
     * Skips zero-occurrence groups as toParticle does and stops at the first child that fails; a
     * null child list succeeds at once.
     */
    public boolean toParticle2(Hashtable particleSet,
                               LoadState loadState)
    {
        if (minOccurs == 0 && maxOccurs == 0) {
            // Nothing has to match.
            return true;
        }

        if (particleInfo != null) {
            for (int i = 0; i < particleInfo.length; ++i) {
                if (!particleInfo[i].toParticle2(particleSet, loadState)) {
                    return false;
                }
            }
        }

        return true;
    }
}
