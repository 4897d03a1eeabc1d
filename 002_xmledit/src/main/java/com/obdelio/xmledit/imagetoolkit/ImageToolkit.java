package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.xmledit.doc.Element;

import java.net.URL;

/**
 * Support for some image formats: gives the renderer of an image in one of them.
 *
 * @see ImageToolkits
 */
public interface ImageToolkit
{
    /**
     * Returns the renderer of the image at location, chosen by its file extension, or null if
     * its format is not supported.
     */
    ImageRenderer getImageRenderer(URL location);

    /**
     * Returns the renderer of the image data, chosen by its first bytes, or null.
     */
    ImageRenderer getImageRenderer(byte[] data);

    /**
     * Returns the renderer of the image the element is (e.g. an svg element), or null.
     */
    ImageRenderer getImageRenderer(Element object);
}
