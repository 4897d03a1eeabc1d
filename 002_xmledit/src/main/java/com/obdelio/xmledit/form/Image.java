package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.net.URL;

/**
 * Implementation of <code>builtin:image</code> function.
 *
 * <code>builtin:image( &lt;uri&gt; [, &lt;width&gt; [, &lt;height&gt; [,
 * &lt;smooth&gt; [, &lt;fallback-image&gt; ] ] ] ])</code>
 *
 * <p>Display the image pointed to by the URI given in the first argument.
 * When this argument is an attribute reference, the image is specified by the
 * value of this attribute.
 *
 * <p>The <code>&lt;width&gt;</code> and <code>&lt;height&gt;</code> arguments
 * specify the desired size of the rendered image, converted to a number of
 * pixels. A negative number of pixels specifies a maximum size. A number of
 * pixels equal to 0 is ignored.
 *
 * <p>When the value of <code>&lt;smooth&gt;</code> is <code>smooth</code>,
 * the image is rendered smoothed.
 *
 * <p>The <code>&lt;fallback-image&gt;</code> is a fallback image to be
 * rendered when the image cannot be rendered.
 */
public class Image implements com.obdelio.xmledit.styledview.GadgetFactory
{
    public Image()
    {
    }

    public com.obdelio.xmledit.gadget.Gadget createGadget(
        com.obdelio.xmledit.styledview.StyledElementView view,
        int viewRole,
        com.obdelio.xmledit.styledgadget.Style style,
        StyleValue[] args,
        com.obdelio.xmledit.styledview.StyledViewFactory viewFactory)
    {
        // Overridable so that a subclass can supply its own viewport type; the returned object is
        // the gadget.
        ImageViewportVP viewport = createImageViewport(
            style, view, viewRole);

        // Always anyURI, because builtin:image has no data-type argument. With no usable URL, the
        // element's attribute or text is read as a URI at render time.
        viewport.setDataType(1); // anyURI
        Element elem = view.getElement();

        // Cases fall through: each optional argument is processed, then
        // the ones before it.
        switch (args.length) {
        // The cases fall through, so a call with k arguments handles args[k-1] down to args[0]. A
        // fallback that converts to null leaves the generated fallback in use.
        case 5:
            {
                java.awt.Image img =
                    FormUtil.styleValueToImage(args[4], elem, style);
                if (img != null)
                    viewport.setFallbackImage(img);
            }

        case 4:
            if ("smooth".equals(args[3].stringValue(elem))) {
                viewport.setSmooth(true);
            }

        case 3:
            {
                // For example, -100 becomes a maximum of 100 pixels with size type 3, the type
                // styleValueToSize gives a "max" size. A result of 0 sets nothing.
                int h = FormUtil.styleValueToPixels(
                    args[2], elem, viewFactory, style, 0);

                // Negative: maximum height.
                if (h < 0)
                    viewport.setContentHeight(-h, 3);
                else if (h > 0)
                    viewport.setContentHeight(h, 0);
            }

        case 2:
            {
                int w = FormUtil.styleValueToPixels(
                    args[1], elem, viewFactory, style, 0);

                // Negative: maximum width.
                if (w < 0)
                    viewport.setContentWidth(-w, 3);
                else if (w > 0)
                    viewport.setContentWidth(w, 0);
            }

        case 1:
            {
                StyleValue imageRef = args[0];

                // The attribute is read again on every render, so edits to it show up. A literal
                // URI is resolved only once, here.
                if (imageRef.type == StyleValue.TYPE_ATTRIBUTE) {
                    viewport.setEditedAttribute(imageRef.name);
                } else {
                        URL url = FormUtil.styleValueToURL(imageRef, elem);
                        if (url != null)
                            viewport.setSourceURL(url);
                }
            }
        }

        return viewport;
    }

    /**
     * Creates and returns an image viewport view part that uses the given
     * element view, style and parent role.
     */
    protected ImageViewportVP createImageViewport(com.obdelio.xmledit.styledgadget.Style style,
        com.obdelio.xmledit.styledview.StyledElementView view, int role)
    {
        return new ImageViewportVP(style, view, role);
    }
}
