package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.xsd.datatype.IDType;

/**
 ** Synthetic <tt>AttributeType</tt> of <tt>xml:id</tt> attributes,
 ** having the ID {@link DataType DataType}.
 **/
public final class XMLIDAttributeType implements AttributeType
{
    /**
     * Single shared instance, returned for xml:id by both UncheckedElementType and
     * UnconstrainedElementType. It has no default or fixed value.
     */
    public static final XMLIDAttributeType INSTANCE =
        new XMLIDAttributeType();

    public DataType getAttributeDataType()
    {
        return IDType.BASE;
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
