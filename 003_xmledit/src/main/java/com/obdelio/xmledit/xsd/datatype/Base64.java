package com.obdelio.xmledit.xsd.datatype;

/**
 * The base64Binary encoding. White space in encoded text is ignored.
 */
public final class Base64
{
    public static String encode(byte[] bytes)
    {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decode(String s) throws InvalidDataException
    {
        try {
            String t = s.replaceAll("[ \t\r\n]", "");
            byte[] bytes = java.util.Base64.getDecoder().decode(t);
            // The JDK's decoder takes missing padding and nonzero unused bits as well.
            if (!encode(bytes).equals(t)) {
                throw new IllegalArgumentException();
            }
            return bytes;
        } catch (IllegalArgumentException e) {
            throw DataType.invalid(s, "is not base64Binary", "cvc-datatype-valid");
        }
    }
}
