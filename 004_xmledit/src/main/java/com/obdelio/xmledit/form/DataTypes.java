package com.obdelio.xmledit.form;

/**
 * The kinds of data a form control shows: the value it is bound to is a URI, hexadecimal or base 64
 * encoded bytes, or XML (the bound element itself).
 */
public interface DataTypes
{
    int ANY_URI = 1;
    int HEX_BINARY = 2;
    int BASE64_BINARY = 3;
    int XML = 4;
}
