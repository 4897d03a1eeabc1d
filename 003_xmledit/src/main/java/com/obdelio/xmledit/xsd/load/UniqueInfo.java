/*
 * Represents an xs:unique during loading and converts it to a UNIQUE identity constraint. While
 * converting, it registers itself by name in the load state's identityConstraints table, which it
 * shares with keys and keyrefs, so that a clashing name can be reported.
 */
package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.xsd.validate.IdentityConstraint;

/**
 * xs:unique.
 */
final class UniqueInfo extends IdentityConstraintInfo
{
    public UniqueInfo(Info parent)
    {
        super(parent);
    }

    public boolean equals(Object obj)
    {
        return obj instanceof UniqueInfo && ((UniqueInfo) obj).name == name &&
            sameXPaths((UniqueInfo) obj);
    }

    public IdentityConstraint toIdentityConstraint(LoadState state)
    {
        Object another = state.identityConstraints.put(name, this);
        // Registering an equal constraint again, with the same name and XPaths, is not reported.
        if (another != null && !another.equals(this)) {
            state.errors.append(this, "x-c-props-correct", "duplicateIdentityConstraint",
                                name.format(false, this));
        }
        return new IdentityConstraint(IdentityConstraint.UNIQUE, name, selector, fields, null);
    }
}
