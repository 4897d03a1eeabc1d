/*
 * Reads an xs:any or xs:anyAttribute element into occurrence bounds, a namespace constraint and a
 * processContents mode, and turns them into a Wildcard. Attribute groups call toWildcard directly,
 * while content models go through toParticle, which checks the bounds first.
 */
package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xsd.validate.Particle;
import com.obdelio.xmledit.xsd.validate.Wildcard;

import java.util.ArrayList;

/**
 * xs:any and xs:anyAttribute.
 */
final class AnyInfo extends Info
{
    private int minOccurs = 1;
    private int maxOccurs = 1;
    private Namespace[] namespaces = new Namespace[0];
    /**
     * Paired with namespaces: true with an empty list for ##any, true with the target namespace
     * and no namespace for ##other, and false for an explicit list.
     */
    private boolean not = true;
    private int processContents;

    public AnyInfo(Info parent)
    {
        super(parent);
    }

    public void init(Element element, SchemaInfo schemaInfo, LoadContext context,
                     SchemaErrors warnings, SchemaErrors errors)
    {
        super.init(element, schemaInfo, context, warnings, errors);
        minOccurs = getNonNegativeIntAttribute(element, _MIN_OCCURS, 1);
        maxOccurs = getMaxOccursAttribute(element, _MAX_OCCURS, 1);
        String ns = getNamespaceURIAttribute(element, _NAMESPACE, "##any");
        if (ns.equals("##other")) {
            namespaces = new Namespace[] { schemaInfo.targetNamespace, Namespace.NONE };
        } else if (!ns.equals("##any")) {
            not = false;
            ArrayList list = new ArrayList();
            for (String s : XMLUtil.splitList(ns)) {
                // Only ##targetNamespace and ##local are mapped specially; every other token is
                // taken as a namespace URI.
                list.add(s.equals("##targetNamespace") ? schemaInfo.targetNamespace :
                         s.equals("##local") ? Namespace.NONE : Namespace.get(s));
            }
            namespaces = (Namespace[]) list.toArray(namespaces);
        }
        String pc = element.getAttribute(_PROCESS_CONTENTS);
        // A missing or unrecognised value leaves the mode STRICT.
        processContents = "skip".equals(pc) ? Wildcard.SKIP :
            "lax".equals(pc) ? Wildcard.LAX : Wildcard.STRICT;
    }

    Wildcard toWildcard()
    {
        return new Wildcard(namespaces, not, processContents, minOccurs, maxOccurs);
    }

    public boolean toParticle(Particle[] particles, int index, LoadState state)
    {
        if (!checkOccurs(minOccurs, maxOccurs, state)) {
            return false;
        }
        // maxOccurs 0 passes checkOccurs only together with minOccurs 0, and then the wildcard
        // contributes no particle at all.
        particles[index] = (maxOccurs == 0) ? null : toWildcard();
        return true;
    }
}
