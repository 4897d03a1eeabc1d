package com.obdelio.xmledit.xsd.datatype;

/**
 * xs:hexBinary and the types restricted from it.
 */
public class HexBinaryType extends DataType
{
    public static final DataType BASE = builtin("hexBinary");
}
