package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.xsd.datatype.StringType;

/**
 ** Synthetic <tt>AttributeType</tt> of attributes which are not declared:
 ** any string, with no default or fixed value.
 **/
public final class UnconstrainedAttributeType implements AttributeType
{
    public static final UnconstrainedAttributeType INSTANCE =
        new UnconstrainedAttributeType();

    public DataType getAttributeDataType()
    {
        return StringType.BASE;
    }

    public Data getAttributeDefaultValue()
    {
        return null;
    }

    public Data getAttributeFixedValue()
    {
        return null;
    }
}
