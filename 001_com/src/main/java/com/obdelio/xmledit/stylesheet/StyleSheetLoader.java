/*
 * Builds the rules of a StyleSheet from CSS source by acting as the parser's callback handler. A
 * load call sets the target sheet, clears earlier warnings and runs parser.parse, which calls back
 * into beginStyleSheet and beginMedia (media filtering), beginRule, selector, property and
 * endRule. Selectors are compiled into Selector matchers whose tests are built from the rightmost
 * component leftwards. Properties are dispatched by name, through a table built once by
 * reflection, to private handleXxx methods that check values and store them in the StyleSpec of
 * the current rule. Rejected values become warnings, and because per-load state lives in fields,
 * one instance serves one load at a time.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.xmledit.cssparser.AttributeSelector;
import com.obdelio.xmledit.cssparser.HandlerBase;
import com.obdelio.xmledit.cssparser.ParseUtil;
import com.obdelio.xmledit.cssparser.Parser;
import com.obdelio.xmledit.cssparser.SelectorComponent;
import com.obdelio.xmledit.cssparser.ValueComponent;

import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.StringUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
   Loads a CSS style sheet.

   <p>Unsupported properties and property values are ignored but are
   reported as warnings ({@link #getWarnings} returns these warnings).

   @see StyleSheet
   @see StyleSpec
   @see Selector
*/
public class StyleSheetLoader extends HandlerBase
{
    /**
       See <a
       href="#setHandledMedia(java.lang.String[])">setHandledMedia</a>.

       "screen"
    */
    public static final String[] SCREEN =
    {
	"screen"
    };

    /**
       See <a
       href="#setHandledMedia(java.lang.String[])">setHandledMedia</a>.

       "print"
    */
    public static final String[] PRINT =
    {
	"print"
    };

    /**
     * One reported problem: the position where it was detected, a type code and a detail text.
     */
    public static class Warning
    {
	public URL url;
	public int lineNumber;
	public int columnNumber;
	/**
	 * Holds SYNTAX_ERROR, UNSUPPORTED_PROPERTY or UNSUPPORTED_PROPERTY_VALUE, as set by the
	 * methods of the enclosing class that create warnings.
	 */
	public int type;
	/**
	 * For syntax errors this is the parser's message. For unsupported properties or values it is a
	 * property label such as "margin", or a shared label such as "width/height".
	 */
	public String detail;

	public Warning(URL url, int lineNumber, int columnNumber,
		       int type, String detail)
	{
	    this.url = url;
	    this.lineNumber = lineNumber;
	    this.columnNumber = columnNumber;
	    this.type = type;
	    this.detail = detail;
	}
    }

    /**
     * Created once in the constructor and reused by every load on this instance.
     */
    private Parser parser;
    /**
     * Starts as the SCREEN array itself. setHandledMedia replaces it with a lowercased copy.
     */
    private String[] handledMedia = StyleSheetLoader.SCREEN;
    /**
     * Emptied at the start of each load, so getWarnings reports only the most recent load.
     */
    private Vector warnings = new Vector();

    // Result of parsing
    private StyleSheet styleSheet;

    // Current rule
    private Vector selectors;
    /**
     * The spec that the handlers fill between beginRule and endRule. The handlers dereference it,
     * so property callbacks are only valid inside a rule.
     */
    private StyleSpec spec;

    // Current @import url (or the style sheet URL)
    private URL baseURL;

    /**
     * Maps a CSS property name such as "margin-top" to the private handler Method that property()
     * invokes with the value components.
     */
    private static Hashtable propertyHandlers = new Hashtable();

    /**
     * Runs once per class. Any declared method whose name starts with "handle" and has more
     * characters after it becomes a handler, so renaming or adding such a method changes the
     * properties that are recognised.
     */
    static
    {
	// Maps each handleXxxYyy method to the property name "xxx-yyy"
	Method[] methods = StyleSheetLoader.class.getDeclaredMethods();

	for (int i = 0; i < methods.length; ++i)
	{
	    Method method = methods[i];
	    String methodName = method.getName();
	    int charCount = methodName.length();

	    // The length test guarantees that charAt(6) below exists. A method named exactly "handle"
	    // is skipped.
	    if (charCount <= 6 /* "handle" */ ||
		methodName.indexOf("handle") != 0)
	    {
		continue;
	    }

	    StringBuffer propName = new StringBuffer();

	    // Example: for "handleBorderTopColor" the 'B' at index 6 becomes "b" with no hyphen. Each
	    // later capital adds "-" plus its lowercase form, giving "border-top-color".
	    propName.append(Character.toLowerCase(methodName.charAt(6)));

	    for (int j = 7; j < charCount; ++j)
	    {
		char c = methodName.charAt(j);

		if (Character.isUpperCase(c))
		{
		    propName.append('-');
		    propName.append(Character.toLowerCase(c));
		}
		else
		{
		    propName.append(c);
		}
	    }

	    // Hashtable.put replaces any earlier entry, so two methods yielding the same name leave
	    // only the one visited last.
	    propertyHandlers.put(propName.toString(), method);
	}
    }

    /**
       Creates a StyleSheetLoader.
    */
    public StyleSheetLoader()
    {
	parser = new Parser();
	// Registers this loader so that every parser callback lands on this instance and its per-load
	// fields.
	parser.setHandler(this);
    }

    /**
       Selects media to load.
       <br>
       By default, "screen" media are loaded. Passing <code>null</code> or
       an empty array also selects "screen" media.

       @param handledMedia list of media to load (<a
       href="StyleSheet.html#medium">media features</a>). A simple way to
       select media is to pass one of the two constants {@link #SCREEN} or
       {@link #PRINT}.
    */
    public void setHandledMedia(String[] handledMedia)
    {
	// Null or an empty array falls back to SCREEN, so at least one medium is always handled.
	if (handledMedia == null || handledMedia.length == 0)
	{
	    handledMedia = SCREEN;
	}

	// Stores a lowercased copy, so {"Print"} becomes {"print"}. A null entry throws
	// NullPointerException in the loop below.
	this.handledMedia = new String[handledMedia.length];

	for (int i = 0; i < handledMedia.length; ++i)
	{
	    this.handledMedia[i] = handledMedia[i].toLowerCase();
	}
    }

    /**
       Returns a list media which will be loaded.

       @return list of media to load (for example "screen")

       @see #setHandledMedia
    */
    public String[] getHandledMedia()
    {
	// Returns the stored array itself, not a copy.
	return handledMedia;
    }

    /**
       Loads a CSS style sheet file.

       @param fileName name of file to load

       @param styleSheet empty style sheet to fill up with styleRule

       @see #getWarnings
    */
    public void load(String fileName, StyleSheet styleSheet)
	throws MalformedURLException, IOException
    {
	// Passing null media means the sheet is loaded as if for "all".
	load(fileName, null, styleSheet);
    }

    /**
       Loads a CSS style sheet file.

       @param fileName name of file to load

       @param media media for which style sheet is loaded; can be null,
       which is equivalent to passing an array containing the single value
       "all"

       @param styleSheet empty style sheet to fill up with styleRules

       @see #getWarnings
    */
    public void load(String fileName, String[] media, StyleSheet styleSheet)
	throws IOException
    {
	// Converts the file name to a URL with FileUtil and continues with the URL overload.
	load(FileUtil.fileToURL(fileName),
	     media,
	     styleSheet);
    }

    /**
       Loads a CSS style sheet.

       @param url URL of style sheet to load

       @param media media for which style sheet is loaded; can be null,
       which is equivalent to passing an array containing the single value
       "all"

       @param styleSheet empty style sheet to fill up with styleRules

       @see #getWarnings
    */
    public void load(URL url, String[] media, StyleSheet styleSheet)
	throws IOException
    {
	// Reads the whole source text first. The URL is kept for resolving relative references and for
	// warning positions.
	load(ParseUtil.loadSource(url),
	     url,
	     media,
	     styleSheet);
    }

    /**
       Loads a style sheet.

       @param source source code of style sheet to load

       @param url URL of style sheet (to resolve against and for
       error/warning reporting)

       @param media media for which style sheet is loaded; can be null,
       which is equivalent to passing an array containing the single value
       "all"

       @param styleSheet empty style sheet to fill up with styleRules

       @see #getWarnings
    */
    public void load(String source, URL url, String[] media,
		     StyleSheet styleSheet)
	throws IOException
    {
	// The sheet gets its URL and default media before parsing, because callbacks during parse
	// already add media and rules to it.
	styleSheet.setURL(url);
	styleSheet.setDefaultMedia(media);

	// Result of parsing 
	this.styleSheet = styleSheet;

	// Clearing here, rather than in getWarnings, keeps a load's warnings readable after it
	// returns, until the next load starts.
	warnings.removeAllElements();

	try
	{
	    // Callbacks run inside this call and rely on this.styleSheet, which was set just above.
	    parser.parse(source, url, media);
	}
	finally
	{
	    // Runs even when parsing throws, so no half-built rule, base URL or sheet reference
	    // survives into the next load.
	    baseURL = null;
	    selectors = null;
	    spec = null;
	    this.styleSheet = null;
	}
    }

    /**
       Returns list of warnings produced by a load.

       @return list of warning (empty if no warning occurred)

       @see #load(java.lang.String, StyleSheet)
       @see #load(java.lang.String, java.lang.String[], StyleSheet)
       @see #load(java.net.URL, java.lang.String[], StyleSheet)
       @see #load(java.lang.String, java.net.URL, java.lang.String[], StyleSheet)
    */
    public Warning[] getWarnings()
    {
	// Copies into a fresh array, so later loads do not change a list already handed out.
	Warning[] list = new Warning[warnings.size()];
	warnings.copyInto(list);

	return list;
    }

    /**
       Invoked when the start of a style sheet is reached.

       @param baseURL base URL of style sheet

       @param importSpec URL specified by @import, or null if not from
       @import

       @param media array of media string or null if none

       @return true if the style sheet is to be processed,
       false to skip this style sheet
    */
    public boolean beginStyleSheet(URL baseURL, String importSpec,
				   String[] media)
    {
	// Media are recorded before filtering. With SCREEN handled, a sheet declared for {"print"}
	// still adds "print" to the sheet's other media, then is skipped by returning false.
	addOtherMedia(styleSheet, media);

	if (!containsHandledMedia(media))
	{
	    return false;
	}

	// A top-level sheet uses the given URL as its base. An @import resolves its spec against that
	// URL, so a base ending in "css/main.css" with spec "sub/x.css" gives a base ending in
	// "css/sub/x.css".
	if (importSpec == null)
	{
	    this.baseURL = baseURL;
	}
	else
	{
	    try
	    {
		this.baseURL = new URL(baseURL, importSpec);
	    }
	    catch (MalformedURLException e)
	    {
		// An import spec that cannot form a URL leaves the enclosing base in use instead of
		// failing the load.
		this.baseURL = baseURL;
	    }
	}

	return true;
    }

    /**
       Invoked when the end of a style sheet is reached.

       @param baseURL base URL of style sheet

       @param importSpec URL specified by @import, or null if not from
       @import

       @param media array of media string or null if none
    */
   public void endStyleSheet(URL baseURL, String importSpec,
			     String[] media)
    {
	// Resets the base to the URL the parser passes at the end, so values resolved after an
	// imported sheet no longer use the import's URL.
	this.baseURL = baseURL;
    }

    /**
       Invoked when the start of a media is reached.

       @param media array of values in the @media rule
       (or style sheet media-list, if the media start is generated from
       style sheet media-list)
    */
    public boolean beginMedia(String[] media)
    {
	// Same record-then-filter order as beginStyleSheet. Returning false makes the parser skip the
	// @media block.
	addOtherMedia(styleSheet, media);

	if (!containsHandledMedia(media))
	{
	    return false;
	}

	return true;
    }

    /**
     * Merges the given media into the sheet's other-media list without duplicates, keeping
     * first-seen order. Existing {"screen"} merged with {"print","screen"} gives
     * {"screen","print"}. Null or empty input changes nothing.
     */
    private static final void addOtherMedia(StyleSheet styleSheet,
					    String[] media)
    {
	if (media == null || media.length <= 0)
	{
	    return;
	}

	String[] otherMedia = styleSheet.getOtherMedia();

	for (int i = 0; i < media.length; ++i)
	{
	    String medium = media[i];

	    // The sheet may hold no list yet, in which case the first medium starts one.
	    if (otherMedia == null)
	    {
		otherMedia = new String[] { medium };
	    }
	    else
	    {
		if (!StringUtil.contains(otherMedia, medium))
		{
		    otherMedia = StringUtil.append(otherMedia,
						   medium);
		}
	    }
	}

	// Written back even when nothing was added.
	styleSheet.setOtherMedia(otherMedia);
    }

    /**
       {@inheritDoc}
    */
    public boolean beginPage(String name, String pseudoPage)
    {
	// *ignored*.
	return false;
    }

    /**
       {@inheritDoc}
    */
    public boolean beginFontFace()
    {
	// *ignored*.
	return false;
    }

    /**
       Invoked when a new style sheet rule is reached.
    */
    public void beginRule()
    {
	// A fresh selector list and spec for each rule. The selector and property callbacks that
	// follow fill them, and endRule consumes them.
	selectors = new Vector();
	spec = new StyleSpec();
    }

    /**
       Invoked when parsing a style sheet rule selector.
    */
    public void selector(SelectorComponent[] components)
    {
	// Walks the components from last to first, so matcher 0 describes the subject element and
	// later matchers describe elements further left. Any unsupported part returns early, which
	// drops this selector only. The rule's other selectors are unaffected.
	Vector matchers = new Vector();
	// Stays 0 unless a "before" pseudo sets it to 1 or an "after" pseudo sets it to 2.
	int pseudoElement = 0;

	Selector.Matcher matcher = new Selector.Matcher();
	// The first matcher built, for the rightmost component, has subject 0. The subject of each
	// later matcher comes from a combinator at the bottom of the loop.
	matcher.subject = 0;

	Vector tests = new Vector();

	int last = components.length - 1;

	for (int i = last; i >= 0; --i)
	{
	    SelectorComponent component = components[i];

	    // Only the first character is checked. A name starting with '*' adds no element-name test,
	    // so the matcher tests only attributes and pseudos.
	    if (component.elementName.charAt(0) != '*') // i.e., not "*"
	    {
		Selector.Test test = new Selector.Test();
		test.type = 0;
		test.name = component.elementName;

		tests.addElement(test);
	    }

	    for (int j = 0; j < component.attributeSelectors.length; ++j)
	    {
		AttributeSelector attrSel = component.attributeSelectors[j];
		Selector.Test test = new Selector.Test();

		// A missing name means a shorthand form. ".warn" gives a type-4 test on "class" with value
		// "warn", and "#top" gives a type-3 test on "id" with value "top".
		if (attrSel.name == null)
		{
		    if (attrSel.matcher == null ||
			attrSel.matcher.length() == 0 ||
			attrSel.value == null)
		    {
			// Ignore rule 
			return;
		    }

		    switch (attrSel.matcher.charAt(0))
		    {
			case '#':
			    test.type = 3;
			    test.name = "id";
			    break;
			case '.':
			    test.type = 4;
			    test.name = "class";
			    break;
			default:
			    // Ignore rule 
			    return;
		    }

		    test.value = attrSel.value;
		}
		else
		{
		    test.name = attrSel.name;

		    // A named attribute with no usable matcher or value becomes a type-2 test carrying
		    // only the name.
		    if (attrSel.matcher == null ||
			attrSel.matcher.length() == 0 ||
			attrSel.value == null)
		    {
			test.type = 2;
		    }
		    else
		    {
			// Only the matcher's first character is examined, so "~=" yields type 4 and "|="
			// yields type 5. '=' yields type 3, the same type the '#' shorthand uses.
			switch (attrSel.matcher.charAt(0))
			{
			    case '=':
				test.type = 3;
				break;
			    case '~':
				test.type = 4;
				break;
			    case '|':
				test.type = 5;
				break;
			    default:
				// Ignore rule 
				return;
			}

			test.value = attrSel.value;
		    }
		}

		tests.addElement(test);
	    }

	    for (int k = 0; k < component.pseudos.length; ++k)
	    {
		String pseudo = component.pseudos[k];

		// "first-child" adds a type-1 test with neither a name nor a value.
		if (pseudo.equals("first-child"))
		{
		    Selector.Test test = new Selector.Test();
		    test.type = 1;

		    tests.addElement(test);
		}
		else if (pseudo.equals("before"))
		{
		    // A pseudo-element is only accepted on the rightmost component, so "p:before" is kept
		    // while ":before" on an element further left drops the selector. If both "before" and
		    // "after" appear, the later one wins.
		    if (i != last)
		    {
			// Ignore rule 
			return;
		    }

		    pseudoElement = 1;
		}
		else if (pseudo.equals("after"))
		{
		    if (i != last)
		    {
			// Ignore rule 
			return;
		    }

		    pseudoElement = 2;
		}
		else if (pseudo.indexOf("lang(") == 0)
		{
		    // Example: "lang(fr)" has closeIndex 7 with ')' there, so the test value is
		    // substring(5, 7), which is "fr". "lang()" has closeIndex 5 and is skipped, but the
		    // selector is kept.
		    int closeIndex = pseudo.length()-1;

		    // A malformed lang() pseudo-class is ignored
		    if (closeIndex >= 6 /* "lang(x" */ &&
			pseudo.charAt(closeIndex) == ')')
		    {
			Selector.Test test = new Selector.Test();
			test.type = 6;
			test.value = pseudo.substring(5, closeIndex); // 5: "lang(" 
	
			tests.addElement(test);
		    }
		}
		else
		{
		    // Ignore rule 
		    return;
		}
	    }

	    // Fixes this component's tests into its matcher. Matchers are appended in the order from
	    // the subject outward.
	    matcher.tests = new Selector.Test[tests.size()];
	    tests.copyInto(matcher.tests);
	    matchers.addElement(matcher);

	    // The fresh matcher is for the component to the left. After the last iteration it is left
	    // unused.
	    matcher = new Selector.Matcher();
	    tests = new Vector();

	    // Subject of the next matcher depends on the combinator 
	    switch (component.combinator)
	    {
		case '+':
		    matcher.subject = 2;
		    break;
		case '>':
		    matcher.subject = 1;
		    break;
		default:
		    matcher.subject = 3;
		    break;
	    }
	}

	Selector.Matcher[] matcherList =
	    new Selector.Matcher[matchers.size()];
	matchers.copyInto(matcherList);

	// Collected for endRule, which turns each selector into a rule sharing this rule's
	// declarations.
	selectors.addElement(new Selector(matcherList, pseudoElement));
    }

    /**
       Invoked for each CSS2 property read in the source document.

       @param name name of CSS2 property

       @param components components of property value

       @param important true if the !important flag is set for this property
    */
    public void property(String name, ValueComponent[] components,
			 boolean important)
    {
	// Exact, case-sensitive lookup against the lowercase hyphenated keys built by the static
	// block. An unknown name only adds a warning.
	Method method = (Method) propertyHandlers.get(name);

	if (method == null)
	{
	    unsupportedProperty(name);
	    return;
	}

	try
	{
	    // The array is wrapped in an Object[] so that the varargs invoke passes it as the single
	    // ValueComponent[] argument instead of spreading its elements. A handler given an empty
	    // array fails on components[0] and ends up here.
	    method.invoke(this, new Object[] { components });
	}
	catch (InvocationTargetException e)
	{
	    // The handler's own exception is unwrapped, printed and rethrown as a RuntimeException,
	    // which stops parsing. The finally block in load still clears the per-load state.
	    Throwable exc = e.getTargetException();
	    exc.printStackTrace();
	    throw wrapException(exc);
	}
	catch (Exception e)
	{
	    // Covers reflection failures such as IllegalAccessException or IllegalArgumentException.
	    throw wrapException(e);
	}
    }

    /**
     * Only text survives: an IllegalStateException with message "x" becomes a RuntimeException
     * with message "java.lang.IllegalStateException: x". The original exception is not attached as
     * a cause.
     */
    private static RuntimeException wrapException(Throwable e)
    {
	String message = e.getClass().getName();

	String detail = e.getMessage();

	if (detail != null)
	{
	    message = new StringBuffer().append(message).
		append(": ").append(detail).toString();
	}

	return new RuntimeException(message);
    }

    /**
       Invoked when the end of a style sheet rule is reached.
    */
    public void endRule()
    {
	// If every selector of the rule was dropped, the count is 0 and the collected declarations are
	// discarded.
	int count = selectors.size();

	if (count > 0)
	{
	    // The first selector receives the spec object itself. Each further selector receives
	    // spec.duplicate() instead of sharing that object.
	    styleSheet.addRule((Selector) selectors.elementAt(0),
			       spec);

	    for (int i = 1; i < count; ++i)
	    {
		StyleSpec ruleSpec = spec.duplicate();

		styleSheet.addRule((Selector) selectors.elementAt(i),
				   ruleSpec);
	    }
	}

	// Cleared so that a property callback outside a rule cannot write into a finished rule's spec.
	selectors = null;
	spec = null;
    }

    /**
       Invoked when a not fatal error is detected while parsing.

       @param url URL of style sheet where error occurred

       @param lineNumber line number

       @param columnNumber column number

       @param message message describing error
    */
    public void error(URL url, int lineNumber, int columnNumber,
		      String message)
    {
	// Parser-reported errors are stored with the position the parser gives.
	warnings.addElement(
 	    new Warning(url, lineNumber, columnNumber,
			SYNTAX_ERROR, message));
    }

    /**
       Possible value of {@link Warning#type}.
    */
    public static final int SYNTAX_ERROR = 0;

    /**
       Possible value of {@link Warning#type}.
    */
    public static final int UNSUPPORTED_PROPERTY = 1;

    /**
       Possible value of {@link Warning#type}.
    */
    public static final int UNSUPPORTED_PROPERTY_VALUE = 2;

    /**
     * Uses the parser's current position, the point where the property was being read.
     */
    private void unsupportedProperty(String propertyName)
    {
	warnings.addElement(
	    new Warning(parser.getURL(),
			parser.getLineNumber(),
			parser.getColumnNumber(),
			UNSUPPORTED_PROPERTY,
			propertyName));
    }

    private void unsupportedPropertyValue(String propertyName)
    {
	warnings.addElement(
	    new Warning(parser.getURL(),
			parser.getLineNumber(),
			parser.getColumnNumber(),
			UNSUPPORTED_PROPERTY_VALUE,
			propertyName));
    }

    /**
     * Returns true for null or empty media, or when "all" appears on either side. Otherwise it
     * needs one shared entry: with {"screen"} handled, {"print","screen"} gives true and {"print"}
     * gives false.
     */
    private boolean containsHandledMedia(String[] media)
    {
	if (media == null || media.length == 0)
	{
	    return true;
	}

	if (StringUtil.contains(media, "all") ||
	    StringUtil.contains(handledMedia, "all"))
	{
	    return true;
	}

	for (int i = 0; i < handledMedia.length; ++i)
	{
	    if (StringUtil.contains(media, handledMedia[i]))
	    {
		return true;
	    }
	}

	return false;
    }

    //
    // Box model
    //

    private void handleMarginTop(ValueComponent[] components)
    {
	// Single-side handlers read only the first component and ignore any others.
	spec.marginTop = getMargin(components[0]);
    }

    private void handleMarginRight(ValueComponent[] components)
    {
	spec.marginRight = getMargin(components[0]);
    }

    private void handleMarginBottom(ValueComponent[] components)
    {
	spec.marginBottom = getMargin(components[0]);
    }

    private void handleMarginLeft(ValueComponent[] components)
    {
	spec.marginLeft = getMargin(components[0]);
    }

    /**
     * Values map to sides in CSS order: one value gives all four sides, and "1px 2px" gives top
     * and bottom 1px, right and left 2px. Three values reuse the right value for the left side.
     */
    private void handleMargin(ValueComponent[] components)
    {
	switch (components.length)
	{
 	    case 1:
		spec.marginTop = getMargin(components[0]);
		spec.marginRight = spec.marginTop;
		spec.marginBottom = spec.marginTop;
		spec.marginLeft = spec.marginTop;
		break;

	    case 2:
		spec.marginTop = getMargin(components[0]);
		spec.marginRight = getMargin(components[1]);
		spec.marginBottom = spec.marginTop;
		spec.marginLeft = spec.marginRight;
		break;

	    case 3:
		spec.marginTop = getMargin(components[0]);
		spec.marginRight = getMargin(components[1]);
		spec.marginBottom = getMargin(components[2]);
		spec.marginLeft = spec.marginRight;
		break;

	    case 4:
		spec.marginTop = getMargin(components[0]);
		spec.marginRight = getMargin(components[1]);
		spec.marginBottom = getMargin(components[2]);
		spec.marginLeft = getMargin(components[3]);
		break;

	    // With more than four values no side is assigned here, and the null check below then
	    // applies to the sides as they already were in this rule.
	    default:
		unsupportedPropertyValue("margin");
		break;
	}

	// All or nothing: if any side came out null, all four are cleared, including sides set by
	// earlier declarations in the same rule.
	if (spec.marginTop == null ||
	    spec.marginRight == null ||
	    spec.marginBottom == null ||
	    spec.marginLeft == null)
	{
	    spec.marginTop = spec.marginRight =
		spec.marginBottom = spec.marginLeft = null;
	}
    }

    /**
     * Types 27 and 28 are kept as they are. Type 26 is resolved against the current base URL.
     * Anything else must pass asPositiveLength. A null from the conversion or from
     * fromValueComponent records a "margin" warning and is returned.
     */
    private StyleValue getMargin(ValueComponent component)
    {
	StyleValue val = StyleValue.fromValueComponent(component);

	if (val != null)
	{
	    switch (val.type)
	    {
		case 27:
		case 28:
		    // NOP 
		    break;
		case 26:
		    val.resolveURL(baseURL);
		    break;
		default:
		    val = val.asPositiveLength();
		    break;
	    }
	}

	if (val == null)
	{
	    unsupportedPropertyValue("margin");
	}

	return val;
    }

    private void handlePaddingTop(ValueComponent[] components)
    {
	spec.paddingTop = getPadding(components[0]);
    }

    private void handlePaddingRight(ValueComponent[] components)
    {
	spec.paddingRight = getPadding(components[0]);
    }

    private void handlePaddingBottom(ValueComponent[] components)
    {
	spec.paddingBottom = getPadding(components[0]);
    }

    private void handlePaddingLeft(ValueComponent[] components)
    {
	spec.paddingLeft = getPadding(components[0]);
    }

    /**
     * Same one-to-four value scheme and all-or-nothing clearing as handleMargin, applied to the
     * padding fields.
     */
    private void handlePadding(ValueComponent[] components)
    {
	switch (components.length)
	{
 	    case 1:
		spec.paddingTop = getPadding(components[0]);
		spec.paddingRight = spec.paddingTop;
		spec.paddingBottom = spec.paddingTop;
		spec.paddingLeft = spec.paddingTop;
		break;

	    case 2:
		spec.paddingTop = getPadding(components[0]);
		spec.paddingRight = getPadding(components[1]);
		spec.paddingBottom = spec.paddingTop;
		spec.paddingLeft = spec.paddingRight;
		break;

	    case 3:
		spec.paddingTop = getPadding(components[0]);
		spec.paddingRight = getPadding(components[1]);
		spec.paddingBottom = getPadding(components[2]);
		spec.paddingLeft = spec.paddingRight;
		break;

	    case 4:
		spec.paddingTop = getPadding(components[0]);
		spec.paddingRight = getPadding(components[1]);
		spec.paddingBottom = getPadding(components[2]);
		spec.paddingLeft = getPadding(components[3]);
		break;

	    default:
		unsupportedPropertyValue("padding");
		break;
	}

	if (spec.paddingTop == null ||
	    spec.paddingRight == null ||
	    spec.paddingBottom == null ||
	    spec.paddingLeft == null)
	{
	    spec.paddingTop = spec.paddingRight =
		spec.paddingBottom = spec.paddingLeft = null;
	}
    }

    /**
     * Like getMargin except that type 28 is not kept, so it must pass asPositiveLength like other
     * values.
     */
    private StyleValue getPadding(ValueComponent component)
    {
	StyleValue val = StyleValue.fromValueComponent(component);

	if (val != null)
	{
	    switch (val.type)
	    {
		case 27:
		    // NOP 
		    break;
		case 26:
		    val.resolveURL(baseURL);
		    break;
		default:
		    val = val.asPositiveLength();
		    break;
	    }
	}

	if (val == null)
	{
	    unsupportedPropertyValue("padding");
	}

	return val;
    }

    private void handleBorderStyle(ValueComponent[] components)
    {
	// Only the first component is used, and the result is a single value rather than one per side.
	spec.borderStyle = getBorderStyle(components[0]);
    }

    /**
     * Accepts only type 27 and the listed style types unchanged, resolves type 26, and rejects
     * every other type with a "border-style" warning.
     */
    private StyleValue getBorderStyle(ValueComponent component)
    {
	StyleValue val = StyleValue.fromValueComponent(component);

	if (val != null)
	{
	    switch (val.type)
	    {
		case 27:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		    // NOP 
		    break;
		case 26:
		    val.resolveURL(baseURL);
		    break;
		default:
		    val = null;
		    break;
	    }
	}

	if (val == null)
	{
	    unsupportedPropertyValue("border-style");
	}

	return val;
    }

    private void handleBorderWidth(ValueComponent[] components)
    {
	spec.borderWidth = getBorderWidth(components[0]);
    }

    /**
     * Types 27, 39, 40 and 41 are kept. Type 26 is resolved. Other values must pass
     * asPositiveLength.
     */
    private StyleValue getBorderWidth(ValueComponent component)
    {
	StyleValue val = StyleValue.fromValueComponent(component);

	if (val != null)
	{
	    switch (val.type)
	    {
		case 27:
		case 39:
		case 40:
		case 41:
		    // NOP 
		    break;
		case 26:
		    val.resolveURL(baseURL);
		    break;
		default:
		    val = val.asPositiveLength();
		    break;
	    }
	}

	if (val == null)
	{
	    unsupportedPropertyValue("border-width");
	}

	return val;
    }

    private void handleBorderTopColor(ValueComponent[] components)
    {
	spec.borderTopColor = getColor(components[0], true);
    }

    private void handleBorderRightColor(ValueComponent[] components)
    {
	spec.borderRightColor = getColor(components[0], true);
    }

    private void handleBorderBottomColor(ValueComponent[] components)
    {
	spec.borderBottomColor = getColor(components[0], true);
    }

    private void handleBorderLeftColor(ValueComponent[] components)
    {
	spec.borderLeftColor = getColor(components[0], true);
    }

    /**
     * Same value-count scheme and all-or-nothing clearing as handleMargin, over the four border
     * colours.
     */
    private void handleBorderColor(ValueComponent[] components)
    {
	switch (components.length)
	{
 	    case 1:
		spec.borderTopColor = getColor(components[0], true);
		spec.borderRightColor = spec.borderTopColor;
		spec.borderBottomColor = spec.borderTopColor;
		spec.borderLeftColor = spec.borderTopColor;
		break;

	    case 2:
		spec.borderTopColor = getColor(components[0], true);
		spec.borderRightColor = getColor(components[1], true);
		spec.borderBottomColor = spec.borderTopColor;
		spec.borderLeftColor = spec.borderRightColor;
		break;

	    case 3:
		spec.borderTopColor = getColor(components[0], true);
		spec.borderRightColor = getColor(components[1], true);
		spec.borderBottomColor = getColor(components[2], true);
		spec.borderLeftColor = spec.borderRightColor;
		break;

	    case 4:
		spec.borderTopColor = getColor(components[0], true);
		spec.borderRightColor = getColor(components[1], true);
		spec.borderBottomColor = getColor(components[2], true);
		spec.borderLeftColor = getColor(components[3], true);
		break;

	    default:
		unsupportedPropertyValue("border-color");
		break;
	}

	if (spec.borderTopColor == null ||
	    spec.borderRightColor == null ||
	    spec.borderBottomColor == null ||
	    spec.borderLeftColor == null)
	{
	    spec.borderTopColor = spec.borderRightColor =
		spec.borderBottomColor = spec.borderLeftColor = null;
	}
    }

    /**
     * Types 2 and 25 are converted with asColor. Type 42 passes only when allowTransparent is
     * true: handleColor passes false, while backgrounds and borders pass true. The warning label
     * is "color" whichever property called.
     */
    private StyleValue getColor(ValueComponent component,
				boolean allowTransparent)
    {
	StyleValue val = StyleValue.fromValueComponent(component);

	if (val != null)
	{
	    switch (val.type)
	    {
		case 27:
		    // NOP 
		    break;
		case 2:
		case 25:
		    val = val.asColor();
		    break;
		case 26:
		    val.resolveURL(baseURL);
		    break;
		case 42:
		    if (!allowTransparent)
		    {
			val = null;
		    }
		    break;
		default:
		    val = null;
		    break;
	    }
	}

	if (val == null)
	{
	    unsupportedPropertyValue("color");
	}

	return val;
    }

    /**
     * Values are positional: width, then style, then one colour for all four sides. A single value
     * sets only the width, unless it is type 27, which is then copied to the style and all four
     * colours.
     */
    private void handleBorder(ValueComponent[] components)
    {
	switch (components.length)
	{
	    case 1:
  		spec.borderWidth = getBorderWidth(components[0]);

		if (spec.borderWidth != null &&
		    spec.borderWidth.type == 27)
		{
		    spec.borderStyle = spec.borderTopColor =
		    spec.borderRightColor = spec.borderBottomColor =
		    spec.borderLeftColor = spec.borderWidth;
		}

		break;

	    case 2:
		spec.borderWidth = getBorderWidth(components[0]);
		spec.borderStyle = getBorderStyle(components[1]);

		// With two values both must be valid, or width and style are both cleared. The border
		// colours are left untouched.
		if (spec.borderWidth == null ||
		    spec.borderStyle == null)
		{
		    spec.borderStyle = spec.borderWidth = null;
		}

		break;

	    case 3:
		spec.borderWidth = getBorderWidth(components[0]);
		spec.borderStyle = getBorderStyle(components[1]);

		spec.borderTopColor = spec.borderRightColor =
		spec.borderBottomColor = spec.borderLeftColor =
		getColor(components[2], true);

		// Only the top colour is checked because all four sides hold the same value.
		if (spec.borderWidth == null ||
		    spec.borderStyle == null ||
		    spec.borderTopColor == null)
		{
		    spec.borderWidth = spec.borderStyle =
			spec.borderTopColor = spec.borderRightColor =
			spec.borderBottomColor = spec.borderLeftColor = null;
		}

		break;

	    default:
		unsupportedPropertyValue("border");
		break;
	}
    }

    private void handleBackgroundColor(ValueComponent[] components)
    {
	spec.backgroundColor = getColor(components[0], true);
    }

    private void handleColor(ValueComponent[] components)
    {
	spec.color = getColor(components[0], false);
    }

    //
    // Font
    //

    private void handleFontFamily(ValueComponent[] components)
    {
	spec.fontFamily = getFontFamily(components, 0);
    }

    /**
     * Scans from offset and keeps the first accepted value. Rejected values before it add no
     * warning, and a warning is added only when none is accepted. For [X, Y] from offset 0 with X
     * rejected and Y accepted, the result is Y.
     */
    private StyleValue getFontFamily(ValueComponent[] components, int offset)
    {
	StyleValue val = null;

	// The first supported value wins
	for (int i = offset; i < components.length; ++i)
	{
	    // The value is reassigned each pass, so after a full scan with no acceptable value it is
	    // null.
	    val = StyleValue.fromValueComponent(components[i]);

	    if (val != null)
	    {
		switch (val.type)
		{
		    case 27:
		    case 43:
		    case 44:
		    case 45:
			// NOP 
			break;
		    case 26:
			val.resolveURL(baseURL);
			break;
		    default:
			val = null;
			break;
		}
	    }

	    if (val != null)
	    {
		break;
	    }
	}

	if (val == null)
	{
	    unsupportedPropertyValue("font-family");
	}

	return val;
    }

    private void handleFontStyle(ValueComponent[] components)
    {
	spec.fontStyle = getFontStyle(components[0]);
    }

    private StyleValue getFontStyle(ValueComponent component)
    {
	StyleValue val = StyleValue.fromValueComponent(component);

	if (val != null)
	{
	    switch (val.type)
	    {
		case 27:
		case 29:
		case 46:
		case 47:
		    // NOP 
		    break;
		case 26:
		    val.resolveURL(baseURL);
		    break;
		default:
		    val = null;
		    break;
	    }
	}

	if (val == null)
	{
	    unsupportedPropertyValue("font-style");
	}

	return val;
    }

    private void handleFontWeight(ValueComponent[] components)
    {
	spec.fontWeight = getFontWeight(components[0]);
    }

    private StyleValue getFontWeight(ValueComponent component)
    {
	StyleValue val = StyleValue.fromValueComponent(component);

	if (val != null)
	{
	    switch (val.type)
	    {
		case 27:
		case 29:
		case 48:
		    // NOP 
		    break;
		case 26:
		    val.resolveURL(baseURL);
		    break;
		default:
		    val = null;
		    break;
	    }
	}

	if (val == null)
	{
	    unsupportedPropertyValue("font-weight");
	}

	return val;
    }

    private void handleFontSize(ValueComponent[] components)
    {
	spec.fontSize = getFontSize(components[0]);
    }

    /**
     * A type-19 value must have a number above zero. Types outside the listed, type-19 and type-26
     * cases must pass asStrictlyPositiveLength, so a zero length is rejected here although margins
     * accept it.
     */
    private StyleValue getFontSize(ValueComponent component)
    {
	StyleValue val = StyleValue.fromValueComponent(component);

	if (val != null)
	{
	    switch (val.type)
	    {
		case 27:
		case 40:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		    // NOP 
		    break;
		case 19:
		    // Sets it to null if not positive
		    if (val.number <= 0.0)
		    {
			val = null;
		    }
		    break;
		case 26:
		    val.resolveURL(baseURL);
		    break;
		default:
		    val = val.asStrictlyPositiveLength();
		    break;
	    }
	}

	if (val == null)
	{
	    unsupportedPropertyValue("font-size");
	}

	return val;
    }

    /**
     * The meaning of each value depends on the count: two values are size and family, three are
     * style, size and family, and four are style, weight, size and family. A single value only
     * takes effect when it is type 27. Any other single value is ignored without a warning.
     */
    private void handleFont(ValueComponent[] components)
    {
	// Reading components[0] before the switch makes an empty array fail here.
	ValueComponent component = components[0];

	switch (components.length)
	{
	    case 1:
	    {
		StyleValue val = StyleValue.fromValueComponent(component);

		if (val != null && val.type == 27)
		{
		    spec.fontStyle = spec.fontWeight =
		    spec.fontSize = spec.fontFamily = val;
		}
	    }
	    break;

	    case 2:
		spec.fontSize = getFontSize(component);
		// With an exact count, the family scan from the last position sees only the final
		// component.
		spec.fontFamily = getFontFamily(components, 1);

		// All or nothing for the parts given, so "12pt X" with X rejected clears both the size and
		// the family.
		if (spec.fontSize == null ||
		    spec.fontFamily == null)
		{
		    spec.fontSize = spec.fontFamily = null;
		}

		break;

	    case 3:
		spec.fontStyle = getFontStyle(component); 
		spec.fontSize = getFontSize(components[1]);
		spec.fontFamily = getFontFamily(components, 2);

		if (spec.fontStyle == null ||
		    spec.fontSize == null ||
		    spec.fontFamily == null)
		{
		    spec.fontStyle =
		    spec.fontSize = spec.fontFamily = null;
		}

		break;

	    case 4:
		spec.fontStyle = getFontStyle(component); 
		spec.fontWeight = getFontWeight(components[1]); 
		spec.fontSize = getFontSize(components[2]);
		spec.fontFamily = getFontFamily(components, 3);

		if (spec.fontStyle == null ||
		    spec.fontWeight == null ||
		    spec.fontSize == null ||
		    spec.fontFamily == null)
		{
		    spec.fontStyle = spec.fontWeight =
		    spec.fontSize = spec.fontFamily = null;
		}

		break;

	    default:
		unsupportedPropertyValue("font");
		break;
	}
    }

    /**
     * Accepts only type 27 and the listed decoration types unchanged. Type 26 is resolved, and any
     * other type is rejected with a warning.
     */
    private void handleTextDecoration(ValueComponent[] components)
    { 
	spec.textDecoration = StyleValue.fromValueComponent(components[0]);

	if (spec.textDecoration != null)
	{
	    switch (spec.textDecoration.type)
	    {
		case 27:
		case 30:
		case 57:
		case 58:
		case 59:
		    // NOP 
		    break;
		case 26:
		    spec.textDecoration.resolveURL(baseURL);
		    break;
		default:
		    spec.textDecoration = null;
		    break;
	    }
	}

	if (spec.textDecoration == null)
	{
	    unsupportedPropertyValue("text-decoration");
	}
    }

    private void handleTextAlign(ValueComponent[] components)
    { 
	spec.textAlign = StyleValue.fromValueComponent(components[0]);

	if (spec.textAlign != null)
	{
	    switch (spec.textAlign.type)
	    {
		case 27:
		case 60:
		case 61:
		case 62:
		    // NOP 
		    break;
		case 26:
		    spec.textAlign.resolveURL(baseURL);
		    break;
		default:
		    spec.textAlign = null;
		    break;
	    }
	}

	if (spec.textAlign == null)
	{
	    unsupportedPropertyValue("text-align");
	}
    }

    /**
     * Uses asLength rather than a positive variant, so a length that asPositiveLength would turn
     * away can still pass here.
     */
    private void handleTextIndent(ValueComponent[] components)
    { 
	spec.textIndent = StyleValue.fromValueComponent(components[0]);

	if (spec.textIndent != null)
	{
	    switch (spec.textIndent.type)
	    {
		case 27:
		    // NOP 
		    break;
		case 26:
		    spec.textIndent.resolveURL(baseURL);
		    break;
		default:
		    spec.textIndent = spec.textIndent.asLength();
		    break;
	    }
	}

	if (spec.textIndent == null)
	{
	    unsupportedPropertyValue("text-indent");
	}
    }

    private void handleVerticalAlign(ValueComponent[] components)
    { 
	spec.verticalAlign = StyleValue.fromValueComponent(components[0]);

	if (spec.verticalAlign != null)
	{
	    switch (spec.verticalAlign.type)
	    {
		case 27:
		case 63:
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 69:
		case 70:
		    // NOP 
		    break;
		case 26:
		    spec.verticalAlign.resolveURL(baseURL);
		    break;
		default:
		    spec.verticalAlign = null;
		    break;
	    }
	}

	if (spec.verticalAlign == null)
	{
	    unsupportedPropertyValue("vertical-align");
	}
    }

    /**
     * A type-0 value must be above zero, while types 27 and 29 are kept. Length types fall to the
     * default case and are rejected.
     */
    private void handleLineHeight(ValueComponent[] components)
    { 
	spec.lineHeight = StyleValue.fromValueComponent(components[0]);

	if (spec.lineHeight != null)
	{
	    switch (spec.lineHeight.type)
	    {
		case 27:
		case 29:
		    // NOP 
		    break;
		case 26:
		    spec.lineHeight.resolveURL(baseURL);
		    break;
		case 0:
		    // Sets it to null if not positive
		    if (spec.lineHeight.number <= 0.0)
		    {
			spec.lineHeight = null;
		    }
		    break;
		default:
		    spec.lineHeight = null;
		    break;
	    }
	}

	if (spec.lineHeight == null)
	{
	    unsupportedPropertyValue("line-height");
	}
    }

    private void handleWhiteSpace(ValueComponent[] components)
    { 
	spec.whiteSpace = StyleValue.fromValueComponent(components[0]);

	if (spec.whiteSpace != null)
	{
	    switch (spec.whiteSpace.type)
	    {
		case 27:
		case 29:
		case 71:
		case 72:
		    // NOP 
		    break;
		case 26:
		    spec.whiteSpace.resolveURL(baseURL);
		    break;
		default:
		    spec.whiteSpace = null;
		    break;
	    }
	}

	if (spec.whiteSpace == null)
	{
	    unsupportedPropertyValue("white-space");
	}
    }

    //
    // Display and generated content
    //

    private void handleDisplay(ValueComponent[] components)
    { 
	spec.display = StyleValue.fromValueComponent(components[0]);

	if (spec.display != null)
	{
	    switch (spec.display.type)
	    {
		case 27:
		case 30:
		case 73:
		case 74:
		case 75:
		case 76:
		case 77:
		case 78:
		case 79:
		case 80:
		case 81:
		case 82:
		case 83:
		case 84:
		case 85:
		case 86:
		case 87:
		    // NOP 
		    break;
		case 26:
		    spec.display.resolveURL(baseURL);
		    break;
		default:
		    spec.display = null;
		    break;
	    }
	}

	if (spec.display == null)
	{
	    unsupportedPropertyValue("display");
	}
    }

    /**
     * Reads all components at once. A type-3 value is checked item by item, and any other value is
     * checked as a one-item list.
     */
    private void handleContent(ValueComponent[] components)
    { 
	spec.content = StyleValue.fromValueComponents(components);

	if (spec.content != null)
	{
	    StyleValue[] list;

	    if (spec.content.type == 3)
	    {
		list = spec.content.list;
	    }
	    else
	    {
		list = new StyleValue[] { spec.content };
	    }

	    for (int i = 0; i < list.length; ++i)
	    {
		StyleValue item = list[i];

		// Types 21 and 26 are resolved against the base URL. One item of an unlisted type rejects
		// the whole content value, and the loop stops at that item.
		switch (item.type)
		{
		    case 21:
		    case 26:
			item.resolveURL(baseURL);
			break;
		    case 1:
		    case 22:
		    case 23:
		    case 24:
		    case 88:
		    case 89:
		    case 90:
		    case 91:
		    case 92:
		    case 93:
		    case 94:
			// NOP 
			break;
		    default:
			spec.content = null;
			break;
		}

		if (spec.content == null)
		{
		    break;
		}
	    }
	}

	if (spec.content == null)
	{
	    unsupportedPropertyValue("content");
	}
    }

    /**
     * Only type 28 is kept unchanged. Everything except type 26 must pass asPositiveLength.
     */
    private void handleMarkerOffset(ValueComponent[] components)
    { 
	spec.markerOffset = StyleValue.fromValueComponent(components[0]);

	if (spec.markerOffset != null)
	{
	    switch (spec.markerOffset.type)
	    {
		case 28:
		    // NOP 
		    break;
		case 26:
		    spec.markerOffset.resolveURL(baseURL);
		    break;
		default:
		    spec.markerOffset = spec.markerOffset.asPositiveLength();
		    break;
	    }
	}

	if (spec.markerOffset == null)
	{
	    unsupportedPropertyValue("marker-offset");
	}
    }

    //
    //  Table
    //

    private void handleWidth(ValueComponent[] components)
    {
	spec.width = getSize(components[0]);
    }

    private void handleHeight(ValueComponent[] components)
    {
	spec.height = getSize(components[0]);
    }

    /**
     * Shared by width and height, so its warning uses the label "width/height". Type 28 is kept,
     * and other values must be strictly positive lengths.
     */
    private StyleValue getSize(ValueComponent component)
    {
	StyleValue val = StyleValue.fromValueComponent(component);

	if (val != null)
	{
	    switch (val.type)
	    {
		case 28:
		    // NOP 
		    break;
		case 26:
		    val.resolveURL(baseURL);
		    break;
		default:
		    val = val.asStrictlyPositiveLength();
		    break;
	    }
	}

	if (val == null)
	{
	    unsupportedPropertyValue("width/height");
	}

	return val;
    }


    /**
     * Any value that fromValueComponent produces is accepted. Only a type-26 value is resolved,
     * and only a null result is reported.
     */
    private void handleCaptionSide(ValueComponent[] components)
    {
	spec.captionSide = StyleValue.fromValueComponent(components[0]);

	if (spec.captionSide != null && spec.captionSide.type == 26)
	{
	    spec.captionSide.resolveURL(baseURL);
	}

	if (spec.captionSide == null)
	{
	    unsupportedPropertyValue("caption-side");
	}
    }

    /**
     * One value sets both spacings. Two values set horizontal then vertical, and both are cleared
     * if either is rejected.
     */
    private void handleBorderSpacing(ValueComponent[] components)
    { 
	switch (components.length)
	{
 	    case 1:
		spec.borderHorizontalSpacing = spec.borderVerticalSpacing =
		    getBorderSpacing(components[0]);
		break;

	    case 2:
		spec.borderHorizontalSpacing = getBorderSpacing(components[0]);
		spec.borderVerticalSpacing = getBorderSpacing(components[1]);

		if (spec.borderHorizontalSpacing == null ||
		    spec.borderVerticalSpacing == null)
		{
		    spec.borderHorizontalSpacing = spec.borderVerticalSpacing = null;
		}
		break;

	    default:
		unsupportedPropertyValue("border-spacing");
		break;
	}
    }

    /**
     * No keyword type is kept as it is. Everything except type 26 must pass asPositiveLength.
     */
    private StyleValue getBorderSpacing(ValueComponent component)
    {
	StyleValue val = StyleValue.fromValueComponent(component);

	if (val != null)
	{
	    switch (val.type)
	    {
		case 26:
		    val.resolveURL(baseURL);
		    break;
		default:
		    val = val.asPositiveLength();
		    break;
	    }
	}

	if (val == null)
	{
	    unsupportedPropertyValue("border-spacing");
	}

	return val;
    }

    private void handleRowSpan(ValueComponent[] components)
    {
	spec.rowSpan = getSpan(components[0]);
    }

    private void handleColumnSpan(ValueComponent[] components)
    {
	spec.columnSpan = getSpan(components[0]);
    }

    /**
     * A type-0 value is accepted when its integer part is positive: 1.5 truncates to 1 and is kept
     * with its original number, while 0.9 truncates to 0 and is rejected with a warning.
     */
    private StyleValue getSpan(ValueComponent component)
    {
	StyleValue val = StyleValue.fromValueComponent(component);

	if (val != null)
	{
	    switch (val.type)
	    {
		case 26:
		    val.resolveURL(baseURL);
		    break;
		case 0:
		    // Sets it to null if not positive
		    if ((int) val.number <= 0)
		    {
			val = null;
		    }
		    break;
		default:
		    val = null;
		    break;
	    }
	}

	if (val == null)
	{
	    unsupportedPropertyValue("row/column-span");
	}

	return val;
    }
}
