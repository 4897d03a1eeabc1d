/*
 * Reads an xsd:group element, which is either a named definition holding one model group or a
 * reference with occurrence bounds, and expands references into particles. init decides by the
 * name attribute: with a name it reads the first sequence, choice or all child; without one it
 * reads ref, minOccurs and maxOccurs. toParticle resolves the referenced group and converts its
 * model group inside a detectCircularComponent/undetectCircularComponent bracket, then applies the
 * reference's bounds. toParticle2 passes declaration collection on to the referenced model group.
 */
package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.validate.Particle;

import java.util.Hashtable;

final class GroupInfo extends Info {
    // Can be null if reference.
    public ModelGroupInfo modelGroupInfo = null;

    // Can be null if definition.    
    public Name ref = null; 
    
    /**
     * Only references read these bounds; named definitions keep 1..1.
     */
    public int minOccurs = 1;
    public int maxOccurs = 1;
    
    // ---------------------------------------------------------------------

    public GroupInfo(Info parent) {
        super(parent);
    }
    
    // ---------------------------------------------------------------------

    public void init(Element element, SchemaInfo schemaInfo, LoadContext context,
                     SchemaErrors warnings, SchemaErrors errors) {
        super.init(element, schemaInfo, context, warnings, errors);
        
        name = getNCNameAttribute(element, _NAME, schemaInfo.targetNamespace,
                                  null);
        if (name != null) {
            // The loop stops at the first sequence, choice or all child, so any later model group
            // child is ignored.
            for (Node child = element.getFirstChild(); child != null;
                 child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT) {
                    Element childElement = (Element) child;
                    Name name = childElement.getName();
                    
                    if (name == XSD_SEQUENCE) {
                        modelGroupInfo = new SequenceInfo(this);
                        modelGroupInfo.init(childElement, schemaInfo, context,
                                            warnings, errors);
                        break;
                    } else if (name == XSD_CHOICE) {
                        modelGroupInfo = new ChoiceInfo(this);
                        modelGroupInfo.init(childElement, schemaInfo, context,
                                            warnings, errors);
                        break;
                    } else if (name == XSD_ALL) {
                        modelGroupInfo = new AllInfo(this);
                        modelGroupInfo.init(childElement, schemaInfo, context,
                                            warnings, errors);
                        break;
                    }
                }
            }
        } else {        
            ref = getQNameAttribute(element, _REF, null);
            // Possibly null.
            if (ref != null) {
                checkImportedNamespaces(ref, schemaInfo, errors);
            }

            minOccurs = getNonNegativeIntAttribute(element, _MIN_OCCURS, 1);
            maxOccurs = getMaxOccursAttribute(element, _MAX_OCCURS, 1);
        }
    }

    // ---------------------------------------------------------------------

    public boolean toParticle(Particle[] particles, int index,
                              LoadState state) 
    {
        if (checkOccurs(minOccurs, maxOccurs, state) == false) {
            return false;
        }

        // A 0..0 reference contributes nothing: the slot is nulled and the group is not even
        // resolved.
        if (minOccurs == 0 && maxOccurs == 0) {
            particles[index] = null;
        } else {
            GroupInfo info = state.getGroupInfo(ref, this, "p-props-correct.1");
            if (info == null) {
                return false; // an error has already been logged.
            }

            // 3: kind of component (group).
            if (state.detectCircularComponent(
                    3, ref, this, "p-props-correct.1")) {
                return false; // an error has already been logged.
            }

            boolean ok = info.modelGroupInfo.toParticle(particles, index, state);

            // The mark is cleared whether or not the conversion succeeded, so a later, non-nested
            // reference to the same group is not reported as circular.
            state.undetectCircularComponent(3, ref);

            // The reference's minOccurs and maxOccurs are set on the particle built from the
            // group's model group; a null slot has nothing to set.
            if (ok && particles[index] != null) {
                particles[index].setOccurs(minOccurs, maxOccurs);
            }
            return ok;
        }

        return true;
    }
    
    /**
     * Skips 0..0 references just as toParticle does, so the declarations it collects match the
     * particles that were built.
     */
    public boolean toParticle2(Hashtable declarations, LoadState state) {
        if (minOccurs == 0 && maxOccurs == 0) {
            return true;
        }

        GroupInfo info = state.getGroupInfo(ref, this, "p-props-correct.1");
        if (info == null) {
            return false;
        }

        if (info.modelGroupInfo.toParticle2(declarations, state) == false) {
            return false;
        }

        return true;
    }
}
