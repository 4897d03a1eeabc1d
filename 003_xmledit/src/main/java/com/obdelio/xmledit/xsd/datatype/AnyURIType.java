package com.obdelio.xmledit.xsd.datatype;

/**
 * xs:anyURI and the types restricted from it.
 */
public class AnyURIType extends DataType
{
    public static final DataType BASE = builtin("anyURI");
}
