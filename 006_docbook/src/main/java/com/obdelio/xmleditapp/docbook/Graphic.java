/*
 * Builds the image viewport gadget that a styled view shows for a DocBook graphic-like element.
 * createGadget screens the style values and then gets a viewport from createImageViewport, which
 * looks up the dndview class once by reflection, caches its constructor in static fields and
 * otherwise builds the form-package class. The viewport is pointed either at an inline SVG or
 * MathML child found by findSourceElement or at the fileref attribute. Size, scale and alignment
 * attributes are then turned into viewport settings, with parseSize converting lengths.
 * Dependencies on those attributes are registered so the view is rebuilt when any of them changes.
 */
package com.obdelio.xmleditapp.docbook;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.form.FormUtil;
import com.obdelio.xmledit.form.ImageViewport;
import com.obdelio.xmledit.form.ImageViewportVP;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;

import java.lang.reflect.Constructor;

/**
 * Image viewport for DocBook <code>graphic</code>-like elements. The image
 * is either referenced by the <code>fileref</code> attribute or given by an
 * inline SVG or MathML child element. Attributes <code>width</code>,
 * <code>depth</code>, <code>contentwidth</code>, <code>contentdepth</code>,
 * <code>scale</code>, <code>scalefit</code>, <code>align</code> and
 * <code>valign</code> are taken into account. The style value
 * <code>smooth</code> turns on smooth rendering.
 *
 * <p>{@link com.obdelio.xmleditapp.dndview.ImageViewportVP} is used, when
 * available, as the implementation class of our <code>Gadget</code>.
 */
public class Graphic extends ImageViewport
{
    /**
     * Style values come in pairs, and only the even entries are checked here. Any even entry that
     * is not an identifier makes this return null, so no gadget is built. The keyword "smooth" is
     * handled directly. Any other keyword sends the whole list through FormUtil.valueListToStyle,
     * which derives the style the viewport is built with.
     */
    public Gadget createGadget(
        StyledElementView view, int ruleIndex,
        Style style, StyleValue[] values,
        StyledViewFactory factory)
    {
        int smooth = 0; // 1 (smooth=true), 0 (smooth=false).
        boolean needStyle = false;

        // Rounds down to an even count so a trailing unpaired value is skipped: with 5 values, n
        // is 4 and only indices 0 and 2 are checked.
        int n = (values.length / 2) * 2;

        for(int i = 0; i < n; i += 2) {
            StyleValue siv = values[i];
            if(siv.type != StyleValue.TYPE_IDENTIFIER) {
                return null;
            }

            if("smooth".equals(siv.string)) {
                smooth = 1;
            } else {
                needStyle = true;
            }
        }

        Element gimage = view.getElement();

        // The derived style replaces the rule's style only when valueListToStyle returns non-null.
        if(needStyle) {
            Style s =
                FormUtil.valueListToStyle(factory, values, style, gimage);
            if(s != null) {
                style = factory.shareStyle(s);
            }
        }

        ImageViewportVP ivp = createImageViewport(style, view, ruleIndex);

        Element sourceElement = null;

        Namespace ns = gimage.getNamespace();

        // If the fileref attribute is not present then find a child which is
        // an inline SVG or MathML graphic and use it as sourceElement.
        if(ns == Namespace.DOCBOOK) {
            if(!gimage.hasAttribute(FILEREF_ATTR)) {
                sourceElement = findSourceElement(gimage);                
            }
        }

        // When no inline child is used, the viewport edits fileref even if the attribute is
        // absent. This includes every element outside the DocBook namespace.
        if(sourceElement != null) {
            ivp.setSourceElement(sourceElement);
            ivp.setDataType(4);
        } else {
            ivp.setEditedAttribute(FILEREF_ATTR);
            ivp.setDataType(1);
        }

        if(smooth != 0) {
            ivp.setSmooth(true);
        }

        // Width and depth are read up front because they set the viewport size whatever branch
        // runs, and their presence also sets the default for scalefit.
        String contentWidth = gimage.getAttribute(CONTENTWIDTH_ATTR);
        String contentDepth = gimage.getAttribute(CONTENTDEPTH_ATTR);
        String width = gimage.getAttribute(WIDTH_ATTR);
        String depth = gimage.getAttribute(DEPTH_ATTR);
        // The same SizeInfo is refilled by each parseSize call, so it is read right after the call
        // that filled it.
        ImageViewport.SizeInfo si = new ImageViewport.SizeInfo();

        // Precedence: contentwidth or contentdepth beats scale, and scale beats scalefit, so only
        // one of these sets the content size.
        if(contentWidth != null || contentDepth != null) {
            if(contentWidth != null) {
                if(parseSize(contentWidth, factory, style, si)) {
                    ivp.setContentWidth(si.size, si.sizeType);
                }
            }

            if(contentDepth != null) {
                if(parseSize(contentDepth, factory, style, si)) {
                    ivp.setContentHeight(si.size, si.sizeType);
                }
            }
        } else {
            String scale = gimage.getAttribute(SCALE_ATTR);

            // " 50% " becomes "50" and then 50.0, which is applied as a percentage to both
            // dimensions. A bare "50" is a percentage too. A non-numeric, zero or negative scale
            // leaves the content size unset.
            if(scale != null) {
                double d = -1;

                scale = scale.trim();
                if(scale.endsWith("%")) {
                    scale = scale.substring(0, scale.length() - 1);
                }

                try {
                    d = Double.parseDouble(scale);
                } catch(NumberFormatException e) {
                }

                if(d > 0) {
                    // Percentage.
                    ivp.setContentWidth(d, 1);
                    ivp.setContentHeight(d, 1);
                }
            } else {
                boolean scalefit = false;
                String x = gimage.getAttribute(SCALEFIT_ATTR);

                if(x != null) {
                    // Only "1" after trimming turns fitting on, so an explicit scalefit of any
                    // other value keeps it off even when width or depth is given.
                    scalefit = "1".equals(x.trim());
                } else {
                    // Turns on "content fit to viewport" when viewport's size
                    // is specified by "width" or "depth".
                    if(width != null || depth != null) {
                        scalefit = true;
                    }
                }
    
                if(scalefit) {
                    // Fit to viewport.
                    ivp.setContentWidth(0, 2);
                    ivp.setContentHeight(0, 2);
                }
            }
        }

        // An unparsable or non-positive width or depth leaves that viewport dimension unset.
        if(width != null && parseSize(width, factory, style, si)) {
            ivp.setViewportWidth(si.size, si.sizeType);
        }

        if(depth != null && parseSize(depth, factory, style, si)) {
            ivp.setViewportHeight(si.size, si.sizeType);
        }

        String align = gimage.getAttribute(ALIGN_ATTR);
        // Align and valign are trimmed and matched case-sensitively; an unknown value leaves the
        // alignment unchanged.
        if(align != null) {
            align = align.trim();
            if("left".equals(align)) {
                ivp.setHAlign(1);
            } else if("center".equals(align)) {
                ivp.setHAlign(2);
            } else if("right".equals(align)) {
                ivp.setHAlign(4);
            }
        }

        String valign = gimage.getAttribute(VALIGN_ATTR);
        if(valign != null) {
            valign = valign.trim();
            if("top".equals(valign)) {
                ivp.setVAlign(64);
            } else if("middle".equals(valign)) {
                ivp.setVAlign(32);
            } else if("bottom".equals(valign)) {
                ivp.setVAlign(16);
            }
        }

        // The dependency on fileref serves as the marker for the whole set. The nine attribute
        // dependencies are added only while that marker is missing for this element name.
        Name first = ATTR_NAMES[0];
        if(!factory.hasDependency(gimage.getName(), first)) {
            String name = gimage.getLocalName();

            for(int i = 0; i < ATTR_NAMES.length; ++i) {
                Name attrName = ATTR_NAMES[i];

                factory.addDependency(ns, name,
                    attrName.getNamespace(), attrName.getLocalPart());
            }

            if(ns == Namespace.DOCBOOK) {
                // Reevaluate the current template if an "imagedata" child
                // changes.
                factory.addDependencyOnChildren(Namespace.DOCBOOK, "imagedata");
            }
        }

        return ivp;
    }

    /**
     * Find inside a graphic element the first child which is an inline svg
     * or mathml element.
     */
    protected static final Element findSourceElement(Element gimage)
    {
        // Only direct children are examined, in document order, and non-element nodes are skipped.
        // Null means no child is in the SVG or MathML namespace; nested graphics are not searched.
        for(Node child = gimage.getFirstChild(); child != null;
            child = child.getNextSibling()) {
            if(child instanceof Element) {
                Element e = (Element) child;

                Namespace ns = e.getNamespace();
                if(ns == Namespace.SVG || ns == Namespace.MATHML) {
                    return e;
                }
            }
        }

        return null;
    }

    /**
     * Strips a trailing unit and parses the number. On success, si is filled with a pixel size
     * (sizeType 0) or a percentage (sizeType 1). For example, "2in" sends unit code 6 and 2.0 to
     * FormUtil.lengthToPixels, "30%" gives 30.0 as a percentage, and unitless "120" is converted
     * with the pixel code.
     */
    protected static final boolean parseSize(
        String s, StyledViewFactory factory, Style style, SizeInfo si)
    {
        s = s.trim();

        int type = -1;
        // len is how many trailing characters the unit takes up: 2 for the two-letter units, 1 for
        // "%" and 0 when there is no unit.
        int len = 2;

        // Unit codes as understood by FormUtil.lengthToPixels; 20 is percent.
        if(s.endsWith("px")) {
            type = 5;
        } else if(s.endsWith("in")) {
            type = 6;
        } else if(s.endsWith("cm")) {
            type = 7;
        } else if(s.endsWith("mm")) {
            type = 8;
        } else if(s.endsWith("pt")) {
            type = 9;
        } else if(s.endsWith("pc")) {
            type = 10;
        } else if(s.endsWith("em")) {
            type = 11;
        } else if(s.endsWith("%")) {
            type = 20;
            len = 1;
        } else {
            // No unit: pixels.
            type = 5;
            len = 0;
        }

        if(len > 0) {
            s = s.substring(0, s.length() - len);
        }

        double size = -1;

        // An unknown unit falls into the unitless branch, so "2ex" fails to parse here and is
        // rejected, just like "abc".
        try {
            size = Double.parseDouble(s);
        } catch(NumberFormatException e) {
            type = -1;
        }

        // Non-positive sizes are rejected too, so "0px" fills si with size 0 and sizeType -1 and
        // returns false.
        if(type == -1 || size <= 0) {
            si.size = 0;
            si.sizeType = -1;
            return false;
        } else {
            if(type == 20) {
                si.size = size;
                si.sizeType = 1; // Percentage.
            } else {
                si.size = FormUtil.lengthToPixels(type, size, factory, style);
                si.sizeType = 0; // Pixels.
            }

            return true;
        }
    }

    /**
     * initConstructor is cleared before the lookup is tried, so the lookup runs only on the first
     * call. If the class or constructor is not found, constructor stays null and every call builds
     * the form-package ImageViewportVP directly.
     */
    protected ImageViewportVP createImageViewport(
        Style style, StyledElementView view, int ruleIndex)
    {
        if(initConstructor) {
            initConstructor = false;
            try {
                Class classUsed = Class.forName(
                    "com.obdelio.xmleditapp.dndview.ImageViewportVP");
                // The parameter types (Style, StyledElementView, int) match the direct constructor
                // call below. The two class fields are filled on first use and then reused.
                Class[] argumentTypes = new Class[] {
                    styleClass != null
                    ? styleClass
                    : (styleClass = loadClass("com.obdelio.xmledit.styledgadget.Style")),
                    styledElementViewClass != null
                    ? styledElementViewClass
                    : (styledElementViewClass = loadClass("com.obdelio.xmledit.styledview.StyledElementView")),
                    Integer.TYPE
                };
                constructor =
                    classUsed.getConstructor(argumentTypes);
            } catch(Exception e) {
            }
        }

        ImageViewportVP ivp = null;

        if(constructor != null) {
            try {
                Object [] args = new Object[] {
                    style,
                    view,
                    new Integer(ruleIndex)
                };
                // A construction failure, or a ClassCastException when the loaded class is not an
                // ImageViewportVP, leaves ivp null, and the fallback below builds the viewport
                // instead.
                ivp = (ImageViewportVP) constructor.newInstance(args);
            } catch(Exception e) {
                // Silently ignored.
            }
        }

        if(ivp == null) {
            ivp = new ImageViewportVP(style, view, ruleIndex);
        }

        return ivp;
    }

    private static boolean initConstructor = true;
    private static Constructor constructor = null;

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError. That is an Error, so the
     * catch(Exception) around the lookup does not catch it and it propagates out of
     * createImageViewport.
     */
    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class styleClass;
    static Class styledElementViewClass;

    private static final Name FILEREF_ATTR =
        Name.get(Namespace.NONE, "fileref");
    private static final Name WIDTH_ATTR =
        Name.get(Namespace.NONE, "width");
    private static final Name DEPTH_ATTR =
        Name.get(Namespace.NONE, "depth");
    private static final Name CONTENTWIDTH_ATTR =
        Name.get(Namespace.NONE, "contentwidth");
    private static final Name CONTENTDEPTH_ATTR =
        Name.get(Namespace.NONE, "contentdepth");
    private static final Name SCALE_ATTR =
        Name.get(Namespace.NONE, "scale");
    private static final Name SCALEFIT_ATTR =
        Name.get(Namespace.NONE, "scalefit");
    private static final Name ALIGN_ATTR =
        Name.get(Namespace.NONE, "align");
    private static final Name VALIGN_ATTR =
        Name.get(Namespace.NONE, "valign");

    /**
     * Every attribute the gadget reads. The first entry also serves as the registration marker in
     * createGadget.
     */
    private static final Name[] ATTR_NAMES = new Name[] {
        FILEREF_ATTR,
        WIDTH_ATTR,
        DEPTH_ATTR,
        CONTENTWIDTH_ATTR,
        CONTENTDEPTH_ATTR,
        SCALE_ATTR,
        SCALEFIT_ATTR,
        ALIGN_ATTR,
        VALIGN_ATTR,
        };
}
