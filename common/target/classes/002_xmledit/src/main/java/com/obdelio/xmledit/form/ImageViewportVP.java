package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.util.URLPathUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xsd.datatype.Base16;
import com.obdelio.xmledit.xsd.datatype.Base64;
import com.obdelio.xmledit.xsd.datatype.InvalidDataException;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * A view part that displays an image. See {@link ImageViewport} or
 * {@link com.obdelio.xmledit.form.Image} for add-in functions that create a
 * view part of this type.
 */
public class ImageViewportVP extends com.obdelio.xmledit.styledgadget.AbstractImageViewport
    implements DataTypes, com.obdelio.xmledit.styledview.StyledElementViewPart
{
/**
 * Creates an image viewport that belongs to the specified element view, has
 * the specified role and uses the specified style.
 */
    public ImageViewportVP(com.obdelio.xmledit.styledgadget.Style style,
                         com.obdelio.xmledit.styledview.StyledElementView view,
                         int viewRole)
    {
        super(style);

        this.view = view;
        // The role must fit in a byte, and getRole returns the narrowed value.
        this.role = (byte)viewRole;
    }

    public com.obdelio.xmledit.view.NodeView getView()
    {
        return view;
    }

    public com.obdelio.xmledit.view.ElementView getElementView()
    {
        return view;
    }

    public com.obdelio.xmledit.styledview.StyledElementView getStyledElementView()
    {
        return view;
    }

    public int getRole()
    {
        return role;
    }

    public void detachingViewFromModel(Document doc, int reason)
    {
        // Do nothing.
    }

    // ......................................................................

    protected com.obdelio.xmledit.styledview.StyledElementView view;
    protected byte role;

    // ......................................................................
    // Image source.
    // ......................................................................

    protected URL sourceURL = null;

    public void setSourceURL(URL url)
    {
        sourceURL = url;
    }

    public URL getSourceURL()
    {
        return sourceURL;
    }

    protected Element sourceElement = null;

    /**
     * The element must be a strict descendant of this view's element. ImageViewport checks this
     * before calling.
     */
    public void setSourceElement(Element elem)
    {
        Element self = view.getElement();

        if (!elem.isDescendantOf(self) || elem == self) {
            throw new IllegalArgumentException(
                "element " + elem + " should be a descendant" +
                " of element " + self);
        }

        sourceElement = elem;
    }

    public Element getSourceElement()
    {
        return sourceElement;
    }

    // ......................................................................

    protected Name attributeName = null;

    public void setEditedAttribute(Name name)
    {
        attributeName = name;
    }

    public Name getEditedAttribute()
    {
        return attributeName;
    }

    // ......................................................................

    // 1 = anyURI, 2 = hexBinary, 3 = base64Binary, 4 = XML.
    protected int dataType = 0;

    public void setDataType(int dataType)
    {
        this.dataType = dataType;
    }

    public int getDataType()
    {
        return dataType;
    }

    // ......................................................................

    protected static final int FLAG_GZIP           = 1 << 3;
    /**
     * These bits share the inherited flags field.
     */
    protected static final int FLAG_FALLBACK_IMAGE = 1 << 4;

    public void setGzip(boolean gzip)
    {
        if (gzip)
            flags |= FLAG_GZIP;
        else
            flags &= ~FLAG_GZIP;
    }

    public boolean isGzip()
    {
        return ((flags & FLAG_GZIP) != 0);
    }

    // ......................................................................

    protected Image fallbackImage = null;

    public void setFallbackImage(Image image)
    {
        // The flag marks a fallback image supplied by the user. The same field also holds the
        // generated fallback, which the flag keeps from being overwritten or cleared.
        if (image == null)
            flags &= ~FLAG_FALLBACK_IMAGE;
        else
            flags |= FLAG_FALLBACK_IMAGE;

        fallbackImage = image;
    }

    public Image getFallbackImage()
    {
        // Generated fallbacks are hidden here; fallbackImage() returns either kind.
        return ((flags & FLAG_FALLBACK_IMAGE) != 0) ? fallbackImage : null;
    }

    // ......................................................................

/**
 * Whether this view part is inline kind or block kind. The default
 * implementation returns true if the view that created this view part has
 * "inline" display.
 */
    protected boolean isInline()
    {
        return view.isInlineDisplay();
    }

    // ......................................................................

/**
 * Renders the image at the given size. When the image cannot be rendered,
 * returns null and, unless a fallback image has been specified, creates a
 * dynamic fallback image describing the problem.
 */
    protected Image renderImage(double width, int widthType,
                                double height, int heightType,
                                boolean keepAspectRatio,
                                boolean smooth)
              throws Exception
    {
        // This method never throws from doRenderImage, since even Errors are turned into a
        // message. A null image with no exception gets the format icon; a caught exception gets
        // the error message.
        Image image = null;
        String exceptionMessage = null;

        try {
            image = doRenderImage(
                width, widthType, height, heightType, keepAspectRatio, smooth);
        } catch (Throwable e) {
            exceptionMessage = MiscUtil.reason(e);
        }

        if (image == null)
            setDynamicFallbackImage(exceptionMessage);
        else
            unsetDynamicFallbackImage();

        return image;
    }

    private Image doRenderImage(double width, int widthType,
                                double height, int heightType,
                                boolean keepAspectRatio,
                                boolean smooth)
                 throws Exception
    {
        // The precedence is: source URL first, then source element, then the view's own attribute
        // or text interpreted according to the data type.
        if (sourceURL != null) {
            return ImageToolkits.createImage(
                sourceURL,
                width, widthType, height, heightType,
                keepAspectRatio, smooth, -1.0);
        }

        if (sourceElement != null) {
            return ImageToolkits.createImage(
                sourceElement,
                width, widthType, height, heightType,
                keepAspectRatio, smooth, -1.0);
        }

        Element elem = view.getElement();

        // The accessor is used instead of the field, so an unset type can be resolved first.
        switch (dataType()) {
        case 1: // anyURI
            {
                URL url = null;

                String uri = (attributeName != null) ?
                    elem.getAttribute(attributeName) :
                    elem.getText();

                // If the URI is null, this returns null, which produces the format-icon fallback.
                if (uri != null) {
                    uri = uri.trim();

                    try {
                        // A relative URI is resolved against the element's location.
                        url = new URL(elem.getLocation(), uri);
                    } catch (MalformedURLException e) {
                        throw new RuntimeException(
                            Msg.msg("IV.notAnURL", uri));
                    }
                }

                if (url != null) {
                    return ImageToolkits.createImage(
                        url, width, widthType, height, heightType,
                        keepAspectRatio, smooth, -1.0);
                }

                break;
            }

        case 2: // hexBinary
        case 3: // base64Binary
            {
                byte[] binData = null;

                String data = (attributeName != null) ?
                    elem.getAttribute(attributeName) :
                    elem.getText();

                if (data != null) {
                    try {
                        // The field already holds the type that dataType() resolved above.
                        if (dataType == 3)
                            binData = Base64.decode(data);
                        else
                            binData = Base16.decode(data);

                    } catch (InvalidDataException e) {
                        throw new RuntimeException(
                            Msg.msg("IV.cannotDecode", MiscUtil.reason(e)));
                    }

                    // Decompression is decided by the bytes' own header, not by the gzip setting.
                    if (FileUtil.isGzipped(binData)) {
                        try {
                            binData = unzipBytes(binData);
                        } catch (IOException e) {
                            throw new RuntimeException(
                                Msg.msg("IV.cannotUngzip", MiscUtil.reason(e)));
                        }
                    }
                }

                if (binData != null) {
                    return ImageToolkits.createImage(
                        binData, elem.getLocation(),
                        width, widthType, height, heightType,
                        keepAspectRatio, smooth, -1.0);
                }

                break;
            }

        case 4: // XML
            {
                // The XML type renders the element itself, so naming an attribute as well is
                // rejected.
                if (attributeName != null) {
                    throw new RuntimeException(
                        Msg.msg("IV.inconsistentSpec"));
                }

                return ImageToolkits.createImage(
                    elem,
                    width, widthType, height, heightType,
                    keepAspectRatio, smooth, -1.0);
            }

        default:
            {
                // This is reached when the type could not be resolved to a value from 1 to 4.
                throw new RuntimeException(Msg.msg("IV.noDataType"));
            }
        }

        return null;
    }

    protected int dataType()
    {
        // The type is resolved lazily and cached once it is in the range 1 to 4. If resolution
        // fails, it is tried again on every render.
        if (dataType < 1 || dataType > 4) {
            Element elem = view.getElement();

            dataType = FormUtil.checkDataType(
                dataType, elem, attributeName);
        }

        return dataType;
    }

    private static final byte[] unzipBytes(byte[] data) throws IOException
    {
        // The whole decompressed content is held in memory.
        GZIPInputStream gzin =
            new GZIPInputStream(new ByteArrayInputStream(data));

        ByteArrayOutputStream argout = new ByteArrayOutputStream();
        FileUtil.copy(gzin, argout);

        return argout.toByteArray();
    }

    // ......................................................................

    private void setDynamicFallbackImage(String exceptionMessage)
    {
        // A user-supplied fallback always wins, and no generated image is built.
        if ((flags & FLAG_FALLBACK_IMAGE) != 0)
            return;

        String str;

        if (exceptionMessage != null) {
            // The dynamic fallback image is the no-image icon followed by
            // the error message in red.

            Image oldIcon = com.obdelio.xmledit.styledgadget.Icon.get("no-image");
            int oldIconWidth  = oldIcon.getWidth(null);
            int oldIconHeight = oldIcon.getHeight(null);

            int messageSize = 10;
            final int MESSAGE_WIDTH = 40;
            final double HEIGHT_FACTOR = 1.0;

            Font font =
                new Font("SansSerif",
                         Font.PLAIN, messageSize);

            FontMetrics fm = getFontMetrics(font);

            String message = Msg.msg("IV.cannotRender", exceptionMessage);
            String[] lines = StringUtil.wordWrap(message, MESSAGE_WIDTH);

            int textWidth = 0;
            for (int i = 0; i < lines.length; i++) {
                int width = fm.stringWidth(lines[i]);
                if (width > textWidth)
                    textWidth = width;
            }

            int iconToTextGap = 5;

            // For example, a 32-pixel icon plus the 5-pixel gap plus a 200-pixel longest line
            // gives a width of 237.
            int extraWidth  = oldIconWidth + iconToTextGap + textWidth;
            int extraHeight = Math.max(oldIconHeight,
                                       (int)(lines.length * fm.getHeight() * HEIGHT_FACTOR));

            fallbackImage = new java.awt.image.BufferedImage(
                extraWidth, extraHeight, java.awt.image.BufferedImage.TYPE_INT_ARGB);

            Graphics2D g = (Graphics2D)fallbackImage.getGraphics();

            g.drawImage(oldIcon, 0, 0, null);

            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                               RenderingHints.VALUE_ANTIALIAS_ON);

            g.setFont(font);
            g.setColor(Color.red);

            int x = oldIconWidth + iconToTextGap;
            // The first baseline is one line height down, minus the descent, so descenders stay
            // inside the image.
            int y = (int)(fm.getHeight() * HEIGHT_FACTOR) - fm.getDescent();

            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], x, y);
                y += (int)(fm.getHeight() * HEIGHT_FACTOR );
            }

            g.dispose();

            return;
        }

        String ext = null;

        if (sourceURL != null) {
            // Display file extension (as given) if present.
            ext = URLPathUtil.extension(sourceURL.toExternalForm());

        } else if (sourceElement != null) {
            ext = guessExtensionFromNamespace(sourceElement);

        } else {
            Element elem = view.getElement();

            // This reads the field, not dataType(), so an unresolved type yields no extension.
            // Binary types never give one, and show the unknown-format text instead.
            switch (dataType) {
            case 1: // anyURI
                {
                    str = (attributeName != null) ?
                        elem.getAttribute(attributeName) :
                        elem.getText();

                    if (str != null) {
                        str = str.trim();
                        ext = URLPathUtil.extension(str);
                    }

                    break;
                }

            case 2: // hexBinary
            case 3: // base64Binary
                {
                    break;
                }

            case 4: // XML
                {
                    ext = guessExtensionFromNamespace(elem);
                    break;
                }
            }
        }

        if (ext == null || ext.length() == 0)
            str = Msg.msg("IV.unknownFormat");
        else
            str = ext.toUpperCase();

        // The dynamic fallback image is the image icon with the image format
        // string drawn in blue at its right.

        Image oldIcon = com.obdelio.xmledit.styledgadget.Icon.get("image");
        int oldIconWidth  = oldIcon.getWidth(null);
        int oldIconHeight = oldIcon.getHeight(null);

        int oldFontStyle = Font.BOLD | Font.ITALIC;
        int oldFontSize  = 12;

        Font font = new Font("SansSerif",
                             oldFontStyle, oldFontSize);

        FontMetrics fm = getFontMetrics(font);

        int textWidth = fm.stringWidth(str);

        // The text overlaps the right half of the icon. For example, a 32-pixel icon and 40-pixel
        // text give a width of 56, with the text starting at x = 16.
        int extraWidth  = oldIconWidth / 2 + textWidth;
        int extraHeight = Math.max(oldIconHeight,
                                   oldIconHeight / 8 + fm.getAscent() + fm.getDescent());

        fallbackImage = new BufferedImage(extraWidth, extraHeight, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = (Graphics2D)fallbackImage.getGraphics();

        // The icon is anchored to the bottom edge. The text baseline sits one eighth of the icon
        // height plus the descent above that edge.
        g.drawImage(oldIcon, 0, extraHeight - oldIconHeight, null);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                           RenderingHints.VALUE_ANTIALIAS_ON);
        g.setFont(font);
        g.setColor(Color.blue);

        g.drawString(str, extraWidth - textWidth,
                     extraHeight - oldIconHeight / 8 -
                     fm.getDescent());
        g.dispose();
    }

    private static final String guessExtensionFromNamespace(Element elem)
    {
        Namespace ns = elem.getNamespace();

        String ext;

        // Namespaces are compared by identity.
        if (ns == Namespace.SVG)
            ext = "svg";
        else if (ns == Namespace.MATHML)
            ext = "mathml";
        else
            ext = null;

        return ext;
    }

    private void unsetDynamicFallbackImage()
    {
        // Only the generated fallback is cleared on success, so an old error image does not
        // outlive a successful render.
        if ((flags & FLAG_FALLBACK_IMAGE) != 0)
            return;

        // No user-specified fallback image: discard the dynamic one.
        fallbackImage = null;
    }

    /**
     * This returns either the user-supplied or the generated fallback, unlike getFallbackImage.
     */
    protected Image fallbackImage()
    {
        return fallbackImage;
    }
}
