/*
 * Builds an image viewport view part from key/value argument pairs of a stylesheet function.
 * createGadget reads the keys twice. The first pass checks that every key is an identifier and
 * notes whether any key is outside the supported set; if one is, FormUtil.valueListToStyle derives
 * a shared style from the pairs before the viewport is built. The second pass hands each
 * recognized value to the matching ImageViewportVP setter, so a later valid value for a repeated
 * key overrides an earlier one. Sizes go through styleValueToSize, which fills one reused SizeInfo
 * with a pixel count, percentage, scale-to-fit or maximum. When an attribute was named, a
 * dependency on it is registered with the view factory once all pairs are done.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.edit.SimpleExprContext;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.ExprParser;
import com.obdelio.xmledit.xpath.ParseException;

import java.awt.Image;
import java.net.URL;

/**
 * Implementation of <code>builtin:image-viewport()</code> function.
 *
 * <code>builtin:image-viewport(
 * [attribute, &lt;attribute-name&gt;]
 * [source, &lt;uri&gt;]
 * [descendant, &lt;xpath-expression&gt;]
 * [data-type, anyURI | hexBinary | base64Binary | xml]
 * [gzip, &lt;boolean&gt;]
 * [viewport-width,  &lt;size&gt;]
 * [viewport-height, &lt;size&gt;]
 * [content-width,   &lt;size&gt;]
 * [content-height,  &lt;size&gt;]
 * [preserve-aspect-ratio, &lt;boolean&gt;]
 * [smooth, &lt;boolean&gt;]
 * [horizontal-align, left | center | right]
 * [vertical-align, top | middle | bottom]
 * [fallback-image,  &lt;image&gt;]
 * )</code>
 *
 * <p>See {@link #createGadget createGadget} method for details.
 */
public class ImageViewport implements com.obdelio.xmledit.styledview.GadgetFactory
{
    public ImageViewport()
    {
    }

/**
 * Creates and returns an image viewport view part based on the given
 * arguments, which are key/value pairs.
 *
 * <p>Pairs whose key is not one of the keys supported by
 * <code>builtin:image-viewport()</code> are used to compute the style of
 * the returned view part.
 *
 * <p>A size may be a length, a number of pixels, a percentage,
 * <code>scale-to-fit</code> or a number followed by <code>max</code>.
 * The viewport width and height only accept lengths and percentages.
 *
 * <p>Returns null if a key is not a string.
 */
    public com.obdelio.xmledit.gadget.Gadget createGadget(
        com.obdelio.xmledit.styledview.StyledElementView view,
        int viewRole,
        com.obdelio.xmledit.styledgadget.Style style,
        StyleValue[] args,
        com.obdelio.xmledit.styledview.StyledViewFactory viewFactory)
    {
        // With seven arguments n is 6, so the unpaired seventh argument is never read and args[i +
        // 1] below always stays in bounds.
        int n = args.length / 2 * 2; // == args.length rounded down to an even value.
        // Becomes true when at least one key is outside the supported set; only then is a separate
        // style computed from the pairs.
        boolean useView = false;

        // This first pass must run before the viewport exists, because the style given to the
        // constructor depends on whether any key is unrecognized. Any key that is not an identifier
        // makes the whole call return null before anything is created.
        for (int i = 0; i < n; i += 2) {
            StyleValue arg = args[i];
            if (arg.type != StyleValue.TYPE_IDENTIFIER)
                return null;

            String key = arg.string;

            if ("attribute".equals(key) ||
                "source".equals(key)    ||
                "descendant".equals(key)||
                "data-type".equals(key) ||
                "gzip".equals(key)      ||
                "viewport-width".equals(key)  ||
                "viewport-height".equals(key) ||
                "content-width".equals(key)  ||
                "content-height".equals(key) ||
                "preserve-aspect-ratio".equals(key) ||
                "smooth".equals(key)         ||
                "horizontal-align".equals(key) ||
                "vertical-align".equals(key) ||
                "fallback-image".equals(key)) {
                // Do nothing.
            } else {
                // An unrecognized key is not an error: the whole argument array is later passed to
                // FormUtil.valueListToStyle, which builds the style from those pairs.
                useView = true;
            }
        }

        Element elem = view.getElement();

        if (useView) {
            Style viewStyle = FormUtil.valueListToStyle(
                viewFactory, args, style, elem);

            // If no style can be derived, the caller's style is kept; otherwise the factory's
            // shared instance replaces it, and that replaced style also feeds the size and image
            // conversions below.
            if (viewStyle != null)
                style = viewFactory.shareStyle(viewStyle);
        }

        // Construction goes through the overridable hook so that a subclass can supply its own
        // ImageViewportVP subtype.
        ImageViewportVP viewport = createImageViewport(
            style, view, viewRole);

        // Holds the last attribute name parsed, which is used after the loop to register the
        // dependency; the viewport itself only receives non-null names.
        Name attr = null;
        // One SizeInfo is reused for all four size keys; styleValueToSize overwrites both of its
        // fields on every call, so no value carries over from one key to the next.
        SizeInfo sizeInfo = new SizeInfo();

        for (int i = 0; i < n; i += 2) {
            StyleValue arg = args[i];
            if (arg.type != StyleValue.TYPE_IDENTIFIER)
                return null;

            String key = arg.string;

            arg = args[i + 1];

            if ("attribute".equals(key)) {
                attr = arg.nameValue(elem, viewFactory.getStyleSheet());

                if (attr != null)
                    viewport.setEditedAttribute(attr);

            } else if ("source".equals(key)) {
                // A value that cannot be turned into a URL is ignored, leaving any source URL set
                // by an earlier pair in place.
                URL url = FormUtil.styleValueToURL(arg, elem);

                if (url != null)
                    viewport.setSourceURL(url);

            } else if ("descendant".equals(key)) {
                Element child = null;

                // The value is an XPath expression evaluated with this element as context, and the
                // first resulting node is the candidate.
                String path = arg.stringValue(elem);
                if (path != null) {
                    // Parse and evaluation errors are swallowed, so a bad expression simply leaves
                    // no source element.
                    try {
                        XNode descendant =
                            evalAsNode(path, viewFactory.getStyleSheet(), elem);

                        // Only an element qualifies; any other kind of node in the result is
                        // dropped.
                        if (descendant != null &&
                               (descendant instanceof Element)) {
                            child = (Element) descendant;
                        }

                    } catch (Exception e) {
                        // Do nothing.
                    }
                }

                // setSourceElement throws IllegalArgumentException unless the node is a proper
                // descendant of this element, so the same test is made here and the call is
                // skipped; for example the expression '.' yields the element itself and is
                // ignored.
                if (child == null ||
                    !child.isDescendantOf(elem) || child == elem) {
                    // Do nothing.
                } else {
                    viewport.setSourceElement(child);
                }

            } else if ("data-type".equals(key)) {
                String typeName = arg.stringValue(elem);

                if (typeName != null) {
                    int dataType;
                    // Names match ignoring case, so 'BASE64BINARY' gives 3; codes 1 to 4 are the
                    // ones ImageViewportVP.dataType() accepts without further resolution.
                    if ("anyURI".equalsIgnoreCase(typeName)) {
                        dataType = 1;
                    } else if ("hexBinary".equalsIgnoreCase(typeName)) {
                        dataType = 2;
                    } else if ("base64Binary".equalsIgnoreCase(typeName)) {
                        dataType = 3;
                    } else if ("xml".equalsIgnoreCase(typeName)) {
                        dataType = 4;
                    } else {
                        dataType = 0; // Unknown.
                    }

                    // An unknown name leaves the viewport's current data type unchanged; it starts
                    // at 0, and the viewport resolves it when it renders.
                    if (dataType != 0) {
                        viewport.setDataType(dataType);
                    }
                }

            } else if ("gzip".equals(key)) {
                boolean val = arg.booleanValue(elem, false);
                viewport.setGzip(val);

            } else if ("viewport-width".equals(key)) {
                // After a successful conversion sizeType is 0 (pixels), 1 (percentage), 2
                // (scale-to-fit) or 3 (maximum); the viewport dimensions keep only the first two,
                // so '200max' or 'scale-to-fit' is dropped here.
                if (styleValueToSize(arg, elem, viewFactory, style, sizeInfo)) {
                    // Pixels or percentage only.
                    if (sizeInfo.sizeType <= 1) {
                        viewport.setViewportWidth(sizeInfo.size, sizeInfo.sizeType);
                    }
                }

            } else if ("viewport-height".equals(key)) {
                if (styleValueToSize(arg, elem, viewFactory, style, sizeInfo)) {
                    // Pixels or percentage only.
                    if (sizeInfo.sizeType <= 1) {
                        viewport.setViewportHeight(sizeInfo.size, sizeInfo.sizeType);
                    }
                }

            } else if ("content-width".equals(key)) {
                if (styleValueToSize(arg, elem, viewFactory, style, sizeInfo)) {
                    // Content sizes accept all four kinds; for example '50%' passes size 50 with
                    // type 1, and '300max' passes 300 with type 3.
                    viewport.setContentWidth(sizeInfo.size, sizeInfo.sizeType);
                }

            } else if ("content-height".equals(key)) {
                if (styleValueToSize(arg, elem, viewFactory, style, sizeInfo)) {
                    viewport.setContentHeight(sizeInfo.size, sizeInfo.sizeType);
                }

            } else if ("preserve-aspect-ratio".equals(key)) {
                boolean val = arg.booleanValue(elem, false);
                viewport.setPreserveAspectRatio(val);

            } else if ("smooth".equals(key)) {
                boolean val = arg.booleanValue(elem, false);
                viewport.setSmooth(val);

            } else if ("horizontal-align".equals(key)) {
                String align = arg.stringValue(elem);
                int ha;

                // The codes 1, 2 and 4 go to setHAlign as they are; any other word, or a null
                // string, gives 0 and leaves the alignment untouched.
                if ("left".equals(align))
                    ha = 1;
                else if ("right".equals(align))
                    ha = 4;
                else if ("center".equals(align))
                    ha = 2;
                else
                    ha = 0; // None.

                if (ha != 0) {
                    viewport.setHAlign(ha);
                }

            } else if ("vertical-align".equals(key)) {
                String align = arg.stringValue(elem);
                int va;

                // Vertical codes are 64, 32 and 16 for top, middle and bottom; anything else
                // leaves the alignment as it was.
                if ("top".equals(align))
                    va = 64;
                else if ("bottom".equals(align))
                    va = 16;
                else if ("middle".equals(align))
                    va = 32;
                else
                    va = 0; // None.

                if (va != 0) {
                    viewport.setVAlign(va);
                }

            } else if ("fallback-image".equals(key)) {
                // The image is resolved with the possibly replaced style; a null result keeps any
                // fallback image set by an earlier pair.
                Image fallback = FormUtil.styleValueToImage(arg, elem, style);

                if (fallback != null)
                    viewport.setFallbackImage(fallback);
            }
        }

        // Registered once, after all pairs, linking this element's namespace and local name to the
        // attribute's namespace and local part.
        if (attr != null) {
            viewFactory.addDependency(elem.getNamespace(),
                                      elem.getLocalName(),
                                      attr.getNamespace(),
                                      attr.getLocalPart());
        }

        return viewport;
    }

    // XPath.................................................................

    private static final XNode evalAsNode(String xpath, PrefixToNamespace ptn,
                                          XNode context)
                   throws ParseException, EvalException
    {
        // Parses the expression as a node-set with prefixes resolved through ptn, evaluates it
        // against context and returns the first node the result yields; parse and evaluation
        // errors propagate as checked exceptions.
        return ExprParser.parseNodeSetExpr(xpath, ptn, true)
            .eval(context, new SimpleExprContext()).next();
    }

    // ......................................................................

    protected static final class SizeInfo
    {
        /**
         * Pixel count when sizeType is 0, the percentage for 1, the raw number before 'max' for 3,
         * and 0 for scale-to-fit (2) or failure (-1).
         */
        public double size;
        public int sizeType;

        public SizeInfo()
        {
        }
    }

    /**
     * Converts a style value to a size and stores it in sizeInfo. It returns false, with size 0
     * and type -1, when the value is not a positive size. Values whose type already carries a unit
     * use it directly; other values are read as trimmed text and parsed by suffix.
     */
    protected static final boolean styleValueToSize(StyleValue value,
                                                    Element elem,
                                                    com.obdelio.xmledit.styledview.StyledViewFactory viewFactory,
                                                    com.obdelio.xmledit.styledgadget.Style style,
                                                    SizeInfo sizeInfo)
    {
        double size = 0.0;
        // -1 marks a value that could not be understood; the branches below replace it with a unit
        // code from the same set the suffix table further down uses.
        int unit = -1;

        switch (value.type) {
        // A bare number is taken as pixels, so 120 becomes 120 px.
        case 0:
            {
                unit = 5; // px
                size = value.number;
                break;
            }

        case 1:
        case 2:
            {
                // Only the exact string 'scale-to-fit' is accepted here; any other string of these
                // types leaves unit at -1, and the call returns false.
                if ("scale-to-fit".equals(value.string)) {
                    unit = 2; // scale-to-fit
                    // The dummy 1.0 only lets the value pass the size > 0 test at the end; the
                    // stored size for scale-to-fit is 0.
                    size = 1.0; // Dummy.
                }
                break;
            }

        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 20:
            {
                // For these types the type code doubles as the unit code, matching the suffix
                // table below: 5 px through 12 ex, and 20 for a percentage.
                unit = value.type;
                size = value.number;
                break;
            }

        case 21:
            {
                // A number carried with the string 'max' means a maximum size; any other unit
                // string for this type leaves unit at -1.
                if ("max".equals(value.string)) {
                    unit = value.type;
                    size = value.number;
                }
                break;
            }

        default:
            {
                String str = value.stringValue(elem);
                if (str == null)
                    break;

                // Trimmed so that ' 2cm ' still matches a suffix and ' scale-to-fit ' is still
                // recognized.
                str = str.trim();

                if ("scale-to-fit".equals(str)) {
                    unit = 2; // scale-to-fit
                    size = 1.0; // Dummy.
                    break;
                }

                int len = 0;

                // Suffixes are tried in this order and only the one matched is removed; a string
                // with no known suffix is parsed whole as pixels, so '150' gives 150 px.
                if (str.endsWith("px")) {
                    unit = 5;
                    len = 2;
                } else if (str.endsWith("in")) {
                    unit = 6;
                    len = 2;
                } else if (str.endsWith("cm")) {
                    unit = 7;
                    len = 2;
                } else if (str.endsWith("mm")) {
                    unit = 8;
                    len = 2;
                } else if (str.endsWith("pt")) {
                    unit = 9;
                    len = 2;
                } else if (str.endsWith("pc")) {
                    unit = 10;
                    len = 2;
                } else if (str.endsWith("em")) {
                    unit = 11;
                    len = 2;
                } else if (str.endsWith("ex")) {
                    unit = 12;
                    len = 2;
                } else if (str.endsWith("%")) {
                    unit = 20;
                    len = 1;
                } else if (str.endsWith("max")) {
                    unit = 21;
                    len = 3;
                } else {
                    unit = 5; // Assume px.
                }

                if (len > 0) {
                    str = str.substring(0, str.length() - len);
                }

                // A failing parse, for example 'tenpx' leaving 'ten', resets unit to -1 so that
                // the method returns false.
                try {
                    size = Double.parseDouble(str);
                } catch (NumberFormatException e) {
                    unit = -1;
                }

                break;
            }
        }

        // Zero and negative sizes are rejected too, so '0px' or '-3cm' both return false.
        if (unit == -1 || size <= 0.0) {
            sizeInfo.size = 0;
            sizeInfo.sizeType = -1;
            return false;
        } else {
            switch (unit) {
            case 20:
                // Percentage.
                sizeInfo.size = size;
                sizeInfo.sizeType = 1;
                break;

            case 2:
                // "scale-to-fit"
                sizeInfo.size = 0;
                sizeInfo.sizeType = 2;
                break;

            case 21:
                // Maximum.
                sizeInfo.size = size;
                sizeInfo.sizeType = 3;
                break;

            // Absolute and font-relative units are converted to pixels by FormUtil.lengthToPixels
            // using the view factory and style; for example '2in' passes unit 6 and size 2.
            default:
                sizeInfo.size = FormUtil.lengthToPixels(
                    unit, size, viewFactory, style);
                sizeInfo.sizeType = 0;
                break;
            }

            return true;
        }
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
