/*
 * Models an xs:attribute, whether a global declaration, a local one or a reference, and turns it
 * into an AttributeDeclaration. init records the raw use, default and fixed strings, the type
 * QName or inline simple type, and reports the source constraints visible on the element alone.
 * toDeclaration resolves a reference to its global attribute, takes the type from it, picks the
 * value constraint and parses it with the type's data type, returning null on any error.
 */
package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.datatype.DataType;
import com.obdelio.xmledit.xsd.datatype.IDType;
import com.obdelio.xmledit.xsd.datatype.InvalidDataException;
import com.obdelio.xmledit.xsd.datatype.Value;
import com.obdelio.xmledit.xsd.validate.AttributeDeclaration;
import com.obdelio.xmledit.xsd.validate.Type;

/**
 * xs:attribute, global or local, declaration or reference.
 */
final class AttributeInfo extends Info
{
    public Name ref;
    private Name type;
    private SimpleTypeInfo typeInfo;
    private String use;
    private String default_;
    private String fixed;

    public AttributeInfo(Info parent)
    {
        super(parent);
    }

    public void init(Element element, SchemaInfo schemaInfo, LoadContext context,
                     SchemaErrors warnings, SchemaErrors errors)
    {
        super.init(element, schemaInfo, context, warnings, errors);
        name = getNCNameAttribute(element, _NAME, getTargetNamespace(element, true, schemaInfo),
                                  null);
        ref = getQNameAttribute(element, _REF, null);
        type = getQNameAttribute(element, _TYPE, null);
        for (Name n : new Name[] { ref, type }) {
            if (n != null) {
                checkImportedNamespaces(n, schemaInfo, errors);
            }
        }
        use = element.getAttribute(_USE);
        default_ = element.getAttribute(_DEFAULT);
        fixed = element.getAttribute(_FIXED);
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getName() == XSD_SIMPLE_TYPE) {
                // With more than one simpleType child, the last one is kept.
                typeInfo = new SimpleTypeInfo(this);
                typeInfo.init((Element) n, schemaInfo, context, warnings, errors);
            }
        }
        if (default_ != null && fixed != null) {
            errors.append(this, "src-attribute.1", "inconsistentFixed");
        } else if (default_ != null && use != null && !use.trim().equals("optional")) {
            errors.append(this, "src-attribute.2", "defaultNotOptional");
        }
        // True when name and ref are both present or both absent.
        if ((name == null) == (ref == null)) {
            errors.append(this, "src-attribute.3.1", "missingName");
        }
        if (type != null && typeInfo != null) {
            errors.append(this, "src-attribute.4", "inconsistentType2");
        }
    }

    boolean isProhibited()
    {
        return use != null && use.trim().equals("prohibited");
    }

    /**
     * Null for a prohibited attribute, or after an error.
     */
    AttributeDeclaration toDeclaration(LoadState state)
    {
        if (isProhibited()) {
            return null;
        }
        AttributeInfo global = (ref == null) ? this : state.getAttributeInfo(ref, this);
        if (global == null) {
            return null;
        }
        // The type always comes from the global declaration: its inline simple type first, then
        // its type attribute, else the built-in anySimpleType.
        Type t = (global.typeInfo != null) ? global.typeInfo.toType(state) :
            (global.type != null) ? state.getType(global.type, this, "src-resolve") :
            Type.builtin("anySimpleType");
        DataType dt = (t == null) ? null : t.getDataType();
        if (dt == null) {
            // Only a type that resolved but has no data type is reported here.
            if (t != null) {
                state.errors.append(this, "a-props-correct.1", "notASimpleType");
            }
            return null;
        }
        // A local fixed or default, or any non-reference, uses this element's own values with
        // fixed preferred; otherwise the global's. Example: a ref with no local values to a global
        // with fixed "a" gives "a"; a local default "b" gives "b" even then.
        String constraint = (fixed != null || default_ != null || ref == null) ?
            (fixed != null ? fixed : default_) :
            (global.fixed != null ? global.fixed : global.default_);
        Value value = null;
        if (constraint != null) {
            try {
                value = dt.valueOf(constraint, this);
            } catch (InvalidDataException e) {
                state.errors.append(this, "a-props-correct.2", "invalidValueConstraint",
                                    constraint, e.getMessage(), e.getConstraint());
                return null;
            }
            // The ID check comes after the constraint has parsed, so an unparsable constraint is
            // reported as invalid rather than as an ID clash.
            if (dt instanceof IDType) {
                state.errors.append(this, "a-props-correct.3", "idWithDefault", "attribute");
                return null;
            }
        }
        // Fixed when fixed locally, or inherited from the global's fixed unless a local default
        // overrides it; in the example above "a" is fixed and "b" is not.
        return new AttributeDeclaration(global.name, dt, value,
                                        fixed != null || (default_ == null && global.fixed != null),
                                        use != null && use.trim().equals("required"));
    }
}
