/*
 * Represents an xs:key during loading and turns it into a KEY identity constraint. While
 * converting, it registers itself by name in the load state's shared identityConstraints table, so
 * that a second, different constraint with the same name gets reported.
 */
package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.xsd.validate.IdentityConstraint;

/**
 * xs:key.
 */
final class KeyInfo extends IdentityConstraintInfo
{
    public KeyInfo(Info parent)
    {
        super(parent);
    }

    public boolean equals(Object obj)
    {
        return obj instanceof KeyInfo && ((KeyInfo) obj).name == name &&
            sameXPaths((KeyInfo) obj);
    }

    public IdentityConstraint toIdentityConstraint(LoadState state)
    {
        Object another = state.identityConstraints.put(name, this);
        // A constraint equal to this one (same name and XPaths) is not treated as a duplicate.
        if (another != null && !another.equals(this)) {
            state.errors.append(this, "x-c-props-correct", "duplicateIdentityConstraint",
                                name.format(false, this));
        }
        return new IdentityConstraint(IdentityConstraint.KEY, name, selector, fields, null);
    }
}
