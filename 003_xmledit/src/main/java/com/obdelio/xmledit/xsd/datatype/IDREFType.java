package com.obdelio.xmledit.xsd.datatype;

/**
 * xs:IDREF and the types restricted from it.
 */
public class IDREFType extends DataType
{
    public static final DataType BASE = builtin("IDREF");
}
