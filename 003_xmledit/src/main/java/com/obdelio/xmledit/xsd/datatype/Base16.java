/*
 * Converts between bytes and hexBinary text with the JDK HexFormat. Encoding writes uppercase
 * digits; decoding trims outer white space and turns any parse failure into an
 * InvalidDataException.
 */
package com.obdelio.xmledit.xsd.datatype;

import java.util.HexFormat;

/**
 * The hexBinary encoding.
 */
public final class Base16
{
    public static String encode(byte[] bytes)
    {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    public static byte[] decode(String s) throws InvalidDataException
    {
        try {
            return HexFormat.of().parseHex(s.trim());
        } catch (IllegalArgumentException e) {
            throw DataType.invalid(s, "is not hexBinary", "cvc-datatype-valid");
        }
    }
}
