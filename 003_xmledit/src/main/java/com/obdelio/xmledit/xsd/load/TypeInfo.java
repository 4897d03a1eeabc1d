package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.validate.Type;

/**
 * Base of the simple and complex type definitions.
 */
abstract class TypeInfo extends Info
{
    /** The base type (or the item type of a list); null for none. */
    public Name base;
    /** 1 extension, 2 restriction, 8 list, 16 union. */
    public int derivation = 2;

    /** The type, once created. */
    Type type;
    /** Set while the base type is looked up, to detect circular definitions. */
    private boolean resolving;

    protected TypeInfo(Info parent)
    {
        super(parent);
    }

    public abstract Type toType(LoadState state);

    /**
     * Resolves the type named base, or the type of inline, or defaultType if both are null.
     * Null after an error.
     */
    Type resolve(Name base, TypeInfo inline, Type defaultType, LoadState state)
    {
        if (resolving) {
            state.errors.append(this, "ct-props-correct.3", "circularDefinition",
                                name == null ? "" : name.format(false, this));
            return null;
        }
        resolving = true;
        ++state.resolvingBase;
        try {
            return (inline != null) ? inline.toType(state) :
                (base != null) ? state.getType(base, this, "src-resolve") : defaultType;
        } finally {
            --state.resolvingBase;
            resolving = false;
        }
    }
}
