/*
 * An attribute declaration of the XSD validator, holding a name, a data type, an optional value,
 * and the fixed and required flags. The same object serves as the doctype Field for the attribute,
 * as a NameClass matching only its own name, and as its AttributeType. The fixed flag decides
 * whether the single stored value is exposed as the default value or as the fixed value.
 */
package com.obdelio.xmledit.xsd.validate;

import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.NameClass;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xsd.datatype.DataType;
import com.obdelio.xmledit.xsd.datatype.Value;

import java.io.Serializable;

/**
 * An attribute declaration, as used by a complex type. It is also the field and the type of the
 * attribute in the element types of the schema.
 */
public class AttributeDeclaration implements Field, NameClass, AttributeType, Serializable
{
    Name name;
    DataType dataType;
    Value defaultValue;
    /**
     * When true, defaultValue holds the fixed value rather than a default.
     */
    boolean fixed;
    boolean required;

    public AttributeDeclaration(Name name, DataType dataType, Value defaultValue, boolean fixed,
                                boolean required)
    {
        this.name = name;
        this.dataType = dataType;
        this.defaultValue = defaultValue;
        this.fixed = fixed;
        this.required = required;
    }

    public Name getName()
    {
        return name;
    }

    public DataType getDataType()
    {
        return dataType;
    }

    /**
     * The default or fixed value, or null.
     */
    public Value getDefaultValue()
    {
        return defaultValue;
    }

    public boolean isFixed()
    {
        return fixed;
    }

    public boolean isRequired()
    {
        return required;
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
        // Identity comparison: only the very Name instance held here matches.
        return name == this.name;
    }

    public boolean containsAnyName()
    {
        return false;
    }

    /**
     * The XSD DataType is returned where a doctype DataType is expected, which compiles only
     * because it implements that interface.
     */
    public com.obdelio.xmledit.doctype.DataType getAttributeDataType()
    {
        return dataType;
    }

    public Data getAttributeDefaultValue()
    {
        // Exactly one of this and getAttributeFixedValue can be non-null, chosen by fixed; both
        // are null when no value was given.
        return fixed ? null : defaultValue;
    }

    public Data getAttributeFixedValue()
    {
        return fixed ? defaultValue : null;
    }
}
