/*
 * Represents one parsed stylesheet property value as a tagged union: the short type field selects
 * which of number, string, name, list, color or xpath carry meaning, and keyword caches the
 * enumerated meaning of an identifier. Values are built either by the create/init method pairs or
 * by fromValueComponent(s). Those parsers translate cssparser ValueComponent trees, resolve
 * prefixes through a PrefixToNamespace, and record an XPath parse failure in a static field that
 * getLastParseError reads back. After parsing, resolveURL makes URIs absolute, the as* methods
 * coerce a value in place, and the *Value accessors read it as text, Name, boolean, number or
 * Color, evaluating attr() and xpath() values against an Element when one is given. Two static
 * maps filled at class load convert between CSS identifiers and keyword codes.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.xmledit.cssparser.ParseUtil;
import com.obdelio.xmledit.cssparser.ValueComponent;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.edit.SimpleExprContext;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmledit.xmlutil.XMLCatalogs;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.ExprParser;
import com.obdelio.xmledit.xpath.ParseException;
import com.obdelio.xmledit.xpath.StringExpr;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * The constructor is private, so instances come only from the static create methods, the
 * package-level parsers and NO_VALUE. The fields are public and mutable, and the init and as*
 * methods rewrite an existing instance rather than copying it.
 */
public final class StyleValue
{
    // types ////////////////////////////////////////////////////////////

    public static final short UNKNOWN_TYPE = -1;

    /**
     * Type codes are plain shorts stored in the type field; UNKNOWN_TYPE marks a value that no
     * init method or parser has filled, such as NO_VALUE.
     */
    public static final short TYPE_NUMBER = 0;
    public static final short TYPE_STRING = 1;
    public static final short TYPE_IDENTIFIER = 2;
    public static final short TYPE_NAME = 3;
    public static final short TYPE_LIST = 4; // value-components
    /**
     * The eight length units occupy the contiguous codes 5 to 12, and the as*Length methods list
     * them case by case. The range check in initLength goes on up to TYPE_FREQUENCY_KHZ, so angle,
     * time and frequency codes (13 to 19) pass it as well.
     */
    public static final short TYPE_LENGTH_PX = 5;
    public static final short TYPE_LENGTH_IN = 6;
    public static final short TYPE_LENGTH_CM = 7;
    public static final short TYPE_LENGTH_MM = 8;
    public static final short TYPE_LENGTH_PT = 9;
    public static final short TYPE_LENGTH_PC = 10;
    public static final short TYPE_LENGTH_EM = 11;
    public static final short TYPE_LENGTH_EX = 12;
    public static final short TYPE_ANGLE_DEG = 13;
    public static final short TYPE_ANGLE_GRAD = 14;
    public static final short TYPE_ANGLE_RAD = 15;
    public static final short TYPE_TIME_MS = 16;
    public static final short TYPE_TIME_S = 17;
    public static final short TYPE_FREQUENCY_HZ = 18;
    public static final short TYPE_FREQUENCY_KHZ = 19;
    /**
     * number holds the value exactly as the parser produced it; nothing in this class rescales it.
     */
    public static final short TYPE_PERCENTAGE = 20;
    /**
     * A number whose unit the parser did not classify; the unit text is kept in string.
     */
    public static final short TYPE_DIMENSION = 21;
    /**
     * string holds the URI text, made absolute by resolveURL once a base URL is known.
     */
    public static final short TYPE_URI = 22;
    /**
     * name holds the attribute Name; its value is read from an Element only when an accessor is
     * given one.
     */
    public static final short TYPE_ATTRIBUTE = 23;
    /**
     * xpath holds a compiled expression that is evaluated per element by evalXPath.
     */
    public static final short TYPE_XPATH = 24;
    /**
     * string holds the counter name; list[0] defaults to the decimal keyword unless the stylesheet
     * names another numbering style.
     */
    public static final short TYPE_COUNTER = 25; // list[0]: identifier
    /**
     * string holds the counter name here as well.
     */
    public static final short TYPE_COUNTERS = 26; // list[0]: separator string,
                                                  // list[1]: identifier
    public static final short TYPE_COLOR = 27;

    /**
     * string holds the function name.
     */
    public static final short TYPE_FUNCTION = 28;
    // list[*]: function arguments.

    // keywords //////////////////////////////////////////////////////////

    public static final short UNKNOWN_KEYWORD = -1;

    /**
     * Each code must be unique across this list, because keywordToIdentifier is keyed by code and
     * a duplicate would overwrite the other identifier.
     */
    public static final short KEYWORD_INHERIT = 0;
    public static final short KEYWORD_AUTO = 1;

    public static final short KEYWORD_NORMAL = 2;
    public static final short KEYWORD_NONE = 3;

    public static final short KEYWORD_DOTTED = 4;
    public static final short KEYWORD_DASHED = 5;
    public static final short KEYWORD_SOLID = 6;
    public static final short KEYWORD_DOUBLE = 7;
    public static final short KEYWORD_GROOVE = 8;
    public static final short KEYWORD_RIDGE = 9;
    public static final short KEYWORD_INSET = 10;
    public static final short KEYWORD_OUTSET = 11;

    public static final short KEYWORD_THIN = 12;
    public static final short KEYWORD_MEDIUM = 13;
    public static final short KEYWORD_THICK = 14;

    public static final short KEYWORD_TRANSPARENT = 15;

    public static final short KEYWORD_SERIF = 16;
    public static final short KEYWORD_SANS_SERIF = 17;
    public static final short KEYWORD_MONOSPACE = 18;

    public static final short KEYWORD_ITALIC = 19;
    public static final short KEYWORD_OBLIQUE = 20;

    public static final short KEYWORD_BOLD = 21;

    public static final short KEYWORD_SMALL = 22;
    public static final short KEYWORD_LARGE = 23;
    public static final short KEYWORD_X_SMALL = 24;
    public static final short KEYWORD_X_LARGE = 25;
    public static final short KEYWORD_XX_SMALL = 26;
    public static final short KEYWORD_XX_LARGE = 27;
    public static final short KEYWORD_LARGER = 28;
    public static final short KEYWORD_SMALLER = 29;
    public static final short KEYWORD_UNDERLINE = 30;
    public static final short KEYWORD_OVERLINE = 31;
    public static final short KEYWORD_LINE_THROUGH = 32;
    public static final short KEYWORD_LEFT = 33;
    public static final short KEYWORD_RIGHT = 34;
    public static final short KEYWORD_CENTER = 35;
    public static final short KEYWORD_BASELINE = 36;
    public static final short KEYWORD_TOP = 37;
    public static final short KEYWORD_MIDDLE = 38;
    public static final short KEYWORD_BOTTOM = 39;
    public static final short KEYWORD_SUB = 40;
    public static final short KEYWORD_SUPER = 41;
    public static final short KEYWORD_TEXT_TOP = 42;
    public static final short KEYWORD_TEXT_BOTTOM = 43;
    public static final short KEYWORD_PRE = 44;
    public static final short KEYWORD_NOWRAP = 45;
    public static final short KEYWORD_INLINE = 46;
    public static final short KEYWORD_BLOCK = 47;
    public static final short KEYWORD_MARKER = 48;
    public static final short KEYWORD_TABLE = 49;
    public static final short KEYWORD_INLINE_TABLE = 50;
    public static final short KEYWORD_TABLE_COLUMN_GROUP = 51;
    public static final short KEYWORD_TABLE_COLUMN = 52;
    public static final short KEYWORD_TABLE_ROW_GROUP = 53;
    public static final short KEYWORD_TABLE_HEADER_GROUP = 54;
    public static final short KEYWORD_TABLE_FOOTER_GROUP = 55;
    public static final short KEYWORD_TABLE_ROW = 56;
    public static final short KEYWORD_TABLE_CELL = 57;
    public static final short KEYWORD_TABLE_CAPTION = 58;
    public static final short KEYWORD_INLINE_BLOCK = 59;
    public static final short KEYWORD_TREE = 60;
    public static final short KEYWORD_SUBTABLE = 61;

    public static final short KEYWORD_LIST_ITEM = 62;
    public static final short KEYWORD_OPEN_QUOTE = 63;
    public static final short KEYWORD_CLOSE_QUOTE = 64;
    public static final short KEYWORD_NO_OPEN_QUOTE = 65;
    public static final short KEYWORD_NO_CLOSE_QUOTE = 66;

    public static final short KEYWORD_DISC = 67;
    public static final short KEYWORD_CIRCLE = 68;
    public static final short KEYWORD_SQUARE = 69;
    public static final short KEYWORD_DECIMAL = 70;
    /**
     * Two identifiers map to each of the alpha codes: lower-latin and lower-alpha both give 71,
     * upper-latin and upper-alpha both give 72.
     */
    public static final short KEYWORD_LOWER_ALPHA = 71;
    public static final short KEYWORD_UPPER_ALPHA = 72;
    public static final short KEYWORD_LOWER_ROMAN = 73;
    public static final short KEYWORD_UPPER_ROMAN = 74;

    public static final short KEYWORD_NO = 75;
    public static final short KEYWORD_YES = 76;
    public static final short KEYWORD_NEVER = 77;
    public static final short KEYWORD_ALWAYS = 78;
    public static final short KEYWORD_WHEN_ADDED = 79;
    public static final short KEYWORD_OUTSIDE = 80;
    public static final short KEYWORD_INSIDE = 81;

    public static final short KEYWORD_FILL = 82;

    /**
     * KEYWORD_CUSTOM is the highest code; in the table below it sits next to list-item rather than
     * in numeric order, which changes nothing in either map.
     */
    public static final short KEYWORD_CUSTOM = 83;

    // Type of value.
    public short type = UNKNOWN_TYPE;

    // If (type == TYPE_IDENTIFIER) then keyword !!might!! be defined and string
    // _must_ always be defined.
    // Whenever (keyword != UNKNOWN_KEYWORD) string is defined, but string (if
    // defined) is not necessarily an identifier.
    public short keyword = UNKNOWN_KEYWORD; // meanings e.g. KEYWORD_INHERIT, etc.

    /**
     * Maps identifier text to a boxed keyword code; the lookup is exact, so case must be
     * normalized before identifierToKeyword is called.
     */
    static private HashMap identifierToKeyword = new HashMap();
    /**
     * Reverse map from boxed code to identifier. Where two identifiers share a code, the pair put
     * last wins, so KEYWORD_LOWER_ALPHA maps back to lower-alpha rather than lower-latin.
     */
    static private HashMap keywordToIdentifier = new HashMap();

    static
    {
        // The array must hold strict identifier/code pairs: an odd length would throw
        // ArrayIndexOutOfBoundsException and a misplaced entry ClassCastException at the casts
        // below, failing class initialization.
        Object[] categories = {
        "inherit", new Short(KEYWORD_INHERIT),
        "auto", new Short(KEYWORD_AUTO),

        "normal", new Short(KEYWORD_NORMAL),
        "none", new Short(KEYWORD_NONE),

        "dotted", new Short(KEYWORD_DOTTED),
        "dashed", new Short(KEYWORD_DASHED),
        "solid", new Short(KEYWORD_SOLID),
        "double", new Short(KEYWORD_DOUBLE),
        "groove", new Short(KEYWORD_GROOVE),
        "ridge", new Short(KEYWORD_RIDGE),
        "inset", new Short(KEYWORD_INSET),
        "outset", new Short(KEYWORD_OUTSET),

        "thin", new Short(KEYWORD_THIN),
        "medium", new Short(KEYWORD_MEDIUM),
        "thick", new Short(KEYWORD_THICK),

        "transparent", new Short(KEYWORD_TRANSPARENT),

        "serif", new Short(KEYWORD_SERIF),
        "sans-serif", new Short(KEYWORD_SANS_SERIF),
        "monospace", new Short(KEYWORD_MONOSPACE),

        "italic", new Short(KEYWORD_ITALIC),
        "oblique", new Short(KEYWORD_OBLIQUE),

        "bold", new Short(KEYWORD_BOLD),

        "small", new Short(KEYWORD_SMALL),
        "large", new Short(KEYWORD_LARGE),
        "x-small", new Short(KEYWORD_X_SMALL),
        "x-large", new Short(KEYWORD_X_LARGE),
        "xx-small", new Short(KEYWORD_XX_SMALL),
        "xx-large", new Short(KEYWORD_XX_LARGE),
        "larger", new Short(KEYWORD_LARGER),
        "smaller", new Short(KEYWORD_SMALLER),

        "underline", new Short(KEYWORD_UNDERLINE),
        "overline", new Short(KEYWORD_OVERLINE),
        "line-through", new Short(KEYWORD_LINE_THROUGH),

        "left", new Short(KEYWORD_LEFT),
        "right", new Short(KEYWORD_RIGHT),
        "center", new Short(KEYWORD_CENTER),

        "baseline", new Short(KEYWORD_BASELINE),
        "top", new Short(KEYWORD_TOP),
        "middle", new Short(KEYWORD_MIDDLE),
        "bottom", new Short(KEYWORD_BOTTOM),
        "sub", new Short(KEYWORD_SUB),
        "super", new Short(KEYWORD_SUPER),
        "text-top", new Short(KEYWORD_TEXT_TOP),
        "text-bottom", new Short(KEYWORD_TEXT_BOTTOM),

        "pre", new Short(KEYWORD_PRE),
        "nowrap", new Short(KEYWORD_NOWRAP),

        "inline", new Short(KEYWORD_INLINE),
        "block", new Short(KEYWORD_BLOCK),
        "marker", new Short(KEYWORD_MARKER),
        "table", new Short(KEYWORD_TABLE),
        "inline-table", new Short(KEYWORD_INLINE_TABLE),
        "table-column-group", new Short(KEYWORD_TABLE_COLUMN_GROUP),
        "table-column", new Short(KEYWORD_TABLE_COLUMN),
        "table-row-group", new Short(KEYWORD_TABLE_ROW_GROUP),
        "table-header-group", new Short(KEYWORD_TABLE_HEADER_GROUP),
        "table-footer-group", new Short(KEYWORD_TABLE_FOOTER_GROUP),
        "table-row", new Short(KEYWORD_TABLE_ROW),
        "table-cell", new Short(KEYWORD_TABLE_CELL),
        "table-caption", new Short(KEYWORD_TABLE_CAPTION),
        "inline-block", new Short(KEYWORD_INLINE_BLOCK),
        "tree", new Short(KEYWORD_TREE),
        "subtable", new Short(KEYWORD_SUBTABLE),

        "list-item", new Short(KEYWORD_LIST_ITEM),
        "custom", new Short(KEYWORD_CUSTOM),

        "open-quote", new Short(KEYWORD_OPEN_QUOTE),
        "close-quote", new Short(KEYWORD_CLOSE_QUOTE),
        "no-open-quote", new Short(KEYWORD_NO_OPEN_QUOTE),
        "no-close-quote", new Short(KEYWORD_NO_CLOSE_QUOTE),

        "disc", new Short(KEYWORD_DISC),
        "circle", new Short(KEYWORD_CIRCLE),
        "square", new Short(KEYWORD_SQUARE),
        "decimal", new Short(KEYWORD_DECIMAL),
        "lower-latin", new Short(KEYWORD_LOWER_ALPHA),
        "upper-latin", new Short(KEYWORD_UPPER_ALPHA),
        "lower-alpha", new Short(KEYWORD_LOWER_ALPHA),
        "upper-alpha", new Short(KEYWORD_UPPER_ALPHA),
        "lower-roman", new Short(KEYWORD_LOWER_ROMAN),
        "upper-roman", new Short(KEYWORD_UPPER_ROMAN),

        "no", new Short(KEYWORD_NO),
        "yes", new Short(KEYWORD_YES),
        "never", new Short(KEYWORD_NEVER),
        "always", new Short(KEYWORD_ALWAYS),
        "when-added", new Short(KEYWORD_WHEN_ADDED),
        "outside", new Short(KEYWORD_OUTSIDE),
        "inside", new Short(KEYWORD_INSIDE),

        "fill", new Short(KEYWORD_FILL)
        };

        // Walks the array two slots at a time: slot i is the identifier and slot i + 1 its code.
        for (int i = 0; i < categories.length; i += 2) {
            String key = (String) categories[i];
            Short valueS = (Short) categories[i + 1];
            identifierToKeyword.put(key, valueS);
            // A later pair with the same code replaces the earlier identifier here, which is how
            // lower-alpha wins over lower-latin.
            keywordToIdentifier.put(valueS, key);
        }
    }

    /**
     * A shared instance of UNKNOWN_TYPE with every field unset. Each accessor takes its default
     * branch for it, so stringValue gives null and booleanValue returns the caller's default, and
     * the as* methods return null without changing it.
     */
    public static final StyleValue NO_VALUE = new StyleValue();

    /**
     * Any string outside the table gives UNKNOWN_KEYWORD, including a differently cased spelling
     * such as Bold, since the lookup uses plain string equality.
     */
    static public short identifierToKeyword(String identifier)
    {
        Short valueS = (Short) identifierToKeyword.get(identifier);
        return (valueS == null) ? UNKNOWN_KEYWORD : valueS.shortValue();
    }

    /**
     * The int is narrowed to short before the lookup, so a value outside the short range wraps:
     * 65557 becomes 21 and gives bold. Codes with no entry give null.
     */
    static public String keywordToIdentifier(int value)
    {
        return (String) keywordToIdentifier.get(new Short((short) value));
    }

    // Value //////////////////////////////////////////////////////////////

    public double number;
    /**
     * The text payload; its meaning depends on type: literal text, identifier, dimension unit,
     * URI, counter name or function name.
     */
    public String string;
    /**
     * Set for TYPE_NAME and TYPE_ATTRIBUTE.
     */
    public Name name;
    /**
     * Holds the items of TYPE_LIST, the arguments of TYPE_FUNCTION, and the separator and style
     * parts of TYPE_COUNTER and TYPE_COUNTERS.
     */
    public StyleValue[] list;

    /**
     * Set for TYPE_COLOR, including when asColor converts a color name in place.
     */
    public Color color;

    /**
     * Set for TYPE_XPATH.
     */
    public StringExpr xpath;

    ///////////////////////////////////////////////////////////////////////

    static public StyleValue createNumber(double value)
    {
        StyleValue entry = new StyleValue();
        entry.initNumber(value);
        return entry;
    }

    /**
     * Each init method sets type and its own fields and leaves the other fields as they were; the
     * accessors read only the fields that the current type selects.
     */
    public void initNumber(double value)
    {
        this.type = TYPE_NUMBER;
        this.number = value;
    }

    static public StyleValue createString(String value)
    {
        StyleValue entry = new StyleValue();
        entry.initString(value);
        return entry;
    }

    public void initString(String value)
    {
        this.type = TYPE_STRING;
        this.string = value;
    }

    static public StyleValue createIdentifier(String value)
    {
        StyleValue entry = new StyleValue();
        entry.initIdentifier(value);
        return entry;
    }

    /**
     * Lowercases before the keyword lookup, so BOLD becomes string bold with KEYWORD_BOLD. An
     * identifier outside the table keeps its lowercased text and gets UNKNOWN_KEYWORD. A null
     * value throws NullPointerException from toLowerCase.
     */
    public void initIdentifier(String value)
    {
        this.type = TYPE_IDENTIFIER;
        this.string = value.toLowerCase();
        this.keyword = identifierToKeyword(this.string);
    }

    static public StyleValue createIdentifier(int keyword)
    {
        StyleValue entry = new StyleValue();
        entry.initIdentifier(keyword);
        return entry;
    }

    /**
     * Rebuilds the identifier text from its code. Codes without a table entry, such as
     * UNKNOWN_KEYWORD, throw IllegalArgumentException, which keeps the rule that a known keyword
     * always has its string.
     */
    public void initIdentifier(int keyword)
    {
        Short valueS = new Short((short) keyword);
        String identifier = (String) keywordToIdentifier.get(valueS);
        if (identifier == null) {
            throw new java.lang.IllegalArgumentException(
                "" + keyword + ", not a keyword");
        }

        this.type = TYPE_IDENTIFIER;
        this.string = identifier;
        this.keyword = (short) keyword;
    }

    static public StyleValue createName(Name name)
    {
        StyleValue entry = new StyleValue();
        entry.initName(name);
        return entry;
    }

    public void initName(Name name)
    {
        this.type = TYPE_NAME;
        this.name = name;
    }

    static public StyleValue createList(StyleValue[] list)
    {
        StyleValue entry = new StyleValue();
        entry.initList(list);
        return entry;
    }

    /**
     * The caller's array is stored itself, not a copy, so later changes to that array show through
     * this value.
     */
    public void initList(StyleValue[] list)
    {
        this.type = TYPE_LIST;
        this.list = list;
    }

    static public StyleValue createLength(double value, int units)
    {
        StyleValue entry = new StyleValue();
        entry.initLength(value, units);
        return entry;
    }

    /**
     * units is a type code, not a unit name: createLength(12, TYPE_LENGTH_PT) gives a 12pt value.
     * Codes 5 through 19 pass the check, so angle, time and frequency codes are accepted too,
     * while 4 (list) or 20 (percentage) throw IllegalArgumentException.
     */
    public void initLength(double value, int units)
    {
        if (!(units >= TYPE_LENGTH_PX && units <= TYPE_FREQUENCY_KHZ)) {
            throw new IllegalArgumentException("" + units + ", invalid type");
        }

        this.type = (short) units;
        this.number = value;
    }

    static public StyleValue createDimension(double number, String dimen)
    {
        StyleValue value = new StyleValue();
        value.initDimension(number, dimen);
        return value;
    }

    /**
     * The unit name is stored as given, with no case change or validation.
     */
    public void initDimension(double number, String dimenName)
    {
        this.type = TYPE_DIMENSION;
        this.number = number;
        this.string = dimenName;
    }

    static public StyleValue createPercentage(double percentage)
    {
        StyleValue value = new StyleValue();
        value.initPercentage(percentage);
        return value;
    }

    public void initPercentage(double percentage)
    {
        this.type = TYPE_PERCENTAGE;
        this.number = percentage;
    }

    static public StyleValue createURI(String url)
    {
        StyleValue value = new StyleValue();
        value.initURI(url);
        return value;
    }

    public void initURI(String uri)
    {
        this.type = TYPE_URI;
        this.string = uri;
    }

    static public StyleValue createAttribute(Name attrName)
    {
        StyleValue value = new StyleValue();
        value.initAttribute(attrName);
        return value;
    }

    public void initAttribute(Name attrName)
    {
        this.type = TYPE_ATTRIBUTE;
        this.name = attrName;
    }

    static public StyleValue createXPath(StringExpr xpath)
    {
        StyleValue value = new StyleValue();
        value.initXPath(xpath);
        return value;
    }

    public void initXPath(StringExpr xpath)
    {
        this.type = TYPE_XPATH;
        this.xpath = xpath;
    }

    static public StyleValue createCounter(String counterName, String style)
    {
        StyleValue value = new StyleValue();
        value.initCounter(counterName, style);
        return value;
    }

    /**
     * list[0] is built through createIdentifier(String), so style is lowercased and mapped to its
     * keyword code; a null style throws NullPointerException there.
     */
    public void initCounter(String name, String style)
    {
        this.type = TYPE_COUNTER;
        this.string = name;
        this.list = new StyleValue[] {
            createIdentifier(style)
        };
    }

    static public StyleValue createCounters(String counterName,
        String separator, String style)
    {
        StyleValue value = new StyleValue();
        value.initCounters(counterName, separator, style);
        return value;
    }

    /**
     * Uses the same layout that fromValueComponent produces: list[0] is the separator as a
     * TYPE_STRING value and list[1] is the style identifier.
     */
    public void initCounters(String name, String separator, String style)
    {
        this.type = TYPE_COUNTERS;
        this.string = name;
        this.list = new StyleValue[] {
            createString(separator),
            createIdentifier(style)
        };
    }

    static public StyleValue createColor(Color color)
    {
        StyleValue value = new StyleValue();
        value.initColor(color);
        return value;
    }

    public void initColor(Color color)
    {
        this.type = TYPE_COLOR;
        this.color = color;
    }

    static public StyleValue createFunction(String name, StyleValue[] args)
    {
        StyleValue value = new StyleValue();
        value.initFunction(name, args);
        return value;
    }

    /**
     * args is stored as given. resolveURL recurses into it, so the array must have no null entries
     * by the time a base URL is applied.
     */
    public void initFunction(String name, StyleValue[] args)
    {
        this.type = TYPE_FUNCTION;
        this.string = name;
        this.list = args;
    }

    ///////////////////////////////////////////////////////////////////////

    private StyleValue()
    {
    }

    /**
     * Turns a declaration's whole component sequence into one value. No components give null,
     * exactly one is returned unwrapped rather than as a one-item list, and two or more become a
     * TYPE_LIST. If any component fails to convert, the whole list is rejected with null.
     */
    static StyleValue fromValueComponents(ValueComponent[] components,
        PrefixToNamespace prefixToNamespace)
    {
        switch (components.length) {
        case 0:
            return null;

        case 1:
            return fromValueComponent(components[0], prefixToNamespace);

        default:
            StyleValue value = new StyleValue();
            value.type = TYPE_LIST;
            value.list = new StyleValue[components.length];
            for (int i = 0; i < components.length; ++i) {
                value.list[i] = fromValueComponent(
                    components[i], prefixToNamespace);
                // Stops at the first failing item, so lastParseError still holds whatever that
                // item's conversion recorded.
                if (value.list[i] == null) {
                    return null;
                }
            }
            return value;
        }
    }

    /**
     * Shared by all callers. fromValueComponent clears it on entry and only its xpath() branch
     * sets it, so getLastParseError is meaningful only right after a conversion and reflects the
     * last component converted.
     */
    static private String lastParseError = null;

    /**
     * Dispatches on the parser's component type code and fills the matching fields. Anything this
     * class cannot represent (an unknown code, an unknown unit, bad function arguments or an
     * unresolvable prefix) yields null rather than an exception. Unlike initIdentifier, identifier
     * text is not lowercased here before the keyword lookup.
     */
    static StyleValue fromValueComponent(ValueComponent component,
        PrefixToNamespace prefixToNamespace)
    {
        // Cleared first so that a message from an earlier call never outlives a later conversion.
        lastParseError = null;

        StyleValue value = new StyleValue();

        switch (component.type) {
        case -8: // identifier
            value.type = TYPE_IDENTIFIER;
            value.string = component.stringValue;
            // keyword stays UNKNOWN_KEYWORD for identifiers outside the table; the text is kept
            // either way.
            value.keyword = identifierToKeyword(value.string);
            break;

        case -7: // string literal
            value.type = TYPE_STRING;
            value.string = component.stringValue;
            break;

        case -25: // number
            value.type = TYPE_NUMBER;
            value.number = component.numericValue;
            break;

        case -24: // percentage
            value.type = TYPE_PERCENTAGE;
            value.number = component.numericValue;
            break;

        case -23: // dimension
            value.type = TYPE_DIMENSION;
            value.number = component.numericValue;
            value.string = component.unit;
            break;

        // Units are compared exactly against lowercase names, so a unit delivered as Hz would fall
        // to the else branch and reject the component.
        case -22: // frequency
            value.number = component.numericValue;
            if ("hz".equals(component.unit)) {
                value.type = TYPE_FREQUENCY_HZ;
            } else if ("khz".equals(component.unit)) {
                value.type = TYPE_FREQUENCY_KHZ;
            } else {
                return null;
            }
            break;

        case -21: // time
            value.number = component.numericValue;
            if ("ms".equals(component.unit)) {
                value.type = TYPE_TIME_MS;
            } else if ("s".equals(component.unit)) {
                value.type = TYPE_TIME_S;
            } else {
                return null;
            }
            break;

        // deg, rad and grad each get their own code; the number stays in its own unit and is not
        // converted.
        case -20: // angle
            value.number = component.numericValue;
            if ("deg".equals(component.unit)) {
                value.type = TYPE_ANGLE_DEG;
            } else if ("rad".equals(component.unit)) {
                value.type = TYPE_ANGLE_RAD;
            } else if ("grad".equals(component.unit)) {
                value.type = TYPE_ANGLE_GRAD;
            } else {
                return null;
            }
            break;

        // Each of the eight length units has its own code and the number stays in that unit. For
        // example, 1.5 with unit cm becomes TYPE_LENGTH_CM with number 1.5; an unlisted unit
        // rejects the component.
        case -19: // length
            value.number = component.numericValue;
            if ("em".equals(component.unit)) {
                value.type = TYPE_LENGTH_EM;
            } else if ("ex".equals(component.unit)) {
                value.type = TYPE_LENGTH_EX;
            } else if ("pt".equals(component.unit)) {
                value.type = TYPE_LENGTH_PT;
            } else if ("px".equals(component.unit)) {
                value.type = TYPE_LENGTH_PX;
            } else if ("in".equals(component.unit)) {
                value.type = TYPE_LENGTH_IN;
            } else if ("cm".equals(component.unit)) {
                value.type = TYPE_LENGTH_CM;
            } else if ("mm".equals(component.unit)) {
                value.type = TYPE_LENGTH_MM;
            } else if ("pc".equals(component.unit)) {
                value.type = TYPE_LENGTH_PC;
            } else {
                return null;
            }
            break;

        case -9: // hex color
            value.type = TYPE_COLOR;
            // The three hexColor entries become the red, green and blue of an opaque Color;
            // java.awt.Color throws IllegalArgumentException if any of them lies outside 0 to 255.
            value.color = new Color(component.hexColor[0],
                                    component.hexColor[1],
                                    component.hexColor[2]);
            break;

        case -27: // function
            String functionName = component.functionName;
            ValueComponent[] arguments = component.functionArguments;

            // The labeled block lets each recognized function skip the generic handling with break
            // find_function once value is filled; reaching the end of the named cases means the
            // function name is unrecognized.
            find_function:
            {
                // attr() takes exactly one argument: a bare identifier or string names an
                // attribute in no namespace, while a qualified name resolves its prefix.
                if (functionName.equals("attr")) {
                    if (arguments.length != 1) {
                        return null;
                    }

                    switch (arguments[0].type) {
                    case -8: // identifier
                    case -7: // string literal
                        {
                            // A null prefix selects Namespace.NONE, so attr(title) and
                            // attr('title') both give the unqualified name title.
                            Namespace attrNamespace = prefixToNamespace(
                                prefixToNamespace, (String) null);
                            if (attrNamespace == null) {
                                return null;
                            }
                            value.name = Name.get(attrNamespace,
                                                  arguments[0].stringValue);
                        }
                        break;

                    case -31: // qualified name
                        {
                            // An undeclared prefix gives null and rejects the component; a prefix
                            // starting with * gives the any-namespace marker from Selector.
                            Namespace attrNamespace = prefixToNamespace(
                                prefixToNamespace, arguments[0].prefix);
                            if (attrNamespace == null) {
                                return null;
                            }
                            value.name = Name.get(attrNamespace,
                                                  arguments[0].stringValue);
                        }
                        break;

                    default:
                        return null;
                    }

                    value.type = TYPE_ATTRIBUTE;

                    break find_function;
                }

                // Handles counter(name) and counter(name, style). list[0] starts as decimal and is
                // replaced only by one of the five numbering keywords; any other style, such as
                // disc, rejects the whole component.
                if (functionName.equals("counter")) {
                    value.list = new StyleValue[] {
                        StyleValue.createIdentifier(StyleValue.KEYWORD_DECIMAL)
                    };

                    // The argument count is checked before arguments[0] is read, so counter() with
                    // no arguments returns null without indexing an empty array.
                    switch (arguments.length) {
                    case 1:
                        break;

                    case 2:
                        if (arguments[1].type == -8) {
                            String identifier = arguments[1].stringValue;
                            short type = StyleValue.identifierToKeyword(identifier);
                            switch (type) {
                            case StyleValue.KEYWORD_UPPER_ALPHA:
                            case StyleValue.KEYWORD_LOWER_ALPHA:
                            case StyleValue.KEYWORD_UPPER_ROMAN:
                            case StyleValue.KEYWORD_LOWER_ROMAN:
                            case StyleValue.KEYWORD_DECIMAL:
                                value.list[0] = StyleValue.createIdentifier(type);
                                break;
                            default:
                                return null;
                            }
                            break;
                        } else {
                            return null;
                        }

                    default:
                        return null;
                    }

                    // The counter name must itself be an identifier; a string such as counter('c')
                    // is rejected.
                    if (arguments[0].type == -8) {
                        value.type = StyleValue.TYPE_COUNTER;
                        value.string = arguments[0].stringValue;
                    } else {
                        return null;
                    }

                    break find_function;
                }

                // Handles counters(name, separator) and counters(name, separator, style). list[0]
                // stays null until the name and separator pass their checks, and list[1] defaults
                // to decimal.
                if (functionName.equals("counters")) {
                    value.list = new StyleValue[] {
                        null,
                        StyleValue.createIdentifier(StyleValue.KEYWORD_DECIMAL)
                    };

                    switch (arguments.length) {
                    case 2:
                        break;

                    case 3:
                        if (arguments[2].type == -8) {
                            String identifier = arguments[2].stringValue;
                            short type = StyleValue.identifierToKeyword(identifier);
                            switch(type) {
                            case StyleValue.KEYWORD_UPPER_ALPHA:
                            case StyleValue.KEYWORD_LOWER_ALPHA:
                            case StyleValue.KEYWORD_UPPER_ROMAN:
                            case StyleValue.KEYWORD_LOWER_ROMAN:
                            case StyleValue.KEYWORD_DECIMAL:
                                value.list[1] = StyleValue.createIdentifier(type);
                                break;
                            default:
                                return null;
                            }
                            break;
                        } else {
                            return null;
                        }

                    default:
                        return null;
                    }

                    // Only an identifier name followed by a string-literal separator is accepted;
                    // for example counters(item, '.') gives string item, with list[0] holding the
                    // string '.'.
                    if (arguments[0].type == -8 && 
                        arguments[1].type == -7) {
                        value.type = StyleValue.TYPE_COUNTERS;
                        value.string = arguments[0].stringValue;
                        value.list[0] = StyleValue.createString(arguments[1].stringValue);
                    } else {
                        return null;
                    }

                    break find_function;
                }

                if (functionName.equals("rgb")) {
                    // The argument checks and channel values come from
                    // ParseUtil.functionArgumentsToRGB; a null result rejects the component, and
                    // otherwise the color is built opaque.
                    int[] rgb = ParseUtil.functionArgumentsToRGB(arguments);
                    if (rgb == null) {
                        return null;
                    }

                    value.type = StyleValue.TYPE_COLOR;
                    value.color = new Color(rgb[0], rgb[1], rgb[2]); //opaque

                    break find_function;
                }

                if (functionName.equals("xpath")) {
                    StringExpr xpath = null;
                    // xpath() needs exactly one string-literal argument, parsed in strict mode
                    // with the stylesheet's prefix map. A wrong argument count or type returns
                    // null without a message, while a parse failure also records lastParseError.
                    if (arguments.length == 1 &&
                        arguments[0].type == -7) {
                        try {
                            xpath = ExprParser.parseStringExpr(
                                arguments[0].stringValue, 
                                prefixToNamespace,
                                true); // strict
                        } catch (ParseException x) {
                            lastParseError = Msg.msg("cannotParseXPath", 
                                arguments[0].stringValue, MiscUtil.reason(x));
                        } 
                    }

                    if (xpath == null) {
                        return null;
                    }

                    value.type = StyleValue.TYPE_XPATH;
                    value.xpath = xpath;

                    break find_function;
                }

                // Any other function.
                value.type = TYPE_FUNCTION;
                // Any other function keeps its name and converts each argument recursively, and
                // one unconvertible argument rejects the whole function. This is how names such as
                // element-name reach stringValue and nameValue as TYPE_FUNCTION.
                value.string = functionName;
                int n = arguments.length;
                value.list = new StyleValue[n];
                for (int i = 0; i < n; ++i) {
                    value.list[i] = StyleValue.fromValueComponent(
                        arguments[i], prefixToNamespace);
                    if (value.list[i] == null) {
                        return null;
                    }
                }
            }
            break;

        case -26: // url
            // The URI text is stored unresolved; resolveURL makes it absolute later.
            value.type = StyleValue.TYPE_URI;
            value.string = component.stringValue;
            break;

        case -31: // qualified name
            // A bare qualified name outside any function becomes a TYPE_NAME in the namespace its
            // prefix resolves to; an unknown prefix rejects it.
            Namespace namespace = prefixToNamespace(
                prefixToNamespace, component.prefix);
            if (namespace == null) {
                return null;
            }

            value.type = StyleValue.TYPE_NAME;
            value.name = Name.get(namespace, component.stringValue);
            break;

        default:
            return null;
        }

        return value;
    }

    // return the error message that results from calling
    // fromValueComponent().
    static String getLastParseError()
    {
        return lastParseError;
    }

    /**
     * Maps a CSS namespace prefix to a Namespace: null or empty means no namespace, a leading *
     * means any namespace, and anything else is looked up in the given map. Only the first
     * character is tested, so *x also counts as any namespace. A missing map or an undeclared
     * prefix gives null, which every caller treats as a rejected component.
     */
    static private Namespace prefixToNamespace(
        PrefixToNamespace prefixToNamespace, String prefix)
    {
        Namespace namespace;

        if (prefix == null) {
            namespace = Namespace.NONE;
        } else if (prefix.length() == 0) {
            namespace = Namespace.NONE;
        } else if (prefix.charAt(0) == '*') {
            namespace = Selector.ANY_NAMESPACE;
        } else {
            namespace = (prefixToNamespace == null) ?
                null :
                prefixToNamespace.prefixToNamespace(prefix);
        }

        return namespace;
    }

    ///////////////////////////////////////////////////////////////////////

    public void resolveURL(URL baseURL)
    {
        // Without a base URL nothing is changed and relative URIs stay as written.
        if (baseURL == null) {
            return;
        }

        // Lists and function arguments are visited recursively so that url() values nested in them
        // are resolved too; counter, counters and all other types are left alone.
        switch (type) {
        case TYPE_LIST:
        case TYPE_FUNCTION:
            for (int i = 0; i < list.length; ++i) {
                list[i].resolveURL(baseURL); // recursion
            }
            break;

        case TYPE_URI:
            try {
                // Passes the text and base URL to XMLCatalogs.resolveURI and stores the external
                // form of the resulting URL in place of the original text.
                string = XMLCatalogs.resolveURI(string, baseURL).toExternalForm();
            } catch (MalformedURLException x) {
                // Keep the unresolved URI.
            }
            break;
        }
    }


    ///////////////////////////////////////////////////////////////////

    public StyleValue asLength()
    {
        // Changes this value in place and returns it: a bare number becomes a pixel length, so 12
        // becomes 12px, and any length type passes unchanged. Every other type gives null and the
        // value is left untouched, so callers test the returned reference.
        switch(type) {
        case TYPE_NUMBER:
            type = TYPE_LENGTH_PX;
            break;

        case TYPE_LENGTH_PX:
        case TYPE_LENGTH_IN:
        case TYPE_LENGTH_CM:
        case TYPE_LENGTH_MM:
        case TYPE_LENGTH_PT:
        case TYPE_LENGTH_PC:
        case TYPE_LENGTH_EM:
        case TYPE_LENGTH_EX:
            break;

        default:
            return null;
        }

        return this;
    }

    /**
     * Performs the same conversion as asLength, then lets zero and positive lengths pass and
     * returns null for negative ones. The number-to-pixel change has already happened when null
     * comes back, so -3 ends up typed TYPE_LENGTH_PX.
     */
    public StyleValue asPositiveLength()
    {
        switch(type) {
        case TYPE_NUMBER:
            type = TYPE_LENGTH_PX;
            break;

        case TYPE_LENGTH_PX:
        case TYPE_LENGTH_IN:
        case TYPE_LENGTH_CM:
        case TYPE_LENGTH_MM:
        case TYPE_LENGTH_PT:
        case TYPE_LENGTH_PC:
        case TYPE_LENGTH_EM:
        case TYPE_LENGTH_EX:
            break;

        default:
            return null;
        }

        return (number >= 0) ? this : null;
    }

    /**
     * Differs from asPositiveLength only in also rejecting zero: 0 gives null while 0.5 passes.
     */
    public StyleValue asStrictlyPositiveLength()
    {
        switch(type) {
        case TYPE_NUMBER:
            type = TYPE_LENGTH_PX;
            break;

        case TYPE_LENGTH_PX:
        case TYPE_LENGTH_IN:
        case TYPE_LENGTH_CM:
        case TYPE_LENGTH_MM:
        case TYPE_LENGTH_PT:
        case TYPE_LENGTH_PC:
        case TYPE_LENGTH_EM:
        case TYPE_LENGTH_EX:
            break;

        default:
            return null;
        }

        return (number > 0) ? this : null;
    }

    /**
     * An identifier is looked up as a color name by ParseUtil.nameToRGB and rewritten into an
     * opaque TYPE_COLOR, with keyword and string cleared so it no longer reads as an identifier.
     * An unknown name returns null and leaves the identifier as it was.
     */
    public StyleValue asColor()
    {
        switch(type) {
        case TYPE_IDENTIFIER:
            // I.e.: css color _name_.
            int[] rgb = ParseUtil.nameToRGB(string);
            if (rgb == null) {
                return null;
            }

            type = TYPE_COLOR; 
            keyword = UNKNOWN_KEYWORD;
            string = null;
            color = new Color(rgb[0], rgb[1], rgb[2]); // opaque

            break;

        case TYPE_COLOR:
            break;

        default:
            return null;
        }

        return this;
    }


    ///////////////////////////////////////////////////////////////////

    public String stringValue()
    {
        // Without an element, only literal strings and identifiers yield text; attribute, xpath
        // and function values give null.
        return stringValue(null);
    }

    // Return the string value of this StyleValue.
    public String stringValue(Element element)
    {
        // TYPE_STRING and TYPE_IDENTIFIER return the stored text; numbers, lengths, names, colors
        // and lists have no string form here and give null.
        switch (type) {
        case TYPE_STRING:
        case TYPE_IDENTIFIER:
            return string;

        case TYPE_ATTRIBUTE:
            if (element != null) {
                // Reads the attribute named by name on the given element and passes the result
                // through as is.
                return element.getAttribute(name);
            } else {
                return null;
            }

        case TYPE_XPATH:
            if (element != null) {
                return evalXPath(xpath, element);
            } else {
                return null;
            }

        case TYPE_FUNCTION:
            // Only four argument-free function names produce text, each computed from the element;
            // any other name gives null, as does any function when no element is given.
            if (element != null) {
                // Function arguments are ignored.

                if ("element-label".equals(string)) {
                    // XMLUtil.nameToLabel turns the local name into a display label.
                    return XMLUtil.nameToLabel(element.getLocalName());
                }

                if ("element-local-name".equals(string)) {
                    return element.getLocalName();
                }

                if ("element-name".equals(string)) {
                    // Formats the element's Name, passing the element itself as the prefix
                    // context.
                    return element.getName().format(false, element);
                }

                if ("element-namespace-uri".equals(string)) {
                    return element.getNamespace().getURI();
                }
		    }
			break;

        default:
            break;
        }

        return null;
    }

    /**
     * Evaluates the compiled expression with the element as context node and a new
     * SimpleExprContext on each call; an EvalException gives null, which every caller then treats
     * as an absent value.
     */
    static private String evalXPath(StringExpr expr, Element current)
    {
        String result = null;

        try {
            result = expr.eval(current, new SimpleExprContext());
        } catch (EvalException x) {
            // Evaluation errors yield null.
        }

        return result;
    }

    // Return the Name value of this StyleValue.
    public Name nameValue(PrefixToNamespace prefixToNamespace)
    {
        // Without an element, only strings, identifiers and TYPE_NAME values can yield a Name.
        return nameValue(null, prefixToNamespace);
    }

    /**
     * Text is resolved to a Name in two tries: first Name.parse with the prefix map, then, if that
     * fails, a plain unqualified name when the text is a valid XML name; otherwise the result is
     * null.
     */
    public Name nameValue(Element element, PrefixToNamespace prefixToNamespace)
    {
        String string = null;

        switch (type) {
        case TYPE_STRING:
        case TYPE_IDENTIFIER:
            string = this.string;
            break;

        case TYPE_NAME:
            return name;

        case TYPE_ATTRIBUTE:
            if (element != null) {
                string = element.getAttribute(name);
                // Text taken from the document is resolved against the element's own namespace
                // declarations rather than the stylesheet's map; the assignment works because
                // Element is a PrefixToNamespace.
                prefixToNamespace = element;
            } else {
                return null;
            }
            break;

        case TYPE_XPATH:
            if (element != null) {
                string = evalXPath(xpath, element);
                prefixToNamespace = element;
            } else {
                return null;
            }
            break;

        case TYPE_FUNCTION:
            // element-name returns the element's Name directly and element-local-name returns a
            // namespace-less Name of its local part; other names, and any function without an
            // element, fall through to null.
            if (element != null) {
                if ("element-name".equals(this.string)) {
                    return element.getName();
                }

                if ("element-local-name".equals(this.string)) {
                    return Name.get(element.getLocalName());
                }
            }
            // Fall through.

        default:
            return null;
        }

        if (string != null) {
            // Name.parse is called with true first; if it returns null, XMLUtil.isName decides
            // whether the text can still serve as an unqualified name.
            Name name = Name.parse(string, true, prefixToNamespace);
            if (name == null) {
                name = XMLUtil.isName(string) ? Name.get(string) : null;
            }
            return name;
        } else {
            return null;
        }
    }

    public boolean booleanValue(boolean defaultValue)
    {
        // Without an element, attribute and xpath values give defaultValue.
        return booleanValue(null, defaultValue);
    }

    // Return the boolean value of this StyleValue.
    public boolean booleanValue(Element element, boolean defaultValue)
    {
        String string = null;

        // Numbers are tested against zero, so 0.0 is false and 0.5 is true. The yes and no
        // identifiers answer directly through their keyword codes. Other identifiers, strings,
        // attribute values and xpath results go through the text test below, and all other types
        // give defaultValue.
        switch (type) {
        case TYPE_NUMBER:
            return number != 0;

        case TYPE_STRING:
            string = this.string; // can be null.
            break;

        case TYPE_IDENTIFIER:
            switch (keyword) {
            case KEYWORD_YES:
                return true;

            case KEYWORD_NO:
                return false;

            default:
                string = this.string;
                break;
            }
            break;

        case TYPE_ATTRIBUTE:
            if (element != null) {
                string = element.getAttribute(name);
            } else {
                return defaultValue;
            }
            break;

        case TYPE_XPATH:
            if (element != null) {
                string = evalXPath(xpath, element);
            } else {
                return defaultValue;
            }
            break;

        default:
            return defaultValue;
        }

        // Text is matched, ignoring case, against four true words and four false words, so On
        // gives true and FALSE gives false. Anything else, such as 2 or maybe, and a null string
        // give defaultValue; there is no trimming, so ' yes' with a leading space also falls to
        // the default.
        if (string != null) {
            if (string.equalsIgnoreCase("yes") ||
                string.equalsIgnoreCase("true") ||
                string.equalsIgnoreCase("on") ||
                string.equalsIgnoreCase("1")) {
                return true;
            }

            if (string.equalsIgnoreCase("no") ||
                string.equalsIgnoreCase("false") ||
                string.equalsIgnoreCase("off") ||
                string.equalsIgnoreCase("0")) {
                return false;
            }

            return defaultValue;
        } else {
            return defaultValue;
        }
    }

    public double doubleValue(double defaultValue)
    {
        return doubleValue(null, defaultValue);
    }

    /**
     * Numbers are returned directly, and strings, attribute values and xpath results are parsed as
     * text. Identifiers, lengths and percentages give defaultValue here, so 12px does not yield
     * 12.
     */
    public double doubleValue(Element element, double defaultValue)
    {
        String string = null;

        switch (type) {
        case TYPE_NUMBER:
            return number;

        case TYPE_STRING:
            string = this.string;
            break;

        case TYPE_ATTRIBUTE:
            if (element != null) {
                string = element.getAttribute(name);
            } else {
                return defaultValue;
            }
            break;

        case TYPE_XPATH:
            if (element != null) {
                string = evalXPath(xpath, element);
            } else {
                return defaultValue;
            }
            break;

        default:
            return defaultValue;
        }

        if (string != null) {
            try {
                // Double.parseDouble ignores surrounding whitespace and accepts forms such as 1e3
                // and NaN; unparseable text gives defaultValue.
                return Double.parseDouble(string);
            } catch (NumberFormatException x) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public int intValue(int defaultValue)
    {
        return intValue(null, defaultValue);
    }

    /**
     * Numbers are truncated toward zero by the cast, so 2.9 gives 2 and -2.9 gives -2. Text goes
     * through Integer.parseInt, which rejects 2.0 and surrounding spaces, and those give
     * defaultValue.
     */
    public int intValue(Element element, int defaultValue)
    {
        String string = null;

        switch (type) {
        case TYPE_NUMBER:
            return (int) number;

        case TYPE_STRING:
            string = this.string;
            break;

        case TYPE_ATTRIBUTE:
            if (element != null) {
                string = element.getAttribute(name);
            } else {
                return defaultValue;
            }
            break;

        case TYPE_XPATH:
            if (element != null) {
                string = evalXPath(xpath, element);
            } else {
                return defaultValue;
            }
            break;

        default:
            return defaultValue;
        }

        if (string != null) {
            try {
                return Integer.parseInt(string);
            } catch (NumberFormatException x) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public Color colorValue()
    {
        return colorValue(null);
    }

    /**
     * TYPE_COLOR returns its stored color, while string, identifier, attribute and xpath text are
     * converted by parseColor. An identifier such as transparent therefore yields the fully
     * transparent white here, which asColor never produces. Other types, and attribute or xpath
     * values without an element, give null.
     */
    public Color colorValue(Element element)
    {
        String string = null;
        switch (type) {
        case TYPE_STRING:
        case TYPE_IDENTIFIER:
            string = this.string;
            break;

        case TYPE_ATTRIBUTE:
            if (element != null) {
                string = element.getAttribute(name);
            } else {
                return null;
            }
            break;

        case TYPE_XPATH:
            if (element != null) {
                string = evalXPath(xpath, element);
            } else {
                return null;
            }
            break;

        case TYPE_COLOR:
            return color;

        default:
            return null;
        }

        if (string != null) {
            return parseColor(string);
        } else {
            return null;
        }
    }

    // Convert a string to a color.
    static public final Color parseColor(String lexval)
    {
        // After trimming, four forms are accepted: # hex text decoded by
        // ParseUtil.lexemeToHexColor, rgb(r, g, b) with integers, the word transparent, and a
        // color name; anything else gives null.
        if (lexval == null) {
            return null;
        }

        // Trimming lets ' red ' parse, and text that is only whitespace is rejected right after.
        lexval = lexval.trim();
        if (lexval.length() == 0) {
            return null;
        }

        int red, green, blue;

        if (lexval.startsWith("#")) {
            int[] rgb = ParseUtil.lexemeToHexColor(lexval);
            if (rgb == null) {
                return null;
            }
            red = rgb[0];
            green = rgb[1];
            blue = rgb[2];

        } else if (lexval.startsWith("rgb(")) {
            int len = lexval.length();
            // rgb() with nothing inside is exactly 5 characters and is rejected, as is text
            // without a closing parenthesis.
            if (len == 5 || lexval.charAt(len - 1) != ')') {
                return null;
            }

            // Splits the text between rgb( and ) on commas and whitespace, so rgb(255, 0, 10)
            // gives the tokens 255, 0 and 10, and rgb(255 0 10) works too; exactly three tokens
            // are required.
            StringTokenizer st = new StringTokenizer(
                lexval.substring(4, len - 1), ", \t\r\n");
            if (st.countTokens() != 3) {
                return null;
            }

            try {
                red = Integer.parseInt(st.nextToken());
                green = Integer.parseInt(st.nextToken());
                blue = Integer.parseInt(st.nextToken());
            } catch (NumberFormatException x) {
                // A token that is not an integer, such as 50%, sets all channels to -1 so that the
                // range check below rejects the color.
                red = green = blue = -1;
            }

            // Each channel must lie in 0 to 255; rgb(256, 0, 0) returns null instead of reaching
            // the Color constructor, which would throw.
            if (red < 0 || red > 255 ||
                green < 0 || green > 255 ||
                blue < 0 || blue > 255) {
                return null;
            }

        } else if ("transparent".equals(lexval)) {
            // Only the exact lowercase word matches, because the comparison is case-sensitive; the
            // result is the shared fully transparent white.
            return TRANSPARENT_WHITE;

        } else {
            // Try a color name.

            int[] rgb = ParseUtil.nameToRGB(lexval);
            // Any other text is treated as a color name by ParseUtil.nameToRGB, and case handling
            // is left to that method.
            if (rgb == null) {
                return null;
            }

            red = rgb[0];
            green = rgb[1];
            blue = rgb[2];
        }

        // Hex, rgb() and named colors all end here as opaque colors; only the transparent case
        // carries an alpha.
        return new Color(red, green, blue);
    }

    /**
     * White with alpha 0, returned for every transparent result; Color objects cannot be changed,
     * so one instance serves every caller.
     */
    static private final Color TRANSPARENT_WHITE = new Color(0xff, 0xff, 0xff, 0);
}
