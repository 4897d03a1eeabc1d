/*
 * Gives every ImageRenderer method a body that throws UnsupportedOperationException. A subclass
 * overrides just the createImage variants for the sources it handles, and a call to any other
 * variant gets that exception.
 */
package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.xmledit.doc.Element;

import java.awt.Image;
import java.net.URL;

/**
 * An ImageRenderer supporting no source: subclasses override the methods of the sources they
 * render.
 */
public abstract class ImageRendererAdapter implements ImageRenderer
{
    /**
     * The throws Exception clause is kept so that overrides may throw checked exceptions, though
     * this body throws only an unchecked one.
     */
    public Image createImage(URL location, double width, int widthType, double height,
                             int heightType, boolean preserveAspectRatio, boolean smooth,
                             double dpi)
        throws Exception
    {
        throw new UnsupportedOperationException();
    }

    public Image createImage(byte[] data, URL location, double width, int widthType,
                             double height, int heightType, boolean preserveAspectRatio,
                             boolean smooth, double dpi)
        throws Exception
    {
        throw new UnsupportedOperationException();
    }

    public Image createImage(Element object, double width, int widthType, double height,
                             int heightType, boolean preserveAspectRatio, boolean smooth,
                             double dpi)
        throws Exception
    {
        throw new UnsupportedOperationException();
    }
}
