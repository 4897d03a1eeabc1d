package com.obdelio.xmledit.stylesheet;

import java.awt.Color;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
   Writing style sheets to a file.
*/
public class StyleSheetWriter
{
    /**
     * Opens or creates the file, writes every rule, and closes it even if writing throws.
     * PrintWriter does not throw IOException on print; write errors after opening only set its
     * error flag.
     */
    public static void writeStyleSheet(StyleSheet styleSheet, String fileName)
	throws IOException
    {
	PrintWriter out = new PrintWriter(new FileWriter(fileName));

	try {
	    // Delegates so the same output can also go to an existing writer, such as a console or
	    // string buffer.
	    writeStyleSheet(styleSheet, out);
	} finally {
	    out.flush();
	    out.close();
	}
    }

    public static void writeStyleSheet(StyleSheet styleSheet, PrintWriter out)
	throws IOException
    {
	Rule[] rules = styleSheet.getRules();

	for (int i = 0; i < rules.length; ++i) {
	    writeRule(rules[i], out);
	    // A blank line follows each rule, the last one included.
	    out.println();
	}
    }

    public static void writeRule(Rule rule, PrintWriter out)
	throws IOException
    {
	writeSelector(rule.getSelector(), out);
	out.print(' ');
	writeStyleSpec(rule.getStyleSpec(), out);
    }

    public static void writeSelector(Selector selector, PrintWriter out)
	throws IOException
    {
	Selector.Matcher[] matchers = selector.getMatchers();

	// Matchers are written from the last array entry to the first. After each one, its subject
	// code adds the combinator that joins it to the matcher written next; a code outside 1..3 adds
	// nothing.
	for (int i = matchers.length-1; i >= 0; --i) {
	    Selector.Matcher matcher = matchers[i];
	    Selector.Test[] tests = matcher.tests;
	    int n = matcher.tests.length;

	    // A matcher with no tests is written as the universal selector "*".
	    if (n != 0) {
		for (int j = 0; j < n; ++j) {
		    Selector.Test test = tests[j];

		    // For example, tests [first-child, attribute "lang"] give "*:first-child[lang]".
		    if (j == 0 && test.type != 0) {
			// No element type selector before a [...].
			out.print('*');
		    }

		    // Test type codes outside 0..6 write nothing.
		    switch (test.type) {
		    case 0:
			// Element type.
			out.print(escapeIdent(test.name));
			break;
		    case 1:
			out.print(":first-child");
			break;
		    case 2:
			// Attribute presence.
			out.print("[" + escapeIdent(test.name) + ']');
			break;
		    case 3:
			out.print("[" + escapeIdent(test.name) + '='
				  + quote(test.value) + ']');
			break;
		    case 4:
			out.print("[" + escapeIdent(test.name) + "~="
				  + quote(test.value) + ']');
			break;
		    case 5:
			out.print("[" + escapeIdent(test.name) + "|="
				  + quote(test.value) + ']');
			break;
		    case 6:
			out.print(":lang(" + escapeIdent(test.value) + ')');
			break;
		    }
		}
	    } else {
		out.print('*');
	    }

	    switch (matcher.subject) {
	    case 3:
		// Descendant.
		out.print(' ');
		break;
	    case 1:
		// Child.
		out.print(" > ");
		break;
	    case 2:
		// Adjacent sibling.
		out.print(" + ");
		break;
	    }
	}

	// A pseudo-element is appended once, after the last matcher; codes other than 1 and 2 add
	// nothing.
	int pseudoElement = selector.getPseudoElement();
	switch (pseudoElement) {
	case 1:
	    out.print(":before");
	    break;
	case 2:
	    out.print(":after");
	    break;
	}
    }

    public static void writeStyleSpec(StyleSpec spec, PrintWriter out)
	throws IOException
    {
	out.println('{');

	// Margins.
	writeProperty("margin-top", spec.marginTop, out);
	writeProperty("margin-right", spec.marginRight, out);
	writeProperty("margin-bottom", spec.marginBottom, out);
	writeProperty("margin-left", spec.marginLeft, out);

	// Paddings.
	writeProperty("padding-top", spec.paddingTop, out);
	writeProperty("padding-right", spec.paddingRight, out);
	writeProperty("padding-bottom", spec.paddingBottom, out);
	writeProperty("padding-left", spec.paddingLeft, out);

	// Border.
	writeProperty("border-style", spec.borderStyle, out);
	writeProperty("border-width", spec.borderWidth, out);
	writeProperty("border-top-color", spec.borderTopColor, out);
	writeProperty("border-right-color", spec.borderRightColor, out);
	writeProperty("border-bottom-color", spec.borderBottomColor, out);
	writeProperty("border-left-color", spec.borderLeftColor, out);

	// Background.
	writeProperty("background-color", spec.backgroundColor, out);

	// Color.
	writeProperty("color", spec.color, out);

	// Font.
	writeProperty("font-family", spec.fontFamily, out);
	writeProperty("font-style", spec.fontStyle, out);
	writeProperty("font-weight", spec.fontWeight, out);
	writeProperty("font-size", spec.fontSize, out);

	// Text.
	writeProperty("text-decoration", spec.textDecoration, out);
	writeProperty("text-align", spec.textAlign, out);
	writeProperty("text-indent", spec.textIndent, out);
	writeProperty("vertical-align", spec.verticalAlign, out);
	writeProperty("line-height", spec.lineHeight, out);
	writeProperty("white-space", spec.whiteSpace, out);

	// Display.
	writeProperty("display", spec.display, out);
	writeProperty("content", spec.content, out);
	writeProperty("marker-offset", spec.markerOffset, out);

	// Table.
	writeProperty("width", spec.width, out);
	writeProperty("height", spec.height, out);
	writeProperty("caption-side", spec.captionSide, out);
	writeProperty("border-spacing", spec.borderHorizontalSpacing,
		      spec.borderVerticalSpacing, out);
	writeProperty("row-span", spec.rowSpan, out);
	writeProperty("column-span", spec.columnSpan, out);

	out.println('}');
    }

    /**
     * A null value means the property is unset, so its whole declaration line is left out.
     */
    public static void writeProperty(String name, StyleValue value,
				     PrintWriter out)
	throws IOException
    {
	if (value != null) {
	    out.print("    " + name + ": ");
	    writeStyleValue(value, out);
	    out.println(';');
	}
    }

    /**
     * Either value may be null. With only value2 set to 2px, this writes "border-spacing: 2px;".
     * Each value writes its own leading space, which is why the colon has none.
     */
    public static void writeProperty(String name,
				     StyleValue value1, StyleValue value2,
				     PrintWriter out)
	throws IOException
    {
	if (value1 != null || value2 != null) {
	    out.print("    " + name + ":");
	    if (value1  != null) {
		out.print(' ');
		writeStyleValue(value1, out);
	    }
	    if (value2 != null) {
		out.print(' ');
		writeStyleValue(value2, out);
	    }
	    out.println(';');
	}
    }

    /**
     * A type code of 0..26 selects the layout. Any other code is written as its keyword, or as
     * nothing if it has none.
     */
    public static void writeStyleValue(StyleValue val, PrintWriter out)
	throws IOException
    {
	switch (val.type) {
	case 0:
	    // Plain number.
	    out.print(val.number);
	    break;
	case 1:
	    // Quoted string.
	    out.print(quote(val.string));
	    break;
	case 2:
	    // Identifier.
	    out.print(escapeIdent(val.string));
	    break;
	case 3:
	    // Space-separated list.
	    {
		StyleValue[] list = val.list;

		// An empty list writes nothing.
		for (int i = 0; i < list.length; ++i) {
		    if (i > 0) {
			out.print(' ');
		    }

		    writeStyleValue(list[i], out);
		}
		break;
	    }
	case 4:
	    out.print(val.number);
	    out.print("px");
	    break;
	case 5:
	    out.print(val.number);
	    out.print("in");
	    break;
	case 6:
	    out.print(val.number);
	    out.print("cm");
	    break;
	case 7:
	    out.print(val.number);
	    out.print("mm");
	    break;
	case 8:
	    out.print(val.number);
	    out.print("pt");
	    break;
	case 9:
	    out.print(val.number);
	    out.print("pc");
	    break;
	case 10:
	    out.print(val.number);
	    out.print("em");
	    break;
	case 11:
	    out.print(val.number);
	    out.print("ex");
	    break;
	case 12:
	    // Angle in degrees.
	    out.print(val.number);
	    out.print("deg");
	    break;
	case 13:
	    // Angle in grads.
	    out.print(val.number);
	    out.print("grad");
	    break;
	case 14:
	    // Angle in radians.
	    out.print(val.number);
	    out.print("rad");
	    break;
	case 15:
	    // Time in milliseconds.
	    out.print(val.number);
	    out.print("ms");
	    break;
	case 16:
	    // Time in seconds.
	    out.print(val.number);
	    out.print("s");
	    break;
	case 17:
	    // Frequency in Hertz.
	    out.print(val.number);
	    out.print("hz");
	    break;
	case 18:
	    // Frequency in KiloHertz.
	    out.print(val.number);
	    out.print("khz");
	    break;
	case 19:
	    out.print(val.number);
	    out.print("%");
	    break;
	case 20:
	    // Number followed by an arbitrary unit.
	    out.print(val.number);
	    out.print(escapeIdent(val.string));
	    break;
	case 21:
	    out.print("url(");
	    out.print(quote(val.string));
	    out.print(')');
	    break;
	case 22:
	    out.print("attr(");
	    out.print(escapeIdent(val.string));
	    out.print(')');
	    break;
	case 23:
	    out.print("counter(");
	    out.print(escapeIdent(val.string));
	    out.print(", ");
	    // counter() needs val.list to hold at least one value; counters() at 344 needs at least
	    // two.
	    writeStyleValue(val.list[0], out);
	    out.print(')');
	    break;
	case 24:
	    out.print("counters(");
	    out.print(escapeIdent(val.string));
	    out.print(", ");
	    writeStyleValue(val.list[0], out);
	    out.print(", ");
	    writeStyleValue(val.list[1], out);
	    out.print(')');
	    break;
	case 25:
	    {
		// Only the red, green and blue components (0..255) are written; alpha is dropped.
		Color color = val.color;
		out.print("rgb(");
		out.print(color.getRed());
		out.print(',');
		out.print(color.getGreen());
		out.print(',');
		out.print(color.getBlue());
		out.print(')');
	    }
	    break;
	case 26:
	    // Function call with comma-separated arguments.
	    {
		out.print(escapeIdent(val.string));
		out.print('(');

		StyleValue[] args = val.list;
		for (int i = 0; i < args.length; ++i) {
		    if (i > 0) {
			out.print(", ");
		    }

		    writeStyleValue(args[i], out);
		}
		out.print(')');
	    }
	    break;
	default:
	    {
		String keyword = StyleValue.getKeyword(val.type);
		if (keyword != null) {
		    out.print(keyword);
		}
	    }
	}
    }

    /**
     * Wraps s in double quotes. '"' and '\' get a backslash; control characters and 0x7F become a
     * hex escape. For example, a newline becomes "\A ".
     */
    public static String quote(String s)
    {
	StringBuffer buf = new StringBuffer();
	buf.append('"');

	int count = s.length();
	for (int i = 0; i < count; ++i) {
	    char c = s.charAt(i);

	    switch (c) {
	    case '"':
		buf.append("\\\"");
		continue;
	    case '\\':
		buf.append("\\\\");
		continue;
	    }

	    // 0x22 is excluded from the range because '"' was already handled above. Characters at
	    // 0x80 and above, surrogate halves included, are copied unchanged.
	    if ((c >= 0x23 && c <= 0x7E) || c == 0x20 || c == 0x09
		|| c == 0x21 || c >= 0x80) {
		// Characters which may appear as is in a CSS-2 string.
		buf.append(c);
	    } else {
		buf.append('\\');

		String hex = Integer.toHexString(c).toUpperCase();
		buf.append(hex);

		// A char is at most 0xFFFF, or four hex digits, so this space is always appended.
		if (hex.length() < 6) {
		    // Put a space to make sure that the next char
		    // doesn't continue the escape sequence.
		    buf.append(' ');
		}
	    }
	}

	buf.append('"');

	return buf.toString();
    }

    /**
     * For example, "my.class" becomes "my\.class". Non-ASCII characters are copied unchanged, and
     * an empty string gives an empty string.
     */
    public static String escapeIdent(String s)
    {
	StringBuffer buf = new StringBuffer();

	int count = s.length();
	for (int i = 0; i < count; ++i) {
	    char c = s.charAt(i);

	    if (c != '-'
		&& !(c >= '0' && c <= '9')
		&& !(c >= 'A' && c <= 'Z')
		&& !(c >= 'a' && c <= 'z')
		&& c < 0x80) {
		// ASCII characters which are neither alphanumeric nor
		// a hyphen are escaped with a backslash.
		buf.append('\\');
	    }

	    buf.append(c);
	}

	return buf.toString();
    }
}
