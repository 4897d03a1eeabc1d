package com.obdelio.xmledit.xsd.datatype;

/**
 * xs:string and the types restricted from it.
 */
public class StringType extends DataType
{
    public static final DataType BASE = builtin("string");
}
