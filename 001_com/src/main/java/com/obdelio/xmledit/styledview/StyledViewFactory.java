/*
 * Builds the views of a document from a style sheet, one element at a time, and falls back to the
 * plain default factory when no sheet is set or the parent is a tree view. For each element, the
 * sheet fills three style specs (the element, then its before and after pseudo-elements), and
 * specToStyle turns each one into a Style by inheriting from the parent view's Style and also
 * fills the view parameters. Equal Styles are merged through sharedStyles, which setStyleSheet
 * empties. The computed display chooses the view class, and the content property of the element
 * and of each pseudo-element becomes view parts before initView receives everything. Counters go
 * through a CounterManager, which is told of each new document.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.DefaultViewFactory;
import com.obdelio.xmledit.DocumentView;
import com.obdelio.xmledit.ElementView;
import com.obdelio.xmledit.TextView;
import com.obdelio.xmledit.TreeView;
import com.obdelio.xmledit.ViewFactory;
import com.obdelio.xmledit.guiutil.ImageResource;
import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.TextModel;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

/**
 * A ViewFactory which computes the Style and the ViewParameters of each
 * element from a {@link StyleSheet} and creates the styled view matching
 * its <code>display</code>. Without a style sheet, it behaves like a
 * {@link DefaultViewFactory}. Lengths are converted at 72 dpi, the
 * resolution at which font sizes are drawn.
 */
public class StyledViewFactory extends ViewFactory
{
    /**
     * The font families which may be used as serif, sans-serif or
     * monospace family (includes Serif, SansSerif and Monospaced).
     */
    public static final String[] FONT_FAMILIES =
        GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

    /**
     * Used for every element and text when no sheet is set or the parent is a TreeView, and always
     * for the tree view settings.
     */
    private DefaultViewFactory defaultFactory;
    private CounterManager counterManager = new CounterManager();
    /**
     * Key and value are the same Style object, so a lookup with any equal Style returns the first
     * instance stored; equality is whatever Style's equals and hashCode define.
     */
    private HashMap sharedStyles = new HashMap();
    private StyleSheet styleSheet = null;
    /**
     * Copied as the parent of the root element; its font size is also the base of the absolute
     * font-size keywords in specToStyle.
     */
    private Style defaultStyle = new Style();
    /**
     * These start as the Java logical families; the setters replace them only with names found in
     * FONT_FAMILIES.
     */
    private String serifFamily = "Serif";
    private String sansSerifFamily = "SansSerif";
    private String monospaceFamily = "Monospaced";

    public StyledViewFactory(DocumentView docView)
    {
        super(docView);
        defaultFactory = new DefaultViewFactory(docView);

        // The root keeps these values, because specToStyle resets the non-inherited properties
        // only for elements that have a parent.
        defaultStyle.paddingTop = defaultStyle.paddingRight =
            defaultStyle.paddingBottom = defaultStyle.paddingLeft = 5;
        // This reads sansSerifFamily while it is still "SansSerif"; calling setSansSerifFontFamily
        // later does not change this font.
        defaultStyle.font = new Font(sansSerifFamily, Font.PLAIN, 12);
        defaultStyle.backgroundColor = Color.white;
    }

    /**
     * Sets the style sheet (<code>null</code> for none) and rebuilds the
     * views of the current document, even when the sheet is unchanged.
     */
    public void setStyleSheet(StyleSheet styleSheet)
    {
        this.styleSheet = styleSheet;
        // Styles shared under the previous sheet are forgotten, so the map only collects the
        // styles of the views built from now on.
        sharedStyles.clear();

        // The document is held in a local so that the document view can be detached and then given
        // the same document again, which makes it build its views with the new sheet.
        DocumentModel document = doc;
        if (document != null) {
            docView.setDocument(null);
            docView.setDocument(document);
            docView.refresh();
        }
    }

    public StyleSheet getStyleSheet()
    {
        return styleSheet;
    }

    /**
     * Sets the style of the root element before its own properties are
     * applied. The views are not rebuilt.
     */
    public void setDefaultStyle(Style defaultStyle)
    {
        this.defaultStyle = defaultStyle;
    }

    public Style getDefaultStyle()
    {
        return defaultStyle;
    }

    /**
     * A family not listed in FONT_FAMILIES (or null) gives "Serif"; the
     * other two setters do the same with their own logical family.
     */
    public void setSerifFontFamily(String family)
    {
        // For example, an unknown name such as "Foo", or null (equals(null) is false), gives
        // "Serif".
        serifFamily = checkFamily(family, "Serif");
    }

    public void setSansSerifFontFamily(String family)
    {
        sansSerifFamily = checkFamily(family, "SansSerif");
    }

    public void setMonospaceFontFamily(String family)
    {
        monospaceFamily = checkFamily(family, "Monospaced");
    }

    /**
     * The comparison is an exact, case-sensitive match against the installed family names.
     */
    private static String checkFamily(String family, String fallback)
    {
        for (int i = 0; i < FONT_FAMILIES.length; ++i) {
            if (FONT_FAMILIES[i].equals(family)) {
                return family;
            }
        }
        return fallback;
    }

    /**
     * Returns the first Style equal to <code>style</code> seen since the
     * style sheet was last set. A shared Style must not be modified.
     */
    public Style shareStyle(Style style)
    {
        // For example, if two sibling paragraphs compute equal styles, the first one is stored and
        // the second call returns it, so both views hold one object. Changing a shared Style would
        // change every view holding it and would also change its hash key in the map.
        Style shared = (Style) sharedStyles.get(style);
        if (shared == null) {
            sharedStyles.put(style, style);
            shared = style;
        }
        return shared;
    }

    public TreeView.Settings getTreeViewSettings()
    {
        return defaultFactory.getTreeViewSettings();
    }

    // -----------------------------------------------------------------------
    // ViewFactory
    // -----------------------------------------------------------------------

    public void setDocument(DocumentModel doc)
    {
        super.setDocument(doc);
        // The counter manager must follow the document whose counters it numbers.
        counterManager.setDocument(doc);
    }

    /**
     * With a sheet, selectors and attr() may read any attribute, so every attribute change is
     * reported as affecting the element's view.
     */
    public boolean isElementViewAttributeDependant(ElementModel element,
                                                   String attributeName,
                                                   ElementView parentView)
    {
        // Selectors and attr() may read any attribute.
        return (styleSheet == null || parentView instanceof TreeView) ?
            defaultFactory.isElementViewAttributeDependant(element, attributeName, parentView) :
            true;
    }

    public TextView createTextView(TextModel text, ElementView parentView)
    {
        if (styleSheet == null || parentView instanceof TreeView) {
            return defaultFactory.createTextView(text, parentView);
        }
        // A text needs a styled parent to take its style from; there is none under a null parent
        // or a custom view.
        if (parentView == null || ((StyledElementView) parentView).isCustomView()) {
            return null;
        }

        Style style = ((StyledElementView) parentView).getStyle();

        // Outside an inline group, text keeps the baseline.
        if (style.verticalAlign != Style.VERTICAL_ALIGN_BASELINE &&
            !(parentView instanceof InlineGroupView)) {
            // The parent's Style may be shared, so a copy is changed and then shared again instead
            // of being changed in place.
            style = style.duplicate();
            style.verticalAlign = Style.VERTICAL_ALIGN_BASELINE;
            style = shareStyle(style);
        }

        return new ParagraphTextView(style, text);
    }

    public ElementView createElementView(ElementModel element, ElementView parentView)
    {
        if (styleSheet == null || parentView instanceof TreeView) {
            return defaultFactory.createElementView(element, parentView);
        }

        Style parentStyle = null;
        // Only the root has no parent element; it is the only case where parentStyle stays null,
        // which makes specToStyle start from defaultStyle.
        if (element.getParentElement() != null) {
            if (parentView == null || ((StyledElementView) parentView).isCustomView()) {
                return null;
            }
            parentStyle = ((StyledElementView) parentView).getStyle();
        }

        // Index 0 receives the element's own properties, and indexes 1 and 2 receive the
        // pseudo-elements; bit i of found tells whether spec i was filled.
        StyleSpec[] specs = { new StyleSpec(), new StyleSpec(), new StyleSpec() };
        int found = styleSheet.findStyleSpec(element, specs);

        ViewParameters param = new ViewParameters();
        Style style = shareStyle(specToStyle(specs[0], parentStyle, parentView, param));

        // For example, a root styled display: table-row becomes a table, display: inline becomes a
        // block, and display: none becomes a tree, so the root always gets a view.
        if (parentStyle == null) {
            // The root element is a block, a table or a tree.
            switch (param.display) {
            case StyleValue.NONE:
            case StyleValue.TABLE_COLUMN_GROUP:
            case StyleValue.TABLE_COLUMN:
            case StyleValue.TREE:
                param.display = StyleValue.TREE;
                break;
            case StyleValue.TABLE:
            case StyleValue.INLINE_TABLE:
            case StyleValue.TABLE_ROW_GROUP:
            case StyleValue.TABLE_HEADER_GROUP:
            case StyleValue.TABLE_FOOTER_GROUP:
            case StyleValue.TABLE_ROW:
                param.display = StyleValue.TABLE;
                break;
            default:
                param.display = StyleValue.BLOCK;
                break;
            }
        }

        StyledElementView view;
        switch (param.display) {
        case StyleValue.NONE:
            return null;
        case StyleValue.INLINE:
            view = new InlineGroupView(element, style);
            break;
        case StyleValue.TABLE:
        case StyleValue.INLINE_TABLE:
            view = new TableView(element, style);
            break;
        case StyleValue.TABLE_COLUMN_GROUP:
            view = new ColumnGroupView(element, style);
            break;
        case StyleValue.TABLE_COLUMN:
            view = new ColumnView(element, style);
            break;
        case StyleValue.TABLE_ROW_GROUP:
        case StyleValue.TABLE_HEADER_GROUP:
        case StyleValue.TABLE_FOOTER_GROUP:
            view = new RowGroupView(element, style);
            break;
        case StyleValue.TABLE_ROW:
            view = new RowView(element, style);
            break;
        case StyleValue.TABLE_CELL:
            view = new CellView(element, style);
            break;
        case StyleValue.TABLE_CAPTION:
            view = new CaptionView(element, style);
            break;
        case StyleValue.TREE:
            view = new StyledTreeView(element, style);
            break;
        default: // block, marker, inline-block
            view = new ParagraphView(element, style);
            break;
        }

        // These are indexed like specs; slot 0 stays unused.
        ViewParameters[] pseudoParam = new ViewParameters[3];
        Style[] pseudoStyle = new Style[3];

        // A tree view shows the element's structure, so it gets neither generated content nor
        // pseudo-elements.
        if (!(view instanceof TreeView)) {
            if (specs[0].content != null) {
                // Role 3 marks parts that replace the element's own content.
                param.content = contentToViewParts(specs[0].content, style, view, 3);
            }

            // 1 = :before (role 2), 2 = :after (role 4).
            for (int i = 1; i < 3; ++i) {
                // A pseudo-element inherits from the element's own Style and view. It is kept only
                // when its display is not none and its content yields at least one part; otherwise
                // initView gets null for it.
                if ((found & (1 << i)) != 0) {
                    ViewParameters p = new ViewParameters();
                    Style s = shareStyle(specToStyle(specs[i], style, view, p));

                    if (p.display != StyleValue.NONE &&
                        (p.content = contentToViewParts(specs[i].content, s, view, 2 * i)) != null) {
                        pseudoParam[i] = p;
                        pseudoStyle[i] = s;
                    }
                }
            }
        }

        // The factory is passed in so that the view can reach it, for example to build its
        // children.
        view.initView(param, pseudoParam[1], pseudoStyle[1],
                      pseudoParam[2], pseudoStyle[2], this);
        return view;
    }

    // -----------------------------------------------------------------------
    // Style computation
    // -----------------------------------------------------------------------

    /**
     * Returns a new Style: a copy of <code>parent</code> (of the default
     * style for the root) with the non-inherited properties reset, then
     * the properties of <code>spec</code> applied. Also fills
     * <code>param</code>.
     */
    private Style specToStyle(StyleSpec spec, Style parent, ElementView parentView,
                              ViewParameters param)
    {
        // The copy starts with every property of the parent, so anything the spec leaves out is
        // inherited unless the reset below clears it.
        Style p = (parent == null) ? defaultStyle : parent;
        Style s = p.duplicate();

        // Color is resolved before the reset, with the parent's color as the fallback.
        s.color = color(spec.color, p.color, s.color);
        if (parent != null) {
            // Borders take the color of the element.
            s.resetNonInherited();
        }

        // Font
        Font pf = p.font;
        // The family defaults to the parent font's name; only the three generic keywords change
        // it.
        String family = pf.getName();
        if (spec.fontFamily != null) {
            switch (spec.fontFamily.type) {
            case StyleValue.SERIF:
                family = serifFamily;
                break;
            case StyleValue.SANS_SERIF:
                family = sansSerifFamily;
                break;
            case StyleValue.MONOSPACE:
                family = monospaceFamily;
                break;
            }
        }
        // The style bits are edited one at a time: with a bold parent (Font.BOLD), font-style:
        // italic gives Font.BOLD | Font.ITALIC and keeps the bold.
        int fs = pf.getStyle();
        fs = pick(spec.fontStyle, fs, fs, StyleValue.NORMAL, fs & ~Font.ITALIC,
                  StyleValue.ITALIC, fs | Font.ITALIC, StyleValue.OBLIQUE, fs | Font.ITALIC);
        fs = pick(spec.fontWeight, fs, fs, StyleValue.NORMAL, fs & ~Font.BOLD,
                  StyleValue.BOLD, fs | Font.BOLD);

        int size = pf.getSize();
        StyleValue v = spec.fontSize;
        if (v != null) {
            // Absolute keywords are relative to the default font size.
            int d = defaultStyle.font.getSize();
            // With a 12 point default, small gives 10 and xx-large gives 24. Percentages and em
            // use the parent size: 150% of 14 gives 21, and 2em of 14 gives 28. A spec that is
            // neither a keyword nor a length keeps the parent size.
            size = pick(v, size, length(v, size, size, pf),
                        StyleValue.PERCENTAGE, (int) Math.rint(size * v.number / 100),
                        StyleValue.MEDIUM, d, StyleValue.SMALL, d - 2,
                        StyleValue.LARGE, d + 4, StyleValue.X_SMALL, d - 4,
                        StyleValue.X_LARGE, d + 8, StyleValue.XX_SMALL, d - 6,
                        StyleValue.XX_LARGE, d + 12, StyleValue.LARGER, size + 2,
                        StyleValue.SMALLER, size - 2);
            // Any result is clamped to the range 6 to 72, so xx-small with an 8 point default
            // gives 6 and not 2.
            size = Math.max(6, Math.min(72, size));
        }
        // A new Font is created only when something changed; otherwise the font copied from the
        // parent is kept.
        if (!family.equals(pf.getName()) || fs != pf.getStyle() || size != pf.getSize()) {
            s.font = new Font(family, fs, size);
        }
        // The box and text lengths below use this font, the element's own, for em and ex, so a 1em
        // margin on 20 point text is 20 pixels.
        Font f = s.font;

        // Box
        s.marginTop = length(spec.marginTop, p.marginTop, s.marginTop, f);
        s.marginRight = length(spec.marginRight, p.marginRight, s.marginRight, f);
        s.marginBottom = length(spec.marginBottom, p.marginBottom, s.marginBottom, f);
        s.marginLeft = length(spec.marginLeft, p.marginLeft, s.marginLeft, f);
        s.paddingTop = length(spec.paddingTop, p.paddingTop, s.paddingTop, f);
        s.paddingRight = length(spec.paddingRight, p.paddingRight, s.paddingRight, f);
        s.paddingBottom = length(spec.paddingBottom, p.paddingBottom, s.paddingBottom, f);
        s.paddingLeft = length(spec.paddingLeft, p.paddingLeft, s.paddingLeft, f);
        s.borderStyle = pick(spec.borderStyle, p.borderStyle, s.borderStyle,
                             StyleValue.NONE, Style.BORDER_STYLE_NONE,
                             StyleValue.DOTTED, Style.BORDER_STYLE_DOTTED,
                             StyleValue.DASHED, Style.BORDER_STYLE_DASHED,
                             StyleValue.SOLID, Style.BORDER_STYLE_SOLID,
                             StyleValue.DOUBLE, Style.BORDER_STYLE_DOUBLE,
                             StyleValue.GROOVE, Style.BORDER_STYLE_GROOVE,
                             StyleValue.RIDGE, Style.BORDER_STYLE_RIDGE,
                             StyleValue.INSET, Style.BORDER_STYLE_INSET,
                             StyleValue.OUTSET, Style.BORDER_STYLE_OUTSET);
        // Keywords win over lengths: thin gives 1, medium 2, thick 4; a length such as 0.25em at
        // 16 points gives 4.
        s.borderWidth = pick(spec.borderWidth, p.borderWidth,
                             length(spec.borderWidth, p.borderWidth, s.borderWidth, f),
                             StyleValue.THIN, 1, StyleValue.MEDIUM, 2, StyleValue.THICK, 4);
        s.borderTopColor = color(spec.borderTopColor, p.borderTopColor, s.borderTopColor);
        s.borderRightColor = color(spec.borderRightColor, p.borderRightColor, s.borderRightColor);
        s.borderBottomColor = color(spec.borderBottomColor, p.borderBottomColor, s.borderBottomColor);
        s.borderLeftColor = color(spec.borderLeftColor, p.borderLeftColor, s.borderLeftColor);

        // Text
        s.textAlign = pick(spec.textAlign, p.textAlign, s.textAlign,
                           StyleValue.LEFT, Style.TEXT_ALIGN_LEFT,
                           StyleValue.RIGHT, Style.TEXT_ALIGN_RIGHT,
                           StyleValue.CENTER, Style.TEXT_ALIGN_CENTER);
        s.textIndent = length(spec.textIndent, p.textIndent, s.textIndent, f);
        s.verticalAlign = pick(spec.verticalAlign, p.verticalAlign, s.verticalAlign,
                               StyleValue.BASELINE, Style.VERTICAL_ALIGN_BASELINE,
                               StyleValue.TOP, Style.VERTICAL_ALIGN_TOP,
                               StyleValue.MIDDLE, Style.VERTICAL_ALIGN_MIDDLE,
                               StyleValue.BOTTOM, Style.VERTICAL_ALIGN_BOTTOM,
                               StyleValue.SUB, Style.VERTICAL_ALIGN_SUB,
                               StyleValue.SUPER, Style.VERTICAL_ALIGN_SUPER,
                               StyleValue.TEXT_TOP, Style.VERTICAL_ALIGN_TEXT_TOP,
                               StyleValue.TEXT_BOTTOM, Style.VERTICAL_ALIGN_TEXT_BOTTOM);
        // A number is a factor of the font height, normal gives 1.0, and any other type, including
        // inherit or a length, gives the parent's value; for example 1.5 stays 1.5 and 20px gives
        // the parent's value.
        if ((v = spec.lineHeight) != null) {
            s.lineHeight = (v.type == StyleValue.NUMBER) ? v.number :
                (v.type == StyleValue.NORMAL) ? 1.0 : p.lineHeight;
        }
        s.whiteSpace = pick(spec.whiteSpace, p.whiteSpace, s.whiteSpace,
                            StyleValue.NORMAL, Style.WHITE_SPACE_NORMAL,
                            StyleValue.PRE, Style.WHITE_SPACE_PRE,
                            StyleValue.NOWRAP, Style.WHITE_SPACE_NOWRAP);

        // Display
        if ((v = spec.display) != null) {
            // Inherit takes the display of the parent view's actual class. Any other value is kept
            // only if it is none or falls in the constant range INLINE to TREE; anything else
            // leaves param.display as it was.
            int display = (v.type == StyleValue.INHERIT) ? displayOf(parentView) : v.type;
            if (display == StyleValue.NONE ||
                (display >= StyleValue.INLINE && display <= StyleValue.TREE)) {
                param.display = display;
            }
        }

        // An inline element shows the decoration and background of its parent.
        boolean inline = (param.display == StyleValue.INLINE);
        // When nothing is specified, an inline element keeps the parent's decoration, while any
        // other element keeps the value in s.
        s.textDecoration = pick(spec.textDecoration, p.textDecoration,
                                inline ? p.textDecoration : s.textDecoration,
                                StyleValue.NONE, Style.TEXT_DECORATION_NONE,
                                StyleValue.UNDERLINE, Style.TEXT_DECORATION_UNDERLINE,
                                StyleValue.OVERLINE, Style.TEXT_DECORATION_OVERLINE,
                                StyleValue.LINE_THROUGH, Style.TEXT_DECORATION_LINE_THROUGH);
        // An inline element without its own background shows the parent's; transparent gives null.
        s.backgroundColor = color(spec.backgroundColor, p.backgroundColor,
                                  (inline && spec.backgroundColor == null) ?
                                  p.backgroundColor : s.backgroundColor);

        // Parameters
        param.markerOffset = length(spec.markerOffset, param.markerOffset, param.markerOffset, f);
        param.width = length(spec.width, param.width, param.width, f);
        if (spec.captionSide != null) {
            param.captionSide = spec.captionSide.type;
        }
        param.borderHorizontalSpacing = length(spec.borderHorizontalSpacing, 0, 0, f);
        param.borderVerticalSpacing = length(spec.borderVerticalSpacing, 0, 0, f);
        // Spans are truncated: a span of 2.7 gives 2. Non-numeric values leave the parameter
        // unchanged.
        if (spec.rowSpan != null && spec.rowSpan.type == StyleValue.NUMBER) {
            param.rowSpan = (int) spec.rowSpan.number;
        }
        if (spec.columnSpan != null && spec.columnSpan.type == StyleValue.NUMBER) {
            param.columnSpan = (int) spec.columnSpan.number;
        }

        return s;
    }

    /**
     * Returns the display of an existing view, for <code>display:
     * inherit</code>.
     */
    private static int displayOf(ElementView view)
    {
        // A null view or any class not listed gives BLOCK, and a ParagraphView counts as
        // inline-block only when it is an inline view.
        if (view instanceof InlineGroupView) return StyleValue.INLINE;
        if (view instanceof TableView)
            return ((TableView) view).isInlineView() ? StyleValue.INLINE_TABLE : StyleValue.TABLE;
        if (view instanceof RowGroupView) return StyleValue.TABLE_ROW_GROUP;
        if (view instanceof RowView) return StyleValue.TABLE_ROW;
        if (view instanceof CellView) return StyleValue.TABLE_CELL;
        if (view instanceof CaptionView) return StyleValue.TABLE_CAPTION;
        if (view instanceof ColumnGroupView) return StyleValue.TABLE_COLUMN_GROUP;
        if (view instanceof ColumnView) return StyleValue.TABLE_COLUMN;
        if (view instanceof StyledTreeView) return StyleValue.TREE;
        if (view instanceof ParagraphView && ((ParagraphView) view).isInlineView())
            return StyleValue.INLINE_BLOCK;
        return StyleValue.BLOCK;
    }

    /**
     * Returns <code>inherited</code> for <code>inherit</code>, the value
     * paired with the type of <code>v</code> in <code>pairs</code> (type,
     * value, type, value...), else <code>current</code>.
     */
    private static int pick(StyleValue v, int inherited, int current, int... pairs)
    {
        // The pairs must come as type, value. For example, pick(v, 0, fs, NORMAL, a, BOLD, b)
        // returns b for bold, returns 0 for inherit, and returns fs for any type not listed.
        if (v != null) {
            if (v.type == StyleValue.INHERIT) {
                return inherited;
            }
            for (int i = 0; i < pairs.length; i += 2) {
                if (pairs[i] == v.type) {
                    return pairs[i + 1];
                }
            }
        }
        return current;
    }

    /**
     * Converts a length to pixels (em and ex relative to <code>font</code>).
     * Returns <code>inherited</code> for <code>inherit</code> and
     * <code>current</code> for anything else.
     */
    private static int length(StyleValue v, int inherited, int current, Font font)
    {
        // An unspecified property keeps its current value.
        if (v == null) {
            return current;
        }
        double n = v.number;
        switch (v.type) {
        case StyleValue.INHERIT:
            return inherited;
        // Pixels, points and bare numbers are taken as they are, because lengths are drawn at 72
        // dpi.
        case StyleValue.NUMBER:
        case StyleValue.LENGTH_PX:
        case StyleValue.LENGTH_PT:
            break;
        case StyleValue.LENGTH_IN:
            // For example, 1in gives 72, 2cm gives 56.7 and so 57, 10mm gives 28.3 and so 28, and
            // 1pc gives 12.
            n *= 72;
            break;
        case StyleValue.LENGTH_CM:
            n *= 72 / 2.54;
            break;
        case StyleValue.LENGTH_MM:
            n *= 72 / 25.4;
            break;
        case StyleValue.LENGTH_PC:
            n *= 12;
            break;
        case StyleValue.LENGTH_EM:
            n *= font.getSize();
            break;
        case StyleValue.LENGTH_EX:
            // An ex is taken as half the font size: 2ex at 14 points gives 14.
            n *= font.getSize() / 2.0;
            break;
        default:
            return current;
        }
        // Math.rint rounds halves to the even neighbour, so 2.5 gives 2 and 3.5 gives 4.
        return (int) Math.rint(n);
    }

    /**
     * Returns inherited for inherit, the parsed color for a color value, null for transparent, and
     * current for anything else.
     */
    private static Color color(StyleValue v, Color inherited, Color current)
    {
        if (v != null) {
            switch (v.type) {
            case StyleValue.INHERIT:
                return inherited;
            case StyleValue.TRANSPARENT:
                return null;
            case StyleValue.COLOR:
                return v.color;
            }
        }
        return current;
    }

    // -----------------------------------------------------------------------
    // Generated content
    // -----------------------------------------------------------------------

    /**
     * Converts the value of a <code>content</code> property to view parts
     * having the specified role. Adjacent strings and attribute values are
     * joined in one TextLabelVP. Returns <code>null</code> if there are no
     * parts.
     */
    private StyledElementViewPart[] contentToViewParts(StyleValue content, Style style,
                                                       StyledElementView view, int role)
    {
        // The parts have no box of their own.
        style = style.duplicate();
        // The parts are drawn inside the element's box, so margins, borders and padding are
        // cleared to avoid drawing them twice; the result is shared again because the copy may
        // equal an earlier one.
        style.resetBox();
        style = shareStyle(style);

        // A single value is wrapped so that one loop handles both forms.
        StyleValue[] list = (content.type == StyleValue.LIST) ?
            content.list : new StyleValue[] { content };
        ElementModel element = view.getElement();
        Vector parts = new Vector();
        // Text is collected here until a part of another kind, or the end of the list, forces it
        // into a label.
        StringBuffer text = new StringBuffer();

        for (int i = 0; i < list.length; ++i) {
            StyleValue item = list[i];
            StyledElementViewPart part = null;

            switch (item.type) {
            case StyleValue.STRING:
                text.append(item.string);
                break;
            case StyleValue.ATTRIBUTE:
                // A missing attribute adds nothing.
                String value = element.getElementAttribute(item.string);
                if (value != null) {
                    text.append(value);
                }
                break;
            case StyleValue.OPEN_QUOTE:
            case StyleValue.CLOSE_QUOTE:
                // Open and close quotes both produce a straight double quote.
                text.append('"');
                break;
            case StyleValue.COUNTER:
            case StyleValue.COUNTERS:
                part = counterManager.counterContentToViewPart(item, style, view, role);
                break;
            case StyleValue.URI:
                // If the image cannot be loaded, the part is built with a null image.
                part = new ImageLabelVP(style, loadImage(item.string), view, role);
                break;
            case StyleValue.DISC:
            case StyleValue.CIRCLE:
            case StyleValue.SQUARE:
                // Icons 1, 2 and 3 are the disc, circle and square bullets.
                part = new ImageLabelVP(style, Icon.get(item.type - StyleValue.DISC + 1, style.color),
                                        view, role);
                break;
            case StyleValue.FUNCTION:
                // Other functions are ignored, so they add no part.
                if ("component".equals(item.string)) {
                    part = createComponent(item.list, style, view, role);
                }
                break;
            }

            // The pending text is flushed first so that the order of the list is kept: "Fig. "
            // counter(fig) ": " gives a label, a counter part and a label.
            if (part != null) {
                if (text.length() > 0) {
                    parts.addElement(new TextLabelVP(style, text.toString(), view, role));
                    text.setLength(0);
                }
                parts.addElement(part);
            }
        }

        if (text.length() > 0) {
            parts.addElement(new TextLabelVP(style, text.toString(), view, role));
        }
        // For example, content made only of absent attributes yields nothing, and the caller then
        // drops the pseudo-element.
        if (parts.size() == 0) {
            return null;
        }

        StyledElementViewPart[] result = new StyledElementViewPart[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Loads the image at <code>url</code>, relative to the "URL" property
     * of the document. Returns <code>null</code> (the default image) when
     * it cannot be loaded.
     */
    private Image loadImage(String url)
    {
        try {
            // When the document has no URL property, the base is null, so only an absolute url
            // parses; a malformed url throws and gives null.
            Object base = doc.getDocumentProperty(DocumentModel.URL_PROPERTY);
            URL location = new URL((base instanceof URL) ? (URL) base : null, url);
            return ImageResource.loadImage(Toolkit.getDefaultToolkit().createImage(location));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * <code>component(factory_class_name, parameter...)</code>: a
     * {@link ComponentFactory} loaded by name. Returns <code>null</code>
     * when it cannot be loaded or creates no component.
     */
    private StyledElementViewPart createComponent(StyleValue[] args, Style style,
                                                  StyledElementView view, int role)
    {
        try {
            // The class needs a no-argument constructor and must implement ComponentFactory. A
            // missing class, a wrong type, or a call with no arguments at all ends in the catch
            // and gives null.
            ComponentFactory factory = (ComponentFactory)
                Class.forName(args[0].stringValue()).getDeclaredConstructor().newInstance();

            // The factory gets every argument after its class name.
            StyleValue[] params = new StyleValue[args.length - 1];
            System.arraycopy(args, 1, params, 0, params.length);
            // The factory fills this array: index 0 for horizontal and index 1 for vertical
            // stretching.
            boolean[] stretch = new boolean[2];

            Component component =
                factory.createComponent(view.getElement(), style, params, this, stretch);
            if (component == null) {
                return null;
            }

            ComponentBoxVP part = new ComponentBoxVP(style, component, view, role);
            part.setXStretchable(stretch[0]);
            part.setYStretchable(stretch[1]);
            return part;
        } catch (Exception e) {
            return null;
        }
    }
}
