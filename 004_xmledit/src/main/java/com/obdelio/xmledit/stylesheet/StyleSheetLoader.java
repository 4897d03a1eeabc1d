/*
 * Parses CSS source into StyleSheet objects by acting as the event handler of a ParserEx. The
 * parser calls back beginStyleSheet, beginMedia, namespace, atRule, beginRule, selector, property
 * and endRule, and these callbacks fill a StyleSheet held in instance fields for the length of one
 * doLoad call. Selectors are compiled right to left into Selector.Matcher chains of numbered
 * tests. Each declaration is dispatched by reflection to a private handleXxx method that checks
 * its values and stores them in a StyleSpec. Rejected selectors and values become Warning objects,
 * read through getWarnings, and static state holds optional built-in rules that are placed ahead
 * of every sheet loaded later.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.xmledit.cssparser.AttributeSelector;
import com.obdelio.xmledit.cssparser.HandlerBase;
import com.obdelio.xmledit.cssparser.ParseUtil;
import com.obdelio.xmledit.cssparser.Parser;
import com.obdelio.xmledit.cssparser.ParserEx;
import com.obdelio.xmledit.cssparser.SelectorComponent;
import com.obdelio.xmledit.cssparser.ValueComponent;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.XMLCatalogs;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>Loads (parses) style sheets. Each instance of this class is
 * reusable and non-reentrant (i.e., must be called sequentially).</p>
 *
 * <p>The built-in rules, if any, are inserted into each loaded style
 * sheet before the rules parsed from its source.</p>
 *
 * @see StyleSheet
 */
public final class StyleSheetLoader extends HandlerBase
{
    /**
     * Value of handledMedia for screen style sheets.
     */
    public final static String SCREEN[] = {"screen"};

    /**
     * Value of handledMedia for print style sheets.
     */
    public final static String PRINT[] = {"print"};

    /**
     * Created once per instance with this loader as its handler and reused for every load; its
     * current URL and position are also what warning() stamps on each message.
     */
    private Parser parser;
    /**
     * Lower-cased media names this loader accepts. It starts as the shared SCREEN array, while
     * setHandledMedia always installs a fresh copy; containsHandledMedia compares style sheet and
     * media-block media against it, and load uses it to choose print or screen built-ins.
     */
    private String handledMedia[] = SCREEN;
    /**
     * Holds the warnings of the most recent load only: doLoad clears the list before parsing, and
     * getWarnings copies it out.
     */
    private ArrayList warnings = new ArrayList();

    /**
     * The sheet being built during a load. doLoad sets it and its finally block nulls it, so every
     * handler callback assumes a load is in progress.
     */
    private StyleSheet styleSheet;
    /**
     * Set by the use-default-attribute-values at-rule and copied into each Selector created after
     * it; reset to false at the end of every load.
     */
    private boolean useDefaultAttributeValues;

    /**
     * Selectors of the rule now being parsed: beginRule creates the list, selector appends to it
     * and endRule turns each entry into a rule.
     */
    private ArrayList selectors;
    /**
     * Declarations of the current rule; the property handlers write into it and endRule gives it,
     * or a copy of it, to each of the rule's selectors.
     */
    private StyleSpec spec;

    /**
     * Base against which the property helpers resolve values of type 28. beginStyleSheet points it
     * at the resolved href of a sheet it enters, and endStyleSheet sets it to the base passed in.
     */
    private URL baseURL;

    /**
     * True only while the rules loaded by useDefaultBuiltInRules are the installed built-ins;
     * setBuiltInRules clears it when it installs another source.
     */
    private static boolean usingDefaultBuiltInRules = false;
    /**
     * URL last accepted by doSetBuiltInRules; null when built-ins are disabled.
     */
    private static URL builtInRulesURL;
    /**
     * Screen and print variants of the built-in rules. They are the same object when the built-in
     * source has no print-specific media, and doSetBuiltInRules replaces both together.
     */
    private static StyleSheet builtInScreenRules;
    private static StyleSheet builtInPrintRules;

    /**
     * Property name to handler Method, filled once by the static initializer and read by
     * property().
     */
    private static HashMap propertyHandlers = new HashMap();

    // Maps each CSS property name to its handler method, e.g.
    // "margin-top" to handleMarginTop.
    static {
	// getDeclaredMethods includes the private handlers below, so adding a method named handleXxx
	// is all it takes for a new property to be dispatched.
	Method methods[] = StyleSheetLoader.class.getDeclaredMethods();

	for(int i = 0; i < methods.length; ++i) {
	    Method method = methods[i];
	    String methodName = method.getName();
	    int len = methodName.length();

	    // indexOf(...) == 0 works as a prefix test, and requiring more than six characters
	    // guarantees that charAt(6) exists, so a method named just 'handle' is skipped.
	    if(len > 6 && methodName.indexOf("handle") == 0) {
		StringBuffer propertyName = new StringBuffer();
		propertyName.append(Character.toLowerCase(methodName.charAt(6)));

		for(int j = 7; j < len; ++j) {
		    char c = methodName.charAt(j);

		    // Each capital after the first letter starts a new hyphen-separated word:
		    // handleShowRowColumnLabels becomes show-row-column-labels. Renaming a handler
		    // therefore changes the property it serves.
		    if(Character.isUpperCase(c)) {
			propertyName.append('-');
			propertyName.append(Character.toLowerCase(c));
		    } else {
			propertyName.append(c);
		    }
		}

		// property() looks names up exactly, so the name the parser passes has to match this
		// lower-case, hyphenated form.
		propertyHandlers.put(propertyName.toString(), method);
	    }
	}
    }

    /**
     * Configures StyleSheetLoader to insert rules from internal
     * <code>builtin.css</code> into all style sheets parsed by
     * this class.
     */
    public static void useDefaultBuiltInRules()
    {
	// Loads builtin.css from this class's package only the first time, or again after
	// setBuiltInRules replaced it. The flag is set only on success, so a failed attempt is retried
	// on the next call. If getResource returns null, doSetBuiltInRules treats that as disabling
	// built-ins and still reports success.
	if(!usingDefaultBuiltInRules &&
	    doSetBuiltInRules(StyleSheetLoader.class.getResource(
	      "builtin.css")))
	{
	    usingDefaultBuiltInRules = true;
	}
    }

    /**
     * Checks whether StyleSheetLoader is configured to use
     * default built-in rules.
     */
    public static boolean usingDefaultBuiltInRules()
    {
	return usingDefaultBuiltInRules;
    }

    /**
     * Configures StyleSheetLoader to insert rules from specified
     * <code>url</code> into all style sheets parsed by
     * this class.
     */
    public static boolean setBuiltInRules(URL url)
    {
	// Passing null disables built-ins. On success the default flag is cleared, so a later
	// useDefaultBuiltInRules call reloads builtin.css instead of assuming it is still installed;
	// on failure the previous built-ins stay in place.
	if(doSetBuiltInRules(url)) {
	    usingDefaultBuiltInRules = false;
	    return true;
	}

	return false;
    }

    /**
     * Parses the source at url with a private loader and installs the result only if every pass
     * produced a sheet without a single warning. Any failure returns false and leaves the static
     * built-ins untouched, while a null url succeeds and clears them.
     */
    private static boolean doSetBuiltInRules(URL url)
    {
	StyleSheet new_builtinScreenRules = null;
	StyleSheet new_builtinPrintRules  = null;

	if(url != null) {
	    // A fresh loader starts with SCREEN media, and doLoad gets no built-ins here, so the
	    // built-in sheet never contains an older set of built-ins.
	    StyleSheetLoader loader = new StyleSheetLoader();
	    String source = null;

	    StyleSheet ss = null;

	    try {
		// The source text is kept so it can be parsed a second time for print without reading the
		// URL again.
		source = ParseUtil.loadSource(url);
		ss = loader.doLoad(source, url, null, null);
	    } catch(IOException ignored) {
	    }

	    // A single warning is enough to reject the whole built-in sheet.
	    if(ss == null || loader.getWarnings().length > 0)
		return false;

	    new_builtinScreenRules = ss;
	    new_builtinPrintRules  = ss;

	    // beginStyleSheet and beginMedia record every media name they meet, handled or not, so a
	    // print block skipped during the screen pass still shows up here.
	    String other_media[] = ss.getOtherMedia();

	    if(other_media != null &&
	      StringUtil.contains(other_media, PRINT[0]))
	    {
		// Second pass: with PRINT handled, print blocks are parsed and screen-only blocks skipped.
		// This gives a separate print sheet, held to the same no-warning rule.
		loader.setHandledMedia(PRINT);

		ss = null;

		try {
		    // doLoad clears the warning list first, so the check below sees only the warnings of
		    // this print pass.
		    ss = loader.doLoad(source, url, null, null);
		} catch(IOException ignored) {
		}

		if(ss == null || loader.getWarnings().length > 0)
		    return false;

		new_builtinPrintRules = ss;
	    }
	}

	// Assigned only after every pass succeeded, so a screen sheet from one source is never paired
	// with a print sheet from another.
	builtInRulesURL     = url;
	builtInScreenRules  = new_builtinScreenRules;
	builtInPrintRules   = new_builtinPrintRules;

	return true;
    }

    /**
     * Returns URL of built-in rules currently inserted into all style
     * sheets parsed by this class.
     *
     * @return null when no built-in rules are inserted in any
     * style sheet parsed by this class
     */
    public static URL getBuiltInRules()
    {
	return builtInRulesURL;
    }

    /**
     * Constructor.
     */
    public StyleSheetLoader() 
    {
	// ParserEx reports everything it parses back to the callbacks of this object.
	parser = new ParserEx();
	parser.setHandler(this);
    }

    /**
     * Sets names of media which will actually be handled by this
     * StyleSheetLoader.
     *
     * @param handledMedia names of media which will actually be
     * handled by this StyleSheetLoader. Default value is
     * {@link #SCREEN SCREEN} meaning that StyleSheetLoader will
     * handle "screen" media, only. Each such name is actually
     * converted to lower case by 'setHandledMedia'.
     *
     * @exception NullPointerException when some element of 'handledMedia'
     * is null
     */
    public void setHandledMedia(String handledMedia[])
    {
	// Null or empty falls back to screen-only handling rather than handling no media at all.
	if(handledMedia == null || handledMedia.length == 0) {
	    handledMedia = SCREEN;
	}

	// Lower-cased names go into a new array, so the loader keeps no reference to the caller's
	// array. A null element throws NullPointerException at toLowerCase.
	this.handledMedia = new String[handledMedia.length];

	for(int i = 0; i < handledMedia.length; ++i) {
	    this.handledMedia[i] = handledMedia[i].toLowerCase();
	}
    }

    /**
     * Returns names of media handled by this StyleSheetLoader.
     *
     * @see #setHandledMedia
     */
    public String[] getHandledMedia()
    {
	// Returns the internal array itself, not a copy.
	return handledMedia;
    }

    /**
     * Loads (parses) a CSS style sheet file as described in
     * <a href="http://www.w3.org/TR/REC-CSS1-961217">Cascading Style Sheets
     * (CSS), level 1</a>
     * and
     * <a href="http://www.w3.org/TR/REC-CSS2">Cascading Style Sheets, level
     * 2 CSS2 Specification</a>.
     *
     * @param file a CSS style sheet file
     *
     * @return loaded style sheet
     *
     * @exception IOException when <code>file</code> cannot be loaded
     * (parsed) for any reason (e.g., a non-existent file)
     */
    public StyleSheet load(File file) throws IOException {
	// Every overload delegates down to load(String, URL, String[]), which chooses the built-ins
	// and then parses.
	return load(file, null);
    }

    /**
     * Loads a CSS style sheet file.
     *
     * @param file a CSS style sheet file
     * @param media default media of the loaded style sheet; may be null
     *
     * @return loaded style sheet
     *
     * @exception IOException when <code>file</code> cannot be loaded
     * (parsed) for any reason (e.g., a non-existent file)
     */
    public StyleSheet load(File file, String media[]) throws IOException
    {
	// The URL made by FileUtil.fileToURL becomes the style sheet's URL and the base for its
	// relative references.
	return load(FileUtil.fileToURL(file), media);
    }

    /**
     * Loads a CSS style sheet file.
     *
     * @param url URL of a CSS style sheet file
     * @param media default media of the loaded style sheet;
     * see {@link #load(File,String[]) load(File,String[])} for details
     *
     * @return loaded style sheet
     *
     * @exception IOException when <code>url</code> cannot be loaded (parsed)
     * for any reason (e.g., a non-existent file)
     */
    public StyleSheet load(URL url, String media[]) throws IOException
    {
	// ParseUtil reads the whole source into a string before parsing starts; read failures surface
	// as IOException.
	return load(ParseUtil.loadSource(url), url, media);
    }

    /**
     * Loads a CSS style sheet read from a byte stream.
     *
     * @param input byte stream containing the style sheet
     * @param encoding character-encoding to be used for 'input';
     * may be null
     * @param url URL of persistent document to which 'input'
     * is associated
     * @param media default media of the loaded style sheet;
     * see {@link #load(File,String[]) load(File,String[])} for details
     *
     * @return loaded style sheet
     *
     * @exception IOException when for some reason 'input'
     * cannot be loaded
     */
    public StyleSheet load(
	InputStream input, String encoding, URL url, String media[])
	throws IOException
    {
	// The bytes are decoded to text by ParseUtil.loadSource with the given encoding before
	// parsing.
	return load(ParseUtil.loadSource(input, encoding), url, media);
    }

    /**
     * Loads a CSS style sheet from its source text.
     *
     * @param source text of a CSS style sheet
     * @param url URL of persistent document to which 'source'
     * is associated
     * @param media default media of the loaded style sheet;
     * see {@link #load(File,String[]) load(File,String[])} for details
     *
     * @return loaded style sheet
     *
     * @exception IOException when 'source' cannot be
     * parsed successfully
     */
    public StyleSheet load(String source, URL url, String media[])
	throws IOException
    {
	StyleSheet builtins = null;

	// Print built-ins are chosen whenever 'print' is among the handled media, even if other media
	// are handled too; for example, {screen, print} selects the print set. Either set may be null
	// when no built-ins are configured.
	if(StringUtil.contains(handledMedia, PRINT[0])) {
	    builtins = builtInPrintRules;
	} else {
	    builtins = builtInScreenRules;
	}

	return doLoad(source, url, media, builtins);
    }

    private StyleSheet doLoad(
	String source, URL url, String media[], StyleSheet builtins)
	throws IOException
    {
	// Each call makes a new StyleSheet, so a loader never returns the same object twice. Its
	// default media are the caller's media, not the handled media.
	styleSheet = new StyleSheet();
	styleSheet.setURL(url);
	styleSheet.setDefaultMedia(media);

	// Built-in rules are added before parsing starts, so they come first in the sheet and the
	// parsed rules follow them.
	if(builtins != null) {
	    styleSheet.addRules(builtins);
	}

	warnings.clear();

	try {
	    // Parsing drives all the handler callbacks during this call; by the time parse returns,
	    // styleSheet holds every accepted rule.
	    parser.parse(source, url, media);
	    return styleSheet;
	} finally {
	    // Resetting per-load state even when parse throws keeps a later load from inheriting a
	    // base URL, a half-built rule or the at-rule flag, and releases the finished sheet.
	    baseURL = null;
	    selectors = null;
	    spec = null;
	    useDefaultAttributeValues = false;
	    styleSheet = null;
	}
    }

    /**
     * Returns warnings issued by this StyleSheetLoader during
     * last style sheet parsing request (i.e., load).
     *
     * @return possibly empty array
     */
    public Warning[] getWarnings()
    {
	// Copies into a new array on each call, so callers can keep the result after later loads clear
	// the list.
	Warning array[] = new Warning[warnings.size()];

	warnings.toArray(array);
	return array;
    }

    /**
     * Resolution goes through XMLCatalogs.resolveURI; a MalformedURLException becomes a null
     * return, which beginStyleSheet then stores as the base URL.
     */
    public URL resolveURI(String spec, URL base)
    {
	try {
	    return XMLCatalogs.resolveURI(spec, base);
	} catch(MalformedURLException ignored) {
	}

	return null;
    }

    /**
     * Media are recorded in the sheet before the handled check, so doSetBuiltInRules can detect
     * print-specific content even when it is skipped. False is returned when none of the media are
     * handled. Otherwise a null href keeps the given base, and any other href is resolved against
     * it.
     */
    public boolean beginStyleSheet(URL base, String href, String media[])
    {
	styleSheet.addOtherMedia(media);

	if(!containsHandledMedia(media)) {
	    return false;
	}

	if(href == null) {
	    baseURL = base;
	} else {
	    baseURL = resolveURI(href, base);
	}

	return true;
    }

    public void endStyleSheet(URL base, String href, String media[])
    {
	// Sets baseURL to the base passed with this call, in place of the href-resolved base that
	// beginStyleSheet installed.
	baseURL = base;
    }

    /**
     * Same recording-then-filtering as beginStyleSheet, without touching baseURL; the boolean goes
     * back to the parser for this media block.
     */
    public boolean beginMedia(String media[])
    {
	styleSheet.addOtherMedia(media);

	if(!containsHandledMedia(media)) {
	    return false;
	}

	return true;
    }

    /**
     * Page and font-face blocks are always declined, so they add nothing to the sheet.
     */
    public boolean beginPage(String name, String pseudoPage)
    {
	return false;
    }

    public boolean beginFontFace()
    {
	return false;
    }

    public void namespace(String prefix, String uri)
    {
	// A null prefix declares the default namespace. It is stored under the empty prefix, which
	// selector() looks up for unprefixed element names.
	if(prefix == null) {
	    prefix = "";
	}

	styleSheet.addNamespacePrefix(prefix, uri);
    }

    public void atRule(String name, String arguments, String block)
    {
	// Only two at-rules are interpreted; any other name is ignored without a warning.
	if("extension".equals(name)) {
	    String args[];

	    // An extension needs arguments, no block, and a first argument shaped like a dotted Java
	    // class name; otherwise one warning is issued and nothing is stored. The split inside the
	    // condition runs only when the first two checks pass.
	    if(arguments == null ||
		block != null ||
		(args = StringUtil.splitArguments(arguments)).length == 0 ||
		!isJavaClassName(args[0]))
	    {
		warning(Msg.msg("invalidAtExtension"));
		return;
	    }

	    // If splitArguments yields {com.x.Ext, a, b}, className is com.x.Ext and classArgs is {a,
	    // b}; with a class name alone, classArgs stays null.
	    String className = args[0];
	    String classArgs[] = null;

	    if(args.length > 1) {
		classArgs = new String[args.length - 1];
		System.arraycopy(args, 1, classArgs, 0, classArgs.length);
	    }

	    styleSheet.putExtensionInfo(new StyleSheet.ExtensionInfo(
		className, classArgs));
	} else if("use-default-attribute-values".equals(name)) {
	    // The flag affects only selectors built after this point, because selector() copies its
	    // current value into each new Selector.
	    useDefaultAttributeValues = true;
	}
    }

    /**
     * Accepts a dot-separated sequence of Java identifiers: java.util.List passes, while 9x.Foo
     * fails because '9' cannot start an identifier. An empty part fails the length check in
     * isJavaIdentifier.
     */
    private final static boolean isJavaClassName(String name)
    {
    	String parts[] = StringUtil.split(name, '.');

	if(parts.length == 0) {
	    return false;
	}

	for(int i = 0; i < parts.length; ++i) {
	    if(!isJavaIdentifier(parts[i])) {
		return false;
	    }
	}

	return true;
    }

    /**
     * Uses the JDK's identifier-start and identifier-part character tests; the empty string is
     * rejected.
     */
    private final static boolean isJavaIdentifier(String s)
    {
	int len = s.length();

	if(len == 0 || !Character.isJavaIdentifierStart(s.charAt(0))) {
	    return false;
	}

	for(int i = 1; i < len; ++i) {
	    if(!Character.isJavaIdentifierPart(s.charAt(i))) {
		return false;
	    }
	}

	return true;
    }

    /**
     * Starts a rule: every selector() and property() call up to endRule targets these two fresh
     * objects.
     */
    public void beginRule()
    {
	selectors = new ArrayList();
	spec = new StyleSpec();
    }

    /**
     * Compiles one selector of a group into Matchers, walking the components from the last one
     * (the subject) to the first. Each component yields one Matcher whose tests come from its
     * element name, then its attribute selectors, then its pseudo-classes. Any problem issues a
     * warning and returns before selectors.add, so only this selector is dropped and the rule
     * keeps the others in its group.
     */
    public void selector(SelectorComponent components[])
    {
	ArrayList list = new ArrayList();
	// Zero means no pseudo-element. Codes 1 to 5 are set below for before, after, comment,
	// processing-instruction and attribute, and a later pseudo-element on the same component
	// overwrites an earlier one.
	int pseudoElement = 0;
	Object pseudoElementOperand = null;

	Selector.Matcher matcher = new Selector.Matcher();
	// The matcher for the rightmost component gets subject 0; each later matcher takes its subject
	// from a combinator, at the end of the loop.
	matcher.subject = 0;

	ArrayList tests = new ArrayList();
	final int lastIndex = components.length - 1;

	for(int i = lastIndex; i >= 0; --i) {
	    SelectorComponent component = components[i];

	    // Generate tests for the element part.

	    if(component.elementPrefix == null) {
		// An unprefixed element name falls into the default namespace declared with an empty
		// prefix; if none is declared, it matches any namespace.
		Namespace defaultNS = styleSheet.prefixToNamespace("");

		if(defaultNS == null) {
		    defaultNS = Selector.ANY_NAMESPACE;
		}

		// A universal element adds a type-1 test only when a default namespace is declared; when
		// any namespace is allowed, the matcher gets no element test at all.
		if(component.elementName.charAt(0) == '*') { 
		    // "*"
		    if(defaultNS != Selector.ANY_NAMESPACE) {
			Selector.Test test = new Selector.Test();
			test.type = 1;
			test.name = Name.get(defaultNS, "x");
			tests.add(test);
		    }
		} else { // "E"
		    Selector.Test test = new Selector.Test();
		    test.type = 0;
		    test.name = Name.get(defaultNS, component.elementName);
		    tests.add(test);
		}
	    } else {
		Namespace namespace = null;

		// Prefix forms: an empty prefix (as in |E) means no namespace, '*' means any namespace,
		// and any other prefix must have been declared through namespace(). An undeclared prefix
		// drops the selector.
		if(component.elementPrefix.length() == 0) {
		    namespace = Namespace.NONE;
		} else if(component.elementPrefix.charAt(0) == '*') {
		    namespace = Selector.ANY_NAMESPACE;
		} else {
		    namespace =
			styleSheet.prefixToNamespace(component.elementPrefix);
		    if(namespace == null) {
			warning(Msg.msg("undeclaredPrefix",
			    component.elementPrefix));
			return;
		    }
		}

		// ns|* tests only the namespace through a type-1 test, while *|* adds no test.
		if(component.elementName.charAt(0) == '*') {
		    // "ns|*", "*|*"
		    if(namespace != Selector.ANY_NAMESPACE) {
			Selector.Test test = new Selector.Test();
			test.type = 1;
			test.name = Name.get(namespace, "x");
			tests.add(test);
		    }
		} else { // "ns|E"
		    Selector.Test test = new Selector.Test();
		    test.type = 0;
		    test.name = Name.get(namespace, component.elementName);
		    tests.add(test);
		}
	    }

	    // Generate tests for attribute-selector's and pseudo-class's

	    for(int j = 0; j < component.attributeSelectors.length; ++j) {
		AttributeSelector as = component.attributeSelectors[j];
		Selector.Test test = new Selector.Test();

		// A null name marks an ID or class selector: its matcher text starts with '#' or '.', and
		// its value is the ID or class to look for.
		if(as.name == null) {
		    if(as.matcher == null || as.matcher.length() == 0 ||
			as.value == null)
		    {
			warning(Msg.msg("invalidAttributeSelector"));
			return;
		    }

		    switch(as.matcher.charAt(0)) {
		      // These reuse codes 4 and 5, the same codes as the '=' and '~' attribute matchers
		      // below, applied to Selector.ID and Selector.CLASS: #x is tested like an equality
		      // and .x like a word in a space-separated list.
		      case '#': // "#anything"
			test.type = 4;
			test.name = Selector.ID;
			break;
		      case '.': // ".anything"
			test.type = 5;
			test.name = Selector.CLASS;
			break;
		      default: // ??? (should never occur)
			warning(Msg.msg("unknownAttributeSelector", as.matcher));
			return;
		    }

		    test.value = as.value;
		} else {
		    Namespace namespace = null;

		    if(as.prefix == null) {
			// No default namespace in effect when processing
			// attribute-selector's.

			namespace = Namespace.NONE;
		    } else if(as.prefix.length() == 0) {
			namespace = Namespace.NONE;
		    } else if(as.prefix.charAt(0) == '*') {
			namespace = Selector.ANY_NAMESPACE;
		    } else {
			namespace = styleSheet.prefixToNamespace(as.prefix);
			if(namespace == null) {
			    warning(Msg.msg("undeclaredPrefix", as.prefix));
			    return;
			}
		    }

		    // Unlike element names, unprefixed attribute names never take the default namespace,
		    // so [foo] tests the attribute foo in no namespace.
		    test.name = Name.get(namespace, as.name);

		    // "E[foo]"
		    //   exists
		    // "E[foo='bar']"
		    //   attribute foo has the value "bar"
		    // "E[foo^='bar']"
		    //   The beginning of the value of the attribute foo
		    //   is exactly "bar"
		    // "E[foo$='bar']"
		    //   The end of the value of the attribute foo
		    //   is exactly "bar"
		    // "E[foo*='bar']"
		    //   The value of the attribute foo contains
		    //   the substring "bar".
		    // "E[foo~='bar']"
		    //   The value of the attribute foo is a list of
		    //   space-separated words, one of which is
		    //   exactly "bar".
		    // "E[foo|='bar']"
		    //   The value of the attribute foo is a hyphen-separated
		    //   list of words, one of which is exactly "bar".

		    if(as.matcher == null || as.matcher.length() == 0 ||
			as.value == null)
		    {
			// Without a matcher or value, only the attribute's presence is tested (code 3).
			// Otherwise the first matcher character picks the code: [lang|='en'] gives code 6 with
			// value en.
			test.type = 3;
		    } else {
			switch(as.matcher.charAt(0)) {
			  case '=':
			    test.type = 4;
			    break;
			  case '~':
			    test.type = 5;
			    break;
			  case '|':
			    test.type = 6;
			    break;
			  case '^':
			    test.type = 14;
			    break;
			  case '$':
			    test.type = 15;
			    break;
			  case '*':
			    test.type = 16;
			    break;
			  default: // ??? (should never occur)
			    warning(Msg.msg("unknownAttributeSelector",
				as.matcher));
			    return;
			}

			test.value = as.value;
		    }
		}

		tests.add(test);
	    }

	    int j;

	    // Pseudo-classes add tests to the same matcher. Pseudo-elements instead set pseudoElement
	    // for the whole Selector and are legal only on the rightmost component, which is why they
	    // compare i with lastIndex.
	    for(j = 0; j < component.pseudoValues.length; ++j) {
		ValueComponent pseudo = component.pseudoValues[j];
		boolean unknownPseudo = false;
		boolean malformedPseudo = false;

		switch(pseudo.type) {
		  case -8: // :foo
		  	// :before
		  	// :after
		  	// :first-child
			// :last-child
			// :first-of-type
			// :last-of-type
			// :root
			// :empty
			// :comment
			// :processing-instruction
			// :attribute
			// :read-only

			if(pseudo.stringValue.equals("before")) {
			    // i equals lastIndex only for the rightmost component, the first one processed; on
			    // any other component a pseudo-element drops the selector with a warning.
			    if(i != lastIndex) {
				warning(Msg.msg("pseudoElementNotAllowed",
				    "before"));
				return;
			    }

			    pseudoElement = 1;
			} else if(pseudo.stringValue.equals("after")) {
			    if(i != lastIndex) {
				warning(Msg.msg("pseudoElementNotAllowed",
				    "after"));
				return;
			    }

			    pseudoElement = 2;
			} else if(pseudo.stringValue.equals("first-child")) {
			    Selector.Test test = new Selector.Test();
			    test.type = 2;
			    tests.add(test);
			} else if(pseudo.stringValue.equals("last-child")) {
			    Selector.Test test = new Selector.Test();
			    test.type = 8;
			    tests.add(test);
			} else if(pseudo.stringValue.equals("first-of-type")) {
			    Selector.Test test = new Selector.Test();
			    test.type = 9;
			    tests.add(test);
			} else if(pseudo.stringValue.equals("last-of-type")) {
			    Selector.Test test = new Selector.Test();
			    test.type = 10;
			    tests.add(test);
			} else if(pseudo.stringValue.equals("root")) {
			    Selector.Test test = new Selector.Test();
			    test.type = 19;
			    tests.add(test);
			} else if(pseudo.stringValue.equals("empty")) {
			    Selector.Test test = new Selector.Test();
			    test.type = 20;
			    tests.add(test);
			} else if(pseudo.stringValue.equals("comment")) {
			    if(i != lastIndex) {
				warning(Msg.msg("pseudoElementNotAllowed",
				    "comment"));
				return;
			    }

			    // No pseudo-element argument.

			    pseudoElement = 3;
			} else if(pseudo.stringValue.equals("processing-instruction")) {
			    if(i != lastIndex) {
				warning(Msg.msg("pseudoElementNotAllowed",
				    "processing-instruction"));
				return;
			    }

			    // No pseudo-element argument.

			    pseudoElement = 4;
			} else if(pseudo.stringValue.equals("attribute")) {
			    if(i != lastIndex) {
				warning(Msg.msg("pseudoElementNotAllowed",
				    "attribute"));
				return;
			    }

			    // No pseudo-element argument.

			    pseudoElement = 5;
			} else if(pseudo.stringValue.equals("read-only")) {
			    Selector.Test test = new Selector.Test();
			    test.type = 13;
			    tests.add(test);
			} else {
			    // An unrecognised name is reported after the switch as unknownPseudo, under that
			    // name.
			    unknownPseudo = true;
			}

			break;
		  // Function-style pseudos carry functionName and functionArguments. attribute and
		  // processing-instruction set a pseudo-element, while the other functions add tests.
		  case -27: // :foo(...)
			//:attribute(prefix|*|NCName^@)
			//:processing-instruction(NCName)
			//:property(a)
			//:property(a, b)
			//:property(a, "equals"|"starts-with"|"ends-with"|"contains", b)
			//:contains-processing-instruction(string^@)
			//:contains-element(prefix|*|NCName^@)
			//:lang(string^@)

			if(pseudo.functionName.equals("attribute")) {
			    if(i != lastIndex) {
				warning(Msg.msg("pseudoElementNotAllowed",
				    "attribute"));
				return;
			    }

			    pseudoElement = 5;

			    // With no arguments, :attribute() sets the pseudo-element and leaves the operand
			    // null; one argument names the attribute; two or more are malformed.
			    if(pseudo.functionArguments.length == 1) {
				ValueComponent vc = pseudo.functionArguments[0];

				Namespace namespace = null;
				String name = null;

				// A plain name (types -7 or -8) gets no namespace and must be a valid XML name. A
				// prefixed name (type -31) must have an NCName local part, and the '*' prefix is
				// not accepted for this operand.
				switch(vc.type) {
				  case -7:
				  case -8:
					namespace = Namespace.NONE; // not ""
					name = vc.stringValue;

					if(!XMLUtil.isName(name)) {
					    malformedPseudo = true;
					}
					break;
				  case -31: {
					if(vc.prefix == null) {
					    namespace = Namespace.NONE;
					} else if(vc.prefix.length() == 0) {
					    namespace = Namespace.NONE;
					} else if(vc.prefix.charAt(0) == '*') {
					    malformedPseudo = true;
					} else {
					    namespace = styleSheet.
						prefixToNamespace(vc.prefix);
					    if(namespace == null) {
						warning(Msg.msg("undeclaredPrefix",
						    vc.prefix));
						return;
					    }
					}

					name = vc.stringValue;

					if(!XMLUtil.isNCName(name)) {
					    malformedPseudo = true;
					}

					break;
					}
				  default:
					malformedPseudo = true;
					break;
				}

				// The operand Name is built only for a well-formed argument; otherwise the shared
				// check after the switch reports the pseudo-class and drops the selector.
				if(!malformedPseudo) {
				    pseudoElementOperand =
					Name.get(namespace, name);
				}
			    } else if(pseudo.functionArguments.length != 0) {
				malformedPseudo = true;
			    }

			    // Error => no point to continue

			    if(malformedPseudo) {
				// This break leaves the outer switch early; the shared check after it then issues
				// the warning and returns.
				break; // switch
			    }
			} else if(pseudo.functionName.equals("processing-instruction")) {
			    if(i != lastIndex) {
				warning(Msg.msg("pseudoElementNotAllowed",
				    "processing-instruction"));
				return;
			    }

			    pseudoElement = 4;

			    // :processing-instruction(target) keeps the target as a plain String operand,
			    // whereas the :attribute operand is a Name.
			    if(pseudo.functionArguments.length == 1) {
				switch(pseudo.functionArguments[0].type) {
				  case -7:
				  case -8:
					pseudoElementOperand = pseudo.
					    functionArguments[0].stringValue;
					break;
				  default:
					malformedPseudo = true;
					break;
				}
			    } else if(pseudo.functionArguments.length != 0) {
				malformedPseudo = true;
			    }

			    // Error => no point to continue

			    if(malformedPseudo) {
				break; // switch
			    }
			} else if(pseudo.functionName.equals("property")) {
			    // :property() forms: one argument tests that the property exists (code 11); two
			    // compare the property with the last argument for equality (code 12); three use
			    // the middle identifier as the operator. For example, :property(lang, starts-with,
			    // en) yields code 21, key lang and value en.
			    int opType = 12; // equals
			    String propertyName = null;
			    String opRight = null;

			    switch(pseudo.functionArguments.length) {
			      case 1: // :property(left)
				break;
			      case 2: // :property(left, right)
				break;
			      case 3: // :property(left, op, right)
				// The operator must be an identifier (type -8); a string or an unknown word makes
				// the pseudo-class malformed. The breaks in here only leave the inner switch, and
				// the malformed check follows it.
				if(pseudo.functionArguments[1].type == -8)
				{
				    String op = pseudo.functionArguments[1].
					stringValue;

				    if("starts-with".equals(op)) {
					opType = 21;
				    } else if("ends-with".equals(op)) {
					opType = 22;
				    } else if("contains".equals(op)) {
					opType = 23;
				    } else if("equals".equals(op)) {
					opType = 12;
				    } else {
					malformedPseudo = true;
					break;
				    }
				} else {
				    malformedPseudo = true;
				    break;
				}

				break;
			      default:
				malformedPseudo = true;
				break;
			    }

			    // Error => no point to continue

			    if(malformedPseudo) {
				break; // switch
			    }

			    // With a single argument, there is no right operand.
			    if(pseudo.functionArguments.length > 1) {
				switch(pseudo.functionArguments[
				    pseudo.functionArguments.length - 1].type)
				{
				  case -7:
				  case -8:
					opRight = pseudo.functionArguments[
						pseudo.functionArguments.length -
						1].stringValue;
					break;
				  default:
					malformedPseudo = true;
					break;
				}
			    }

			    // The property name is always the first argument and must be a name or string; it
			    // becomes the test's key.
			    switch(pseudo.functionArguments[0].type) {
			      case -7:
			      case -8:
				    propertyName = pseudo.
					functionArguments[0].stringValue;
				    break;
			      default:
				    malformedPseudo = true;
				    break;
			    }

			    // Error => no point to continue

			    if(malformedPseudo) {
				break; // switch
			    }

			    Selector.Test test = new Selector.Test();

			    // opRight stays null only in the one-argument form, which is why that form alone
			    // produces the existence test.
			    if(opRight == null) {
				test.type = 11; // property exists
			    } else {
				test.type = opType;
				test.value = opRight;
			    }

			    test.key = propertyName;
			    tests.add(test);

			    break; // switch
			} else if(pseudo.functionName.equals("contains-processing-instruction")) {

			    // :contains-processing-instruction takes exactly one name or string argument,
			    // stored as the test's value; zero or several arguments are malformed.
			    if(pseudo.functionArguments.length == 1) {
				switch(pseudo.functionArguments[0].type) {
				  case -7:
				  case -8: {
					Selector.Test test = new Selector.Test();
					test.type = 17;
					test.value = pseudo.
					    functionArguments[0].stringValue;
					tests.add(test);
					}
					break;
				  default:
					malformedPseudo = true;
					break;
				}
			    } else {
				malformedPseudo = true;
			    }

			    // Error => no point to continue

			    if(malformedPseudo) {
				break; // switch
			    }
			} else if(pseudo.functionName.equals("contains-element")) {

			    // :contains-element(name) resolves namespaces the way element selectors do: an
			    // unprefixed name uses the declared default namespace or else any namespace, '*'
			    // means any, and an undeclared prefix drops the selector.
			    if(pseudo.functionArguments.length == 1) {
				ValueComponent vc = pseudo.functionArguments[0];

				Namespace namespace = null;
				String name = null;

				switch(vc.type) {
				  case -31:
					if(vc.prefix.length() == 0)
					{
					    namespace = Namespace.NONE;
					} else if(vc.prefix.charAt(0) == '*') {
					    namespace = Selector.ANY_NAMESPACE;
					} else {
					    namespace = styleSheet.
						prefixToNamespace(vc.prefix);

					    if(namespace == null) {
						warning(Msg.msg("undeclaredPrefix",
						    vc.prefix));
						return;
					    }
					}

					name = vc.stringValue;

					if(!XMLUtil.isNCName(name)) {
					    malformedPseudo = true;
					}
					break;
				  case -7:
				  case -8:
					namespace = styleSheet.
					    prefixToNamespace("");

					if(namespace == null) {
					    namespace = Selector.ANY_NAMESPACE;
					}

					name = vc.stringValue;

					// Unprefixed names are checked with isName, prefixed ones with isNCName,
					// because their prefix has already been split off.
					if(!XMLUtil.isName(name)) {
					    malformedPseudo = true;
					}
					break;
				  default:
					malformedPseudo = true;
					break;
				}

				if(!malformedPseudo) {
				    Selector.Test test = new Selector.Test();
				    test.type = 18;
				    test.name = Name.get(namespace, name);
				    tests.add(test);
				}
			    } else {
				malformedPseudo = true;
			    }

			    // Error => no point to continue

			    if(malformedPseudo) {
				break; // switch
			    }
			} else if(pseudo.functionName.equals("lang")) {
			    // :lang takes one name or string argument, which becomes the value of a code-7
			    // test.
			    if(pseudo.functionArguments.length == 1) {
				switch(pseudo.functionArguments[0].type) {
				  case -7:
				  case -8: {
					Selector.Test test = new Selector.Test();
					test.type = 7;
					test.value = pseudo.
					    functionArguments[0].stringValue;
					tests.add(test);
					}
					break;
				  default:
					malformedPseudo = true;
					break;
				}
			    } else {
				malformedPseudo = true;
			    }

			    // Error => no point to continue

			    if(malformedPseudo) {
				break; // switch
			    }
			} else {
			    unknownPseudo = true;
			}

			break; // switch
		  default:
			// Malformed
			unknownPseudo = true;
			break;
		}

		// Both flags share this exit. The reported name is the pseudo's plain name or its function
		// name ('???' for any other type), and returning here drops the selector.
		if(unknownPseudo || malformedPseudo) {
		    String name = "???";

		    switch(pseudo.type) {
		      case -8:
			    name = pseudo.stringValue;
			    break;
		      case -27:
			    name = pseudo.functionName;
			    break;
		    }

		    warning(Msg.msg(
			unknownPseudo ? "unknownPseudo" : "malformedPseudo", name));

		    return;
		}
	    }

	    // Construct resulting Selector.

	    matcher.tests = new Selector.Test[tests.size()];
	    tests.toArray(matcher.tests);

	    list.add(matcher);
	    matcher = new Selector.Matcher();

	    tests = new ArrayList();

	    // The combinator on the component just finished sets the subject code of the matcher for
	    // the component to its left: '>' gives 1, '+' gives 2, and any other character gives 3.
	    // For 'a > b', b's matcher has subject 0 and a's has 1.
	    switch(component.combinator) {
	      case '>': // child
		matcher.subject = 1;
		break;
	      case '+': // following sibling
		matcher.subject = 2;
		break;
	      default: // descendant
		matcher.subject = 3;
		break;
	    }
	}

	// Matchers are ordered from the subject outward, so index 0 is the rightmost component.
	Selector.Matcher matchers[] = new Selector.Matcher[list.size()];
	list.toArray(matchers);

	// useDefaultAttributeValues is read at this point, so each Selector keeps the flag's value as
	// it stood when the selector was parsed.
	Selector selector = new Selector(matchers, useDefaultAttributeValues,
	    pseudoElement, pseudoElementOperand);

	selectors.add(selector);
    }

    public void property(String name, ValueComponent components[],
	boolean important)
    {
	// The handler is found by exact name in the table built by the static initializer; a property
	// without a handler only produces a warning.
	Method m = (Method)propertyHandlers.get(name);

	if(m == null) {
	    unsupportedProperty(name);
	    return;
	}

	// The array is wrapped in an Object[] so that invoke passes it as the single ValueComponent[]
	// parameter instead of spreading its elements as separate arguments.
	Object args[] = {
	    components
	};

	try {
	    m.invoke(this, args);
	} catch(InvocationTargetException e) {
	    // An exception thrown inside a handler is printed and rethrown unchecked out of this
	    // callback; reflection failures take the second catch.
	    Throwable nested = e.getTargetException();
	    nested.printStackTrace();
	    throw wrapException(nested);
	} catch(Exception e) {
	    throw wrapException(e);
	}
    }

    /**
     * Builds a RuntimeException whose message is the class name plus any message, e.g.
     * 'java.lang.IllegalStateException: bad value'; the original exception is not attached as the
     * cause.
     */
    private static RuntimeException wrapException(Throwable e)
    {
	String s = e.getClass().getName();
	String m = e.getMessage();

	if(m != null) {
	    s = s + ": " + m;
	}

	return new RuntimeException(s);
    }

    public void endRule()
    {
	// The first selector takes spec itself and each further selector gets a copy, so every rule
	// owns a separate StyleSpec: 'h1, h2 {…}' adds two rules with the same declarations. If every
	// selector was dropped, the declarations are discarded.
	int n = selectors.size();

	if(n > 0) {
	    styleSheet.addRule((Selector)selectors.get(0), spec);

	    for(int i = 1; i < n; ++i) {
		StyleSpec s = spec.copy();
		styleSheet.addRule((Selector)selectors.get(i), s);
	    }
	}

	selectors = null;
	spec = null;
    }

    /**
     * The parser supplies syntax errors with their own position; this method only records them as
     * warnings.
     */
    public void error(URL url, int lineNumber, int columnNumber,
	String message)
    {
	Warning w = new Warning(url, lineNumber, columnNumber,
	    Msg.msg("syntaxError", message));

	warnings.add(w);
    }

    /**
     * Validation warnings take the parser's current URL and position, so they point at whatever
     * construct is being handled when they are issued.
     */
    private void warning(String message)
    {
	Warning w = new Warning(parser.getURL(),
	    parser.getLineNumber(), parser.getColumnNumber(),
	    message);

	warnings.add(w);
    }

    private void unsupportedProperty(String propertyName)
    {
	warning(Msg.msg("unsupportedProperty", propertyName));
    }

    private void unsupportedPropertyValue(String propertyName)
    {
	warning(Msg.msg("unsupportedPropertyValue", propertyName));
    }

    private void unsupportedPropertyValue(String propertyName,
	String reason)
    {
	// The form with a reason is used by handleContent to pass on StyleValue's last parse error.
	warning(Msg.msg("unsupportedPropertyValue2", propertyName, reason));
    }

    /**
     * Content applies when it has no media, when 'all' appears on either side, when any name is
     * shared, or when it names the one editor-specific media tested last. With handled {print},
     * media {screen, print} pass and {screen} alone does not.
     */
    private boolean containsHandledMedia(String otherMedia[])
    {
	if(otherMedia == null || otherMedia.length == 0) {
	    return true;
	}

	if(StringUtil.contains(otherMedia, "all")) {
	    return true;
	}

	if(StringUtil.contains(handledMedia, "all")) {
	    return true;
	}

	for(int i = 0; i < handledMedia.length; ++i) {
	    String media = handledMedia[i];

	    if(StringUtil.contains(otherMedia, media)) {
		return true;
	    }
	}

	if(StringUtil.contains(otherMedia, "obdelio-xml-editor")) {
	    return true;
	}

	return false;
    }

    //----------------------------------------------------------------------
    // CSS property handlers
    //----------------------------------------------------------------------

    private void handleMarginTop(ValueComponent components[])
    {
	// Each single-side handler reads only the first value; extra values are ignored. A rejected
	// value leaves the field null and adds a warning.
	spec.marginTop = getMargin(components[0]);

	if(spec.marginTop == null) {
	    unsupportedPropertyValue("margin-top");
	}
    }

    private void handleMarginRight(ValueComponent components[])
    {
	spec.marginRight = getMargin(components[0]);

	if(spec.marginRight == null) {
	    unsupportedPropertyValue("margin-right");
	}
    }

    private void handleMarginBottom(ValueComponent components[])
    {
	spec.marginBottom = getMargin(components[0]);

	if(spec.marginBottom == null) {
	    unsupportedPropertyValue("margin-bottom");
	}
    }

    private void handleMarginLeft(ValueComponent components[])
    {
	spec.marginLeft = getMargin(components[0]);

	if(spec.marginLeft == null) {
	    unsupportedPropertyValue("margin-left");
	}
    }

    private void handleMargin(ValueComponent components[])
    {
	// One to four values expand like CSS box sides: 'margin: 1px 2px 3px' gives top 1px, right 2px
	// and bottom 3px, with left copied from right.
	switch(components.length) {
	  case 1: // margin: all
	    spec.marginTop     = getMargin(components[0]);
	    spec.marginRight   = spec.marginTop;
	    spec.marginBottom  = spec.marginTop;
	    spec.marginLeft    = spec.marginTop;
	    break;
	  case 2: // margin: vertical horizontal
	    spec.marginTop     = getMargin(components[0]);
	    spec.marginRight   = getMargin(components[1]);
	    spec.marginBottom  = spec.marginTop;
	    spec.marginLeft    = spec.marginRight;
	    break;
	  case 3: // top horizontal bottom
	    spec.marginTop     = getMargin(components[0]);
	    spec.marginRight   = getMargin(components[1]);
	    spec.marginBottom  = getMargin(components[2]);
	    spec.marginLeft    = spec.marginRight;
	    break;
	  case 4: // top right bottom left
	    spec.marginTop     = getMargin(components[0]);
	    spec.marginRight   = getMargin(components[1]);
	    spec.marginBottom  = getMargin(components[2]);
	    spec.marginLeft    = getMargin(components[3]);
	    break;
	  default: // ???
	    spec.marginTop     = null;
	    spec.marginRight   = null;
	    spec.marginBottom  = null;
	    spec.marginLeft    = null;
	    break;
	}

	// If any side was rejected, or the count was not 1 to 4, all four sides are cleared, so a
	// partly valid shorthand never leaves some sides set.
	if(spec.marginTop    == null ||
	   spec.marginRight  == null ||
	   spec.marginBottom == null ||
	   spec.marginLeft   == null)
	{
	    spec.marginTop     = null;
	    spec.marginRight   = null;
	    spec.marginBottom  = null;
	    spec.marginLeft    = null;

	    unsupportedPropertyValue("margin");
	}
    }

    private StyleValue getMargin(ValueComponent component)
    {
	// inherit | <margin-width>
	// <margin-width> == { <length> | auto }

	StyleValue value = StyleValue.fromValueComponent(component, styleSheet);

	// Common pattern of the value helpers: a type-28 value is resolved against baseURL and
	// accepted; otherwise a value with keyword 0 or 1 passes, and anything else must convert
	// through asPositiveLength, where a null result rejects it.
	if(value != null) {
	    switch(value.type) {
	      case 28:
		value.resolveURL(baseURL);
		break;
	      default:
		switch(value.keyword) {
		  case 0:
		  case 1:
		    break;
		  default:
		    value = value.asPositiveLength();
		    break;
		}
		break;
	    }
	}

	return value;
    }

    private void handlePaddingTop(ValueComponent components[])
    {
	spec.paddingTop = getPadding(components[0]);

	if(spec.paddingTop == null) {
	    unsupportedPropertyValue("padding-top");
	}
    }

    private void handlePaddingRight(ValueComponent components[])
    {
	spec.paddingRight = getPadding(components[0]);

	if(spec.paddingRight == null) {
	    unsupportedPropertyValue("padding-right");
	}
    }

    private void handlePaddingBottom(ValueComponent components[])
    {
	spec.paddingBottom = getPadding(components[0]);

	if(spec.paddingBottom == null) {
	    unsupportedPropertyValue("padding-bottom");
	}
    }

    private void handlePaddingLeft(ValueComponent components[])
    {
	spec.paddingLeft = getPadding(components[0]);

	if(spec.paddingLeft == null) {
	    unsupportedPropertyValue("padding-left");
	}
    }

    /**
     * Same expansion and all-or-nothing reset as handleMargin, applied to the padding fields.
     */
    private void handlePadding(ValueComponent components[])
    {
	switch(components.length) {
	  case 1: // padding: all
	    spec.paddingTop     = getPadding(components[0]);
	    spec.paddingRight   = spec.paddingTop;
	    spec.paddingBottom  = spec.paddingTop;
	    spec.paddingLeft    = spec.paddingTop;
	    break;
	  case 2: // padding: vertical horizontal
	    spec.paddingTop     = getPadding(components[0]);
	    spec.paddingRight   = getPadding(components[1]);
	    spec.paddingBottom  = spec.paddingTop;
	    spec.paddingLeft    = spec.paddingRight;
	    break;
	  case 3: // top horizontal bottom
	    spec.paddingTop     = getPadding(components[0]);
	    spec.paddingRight   = getPadding(components[1]);
	    spec.paddingBottom  = getPadding(components[2]);
	    spec.paddingLeft    = spec.paddingRight;
	    break;
	  case 4: // top right bottom left
	    spec.paddingTop     = getPadding(components[0]);
	    spec.paddingRight   = getPadding(components[1]);
	    spec.paddingBottom  = getPadding(components[2]);
	    spec.paddingLeft    = getPadding(components[3]);
	    break;
	  default: // ???
	    spec.paddingTop     = null;
	    spec.paddingRight   = null;
	    spec.paddingBottom  = null;
	    spec.paddingLeft    = null;
	    break;
	}

	if(spec.paddingTop    == null ||
	   spec.paddingRight  == null ||
	   spec.paddingBottom == null ||
	   spec.paddingLeft   == null)
	{
	    spec.paddingTop     = null;
	    spec.paddingRight   = null;
	    spec.paddingBottom  = null;
	    spec.paddingLeft    = null;

	    unsupportedPropertyValue("padding");
	}
    }

    private StyleValue getPadding(ValueComponent component)
    {
	// <padding-width> | inherit
	// <padding-width> == <length>

	StyleValue value = StyleValue.fromValueComponent(component, styleSheet);

	// Differs from getMargin only in that keyword 1 is not accepted.
	if(value != null) {
	    switch(value.type) {
	      case 28:
		value.resolveURL(baseURL);
		break;
	      default:
		switch(value.keyword) {
		  case 0:
		    break;
		  default:
		    value = value.asPositiveLength();
		    break;
		}
		break;
	    }
	}

	return value;
    }

    private void handleBorderStyle(ValueComponent components[])
    {
	spec.borderStyle = getBorderStyle(components[0]);

	if(spec.borderStyle == null) {
	    unsupportedPropertyValue("border-style");
	}
    }

    private StyleValue getBorderStyle(ValueComponent component)
    {
	// <border-style>|inherit
	// <border-style> == { none | hidden | dotted|dashed | solid |
	// double | groove | ridge | inset | outset }

	StyleValue value = StyleValue.fromValueComponent(component, styleSheet);

	// Only values whose keyword is 0 or 3 to 11 pass; there is no length conversion, so anything
	// else is rejected.
	if(value != null) {
	    switch(value.type) {
	      case 28:
		value.resolveURL(baseURL);
		break;
	      default:
		switch(value.keyword) {
		  case 0:
		  case 3:
		  case 4:
		  case 5:
		  case 6:
		  case 7:
		  case 8:
		  case 9:
		  case 10:
		  case 11:
		    break;
		  default:
		    value = null;
		    break;
		}
		break;
	    }
	}

	return value;
    }

    private void handleBorderWidth(ValueComponent components[])
    {
	spec.borderWidth = getBorderWidth(components[0]);

	if(spec.borderWidth == null) {
	    unsupportedPropertyValue("border-width");
	}
    }

    private StyleValue getBorderWidth(ValueComponent component)
    {
	// <border-width>|inherit
	// <border-width> == { <length>|thin|medium|thick }

	StyleValue value = StyleValue.fromValueComponent(component, styleSheet);

	// Keywords 0, 12, 13 and 14 pass unchanged; other values must convert through
	// asPositiveLength.
	if(value != null) {
	    switch(value.type) {
	      case 28:
		value.resolveURL(baseURL);
		break;
	      default:
		switch(value.keyword) {
		  case 0:
		  case 12:
		  case 13:
		  case 14:
		    break;
		  default:
		    value = value.asPositiveLength();
		    break;
		}
		break;
	    }
	}

	return value;
    }

    private void handleBorderTopColor(ValueComponent components[])
    {
	spec.borderTopColor = getColor(components[0], true);

	if(spec.borderTopColor == null) {
	    unsupportedPropertyValue("border-top-color");
	}
    }

    private void handleBorderRightColor(ValueComponent components[])
    {
	spec.borderRightColor = getColor(components[0], true);

	if(spec.borderRightColor == null) {
	    unsupportedPropertyValue("border-right-color");
	}
    }

    private void handleBorderBottomColor(ValueComponent components[])
    {
	spec.borderBottomColor = getColor(components[0], true);

	if(spec.borderBottomColor == null) {
	    unsupportedPropertyValue("border-bottom-color");
	}
    }

    private void handleBorderLeftColor(ValueComponent components[])
    {
	spec.borderLeftColor = getColor(components[0], true);

	if(spec.borderLeftColor == null) {
	    unsupportedPropertyValue("border-left-color");
	}
    }

    private StyleValue getColor(ValueComponent component,
	boolean allowTransparent)
    {
	// <border-color>|inherit
	// <border-color> == { <color>|transparent }
	// <color> == { <color-name>|#rgb|#rrggbb|rgb(r%,g%,b%)}

	StyleValue value = StyleValue.fromValueComponent(component, styleSheet);

	// This helper switches on type first: type 27 passes as is, type 28 is resolved, type 2 is
	// checked by keyword, and every other type is rejected. Keyword 15 is allowed only when
	// allowTransparent is true, and other keywords except 0 must convert through asColor.
	if(value != null) {
	    switch(value.type) {
	      case 27:
		break;
	      case 28:
		value.resolveURL(baseURL);
		break;
	      case 2:
		switch(value.keyword) {
		  case 0:
		    break;
		  case 15: // transparent
		    if(!allowTransparent) {
			value = null;
		    }
		    break;
		  default:
		    value = value.asColor();
		    break;
		}
		break;
	      default:
		value = null;
		break;
	    }
	}

	return value;
    }

    private void handleBorderColor(ValueComponent components[])
    {
	// Same one-to-four-value expansion and all-or-nothing reset as margin; transparent is allowed
	// on every side.
	switch(components.length) {
	  case 1: // border-color: all
	    spec.borderTopColor     = getColor(components[0], true);
	    spec.borderRightColor   = spec.borderTopColor;
	    spec.borderBottomColor  = spec.borderTopColor;
	    spec.borderLeftColor    = spec.borderTopColor;
	    break;
	  case 2: // border-color: vertical horizontal
	    spec.borderTopColor     = getColor(components[0], true);
	    spec.borderRightColor   = getColor(components[1], true);
	    spec.borderBottomColor  = spec.borderTopColor;
	    spec.borderLeftColor    = spec.borderRightColor;
	    break;
	  case 3: // top horizontal bottom
	    spec.borderTopColor     = getColor(components[0], true);
	    spec.borderRightColor   = getColor(components[1], true);
	    spec.borderBottomColor  = getColor(components[2], true);
	    spec.borderLeftColor    = spec.borderRightColor;
	    break;
	  case 4: // top right bottom left
	    spec.borderTopColor     = getColor(components[0], true);
	    spec.borderRightColor   = getColor(components[1], true);
	    spec.borderBottomColor  = getColor(components[2], true);
	    spec.borderLeftColor    = getColor(components[3], true);
	    break;
	  default: // ???
	    spec.borderTopColor     = null;
	    spec.borderRightColor   = null;
	    spec.borderBottomColor  = null;
	    spec.borderLeftColor    = null;
	    break;
	}

	if(spec.borderTopColor    == null ||
	   spec.borderRightColor  == null ||
	   spec.borderBottomColor == null ||
	   spec.borderLeftColor   == null)
	{
	    spec.borderTopColor     = null;
	    spec.borderRightColor   = null;
	    spec.borderBottomColor  = null;
	    spec.borderLeftColor    = null;

	    unsupportedPropertyValue("border-color");
	}
    }

    private void handleBorder(ValueComponent components[])
    {
	// <border> == <border-width> [<border-style> [<border-color>]]

	switch(components.length) {
	  case 1:
	    spec.borderWidth = getBorderWidth(components[0]);

	    if(spec.borderWidth == null) {
		unsupportedPropertyValue("border");
	    } else if(spec.borderWidth.keyword == 0) {
		spec.borderStyle =
		spec.borderTopColor = spec.borderRightColor =
		spec.borderBottomColor = spec.borderLeftColor =
		spec.borderWidth;
	    }
	    break;
	  case 2:
	    spec.borderWidth = getBorderWidth(components[0]);
	    spec.borderStyle = getBorderStyle(components[1]);

	    if(spec.borderWidth == null || spec.borderStyle == null) {
		spec.borderWidth = spec.borderStyle = null;
		unsupportedPropertyValue("border");
	    }
	    break;
	  case 3:
	    spec.borderWidth = getBorderWidth(components[0]);
	    spec.borderStyle = getBorderStyle(components[1]);
	    spec.borderTopColor = spec.borderRightColor =
	    spec.borderBottomColor = spec.borderLeftColor =
	    getColor(components[2], true);

	    if(spec.borderWidth == null || spec.borderStyle == null ||
	      spec.borderTopColor == null)
	    {
		spec.borderWidth = spec.borderStyle = null;
		spec.borderTopColor = spec.borderRightColor =
		spec.borderBottomColor = spec.borderLeftColor =
		null;
		unsupportedPropertyValue("border");
	    }
	    break;
	  default: // ???
	    unsupportedPropertyValue("border");
	    break;
	}
    }

    private void handleBackgroundColor(ValueComponent components[])
    {
	spec.backgroundColor = getColor(components[0], true);

	if(spec.backgroundColor == null) {
	    unsupportedPropertyValue("background-color");
	}
    }

    private void handleColor(ValueComponent components[])
    {
	// color passes false, so keyword 15 (transparent) is rejected here but accepted for background
	// and border colors.
	spec.color = getColor(components[0], false);

	if(spec.color == null) {
	    unsupportedPropertyValue("color");
	}
    }

    private void handleFontFamily(ValueComponent components[])
    {
	spec.fontFamily = getFontFamily(components, 0);

	if(spec.fontFamily == null) {
	    unsupportedPropertyValue("font-family");
	}
    }

    /**
     * Two passes over the values from start onward. The first returns the first value that is of
     * type 28 or has keyword 0, 16, 17 or 18, wherever it appears in the list. Otherwise the
     * second pass maps known family names through the alias tables to keyword 16, 17 or 18,
     * returning the first match.
     */
    private StyleValue getFontFamily(ValueComponent components[], int start)
    {
	// <font-family>==[[<family-name>|<generic-family>],]*[<family-name>|
	// <generic-family>]|inherit
	// <family-name> == Example: "Gill Sans", "Gill Sans MT", Baskerville
	// <generic-family> == { serif | sans-serif | cursive | fantasy |
	// monospace }

	StyleValue value = null;

	for(int i = start; i < components.length; ++i) {
	    value = StyleValue.fromValueComponent(components[i], styleSheet);

	    if(value == null) {
		continue;
	    }

	    switch(value.type) {
	      case 28:
		  value.resolveURL(baseURL);
		  break;
	      default:
		switch(value.keyword) {
		  case 0:
		  case 16:
		  case 17:
		  case 18:
		    break;
		  default:
		    value = null;
		    break;
		}
		break;
	    }

	    if(value != null) {
		return value;
	    }
	}

	if(value != null) {
	    return value;
	}

	// No generic family: map known family names to a generic family.

	StringBuffer info = new StringBuffer();
	// info collects the names seen. It becomes null as soon as any component is neither type 1 nor
	// type 2, or fails to convert, and that rules out the guess at the end.
	String cssFamily = null;

	for(int i = start; i < components.length; ++i) {
	    value = StyleValue.fromValueComponent(components[i], styleSheet);

	    if(value != null) {
		switch(value.type) {
		  case 1:
		  case 2: {
			cssFamily = value.string;

			// Only type-1 values are lower-cased before the alias lookup; type-2 values are
			// compared as given.
			if(value.type == 1) {
			    cssFamily = cssFamily.toLowerCase();
			}

			if(info != null) {
			    if(info.length() > 0) {
				info.append(',');
			    }
			    info.append(cssFamily);
			}

			if(StringUtil.contains(SERIF_ALIASES, cssFamily)) {
			    value = StyleValue.createIdentifier(16);
			} else if(StringUtil.contains(SANS_SERIF_ALIASES,
			    cssFamily))
			{
			    value = StyleValue.createIdentifier(17);
			} else if(StringUtil.contains(MONOSPACE_ALIASES,
			    cssFamily))
			{
			    value = StyleValue.createIdentifier(18);
			} else {
			    value = null;
			}
			}
			break;
		  default:
			value = null;
			info = null;
			break;
		}

		if(value != null) {
		    return value;
		}
	    } else {
		info = null;
	    }
	}

	// Used when every component was a name but none was a known alias: 17 if the joined names
	// contain 'sans', else 16. For example, 'gill sans,baskerville' gives 17 and 'palatino' gives
	// 16.
	if(value == null && info != null) {
	    value = StyleValue.createIdentifier(
		info.indexOf("sans") >= 0 ? 17 : 16);
	}

	return value;
    }

    /**
     * Lower-case family names that getFontFamily maps to keywords 16, 17 and 18 respectively.
     */
    private final static String SERIF_ALIASES[] = {
	"times", "times new roman", "georgia"
    };

    private final static String SANS_SERIF_ALIASES[] = {
	"helvetica", "arial", "verdana", "impact", "trebuchet ms",
	"comic sans"
    };

    private final static String MONOSPACE_ALIASES[] = {
	"courier", "courier new", "andale mono"
    };

    private void handleFontStyle(ValueComponent components[])
    {
	spec.fontStyle = getFontStyle(components[0]);

	if(spec.fontStyle == null) {
	    unsupportedPropertyValue("font-style");
	}
    }

    private StyleValue getFontStyle(ValueComponent component)
    {
	// normal | italic | oblique | inherit

	StyleValue value = StyleValue.fromValueComponent(component, styleSheet);

	if(value != null) {
	    switch(value.type) {
	      case 28:
		value.resolveURL(baseURL);
		break;
	      default:
		switch(value.keyword) {
		  case 0:
		  case 2:
		  case 19:
		  case 20:
		    break;
		  default:
		    value = null;
		    break;
		}
		break;
	    }
	}

	return value;
    }

    private void handleFontWeight(ValueComponent components[])
    {
	spec.fontWeight = getFontWeight(components[0]);

	if(spec.fontWeight == null) {
	    unsupportedPropertyValue("font-weight");
	}
    }

    private StyleValue getFontWeight(ValueComponent component)
    {
	// normal | bold | inherit

	StyleValue value = StyleValue.fromValueComponent(component, styleSheet);

	if(value != null) {
	    switch(value.type) {
	      case 28:
		value.resolveURL(baseURL);
		break;
	      default:
		switch(value.keyword) {
		  case 0:
		  case 2:
		  case 21:
		    break;
		  default:
		    value = null;
		    break;
		}
		break;
	    }
	}

	return value;
    }

    private void handleFontSize(ValueComponent components[])
    {
	spec.fontSize = getFontSize(components[0]);

	if(spec.fontSize == null) {
	    unsupportedPropertyValue("font-size");
	}
    }

    private StyleValue getFontSize(ValueComponent component)
    {
	// <font-size>|inherit
	// <font-size> == { <absolute-size> | <relative-size> |
	// <length>|<percentage> }

	StyleValue value = StyleValue.fromValueComponent(component, styleSheet);

	// Type-20 values must be above zero, the listed keywords pass, and other values must convert
	// through asStrictlyPositiveLength.
	if(value != null) {
	    switch(value.type) {
	      case 28:
		value.resolveURL(baseURL);
		break;
	      case 20:
		if(value.number <= 0.0) {
		    value = null;
		}
		break;
	      default:
		switch(value.keyword) {
		  case 0:
		  case 13:
		  case 22:
		  case 23:
		  case 24:
		  case 25:
		  case 26:
		  case 27:
		  case 28:
		  case 29:
		    break;
		  default:
		    value = value.asStrictlyPositiveLength();
		    break;
		}
		break;
	    }
	}

	return value;
    }

    private void handleFont(ValueComponent components[])
    {
	// [ <font-style> [ <font-weight> ] ] <font-size> <font-family>
	// | inherit

	final ValueComponent series = components[0];

	// The value count selects the form: 2 is size then family, 3 is style, size, family, and 4 is
	// style, weight, size, family, so the family is always exactly the last value. A lone value is
	// applied to all four fields only if its keyword is 0, and on failure every field the form set
	// is cleared.
	switch(components.length) {
	  case 1:
	    StyleValue value = StyleValue.fromValueComponent(series, styleSheet);

	    if(value == null) {
		unsupportedPropertyValue("font");
	    } else if(value.keyword == 0) {
		spec.fontStyle =
		spec.fontWeight =
		spec.fontSize =
		spec.fontFamily =
		value;
	    }
	    break;
	  case 2:
	    spec.fontSize = getFontSize(series);
	    spec.fontFamily = getFontFamily(components, 1);

	    if(spec.fontSize == null || spec.fontFamily == null) {
		spec.fontSize = spec.fontFamily = null;
		unsupportedPropertyValue("font");
	    }
	    break;
	  case 3:
	    spec.fontStyle = getFontStyle(series);
	    spec.fontSize = getFontSize(components[1]);
	    spec.fontFamily = getFontFamily(components, 2);

	    if(spec.fontStyle == null || spec.fontSize == null ||
	      spec.fontFamily == null)
	    {
		spec.fontStyle = spec.fontSize = spec.fontFamily = null;
		unsupportedPropertyValue("font");
	    }
	    break;
	  case 4:
	    spec.fontStyle = getFontStyle(series);
	    spec.fontWeight = getFontWeight(components[1]);
	    spec.fontSize = getFontSize(components[2]);
	    spec.fontFamily = getFontFamily(components, 3);

	    if(spec.fontStyle  == null || spec.fontWeight == null ||
	      spec.fontSize == null || spec.fontFamily == null)
	    {
		spec.fontStyle = spec.fontWeight = spec.fontSize =
		    spec.fontFamily = null;
		unsupportedPropertyValue("font");
	    }
	    break;
	  default: // ???
	    unsupportedPropertyValue("font");
	    break;
	}
    }

    private void handleTextDecoration(ValueComponent components[])
    {
	// Only the first value is read, and it passes only with keyword 0, 3, 30, 31 or 32 (or as type
	// 28).
	spec.textDecoration = StyleValue.fromValueComponent(components[0],
	    styleSheet);

	if(spec.textDecoration != null) {
	    switch(spec.textDecoration.type) {
	      case 28:
		spec.textDecoration.resolveURL(baseURL);
		break;
	      default:
		switch(spec.textDecoration.keyword) {
		  case 0:
		  case 3:
		  case 30:
		  case 31:
		  case 32:
		    break;
		  default:
		    spec.textDecoration = null;
		    break;
		}
		break;
	    }
	}

	if(spec.textDecoration == null) {
	    unsupportedPropertyValue("text-decoration");
	}
    }

    private void handleTextAlign(ValueComponent components[])
    {
	// Accepts keyword 0, 33, 34 or 35, or a type-28 value; anything else is rejected.
	spec.textAlign = StyleValue.fromValueComponent(components[0], styleSheet);

	if(spec.textAlign != null) {
	    switch(spec.textAlign.type) {
	      case 28:
		spec.textAlign.resolveURL(baseURL);
		break;
	      default:
		switch(spec.textAlign.keyword) {
		  case 0:
		  case 33:
		  case 34:
		  case 35:
		    break;
		  default:
		    spec.textAlign = null;
		    break;
		}
		break;
	    }
	}

	if(spec.textAlign == null) {
	    unsupportedPropertyValue("text-align");
	}
    }

    private void handleTextIndent(ValueComponent components[])
    {
	// Keyword 0 passes; other values go through asLength rather than the asPositiveLength used by
	// the margin helpers.
	spec.textIndent = StyleValue.fromValueComponent(components[0], styleSheet);

	if(spec.textIndent != null) {
	    switch(spec.textIndent.type) {
	      case 28:
		spec.textIndent.resolveURL(baseURL);
		break;
	      default:
		switch(spec.textIndent.keyword) {
		  case 0:
		    break;
		  default:
		    spec.textIndent = spec.textIndent.asLength();
		    break;
		}
		break;
	    }
	}

	if(spec.textIndent == null) {
	    unsupportedPropertyValue("text-indent");
	}
    }

    private void handleVerticalAlign(ValueComponent components[])
    {
	// Accepts keyword 0 or 36 to 43, or a type-28 value.
	spec.verticalAlign = StyleValue.fromValueComponent(components[0], styleSheet);

	if(spec.verticalAlign != null) {
	    switch(spec.verticalAlign.type) {
	      case 28:
		spec.verticalAlign.resolveURL(baseURL);
		break;
	      default:
		switch(spec.verticalAlign.keyword) {
		  case 0:
		  case 36:
		  case 37:
		  case 38:
		  case 39:
		  case 40:
		  case 41:
		  case 42:
		  case 43:
		    break;
		  default:
		    spec.verticalAlign = null;
		    break;
		}
		break;
	    }
	}

	if(spec.verticalAlign == null) {
	    unsupportedPropertyValue("vertical-align");
	}
    }

    private void handleLineHeight(ValueComponent components[])
    {
	// A plain number (type 0) is accepted only when above zero, e.g. 1.5. Other values pass only
	// if their keyword is 0 or 2, or if they are type 28.
	spec.lineHeight = StyleValue.fromValueComponent(components[0], styleSheet);

	if(spec.lineHeight != null) {
	    switch(spec.lineHeight.type) {
	      case 28:
		spec.lineHeight.resolveURL(baseURL);
		break;
	      case 0:
		if(spec.lineHeight.number <= 0.0) {
		    spec.lineHeight = null;
		}
		break;
	      default:
		switch(spec.lineHeight.keyword) {
		  case 0:
		  case 2:
		    break;
		  default:
		    spec.lineHeight = null;
		    break;
		}
		break;
	    }
	}

	if(spec.lineHeight == null) {
	    unsupportedPropertyValue("line-height");
	}
    }

    private void handleWhiteSpace(ValueComponent components[])
    {
	// Accepts keyword 0, 2, 44 or 45, or a type-28 value.
	spec.whiteSpace = StyleValue.fromValueComponent(components[0],
	    styleSheet);

	if(spec.whiteSpace != null) {
	    switch(spec.whiteSpace.type) {
	      case 28:
		spec.whiteSpace.resolveURL(baseURL);
		break;
	      default:
		switch(spec.whiteSpace.keyword) {
		  case 0:
		  case 2:
		  case 44:
		  case 45:
		    break;
		  default:
		    spec.whiteSpace = null;
		    break;
		}
		break;
	    }
	}

	if(spec.whiteSpace == null) {
	    unsupportedPropertyValue("white-space");
	}
    }

    private void handleListStyleType(ValueComponent components[])
    {
	spec.listStyleType = getListStyleType(components[0]);

	if(spec.listStyleType == null) {
	    unsupportedPropertyValue("list-style-type");
	}
    }

    private StyleValue getListStyleType(ValueComponent component)
    {
	// disc|circle|square|decimal|lower-roman|upper-roman|lower-alpha
	// |upper-alpha|none|inherit

	StyleValue value = StyleValue.fromValueComponent(component, styleSheet);

	// Only keyword 0, 3 or 67 to 74 passes, besides a type-28 value.
	if(value != null) {
	    switch(value.type) {
	      case 28:
		value.resolveURL(baseURL);
		break;
	      default:
		switch(value.keyword) {
		  case 0:
		  case 3:
		  case 67:
		  case 68:
		  case 69:
		  case 70:
		  case 71:
		  case 72:
		  case 73:
		  case 74:
		    break;
		  default:
		    value = null;
		    break;
		}
		break;
	    }
	}

	return value;
    }

    private void handleListStylePosition(ValueComponent components[])
    {
	spec.listStylePosition = getListStylePosition(components[0]);

	if(spec.listStylePosition == null) {
	    unsupportedPropertyValue("list-style-position");
	}
    }

    private StyleValue getListStylePosition(ValueComponent component)
    {
	// inside | outside | inherit

	StyleValue value = StyleValue.fromValueComponent(component, styleSheet);

	if(value != null) {
	    switch(value.type) {
	      case 28:
		value.resolveURL(baseURL);
		break;
	      default:
		switch(value.keyword) {
		  case 0:
		  case 80:
		  case 81:
		    break;
		  default:
		    value = null;
		    break;
		}
		break;
	    }
	}

	return value;
    }

    private void handleListStyleImage(ValueComponent components[])
    {
	spec.listStyleImage = getListStyleImage(components[0]);

	if(spec.listStyleImage == null) {
	    unsupportedPropertyValue("list-style-image");
	}
    }

    private StyleValue getListStyleImage(ValueComponent component)
    {
	// <url>|none|inherit

	StyleValue value = StyleValue.fromValueComponent(component, styleSheet);

	// Types 22 and 28 are resolved against baseURL; otherwise only keywords 0 and 3 pass.
	if(value != null) {
	    switch(value.type) {
	      case 22:
	      case 28:
		value.resolveURL(baseURL);
		break;
	      default:
		switch(value.keyword) {
		  case 0:
		  case 3:
		    break;
		  default:
		    value = null;
		    break;
		}
		break;
	    }
	}

	return value;
    }

    private void handleListStyle(ValueComponent components[])
    {
	// <list-style-type> [<list-style-position> [<list-style-image>]]
	// | inherit

	switch(components.length) {
	  case 1:
	    spec.listStyleType = getListStyleType(components[0]);

	    if(spec.listStyleType == null) {
		unsupportedPropertyValue("list-style");
	    } else if(spec.listStyleType.keyword == 0) {
		spec.listStylePosition = spec.listStyleImage =
		    spec.listStyleType;
	    } else {
		spec.listStylePosition = StyleValue.createIdentifier(80);

		spec.listStyleImage = StyleValue.createIdentifier(3);
	    }
	    break;
	  case 2:
	    spec.listStyleType = getListStyleType(components[0]);
	    spec.listStylePosition = getListStylePosition(components[1]);

	    if(spec.listStyleType == null || spec.listStylePosition == null) {
		spec.listStyleType = spec.listStylePosition = null;
		unsupportedPropertyValue("list-style");
	    } else {
		spec.listStyleImage = StyleValue.createIdentifier(3);
	    }
	    break;
	  case 3:
	    spec.listStyleType = getListStyleType(components[0]);
	    spec.listStylePosition = getListStylePosition(components[1]);
	    spec.listStyleImage = getListStyleImage(components[2]);

	    if(spec.listStyleType     == null ||
	       spec.listStylePosition == null ||
	       spec.listStyleImage    == null)
	    {
		spec.listStyleType = spec.listStylePosition =
		    spec.listStyleImage = null;
		unsupportedPropertyValue("list-style");
	    }
	    break;
	  default: // ???
	    unsupportedPropertyValue("list-style");
	    break;
	}
    }

    private void handleDisplay(ValueComponent components[])
    {
	// Accepts keyword 0, 3 or 46 to 62, or a type-28 value; anything else is rejected.
	spec.display = StyleValue.fromValueComponent(components[0], styleSheet);

	if(spec.display != null) {
	    switch(spec.display.type) {
	      case 28:
		spec.display.resolveURL(baseURL);
		break;
	      default:
		switch(spec.display.keyword) {
		  case 0:
		  case 3:
		  case 46:
		  case 47:
		  case 48:
		  case 49:
		  case 50:
		  case 51:
		  case 52:
		  case 53:
		  case 54:
		  case 55:
		  case 56:
		  case 57:
		  case 58:
		  case 59:
		  case 60:
		  case 61:
		  case 62:
		    break;
		  default:
		    spec.display = null;
		    break;
		}
		break;
	    }
	}

	if(spec.display == null) {
	    unsupportedPropertyValue("display");
	}
    }

    private void handleCounterReset(ValueComponent components[])
    {
	// counter-reset gives a bare counter name the number 0, and counter-increment gives it 1,
	// through the defaultIncrement argument.
	spec.counterReset = getCounterAction(components, 0);

	if(spec.counterReset == null) {
	    unsupportedPropertyValue("counter-reset");
	}
    }

    private void handleCounterIncrement(ValueComponent components[])
    {
	spec.counterIncrement = getCounterAction(components, 1);

	if(spec.counterIncrement == null) {
	    unsupportedPropertyValue("counter-increment");
	}
    }

    private StyleValue getCounterAction(ValueComponent components[],
	int defaultIncrement)
    {
	// Result is a list of (counter name, number) pairs; a name without
	// a number gets defaultIncrement.
	StyleValue newComps[] = new StyleValue[ 2 * components.length ];

	StyleValue s;
	int n = 0;
	boolean pendingName = false;

	for(int i = 0; i < components.length; ++i) {
	    s = StyleValue.fromValueComponent(components[i], styleSheet);

	    if(s == null) {
		return null;
	    }

	    switch(s.type) {
	      case 0:
		// A number is accepted only right after a name; '2 a' returns null.
		if(!pendingName) {
		    return null;
		}

		newComps[n++] = s;
		pendingName = false;
		break;
	      // A type-28 value, or keyword 0 or 3, is accepted only as the first component and is
	      // then returned alone, ignoring any values after it.
	      case 28:
		if(i != 0) {
		    return null;
		}

		s.resolveURL(baseURL);
		return s;
	      case 2:
		switch(s.keyword) {
		  case 0:
		  case 3:
		    if(i != 0) {
			return null;
		    }

		    return s;
		  default:
		    if(pendingName) {
			newComps[n++] = StyleValue.createNumber(
			    defaultIncrement);
		    }

		    newComps[n++] = s;
		    pendingName = true;
		    break;
		}
		break;
	      default:
		return null;
	    }
	}

	// With no components there are no pairs, and the value is rejected.
	if(n == 0) {
	    return null;
	}

	if(pendingName) {
	    newComps[n++] = StyleValue.createNumber(defaultIncrement);
	}

	return StyleValue.createList((StyleValue[])
	    MiscUtil.trimToSize(newComps, n));
    }

    private void handleContent(ValueComponent components[])
    {
	spec.content = getContent(components);

	if(spec.content == null) {
	    // On failure the reason recorded by StyleValue's last parse, when there is one, is
	    // included in the warning.
	    String reason = StyleValue.getLastParseError();

	    if(reason != null) {
		unsupportedPropertyValue("content", reason);
	    } else {
		unsupportedPropertyValue("content");
	    }
	}
    }

    /**
     * The whole declaration is parsed into one value. A list (type 4) is checked member by member,
     * and a single value is treated as a one-member list; one unacceptable member rejects the
     * entire value. Types 22 and 28 are resolved in place, so the value returned carries resolved
     * URLs.
     */
    private StyleValue getContent(ValueComponent components[])
    {
	StyleValue value = StyleValue.fromValueComponents(components, styleSheet);

	if(value == null) {
	    return null;
	}

	StyleValue members[];

	if(value.type == 4) {
	    members = value.list;
	} else {
	    members = new StyleValue[ 1 ];
	    members[0] = value;
	}

	for(int i = 0; i < members.length; ++i) {
	    StyleValue member = members[i];

	    switch(member.type) {
	      case 22:
	      case 28:
		    member.resolveURL(baseURL);
		break;
	      case 1:
	      case 23:
	      case 24:
	      case 25:
	      case 26:
		break;
	      default:
		switch(member.keyword) {
		  case 63:
		  case 64:
		  case 65:
		  case 66:
		  case 67:
		  case 68:
		  case 69:
		    break;
		  default:
		    return null;
		}
		break;
	    }
	}

	return value;
    }

    private void handleMarkerOffset(ValueComponent components[])
    {
	// Keyword 1 passes and keyword 82 is replaced by the number Integer.MAX_VALUE, while other
	// type-2 values are rejected. Non-type-2 values other than 28 must convert through
	// asPositiveLength.
	spec.markerOffset = StyleValue.fromValueComponent(components[0], styleSheet);

	if(spec.markerOffset != null) {
	    switch(spec.markerOffset.type) {
	      case 2:
		switch(spec.markerOffset.keyword) {
		  case 1:
		    break;
		  case 82:
		    spec.markerOffset = StyleValue.createNumber(Integer.MAX_VALUE);
		    break;
		  default:
		    spec.markerOffset = null;
		    break;
		}
		break;
	      case 28:
		spec.markerOffset.resolveURL(baseURL);
		break;
	      default:
		spec.markerOffset = spec.markerOffset.asPositiveLength();
		break;
	    }
	}

	if(spec.markerOffset == null) {
	    unsupportedPropertyValue("marker-offset");
	}
    }

    private void handleWidth(ValueComponent components[])
    {
	spec.width = getSize(components[0]);

	if(spec.width == null) {
	    unsupportedPropertyValue("width");
	}
    }

    private void handleHeight(ValueComponent components[])
    {
	spec.height = getSize(components[0]);

	if(spec.height == null) {
	    unsupportedPropertyValue("height");
	}
    }

    /**
     * Shared by width and height. Type 20 must be above zero and keyword 1 passes; other values
     * must convert through asStrictlyPositiveLength.
     */
    private StyleValue getSize(ValueComponent component)
    {
	// auto | <length> | <percentage>

	StyleValue value = StyleValue.fromValueComponent(component, styleSheet);

	if(value != null) {
	    switch(value.type) {
	      case 28:
		value.resolveURL(baseURL);
		break;
	      case 20:
		if(value.number <= 0.0) {
		    value = null;
		}
		break;
	      default:
		switch(value.keyword) {
		  case 1:
		    break;
		  default:
		    value = value.asStrictlyPositiveLength();
		    break;
		}
		break;
	    }
	}

	return value;
    }

    private void handleCaptionSide(ValueComponent components[])
    {
	// Only keyword 37 or 39, or a type-28 value, is accepted.
	spec.captionSide = StyleValue.fromValueComponent(components[0], styleSheet);

	if(spec.captionSide != null) {
	    switch(spec.captionSide.type) {
	      case 28:
		spec.captionSide.resolveURL(baseURL);
		break;
	      default:
		switch(spec.captionSide.keyword) {
		  case 37:
		  case 39:
		    break;
		  default:
		    spec.captionSide = null;
		    break;
		}
		break;
	    }
	}

	if(spec.captionSide == null) {
	    unsupportedPropertyValue("caption-side");
	}
    }

    private void handleBorderSpacing(ValueComponent components[])
    {
	// One value sets both spacings, and two set horizontal then vertical. Any other count, or a
	// rejected value, clears both.
	switch(components.length) {
	  case 1: // border-spacing: both
	    spec.borderHorizontalSpacing = spec.borderVerticalSpacing =
		getBorderSpacing(components[0]);
	    break;
	  case 2: // border-spacing: horizontal vertical
	    spec.borderHorizontalSpacing =
		getBorderSpacing(components[0]);
	    spec.borderVerticalSpacing =
		getBorderSpacing(components[1]);
	    break;
	  default: // ???
	    spec.borderHorizontalSpacing = spec.borderVerticalSpacing = null;
	    break;
	}

	if(spec.borderHorizontalSpacing == null ||
	  spec.borderVerticalSpacing == null)
	{
	    spec.borderHorizontalSpacing =
		spec.borderVerticalSpacing = null;
	    unsupportedPropertyValue("border-spacing");
	}
    }

    private StyleValue getBorderSpacing(ValueComponent component)
    {
	// [<length> <length>?]|inherit

	StyleValue value = StyleValue.fromValueComponent(component, styleSheet);

	if(value != null) {
	    switch(value.type) {
	      case 28:
		value.resolveURL(baseURL);
		break;
	      default:
		value = value.asPositiveLength();
		break;
	    }
	}

	return value;
    }

    private void handleRowSpan(ValueComponent components[])
    {
	spec.rowSpan = getPositiveCount(components[0]);

	if(spec.rowSpan == null) {
	    unsupportedPropertyValue("row-span");
	}
    }

    private void handleColumnSpan(ValueComponent components[])
    {
	spec.columnSpan = getPositiveCount(components[0]);

	if(spec.columnSpan == null) {
	    unsupportedPropertyValue("column-span");
	}
    }

    private StyleValue getPositiveCount(ValueComponent component)
    {
	// strictly positive integer
 
	StyleValue value = StyleValue.fromValueComponent(component, styleSheet);

	// Only type-0 and type-28 values are accepted. The int cast truncates before the check, so 2.7
	// counts as 2 and passes, while 0.5 becomes 0 and is rejected.
	if(value != null) {
	    switch(value.type) {
	      case 0:
		if((int)value.number <= 0) {
		    value = null;
		}
		break;
	      case 28:
		value.resolveURL(baseURL);
		break;
	      default:
		value = null;
		break;
	    }
	}

	return value;
    }

    private void handleStartColumn(ValueComponent components[])
    {
	spec.startColumn = getCount(components[0]);

	if(spec.startColumn == null) {
	    unsupportedPropertyValue("start-column");
	}
    }

    private StyleValue getCount(ValueComponent component)
    {
	// non-negative integer
 
	StyleValue value = StyleValue.fromValueComponent(component, styleSheet);

	// Like getPositiveCount but allowing zero: the cast truncates toward zero, so -0.5 becomes 0
	// and passes, while -1 fails.
	if(value != null) {
	    switch(value.type) {
	      case 0:
		if((int)value.number < 0) {
		    value = null;
		}
		break;
	      case 28:
		value.resolveURL(baseURL);
		break;
	      default:
		value = null;
		break;
	    }
	}

	return value;
    }

    private void handleShowRowColumnLabels(ValueComponent components[])
    {
	spec.showRowColumnLabels = getBoolean(components[0]);

	if(spec.showRowColumnLabels == null) {
	    unsupportedPropertyValue("show-row-column-labels");
	}
    }

    private void handleCollapsible(ValueComponent components[])
    {
	spec.collapsible = getBoolean(components[0]);

	if(spec.collapsible == null) {
	    unsupportedPropertyValue("collapsible");
	}
    }

    private void handleCollapsed(ValueComponent components[])
    {
	spec.collapsed = getBoolean(components[0]);

	if(spec.collapsed == null) {
	    unsupportedPropertyValue("collapsed");
	}
    }

    private StyleValue getBoolean(ValueComponent component)
    {
	// true|false
 
	StyleValue value = StyleValue.fromValueComponent(component, styleSheet);

	// Besides a type-28 value, only keywords 75 and 76 pass.
	if(value != null) {
	    switch(value.type) {
	      case 28:
		value.resolveURL(baseURL);
		break;
	      default:
		switch(value.keyword) {
		  case 75:
		  case 76:
		    break;
		  default:
		    value = null;
		    break;
		}
		break;
	    }
	}

	return value;
    }

    private void handleNotCollapsibleHead(ValueComponent components[])
    {
	spec.notCollapsibleHead = getCount(components[0]);

	if(spec.notCollapsibleHead == null) {
	    unsupportedPropertyValue("not-collapsible-head");
	}
    }

    private void handleNotCollapsibleFoot(ValueComponent components[])
    {
	spec.notCollapsibleFoot = getCount(components[0]);

	if(spec.notCollapsibleFoot == null) {
	    unsupportedPropertyValue("not-collapsible-foot");
	}
    }

    private void handleCollapsedContent(ValueComponent components[])
    {
	// collapsed-content and the three attribute-content properties reuse getContent's checks, but
	// only handleContent adds the parse-error reason to its warning.
	spec.collapsedContent = getContent(components);

	if(spec.collapsedContent == null) {
	    unsupportedPropertyValue("collapsed-content");
	}
    }

    private void handleCollapsedContentAlign(ValueComponent components[])
    {
	// Accepts keyword 1, 33, 34 or 35, or a type-28 value.
	spec.collapsedContentAlign = StyleValue.fromValueComponent(components[0],
	    styleSheet);

	if(spec.collapsedContentAlign != null) {
	    switch(spec.collapsedContentAlign.type) {
	      case 28:
		spec.collapsedContentAlign.resolveURL(baseURL);
		break;
	      default:
		switch(spec.collapsedContentAlign.keyword) {
		  case 1:
		  case 33:
		  case 34:
		  case 35:
		    break;
		  default:
		    spec.collapsedContentAlign = null;
		    break;
		}
		break;
	    }
	}

	if(spec.collapsedContentAlign == null) {
	    unsupportedPropertyValue("collapsed-content-align");
	}
    }

    private void handleAttributeContentLeft(ValueComponent components[])
    {
	spec.attributeContentLeft = getContent(components);

	if(spec.attributeContentLeft == null) {
	    unsupportedPropertyValue("attribute-content-left");
	}
    }

    private void handleAttributeContentMiddle(ValueComponent components[])
    {
	spec.attributeContentMiddle = getContent(components);

	if(spec.attributeContentMiddle == null) {
	    unsupportedPropertyValue("attribute-content-middle");
	}
    }

    private void handleAttributeContentRight(ValueComponent components[])
    {
	spec.attributeContentRight = getContent(components);

	if(spec.attributeContentRight == null) {
	    unsupportedPropertyValue("attribute-content-right");
	}
    }

    private void handleShowAttribute(ValueComponent components[])
    {
	// Accepts keyword 77, 78 or 79, or a type-28 value.
	spec.showAttribute = StyleValue.fromValueComponent(components[0],
	    styleSheet);

	if(spec.showAttribute != null) {
	    switch(spec.showAttribute.type) {
	      case 28:
		spec.showAttribute.resolveURL(baseURL);
		break;
	      default:
		switch(spec.showAttribute.keyword) {
		  case 77:
		  case 78:
		  case 79:
		    break;
		  default:
		    spec.showAttribute = null;
		    break;
		}
		break;
	    }
	}

	if(spec.showAttribute == null) {
	    unsupportedPropertyValue("show-attribute");
	}
    }

    //----------------------------------------------------------------------
    // Main
    //----------------------------------------------------------------------

    // Loads the given CSS files and prints the warnings issued for them.

    public static void main(String args[])
    {
	// Only the first argument is checked to be a file; a later file that cannot be loaded ends the
	// run with exit code 2.
	if(args.length < 1 || !new File(args[0]).isFile()) {
	    System.err.println("usage: java " +
		"com.obdelio.xmledit.stylesheet.StyleSheetLoader css_file " +
		"... css_file");
	    System.exit(1);
	}

	// One loader serves all files, since the loads run one after another and getWarnings reports
	// only the latest one.
	StyleSheetLoader styleSheetLoader = new StyleSheetLoader();

	for(int i = 0; i < args.length; ++i) {
	    String file = args[i];

	    try {
		styleSheetLoader.load(new File(file));
	    } catch(IOException e) {
		System.err.println(
		    "Cannot load '" + file + "': " + MiscUtil.reason(e));

		System.exit(2);
	    }

	    Warning warnings[] = styleSheetLoader.getWarnings();

	    if(warnings.length > 0) {
		for(int j = 0; j < warnings.length; ++j) {
		    Warning w = warnings[j];

		    // Each warning is printed as url:W:line:column: message.
		    System.err.println(w.url.toExternalForm() +
			":W:" + w.lineNumber + ":" + w.columnNumber +
			": " + w.message);
		}
	    }
	}
    }

    /**
     * Represents a warning issued during style sheet loading.
     *
     * @see StyleSheetLoader
     */
    public static class Warning {

	/**
	 * Information about the URL of document being loaded.
	 *
	 * @see #message
	 */
	public URL url;

	/**
	 * Information about the line-number where this warning occurred.
	 *
	 * @see #message
	 */
	public int lineNumber;

	/**
	 * Information about the column-number where this warning occurred.
	 *
	 * @see #message
	 */
	public int columnNumber;

	/**
	 * Textual description of this warning.
	 *
	 * @see #url
	 * @see #lineNumber
	 * @see #columnNumber
	 */
	public String message;

	/**
	 * Plain holder: the fields are public and keep exactly the values passed in.
	 */
	public Warning(URL url, int lineNumber, int columnNumber,
	    String message)
	{
	    this.url = url;
	    this.lineNumber = lineNumber;
	    this.columnNumber = columnNumber;
	    this.message = message;
	}
    }
}
