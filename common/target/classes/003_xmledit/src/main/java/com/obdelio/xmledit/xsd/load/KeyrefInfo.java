package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.validate.IdentityConstraint;

/**
 * Loaded form of an xsd:keyref identity constraint, which points through refer to a key or unique
 * constraint.
 */
final class KeyrefInfo extends IdentityConstraintInfo
{
    // Name of a key or unique element declaration.
    public Name refer = null;

    public KeyrefInfo(Info parent)
    {
        super(parent);
    }

    // <keyref
    //   id = ID
    //   name = NCName
    //   refer = QName // Required
    //   {any attributes with non-schema namespace ...}>
    //   Content: (annotation?, (selector, field+))
    // </keyref>
    public void init(Element element, SchemaInfo schemaInfo,
                     LoadContext loadContext,
                     SchemaErrors warningList, SchemaErrors errorList)
    {
        super.init(element, schemaInfo, loadContext, warningList, errorList);

        // Null when the refer attribute is absent.
        refer = getQNameAttribute(element, _REFER, null);
    }

    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof KeyrefInfo)) {
            return false;
        }

        KeyrefInfo rhs = (KeyrefInfo) obj;
        // Two keyrefs are equal when their names, refer and XPaths match; names are compared by
        // reference.
        return (name == rhs.name) && (refer == rhs.refer) && sameXPaths(rhs);
    }

    public IdentityConstraint toIdentityConstraint(LoadState loadState)
    {
        // put replaces any earlier constraint with the same name. An identical redeclaration is
        // tolerated, and only a differing one is reported, after which the keyref is still built.
        Object objekt = loadState.identityConstraints.put(name, this);
        if (objekt != null) {
            IdentityConstraintInfo another = (IdentityConstraintInfo) objekt;

            if (!another.equals(this)) {
                loadState.errors.append(this,
                                        "x-c-props-correct",
                                        "duplicateIdentityConstraint",
                                        name.format(false, this));
            }
        }

        // 2 is the keyref kind of identity constraint.
        IdentityConstraint identityConstraint =
            new IdentityConstraint(2,
                                   name, selector,
                                   fields,
                                   refer);

        return identityConstraint;
    }
}
