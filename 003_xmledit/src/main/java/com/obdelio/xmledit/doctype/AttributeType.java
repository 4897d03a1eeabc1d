package com.obdelio.xmledit.doctype;

/**
 * The declaration of an attribute.
 */
public interface AttributeType
{
    public DataType getAttributeDataType();

    /**
     * @return may be null.
     */
    public Data getAttributeDefaultValue();

    /**
     * @return may be null.
     */
    public Data getAttributeFixedValue();
}
