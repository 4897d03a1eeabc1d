/*
 * Renders an image from a URL, from raw bytes or from an element by asking the built-in toolkit
 * for a renderer and, when one is returned, passing every parameter on to it; a null renderer
 * gives a null image. The built-in toolkit accepts a URL whose path's lowercased extension is
 * among ImageIO's reader suffixes, accepts bytes for which ImageIO finds a reader, and never
 * accepts an element. Its renderer decodes with ImageIO, turns a failed decode into an
 * IOException, then hands the image to scale, which resolves each requested dimension through
 * size.
 */
package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.util.URLPathUtil;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

/**
 * Renders images through the image toolkits. The built-in one renders the formats the Java
 * runtime reads (PNG, JPEG, GIF, BMP).
 */
public final class ImageToolkits
{
    /**
     * One shared instance that is both the toolkit and the renderer it returns, so each lookup
     * hands back this same object.
     */
    private static final ImageToolkit builtin = new Builtin();

    public static ImageToolkit getBuiltin()
    {
        return builtin;
    }

    /**
     * Renders the image at location (see ImageRenderer for the parameters); returns null if no
     * toolkit supports its format.
     */
    public static Image createImage(URL location, double width, int widthType, double height,
                                    int heightType, boolean preserveAspectRatio, boolean smooth,
                                    double dpi)
        throws Exception
    {
        // Only the built-in toolkit is consulted, so the choice rests on the extension of the
        // URL's path.
        ImageRenderer renderer = builtin.getImageRenderer(location);
        return (renderer == null) ? null
            : renderer.createImage(location, width, widthType, height, heightType,
                                   preserveAspectRatio, smooth, dpi);
    }

    public static Image createImage(byte[] data, URL location, double width, int widthType,
                                    double height, int heightType, boolean preserveAspectRatio,
                                    boolean smooth, double dpi)
        throws Exception
    {
        // The renderer is chosen by the content of data; location is only passed on to it.
        ImageRenderer renderer = builtin.getImageRenderer(data);
        return (renderer == null) ? null
            : renderer.createImage(data, location, width, widthType, height, heightType,
                                   preserveAspectRatio, smooth, dpi);
    }

    public static Image createImage(Element object, double width, int widthType, double height,
                                    int heightType, boolean preserveAspectRatio, boolean smooth,
                                    double dpi)
        throws Exception
    {
        // The built-in toolkit returns no renderer for an element, so through it this method
        // returns null.
        ImageRenderer renderer = builtin.getImageRenderer(object);
        return (renderer == null) ? null
            : renderer.createImage(object, width, widthType, height, heightType,
                                   preserveAspectRatio, smooth, dpi);
    }

    /**
     * Returns the size a dimension of natural size gets from size of type type (see
     * ImageRenderer), or -1 when it keeps its natural size.
     */
    static int size(int natural, double size, int type)
    {
        // Zero or a negative size means the dimension is not specified.
        if (size <= 0) {
            return -1;
        }
        switch (type) {
        case 0:
            // Type 0 is a size in pixels, rounded: 120.4 gives 120.
            return (int) Math.round(size);
        case 1:
            // Type 1 is a percentage of the natural size: natural 200 and size 50 give 100.
            return (int) Math.round(natural * size / 100);
        case 3:
            // Type 3 is a maximum, applied only when it shrinks: natural 300 and size 200 give
            // 200, while size 400 gives -1, keeping 300.
            return (size < natural) ? (int) Math.round(size) : -1;
        // Any other type keeps the natural size.
        default:
            return -1;
        }
    }

    /**
     * Returns image scaled as width and height say.
     */
    static BufferedImage scale(BufferedImage image, double width, int widthType, double height,
                               int heightType, boolean preserveAspectRatio, boolean smooth)
    {
        int w0 = image.getWidth();
        int h0 = image.getHeight();
        // Each of w and h is -1 when that dimension keeps its natural size.
        int w = size(w0, width, widthType);
        int h = size(h0, height, heightType);
        // With only the height given the width follows it (400x200 with h=100 gives w=200), and
        // likewise the other way; with both given the smaller ratio is used so the image fits
        // inside both (w=100, h=100 give ratio 0.25, so 100x50); with neither nothing changes.
        if (preserveAspectRatio) {
            if (w < 0 && h >= 0) {
                w = (int) Math.round((double) w0 * h / h0);
            } else if (h < 0 && w >= 0) {
                h = (int) Math.round((double) h0 * w / w0);
            } else if (w >= 0) {
                double ratio = Math.min((double) w / w0, (double) h / h0);
                w = (int) Math.round(w0 * ratio);
                h = (int) Math.round(h0 * ratio);
            }
        }
        // A -1 falls back to the natural size, and at least one pixel is kept, because a rounded
        // percentage can reach zero (0.1% of 200 rounds to 0) and BufferedImage rejects a zero
        // size.
        w = Math.max(1, (w < 0) ? w0 : w);
        h = Math.max(1, (h < 0) ? h0 : h);
        // When the size is unchanged the decoded image itself is returned, not a copy.
        if (w == w0 && h == h0) {
            return image;
        }
        // ARGB keeps the transparency of the source in the scaled copy.
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        // Smooth scaling uses bicubic interpolation, otherwise nearest neighbour, which keeps hard
        // pixel edges.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                           smooth ? RenderingHints.VALUE_INTERPOLATION_BICUBIC
                           : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(image, 0, 0, w, h, null);
        // The Graphics2D is released once the single draw is done.
        g.dispose();
        return scaled;
    }

    private static final class Builtin extends ImageRendererAdapter implements ImageToolkit
    {
        public ImageRenderer getImageRenderer(URL location)
        {
            // Lowercasing lets "PNG" match the suffix "png" that ImageIO lists for its installed
            // readers.
            String extension = URLPathUtil.extension(location.getPath()).toLowerCase();
            return Arrays.asList(ImageIO.getReaderFileSuffixes()).contains(extension) ? this
                : null;
        }

        public ImageRenderer getImageRenderer(byte[] data)
        {
            // The stream is closed by try-with-resources; an IOException while probing is treated
            // as an unsupported format.
            try (ImageInputStream in = ImageIO.createImageInputStream(
                     new ByteArrayInputStream(data))) {
                return ImageIO.getImageReaders(in).hasNext() ? this : null;
            } catch (IOException e) {
                return null;
            }
        }

        public ImageRenderer getImageRenderer(Element object)
        {
            return null;
        }

        public Image createImage(URL location, double width, int widthType, double height,
                                 int heightType, boolean preserveAspectRatio, boolean smooth,
                                 double dpi)
            throws Exception
        {
            // ImageIO.read returns null when no reader decodes the data; read turns that into an
            // IOException before scaling.
            return scale(read(ImageIO.read(location)), width, widthType, height, heightType,
                         preserveAspectRatio, smooth);
        }

        public Image createImage(byte[] data, URL location, double width, int widthType,
                                 double height, int heightType, boolean preserveAspectRatio,
                                 boolean smooth, double dpi)
            throws Exception
        {
            return scale(read(ImageIO.read(new ByteArrayInputStream(data))), width, widthType,
                         height, heightType, preserveAspectRatio, smooth);
        }

        /**
         * Guarantees callers a decoded image or an exception, never a null image.
         */
        private static BufferedImage read(BufferedImage image) throws IOException
        {
            if (image == null) {
                throw new IOException("cannot decode image");
            }
            return image;
        }
    }
}
