package com.obdelio.xmledit.xsd.datatype;

/**
 * xs:IDREFS and the types restricted from it.
 */
public class IDREFSType extends ListType
{
    public static final DataType BASE = builtin("IDREFS");

    IDREFSType()
    {
        super(null);
    }
}
