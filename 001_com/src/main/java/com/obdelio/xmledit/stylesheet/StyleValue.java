/*
 * Converts the value tokens produced by the CSS parser into typed StyleValue objects, and coerces
 * them to lengths or colors. fromValueComponents wraps several components in a LIST, converting
 * each one with fromValueComponent. fromValueComponent maps units to type codes and identifiers to
 * keyword codes through the static tables. It also gives the attr, counter, counters and rgb
 * functions their own shapes. The keyword tables are filled once in the static initializer and
 * shared by getKeywordValue and getKeyword. resolveURL rewrites URI strings against a base URL,
 * and the as* methods change the value in place, so callers keep working with the same object.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.xmledit.cssparser.ParseUtil;
import com.obdelio.xmledit.cssparser.ValueComponent;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 * A mutable tagged value: type selects which of number, string, list and color hold data, and the
 * unused fields keep their defaults.
 */
public class StyleValue
{
    // Cf. ValueComponent and ParseUtil

    public static final int UNKNOWN_TYPE	= -1;

    public static final int NUMBER		= 0;
    public static final int STRING		= 1;
    public static final int IDENTIFIER		= 2;
    public static final int LIST		= 3;

    /**
     * Lengths, angles, times and frequencies keep the magnitude in number and encode the unit in
     * the type code, so 12pt becomes LENGTH_PT with number 12.
     */
    public static final int LENGTH_PX		= 4;
    public static final int LENGTH_IN		= 5;
    public static final int LENGTH_CM		= 6;
    public static final int LENGTH_MM		= 7;
    public static final int LENGTH_PT		= 8;
    public static final int LENGTH_PC		= 9;
    public static final int LENGTH_EM		= 10;
    public static final int LENGTH_EX		= 11;

    public static final int ANGLE_DEG		= 12;
    public static final int ANGLE_GRAD		= 13;
    public static final int ANGLE_RAD		= 14;

    public static final int TIME_MS		= 15;
    public static final int TIME_S		= 16;
    public static final int FREQUENCY_HZ	= 17;
    public static final int FREQUENCY_KHZ	= 18;

    public static final int PERCENTAGE		= 19;
    public static final int DIMENSION		= 20;

    public static final int URI			= 21;
    public static final int ATTRIBUTE		= 22;
    public static final int COUNTER		= 23;
    public static final int COUNTERS		= 24;
    public static final int COLOR		= 25;

    public static final int FUNCTION		= 26;

    /**
     * Codes from INHERIT upward are keyword values: an identifier found in keywordValues takes its
     * code as type and leaves string null.
     */
    public static final int INHERIT		= 27;

    public static final int AUTO		= 28;
    public static final int NORMAL		= 29;
    public static final int NONE		= 30;

    public static final int DOTTED		= 31;
    public static final int DASHED		= 32;
    public static final int SOLID		= 33;
    public static final int DOUBLE		= 34;

    public static final int GROOVE		= 35;
    public static final int RIDGE		= 36;
    public static final int INSET		= 37;
    public static final int OUTSET		= 38;

    public static final int THIN		= 39;
    public static final int MEDIUM		= 40;
    public static final int THICK		= 41;

    public static final int TRANSPARENT		= 42;

    public static final int SERIF		= 43;
    public static final int SANS_SERIF		= 44;
    public static final int MONOSPACE		= 45;

    public static final int ITALIC		= 46;
    public static final int OBLIQUE		= 47;
    public static final int BOLD		= 48;

    public static final int SMALL		= 49;
    public static final int LARGE		= 50;
    public static final int X_SMALL		= 51;
    public static final int X_LARGE		= 52;
    public static final int XX_SMALL		= 53;
    public static final int XX_LARGE		= 54;
    public static final int LARGER		= 55;
    public static final int SMALLER		= 56;

    public static final int UNDERLINE		= 57;
    public static final int OVERLINE		= 58;
    public static final int LINE_THROUGH	= 59;

    public static final int LEFT		= 60;
    public static final int RIGHT		= 61;
    public static final int CENTER		= 62;

    public static final int BASELINE		= 63;
    public static final int TOP			= 64;
    public static final int MIDDLE		= 65;
    public static final int BOTTOM		= 66;

    public static final int SUB			= 67;
    public static final int SUPER		= 68;
    public static final int TEXT_TOP		= 69;
    public static final int TEXT_BOTTOM		= 70;

    public static final int PRE			= 71;
    public static final int NOWRAP		= 72;

    public static final int INLINE		= 73;
    public static final int BLOCK		= 74;
    public static final int MARKER		= 75;
    public static final int TABLE		= 76;
    public static final int INLINE_TABLE	= 77;
    public static final int TABLE_COLUMN_GROUP	= 78;
    public static final int TABLE_COLUMN	= 79;
    public static final int TABLE_ROW_GROUP	= 80;
    public static final int TABLE_HEADER_GROUP	= 81;
    public static final int TABLE_FOOTER_GROUP	= 82;
    public static final int TABLE_ROW		= 83;
    public static final int TABLE_CELL		= 84;
    public static final int TABLE_CAPTION	= 85;
    public static final int INLINE_BLOCK	= 86;

    public static final int TREE 		= 87;

    public static final int OPEN_QUOTE		= 88;
    public static final int CLOSE_QUOTE		= 89;
    public static final int NO_OPEN_QUOTE	= 90;
    public static final int NO_CLOSE_QUOTE	= 91;

    public static final int DISC		= 92;
    public static final int CIRCLE		= 93;
    public static final int SQUARE		= 94;
    public static final int DECIMAL		= 95;
    public static final int LOWER_ALPHA		= 96;
    public static final int UPPER_ALPHA		= 97;
    public static final int LOWER_ROMAN		= 98;
    public static final int UPPER_ROMAN		= 99;

    /**
     * Every object returned by fromValueComponent has this set to a real code, because each branch
     * that does not return null assigns it.
     */
    public int type				= UNKNOWN_TYPE;

    // Data member for type NUMBER, PERCENTAGE, DIMENSION and all LENGTH,
    // ANGLE, TIME and FREQUENCY types
    public double number			= 0;

    // Data members for type STRING, IDENTIFIER, DIMENSION (unit),
    // URI (URI), ATTRIBUTE (attribute name), FUNCTION (function name),
    // COUNTER (counter name) and COUNTERS (counter name)
    public String string			= null;

    // Data members for type LIST, FUNCTION (args), COUNTER (numbering
    // style) and COUNTERS (separator string followed by numbering style)
    public StyleValue[] list			= null;

    // Data members for type COLOR
    public Color color				= null;

  //--

    static private final class KeywordValue
    {
	public String keyword;
	public int value;

	public KeywordValue(String keyword, int value)
	{
	    this.keyword = keyword;
	    this.value = value;
	}

	/**
	 * Hash and equality use only value, so a query with a null keyword, as built in getKeyword,
	 * still finds the stored entry for that code.
	 */
	public int hashCode()
	{
	    return value;
	}

	public boolean equals(Object obj)
	{
	    if (obj != null && obj instanceof KeywordValue) {
		return (((KeywordValue) obj).value == value);
	    }

	    return false;
	}
    }

    // Keywords which can be used in CSS styles. Several keywords may be
    // mapped to the same value.
    static private final KeywordValue[] keywordValues = {
	new KeywordValue("inherit",	INHERIT),
	new KeywordValue("auto",	AUTO),
	new KeywordValue("normal",	NORMAL),
	new KeywordValue("none",	NONE),
	new KeywordValue("dotted",	DOTTED),
	new KeywordValue("dashed",	DASHED),
	new KeywordValue("solid",	SOLID),
	new KeywordValue("double",	DOUBLE),
	new KeywordValue("groove",	GROOVE),
	new KeywordValue("ridge",	RIDGE),
	new KeywordValue("inset",	INSET),
	new KeywordValue("outset",	OUTSET),
	new KeywordValue("thin",	THIN),
	new KeywordValue("medium",	MEDIUM),
	new KeywordValue("thick",	THICK),
	new KeywordValue("transparent",	TRANSPARENT),
	new KeywordValue("serif",	SERIF),
	new KeywordValue("sans-serif",	SANS_SERIF),
	new KeywordValue("monospace",	MONOSPACE),
	new KeywordValue("italic",	ITALIC),
	new KeywordValue("oblique",	OBLIQUE),
	new KeywordValue("bold",	BOLD),
	new KeywordValue("small",	SMALL),
	new KeywordValue("large",	LARGE),
	new KeywordValue("x-small",	X_SMALL),
	new KeywordValue("x-large",	X_LARGE),
	new KeywordValue("xx-small",	XX_SMALL),
	new KeywordValue("xx-large",	XX_LARGE),
	new KeywordValue("larger",	LARGER),
	new KeywordValue("smaller",	SMALLER),
	new KeywordValue("underline",	UNDERLINE),
	new KeywordValue("overline",	OVERLINE),
	new KeywordValue("line-through", LINE_THROUGH),
	new KeywordValue("left",	LEFT),
	new KeywordValue("right",	RIGHT),
	new KeywordValue("center",	CENTER),
	new KeywordValue("baseline",	BASELINE),
	new KeywordValue("top",		TOP),
	new KeywordValue("middle",	MIDDLE),
	new KeywordValue("bottom",	BOTTOM),
	new KeywordValue("sub",		SUB),
	new KeywordValue("super",	SUPER),
	new KeywordValue("text-top",	TEXT_TOP),
	new KeywordValue("text-bottom",	TEXT_BOTTOM),
	new KeywordValue("pre",		PRE),
	new KeywordValue("nowrap",	NOWRAP),
	new KeywordValue("inline",	INLINE),
	new KeywordValue("block",	BLOCK),
	new KeywordValue("marker",	MARKER),
	new KeywordValue("table",	TABLE),
	new KeywordValue("inline-table", INLINE_TABLE),
	new KeywordValue("table-column-group", TABLE_COLUMN_GROUP),
	new KeywordValue("table-column", TABLE_COLUMN),
	new KeywordValue("table-row-group", TABLE_ROW_GROUP),
	new KeywordValue("table-header-group", TABLE_HEADER_GROUP),
	new KeywordValue("table-footer-group", TABLE_FOOTER_GROUP),
	new KeywordValue("table-row",	TABLE_ROW),
	new KeywordValue("table-cell",	TABLE_CELL),
	new KeywordValue("table-caption", TABLE_CAPTION),
	new KeywordValue("inline-block", INLINE_BLOCK),
	new KeywordValue("tree",	TREE),
	new KeywordValue("open-quote",	OPEN_QUOTE),
	new KeywordValue("close-quote", CLOSE_QUOTE),
	new KeywordValue("no-open-quote", NO_OPEN_QUOTE),
	new KeywordValue("no-close-quote", NO_CLOSE_QUOTE),
	new KeywordValue("disc",	DISC),
	new KeywordValue("circle",	CIRCLE),
	new KeywordValue("square",	SQUARE),
	new KeywordValue("decimal",	DECIMAL),
	new KeywordValue("lower-alpha",	LOWER_ALPHA),
	new KeywordValue("upper-alpha",	UPPER_ALPHA),
	// So that CSS decl list-style="lower-latin" be mapped to
	// "lower-alpha"
	new KeywordValue("lower-latin",	LOWER_ALPHA),
	new KeywordValue("upper-latin",	UPPER_ALPHA),
	new KeywordValue("lower-roman",	LOWER_ROMAN),
	new KeywordValue("upper-roman",	UPPER_ROMAN)
    };

    /**
     * Keyed by exact keyword text, so lookups are case-sensitive: Bold is not found and remains an
     * IDENTIFIER.
     */
    static private Hashtable keywordToValue = new Hashtable();
    /**
     * Key and value are the same KeywordValue object, matched on value alone, so each code maps
     * back to one keyword.
     */
    static private Hashtable valueToKeyword = new Hashtable();

    static {
	// Every spelling goes into keywordToValue, so both lower-latin and lower-alpha resolve to
	// LOWER_ALPHA, while getKeyword(LOWER_ALPHA) yields lower-alpha because that entry comes first
	// in the array.
	for (int i = 0; i < keywordValues.length; ++i) {
	    KeywordValue e = keywordValues[i];
	    keywordToValue.put(e.keyword, e);

	    // The first keyword registered for a value is the one returned
	    // by getKeyword.
	    if (! valueToKeyword.contains(e)) {
		valueToKeyword.put(e, e);
	    }
	}
    }

  //--

    static public StyleValue fromValueComponents(ValueComponent[] comp)
    {
	// Zero components give null, and one gives the converted value without a LIST wrapper. Two or
	// more, as in tan -3px, give a LIST whose entries follow component order.
	switch (comp.length) {
	case 0:
	    return null;

	case 1:
	    return fromValueComponent(comp[0]);

	default:
	    {
		StyleValue styleValue = new StyleValue();

		styleValue.type = LIST;
		styleValue.list = new StyleValue[comp.length];

		for (int i = 0; i < comp.length; ++i) {
		    styleValue.list[i] = fromValueComponent(comp[i]);
		    // One unconvertible component discards the whole list, not just that entry.
		    if (styleValue.list[i] == null) {
			return null;
		    }
		}

		return styleValue;
	    }
	}
    }

    // Returns null if the component cannot be converted.
    static public StyleValue fromValueComponent(ValueComponent comp)
    {
	StyleValue styleValue = new StyleValue();

	// The case labels are the ValueComponent type codes. Any other code gives null.
	switch (comp.type) {
	case ValueComponent.NUMBER:
	    {
		styleValue.type = NUMBER;
		styleValue.number = comp.numericValue;
	    }
	    break;

	// The unit must equal one of these lowercase strings exactly; any other unit, including null,
	// returns null rather than falling back to a default length.
	case ValueComponent.LENGTH:
	    {
		styleValue.number = comp.numericValue;

		if ("em".equals(comp.unit)) {
		    styleValue.type = LENGTH_EM;
		} else if ("ex".equals(comp.unit)) {
		    styleValue.type = LENGTH_EX;
		} else if ("pt".equals(comp.unit)) {
		    styleValue.type = LENGTH_PT;
		} else if ("px".equals(comp.unit)) {
		    styleValue.type = LENGTH_PX;
		} else if ("in".equals(comp.unit)) {
		    styleValue.type = LENGTH_IN;
		} else if ("cm".equals(comp.unit)) {
		    styleValue.type = LENGTH_CM;
		} else if ("mm".equals(comp.unit)) {
		    styleValue.type = LENGTH_MM;
		} else if ("pc".equals(comp.unit)) {
		    styleValue.type = LENGTH_PC;
		} else {
		    return null;
		}
	    }
	    break;

	case ValueComponent.PERCENTAGE:
	    {
		styleValue.type = PERCENTAGE;
		styleValue.number = comp.numericValue;
	    }
	    break;

	case ValueComponent.ANGLE:
	    {
		styleValue.number = comp.numericValue;

		if ("deg".equals(comp.unit)) {
		    styleValue.type = ANGLE_DEG;
		} else if ("rad".equals(comp.unit)) {
		    styleValue.type = ANGLE_RAD;
		} else if ("grad".equals(comp.unit)) {
		    styleValue.type = ANGLE_GRAD;
		} else {
		    return null;
		}
	    }
	    break;

	case ValueComponent.TIME:
	    {
		styleValue.number = comp.numericValue;

		if ("ms".equals(comp.unit)) {
		    styleValue.type = TIME_MS;
		} else if ("s".equals(comp.unit)) {
		    styleValue.type = TIME_S;
		} else {
		    return null;
		}
	    }
	    break;

	case ValueComponent.FREQUENCY:
	    {
		styleValue.number = comp.numericValue;

		// Only lowercase hz and khz match; other spellings make the value null.
		if ("hz".equals(comp.unit)) {
		    styleValue.type = FREQUENCY_HZ;
		} else if ("khz".equals(comp.unit)) {
		    styleValue.type = FREQUENCY_KHZ;
		} else {
		    return null;
		}
	    }
	    break;

	// DIMENSION keeps an unrecognised unit as text in string beside the magnitude.
	case ValueComponent.DIMENSION:
	    {
		styleValue.type = DIMENSION;
		styleValue.number = comp.numericValue;
		styleValue.string = comp.unit;
	    }
	    break;

	case ValueComponent.IDENTIFIER:
	    {
		// A known keyword takes its code as type; otherwise getKeywordValue returns -1 and the
		// text is kept. So blue stays an IDENTIFIER until asColor or colorValue looks it up.
		styleValue.type = getKeywordValue(comp.stringValue);
		if (styleValue.type < 0) {
		    styleValue.type = IDENTIFIER;
		    styleValue.string = comp.stringValue;
		}
	    }
	    break;

	case ValueComponent.STRING:
	    {
		styleValue.type = STRING;
		styleValue.string = comp.stringValue;
	    }
	    break;

	case ValueComponent.HEX_COLOR:
	    {
		styleValue.type = COLOR;
		// The three hexColor entries become red, green and blue; java.awt.Color throws
		// IllegalArgumentException for components outside 0 to 255.
		styleValue.color =
		    new Color(comp.hexColor[0], comp.hexColor[1],
			      comp.hexColor[2]);
	    }
	    break;

	case ValueComponent.URI:
	    {
		styleValue.type = URI;
		styleValue.string = comp.stringValue;
	    }
	    break;

	case ValueComponent.FUNCTION:
	    {
		String funcName = comp.functionName;
		ValueComponent[] args = comp.functionArguments;

		// attr accepts exactly one identifier argument, stored as the attribute name.
		if (funcName.equals("attr")) {
		    if (args.length != 1 || args[0].type != ValueComponent.IDENTIFIER) {
			return null;
		    }

		    styleValue.type = ATTRIBUTE;
		    styleValue.string = args[0].stringValue;
		} else if (funcName.equals("counter")) {
		    StyleValue numbering;
		    // list[0] holds the numbering style as a keyword-typed StyleValue, DECIMAL unless a
		    // second argument names another.
		    styleValue.list = new StyleValue[1];

		    numbering = new StyleValue();
		    styleValue.list[0] = numbering;

		    numbering.type = DECIMAL;
		    // One argument keeps DECIMAL; two require an identifier naming one of the five list
		    // styles. So counter(c, lower-latin) gives LOWER_ALPHA and counter(c, disc) returns
		    // null. Any other count returns null before args[0] is read.
		    switch (args.length) {
		    case 1:
			break;

		    case 2:
			if (args[1].type != ValueComponent.IDENTIFIER) {
			    return null;
			} else {
			    numbering.type =
				getKeywordValue(args[1].stringValue);
			    switch (numbering.type) {
			    case DECIMAL:
			    case LOWER_ALPHA: case UPPER_ALPHA:
			    case LOWER_ROMAN:  case UPPER_ROMAN:
				break;

			    default:
				return null;
			    }
			}
			break;

		    default:
			return null;
		    }

		    // The counter name must be an identifier; a string name is rejected.
		    if (args[0].type != ValueComponent.IDENTIFIER) {
			return null;
		    }

		    styleValue.type = COUNTER;
		    styleValue.string = args[0].stringValue;
		} else if (funcName.equals("counters")) {
		    StyleValue numbering, separator;
		    // list[0] is the separator as a STRING value and list[1] the numbering style. So
		    // counters(my-counter, ".") yields name my-counter, separator ".", style DECIMAL.
		    styleValue.list = new StyleValue[2];

		    separator = new StyleValue();
		    styleValue.list[0] = separator;

		    numbering = new StyleValue();
		    styleValue.list[1] = numbering;

		    numbering.type = DECIMAL;
		    // Two arguments keep DECIMAL and three need a valid style in the third position; any
		    // other count returns null before args[0] or args[1] is read.
		    switch (args.length) {
		    case 2:
			break;

		    case 3:
			if (args[2].type != ValueComponent.IDENTIFIER) {
			    return null;
			} else {
			    numbering.type =
				getKeywordValue(args[2].stringValue);
			    switch (numbering.type) {
			    case DECIMAL:
			    case LOWER_ALPHA: case UPPER_ALPHA:
			    case LOWER_ROMAN:  case UPPER_ROMAN:
				break;

			    default:
				return null;
			    }
			}
			break;

		    default:
			return null;
		    }

		    if (args[0].type != ValueComponent.IDENTIFIER || args[1].type != ValueComponent.STRING) {
			return null;
		    }

		    styleValue.type = COUNTERS;
		    styleValue.string = args[0].stringValue;

		    separator.type = STRING;
		    separator.string = args[1].stringValue;
		} else if (funcName.equals("rgb")) {
		    // A null result from functionArgumentsToRGB makes the whole value null.
		    int[] rgb = ParseUtil.functionArgumentsToRGB(args);
		    if (rgb == null) {
			return null;
		    }

		    styleValue.type = COLOR;
		    styleValue.color = new Color(rgb[0], rgb[1], rgb[2]);
		} else {
		    // Any other function keeps its name in string and converts each argument recursively;
		    // a single failing argument discards the function.
		    styleValue.type = FUNCTION;
		    styleValue.string = funcName;

		    styleValue.list = new StyleValue[args.length];
		    for (int i = 0; i < styleValue.list.length; ++i) {
			styleValue.list[i] = fromValueComponent(args[i]);
			if (styleValue.list[i] == null) {
			    return null;
			}
		    }
		}
	    }
	    break;

	default:
	    return null;
	}

	return styleValue;
    }

    // Return value < 0 means "unknown keyword".
    static private int getKeywordValue(String keyword)
    {
	// Unknown or null-mapped keywords give -1, which callers test with a sign check.
	KeywordValue e = (KeywordValue) keywordToValue.get(keyword);
	return (e == null) ? -1 : e.value;
    }

    static public String getKeyword(int value)
    {
	// A throwaway query carrying only value works because KeywordValue matches on value. Codes
	// below INHERIT, such as NUMBER or LENGTH_PX, have no entry and give null.
	KeywordValue query = new KeywordValue(null, value);
	KeywordValue e = (KeywordValue) valueToKeyword.get(query);
	return (e == null) ? null : e.keyword;
    }

  //--

    public StyleValue asLength()
    {
	// A bare number is taken as pixels, and the change is made on this object itself. The other
	// length codes pass unchanged, and every other type gives null.
	switch (type) {
	case NUMBER:
	    type = LENGTH_PX;  // By default.
	    break;

	case LENGTH_EM:
	case LENGTH_EX:
	case LENGTH_PX:
	case LENGTH_IN:
	case LENGTH_CM:
	case LENGTH_MM:
	case LENGTH_PT:
	case LENGTH_PC:
	    break;	// Ok

	default:
	    return null;
	}

	return this;
    }

    public StyleValue asPositiveLength()
    {
	switch (type) {
	case NUMBER:
	    type = LENGTH_PX;  // By default.
	    break;

	case LENGTH_EM:
	case LENGTH_EX:
	case LENGTH_PX:
	case LENGTH_IN:
	case LENGTH_CM:
	case LENGTH_MM:
	case LENGTH_PT:
	case LENGTH_PC:
	    break;	// Ok

	default:
	    return null;
	}

	// Zero passes here. A NUMBER is still turned into LENGTH_PX even when a negative magnitude
	// makes the result null.
	return (number >= 0) ? this : null;
    }

    public StyleValue asStrictlyPositiveLength()
    {
	switch (type) {
	case NUMBER:
	    type = LENGTH_PX;  // By default.
	    break;

	case LENGTH_EM:
	case LENGTH_EX:
	case LENGTH_PX:
	case LENGTH_IN:
	case LENGTH_CM:
	case LENGTH_MM:
	case LENGTH_PT:
	case LENGTH_PC:
	    break;	// Ok

	default:
	    return null;
	}

	// Unlike asPositiveLength, zero is rejected, so 0px gives null.
	return (number > 0) ? this : null;
    }

    public StyleValue asColor()
    {
	// A named color is looked up and the object becomes a COLOR in place, clearing string. The
	// case then falls through to COLOR so that this is returned.
	switch (type) {
	case IDENTIFIER:
	    {
		int[] rgb = ParseUtil.nameToRGB(string);
		if (rgb == null) {
		    return null;
		}

		type = COLOR;
		string = null;
		color = new Color(rgb[0], rgb[1], rgb[2]);
	    }
	case COLOR:
	    // Ok
	    break;

	default:
	    return null;
	}

	return this;
    }

    public void resolveURL(URL baseURL)
    {
	switch (type) {
	case URI:
	    {
		// A null base leaves the string as written; a MalformedURLException also keeps the
		// original text.
		String url = string;
		if (baseURL != null) {
		    try {
			URL u = new URL(baseURL, string);
			url = u.toExternalForm();
		    } catch (MalformedURLException ignored) {
		    }
		}

		string = url;
	    }
	    break;

	case LIST:
	case FUNCTION:
	    // Entries of LIST and FUNCTION values are resolved recursively; the lists of COUNTER and
	    // COUNTERS values are not visited.
	    for (int i = 0; i < list.length; ++i) {
		list[i].resolveURL(baseURL);
	    }
	    break;
	}
    }

  //--

    public String stringValue()
    {
	// Identifiers and strings return their text, and keyword codes return their first registered
	// keyword. For example, LOWER_ALPHA gives lower-alpha even if the source said lower-latin.
	// Other types get null from getKeyword.
	switch (type) {
	case IDENTIFIER:
	case STRING:
	    return string;
	}

	return getKeyword(type);
    }

    public Color colorValue()
    {
	switch (type) {
	case IDENTIFIER:
	    {
		// Same lookup as asColor, but this object is left unchanged and a fresh Color is returned.
		int[] rgb = ParseUtil.nameToRGB(string);
		return (rgb == null) ? null : new Color(rgb[0], rgb[1], rgb[2]);
	    }

	case COLOR:
	    return color;
	}

	return null;
    }
}
