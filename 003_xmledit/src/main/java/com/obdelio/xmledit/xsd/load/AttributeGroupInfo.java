/*
 * Models an xs:attributeGroup definition or reference, and also the attribute uses written
 * directly in a complex type. init sorts the xs:attribute, xs:attributeGroup and xs:anyAttribute
 * children into separate holders. collect then follows a reference to its definition, adds the
 * local attributes, then the nested groups, filling a shared map of declarations by name and a set
 * of prohibited names, and returns the first wildcard it meets.
 */
package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.validate.AttributeDeclaration;
import com.obdelio.xmledit.xsd.validate.Wildcard;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * xs:attributeGroup, a definition or a reference; also the attribute uses of a complex type.
 */
final class AttributeGroupInfo extends Info
{
    public Name ref;
    /** The attributeGroup references among the children, or null. */
    public AttributeGroupInfo[] attributeGroupInfo;
    private ArrayList attributeInfo = new ArrayList();
    private AnyInfo anyAttribute;

    public AttributeGroupInfo(Info parent)
    {
        super(parent);
    }

    public void init(Element element, SchemaInfo schemaInfo, LoadContext context,
                     SchemaErrors warnings, SchemaErrors errors)
    {
        super.init(element, schemaInfo, context, warnings, errors);
        // name and ref are read only from a real xs:attributeGroup element; for a complex type
        // body both stay null.
        if (element.getName() == XSD_ATTRIBUTE_GROUP) {
            name = getNCNameAttribute(element, _NAME, schemaInfo.targetNamespace, null);
            ref = getQNameAttribute(element, _REF, null);
            if (ref != null) {
                checkImportedNamespaces(ref, schemaInfo, errors);
            }
        }
        ArrayList groups = new ArrayList();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            Info info = (e.getName() == XSD_ATTRIBUTE) ? new AttributeInfo(this) :
                (e.getName() == XSD_ATTRIBUTE_GROUP) ? new AttributeGroupInfo(this) :
                (e.getName() == XSD_ANY_ATTRIBUTE) ? new AnyInfo(this) : null;
            // Children of any other name give null and are skipped.
            if (info != null) {
                info.init(e, schemaInfo, context, warnings, errors);
            }
            if (info instanceof AttributeInfo) {
                attributeInfo.add(info);
            } else if (info instanceof AnyInfo) {
                // With several anyAttribute children, the last one is kept.
                anyAttribute = (AnyInfo) info;
            } else if (info != null) {
                groups.add(info);
            }
        }
        if (!groups.isEmpty()) {
            attributeGroupInfo =
                (AttributeGroupInfo[]) groups.toArray(new AttributeGroupInfo[0]);
        }
    }

    /**
     * Adds the attribute declarations of this group to declarations, and the names of the
     * prohibited ones to prohibited. Returns the attribute wildcard, or null.
     */
    Wildcard collect(Map declarations, Set prohibited, LoadState state)
    {
        Wildcard wildcard = (anyAttribute == null) ? null : anyAttribute.toWildcard();
        if (ref != null) {
            // A missing group or a reported circular reference stops here, keeping only this
            // element's own wildcard.
            AttributeGroupInfo group = state.getAttributeGroupInfo(ref, this);
            if (group == null ||
                state.detectCircularComponent(4, ref, this, "src-attribute_group.3")) {
                return wildcard;
            }
            // The referenced group's wildcard replaces this one's, and the circular-component mark
            // is cleared only after the recursion returns.
            wildcard = group.collect(declarations, prohibited, state);
            state.undetectCircularComponent(4, ref);
        }
        for (Object o : attributeInfo) {
            AttributeInfo info = (AttributeInfo) o;
            AttributeDeclaration d = info.toDeclaration(state);
            if (d != null) {
                // A later declaration of the same name replaces an earlier one in the map.
                declarations.put(d.getName(), d);
            } else if (info.isProhibited()) {
                // A prohibited use gives no declaration, so only its name is recorded, taken from
                // ref when it refers to a global attribute.
                prohibited.add(info.ref != null ? info.ref : info.name);
            }
        }
        for (int i = 0; attributeGroupInfo != null && i < attributeGroupInfo.length; ++i) {
            Wildcard w = attributeGroupInfo[i].collect(declarations, prohibited, state);
            // A nested group's wildcard is used only when none was found before it, so the first
            // one wins.
            wildcard = (wildcard == null) ? w : wildcard;
        }
        return wildcard;
    }
}
