package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.xmledit.doc.Element;

import java.awt.Image;
import java.net.URL;

/**
 * Renders an image at a given size.
 *
 * <p>A size has a type: 0 a number of pixels, 3 a maximum number of pixels; a size of 0 or less,
 * or of another type, keeps the natural size of the image.
 * When preserveAspectRatio is set, a dimension left natural follows the other one, and two given
 * dimensions are reduced to keep the proportions of the image. dpi is the resolution of images
 * without one (vector formats); -1 means the screen's.
 */
public interface ImageRenderer
{
    Image createImage(URL location, double width, int widthType, double height, int heightType,
                      boolean preserveAspectRatio, boolean smooth, double dpi)
        throws Exception;

    /**
     * @param location the location data comes from, against which it may resolve references
     */
    Image createImage(byte[] data, URL location, double width, int widthType, double height,
                      int heightType, boolean preserveAspectRatio, boolean smooth, double dpi)
        throws Exception;

    Image createImage(Element object, double width, int widthType, double height,
                      int heightType, boolean preserveAspectRatio, boolean smooth, double dpi)
        throws Exception;
}
