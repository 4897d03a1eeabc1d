package com.obdelio.xmledit.imagetoolkit;

/**
 * Helpers for image toolkits.
 */
public final class ImageToolkitUtil
{
    /**
     * True if data starts with the bytes of magicNumber.
     */
    public static boolean match(byte[] magicNumber, byte[] data)
    {
        if (data.length < magicNumber.length) {
            return false;
        }
        for (int i = 0; i < magicNumber.length; ++i) {
            if (data[i] != magicNumber[i]) {
                return false;
            }
        }
        return true;
    }
}
