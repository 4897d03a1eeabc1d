package com.obdelio.xmledit.xsd.datatype;

/**
 * xs:ID and the types restricted from it.
 */
public class IDType extends DataType
{
    public static final DataType BASE = builtin("ID");
}
