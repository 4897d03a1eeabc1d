/*
 * Holds one element declaration: its name, type, value constraint, fixed, nillable and abstract
 * flags, block value and identity constraints. It also acts as its own Field and NameClass, so the
 * editor can treat the declaration as a field whose name class holds exactly its own name. Both
 * name matching and equality compare the name, and the type, by object identity.
 */
package com.obdelio.xmledit.xsd.validate;

import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.NameClass;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * An element declaration. It is also the field of the element in the element types of the
 * schema.
 */
public class ElementDeclaration implements Field, NameClass, Serializable
{
    Name name;
    Type type;
    /** A Value for a simple type, a String for mixed content; null without constraint. */
    Object value;
    boolean fixed;
    boolean nillable;
    int block;
    boolean abstract_;
    /**
     * Starts as an empty array rather than null, so getIdentityConstraints can always be iterated
     * without a null check.
     */
    IdentityConstraint[] identityConstraints = new IdentityConstraint[0];

    public ElementDeclaration(Name name, Type type, Object value, boolean fixed,
                              boolean nillable, int block, boolean abstract_)
    {
        this.name = name;
        this.type = type;
        this.value = value;
        this.fixed = fixed;
        this.nillable = nillable;
        this.block = block;
        this.abstract_ = abstract_;
    }

    public void addIdentityConstraint(IdentityConstraint constraint)
    {
        // Each addition copies the array with one more slot and puts the new constraint last, so
        // constraints keep the order in which they were added.
        identityConstraints = Arrays.copyOf(identityConstraints, identityConstraints.length + 1);
        identityConstraints[identityConstraints.length - 1] = constraint;
    }

    public IdentityConstraint[] getIdentityConstraints()
    {
        // Returns the stored array itself, so changing its entries changes the declaration.
        return identityConstraints;
    }

    public Name getName()
    {
        return name;
    }

    public Type getType()
    {
        return type;
    }

    public Object getValue()
    {
        return value;
    }

    public boolean isFixed()
    {
        return fixed;
    }

    public boolean isNillable()
    {
        return nillable;
    }

    public boolean isAbstract()
    {
        return abstract_;
    }

    public Name getFieldName()
    {
        return name;
    }

    public NameClass getFieldNameClass()
    {
        return this;
    }

    public String getFieldLabel(boolean noEmptyPrefix, NamespaceToPrefixes prefixes)
    {
        return name.format(noEmptyPrefix, prefixes);
    }

    public boolean containsName(Name name)
    {
        // Uses reference comparison, so only the identical Name object matches. An equal but
        // distinct Name instance does not match.
        return name == this.name;
    }

    public boolean containsAnyName()
    {
        // A declaration names one element, so it never matches every name.
        return false;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof ElementDeclaration)) {
            return false;
        }
        ElementDeclaration d = (ElementDeclaration) o;
        // Name and type are compared by reference and the value by equals; the identity
        // constraints take no part in equality.
        return name == d.name && type == d.type && Objects.equals(value, d.value) &&
            fixed == d.fixed && nillable == d.nillable && block == d.block &&
            abstract_ == d.abstract_;
    }

    public int hashCode()
    {
        // Hashing on the name alone agrees with equals, because declarations that are equal share
        // the same name object.
        return name.hashCode();
    }
}
