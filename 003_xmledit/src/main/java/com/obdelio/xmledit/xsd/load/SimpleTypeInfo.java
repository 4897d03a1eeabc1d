/*
 * Loads an xs:simpleType and builds its Type. init reads the name and hands each restriction, list
 * or union child to initDerivation. initDerivation records the derivation code, the base or item
 * type name, the union members (memberTypes names first, then nested simpleType infos) and the
 * facet elements. toType later resolves these through TypeInfo.resolve and LoadState, wraps the
 * data type as a union, a list or a faceted restriction, and caches the result in type.
 */
package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.datatype.DataType;
import com.obdelio.xmledit.xsd.datatype.InvalidTypeException;
import com.obdelio.xmledit.xsd.datatype.ListType;
import com.obdelio.xmledit.xsd.datatype.Restriction;
import com.obdelio.xmledit.xsd.datatype.UnionType;
import com.obdelio.xmledit.xsd.validate.Type;

import java.util.ArrayList;

/**
 * xs:simpleType, also used for the restriction of the simple content of a complex type.
 */
final class SimpleTypeInfo extends TypeInfo
{
    /** The simpleType child of restriction or list. */
    private SimpleTypeInfo inline;
    /** The simpleType children and memberTypes of a union. */
    private ArrayList members = new ArrayList();
    /** The facet elements of a restriction. */
    private ArrayList facets = new ArrayList();

    public SimpleTypeInfo(Info parent)
    {
        super(parent);
    }

    public void init(Element element, SchemaInfo schemaInfo, LoadContext context,
                     SchemaErrors warnings, SchemaErrors errors)
    {
        super.init(element, schemaInfo, context, warnings, errors);
        name = getNCNameAttribute(element, _NAME, schemaInfo.targetNamespace, null);
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element) n;
                Name en = e.getName();
                if (en == XSD_RESTRICTION || en == XSD_LIST || en == XSD_UNION) {
                    initDerivation(e, schemaInfo, context, warnings, errors);
                }
            }
        }
    }

    /**
     * Reads a restriction, list or union element.
     */
    void initDerivation(Element element, SchemaInfo schemaInfo, LoadContext context,
                        SchemaErrors warnings, SchemaErrors errors)
    {
        Name en = element.getName();
        // Any element that is neither list nor union, including restriction, gets code 2.
        derivation = (en == XSD_LIST) ? 8 : (en == XSD_UNION) ? 16 : 2;
        base = getQNameAttribute(element, en == XSD_LIST ? _ITEM_TYPE : _BASE, null);
        String memberTypes = element.getAttribute(_MEMBER_TYPES);
        if (memberTypes != null) {
            // The value is trimmed and then split on runs of whitespace, so " a:x  b:y " gives the
            // tokens a:x and b:y.
            for (String s : memberTypes.trim().split("\\s+")) {
                Name member = Name.parse(s, false, element);
                // A token for which Name.parse returns null is reported as unknownType and
                // skipped, and the other members are kept.
                if (member == null) {
                    errors.append(this, "src-resolve", "unknownType", s);
                } else {
                    members.add(member);
                }
            }
        }
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            if (e.getName() == XSD_SIMPLE_TYPE) {
                SimpleTypeInfo info = new SimpleTypeInfo(this);
                info.init(e, schemaInfo, context, warnings, errors);
                // In a union, nested types are appended after the memberTypes names, which sets
                // their order in the UnionType. In a restriction or list, the last nested
                // simpleType wins.
                if (derivation == 16) {
                    members.add(info);
                } else {
                    inline = info;
                }
            } else if (e.getName().getNamespace() == XSD_SCHEMA.getNamespace() &&
                       e.getAttribute(_VALUE) != null) {
                facets.add(e);
            }
        }
    }

    public Type toType(LoadState state)
    {
        // The type is cached after the first build, so later calls return the same instance.
        if (type != null) {
            return type;
        }
        Type baseType = null;
        DataType dt;
        if (derivation == 16) {
            DataType[] types = new DataType[members.size()];
            for (int i = 0; i < types.length; ++i) {
                Object m = members.get(i);
                // Each member is resolved through resolve, which detects circular definitions. The
                // first member that fails makes the whole union fail with null.
                types[i] = dataType(m instanceof Name ? resolve((Name) m, null, null, state) :
                                    resolve(null, (SimpleTypeInfo) m, null, state), state);
                if (types[i] == null) {
                    return null;
                }
            }
            dt = new UnionType(types);
        } else {
            // A restriction or list needs either a base or itemType attribute or an inline
            // simpleType.
            if (base == null && inline == null) {
                state.errors.append(this, "src-simple-type.2", "missingBase");
                return null;
            }
            // inline takes precedence over base when both are present.
            baseType = resolve(base, inline, null, state);
            dt = dataType(baseType, state);
            if (dt == null) {
                return null;
            }
            if (derivation == 8) {
                dt = new ListType(dt);
            } else {
                Restriction restriction = new Restriction(dt);
                try {
                    for (Object o : facets) {
                        Element e = (Element) o;
                        // Facets are set in document order, keyed by the element's local name, and
                        // derive then checks them together. An InvalidTypeException from either
                        // step ends the build with a single invalidFacet error.
                        restriction.setFacet(e.getLocalName(), e.getAttribute(_VALUE), e);
                    }
                    dt = restriction.derive();
                } catch (InvalidTypeException e) {
                    state.errors.append(this, "cos-applicable-facets", "invalidFacet",
                                        e.getMessage());
                    return null;
                }
            }
        }
        // Only a restriction records its resolved base; list and union types get anySimpleType as
        // their base.
        type = new Type(name, derivation == 2 ? baseType : Type.builtin("anySimpleType"), 2, dt);
        return type;
    }

    /**
     * Returns null for a null type without adding an error. It reports notASimpleType when the
     * type has no data type, for example a complex type named as base.
     */
    private DataType dataType(Type type, LoadState state)
    {
        if (type != null && type.getDataType() == null) {
            state.errors.append(this, "st-props-correct", "notASimpleType");
            return null;
        }
        return type == null ? null : type.getDataType();
    }
}
