package com.obdelio.xmledit.xsd.datatype;

/**
 * xs:base64Binary and the types restricted from it.
 */
public class Base64BinaryType extends DataType
{
    public static final DataType BASE = builtin("base64Binary");
}
