/*
 * Holds the editor's user preferences on top of the inherited Options fields, and adds window
 * geometry, bounded recent lists of opened files, template names and structured formats, and a
 * print page format. load reads a properties file at the path PlatformUtil.rcFileName gives. Each
 * key goes through a lenient parser that falls back to a default instead of throwing. save writes
 * every field back to the same file in matching text forms, so values round-trip. The list helpers
 * keep each fixed-size array packed from index 0, with nulls after the last entry, while
 * splitArguments and quoteArgument are standalone command-line string helpers exercised by main.
 */
package com.obdelio.xmleditapp;

import com.obdelio.xmledit.styledview.StyledViewFactory;

import com.obdelio.xmledit.util.PlatformUtil;
import com.obdelio.xmledit.util.StringUtil;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

public class Preferences extends Options
{
  //--------------------------------------------------------------------------

  public static String msg(
    String id,
    Object value1,
    Object value2)
  {
    // When the bundle lacks the key, or was never loaded, the id itself is returned; with a null
    // resourceBundle the getString call throws, and the catch absorbs that.
    String message = null;
    try {
      message = resourceBundle.getString(id);
    } catch (Exception e) {
      return id;
    }

    // value1 and value2 fill the {0} and {1} placeholders of the looked-up pattern.
    return MessageFormat.format(message, value1, value2);
  }

  /**
   * Stays null when the bundle cannot be found; msg copes with that case.
   */
  private static ResourceBundle resourceBundle = null;

  static {
    try {
      // A missing bundle is ignored so the class still loads; messages then print as bare ids.
      resourceBundle = ResourceBundle.getBundle(
	"com.obdelio.xmleditapp.PreferencesRes");
    } catch (MissingResourceException ex) {
    }
  }

  //--------------------------------------------------------------------------

  public Rectangle geometry = DEFAULT_GEOMETRY;
  /**
   * Fixed capacities: five recent files, twenty templates and ten structured formats. Adding and
   * removing keep these lengths, and entries stay packed from index 0 with nulls after.
   */
  public String[] openedFileNames = new String[5];
  public String[] templateNames = new String[20];
  public String[] structuredFormats = new String[10];
  /**
   * Its paper is set in the constructor and set again in parseProperties.
   */
  public PageFormat pageFormat = new PageFormat();

  public Preferences()
  {
    // Defaults for the first two structured format slots. load replaces them even when the file
    // has no such keys, because loadList empties the array before reading.
    structuredFormats[0] = "com.obdelio.javadocformat.Format";
    structuredFormats[1] = "com.obdelio.aptformat.APTFormat";

    pageFormat.setPaper(DEFAULT_PAPER);
  }

  /**
   * Copies each shared option field from options but leaves geometry, the three lists and
   * pageFormat untouched, so these Preferences-only fields keep their values.
   */
  public void setOptions(Options options)
  {
    guessElementContent = options.guessElementContent;
    ignoreStyleSheets = options.ignoreStyleSheets;
    encodeInISO8859_1 = options.encodeInISO8859_1;
    indentIfDocType = options.indentIfDocType;
    indentIfNoDocType = options.indentIfNoDocType;
    indentation = options.indentation;
    maxLineLength = options.maxLineLength;
    screenResolutionWhenPrinting = options.screenResolutionWhenPrinting;

    headerBegin = options.headerBegin;
    headerMiddle = options.headerMiddle;
    headerEnd = options.headerEnd;
    headerColor = options.headerColor;
    underlineHeader = options.underlineHeader;

    footerBegin = options.footerBegin;
    footerMiddle = options.footerMiddle;
    footerEnd = options.footerEnd;
    footerColor = options.footerColor;
    overlineFooter = options.overlineFooter;

    maxUndo = options.maxUndo;

    ignoreCase = options.ignoreCase;
    wholeWord = options.wholeWord;
    regularExpression = options.regularExpression;

    markParagraphs = options.markParagraphs;

    serifFontFamily = options.serifFontFamily;
    sansSerifFontFamily = options.sansSerifFontFamily;
    monospaceFontFamily = options.monospaceFontFamily;

    defaultFontIsSerif = options.defaultFontIsSerif;
    defaultFontSize = options.defaultFontSize;
    defaultBackground = options.defaultBackground;
    defaultForeground = options.defaultForeground;
  }

  public void addTemplateName(String templateName)
  {
    // Moves or inserts the name at the front; see addToList.
    templateNames = addToList(templateNames, templateName);
  }

  public void removeTemplateName(String templateName)
  {
    templateNames = removeFromList(templateNames, templateName);
  }

  /**
   * Stores the canonical path, so one file reached through different relative paths or links ends
   * up as a single entry; if canonicalization fails, the name is stored as given.
   */
  public void addOpenedFileName(String fileName)
  {
    String entry;

    try {
      entry = new File(fileName).getCanonicalPath();
    } catch (IOException ex) {
      entry = fileName;
    }

    openedFileNames = addToList(openedFileNames, entry);
  }

  public void removeOpenedFileName(String fileName)
  {
    // fileName is compared as given; since addOpenedFileName stores canonical paths, a match needs
    // the same canonical form.
    openedFileNames = removeFromList(openedFileNames, fileName);
  }

  //--------------------------------------------------------------------------

  public static Preferences load()
  {
    // save uses the same path, so a saved file is read back on the next load.
    String rcFileName = PlatformUtil.rcFileName("xxe");

    // No file, or a directory at that path, means plain defaults with no message.
    if (!new File(rcFileName).isFile()) {
      return new Preferences();
    }

    Properties prop = new Properties();

    Preferences pref;

    try {
      InputStream in = new FileInputStream(rcFileName);
      // The finally block closes the stream even when parsing the properties fails.
      try {
	prop.load(in);
      } finally {
	in.close();
      }
      pref = null;
    } catch (Exception ex) {
      // Any read error is reported on stderr and defaults are returned, so load does not throw
      // here.
      System.err.println(msg("cannotLoadPreferences",
			     rcFileName, ex.getMessage()));

      return new Preferences();
    }

    try {
      // parseProperties is lenient per key, but anything it does throw is also turned into a
      // message plus defaults.
      pref = parseProperties(prop);
    } catch (Exception ex) {
      System.err.println(msg("invalidPreferences",
			     rcFileName, ex.getMessage()));

      return new Preferences();
    }

    return pref;
  }

  private static Preferences parseProperties(
    Properties prop)
    throws Exception
  {
    // Starts from a default Preferences, so an absent key keeps the constructor or Options value.
    // A present but malformed value is replaced by the fallback passed to its parser, not by the
    // prior value.
    Preferences pref = new Preferences();

    String s;

    s = prop.getProperty("guessElementContent");
    if (s != null) {
      pref.guessElementContent = stringToBoolean(s, true);
    }
    s = prop.getProperty("ignoreStyleSheets");
    if (s != null) {
      pref.ignoreStyleSheets = stringToBoolean(s, false);
    }
    s = prop.getProperty("encodeInISO8859_1");
    if (s != null) {
      pref.encodeInISO8859_1 = stringToBoolean(s, false);
    }
    s = prop.getProperty("indentIfDocType");
    if (s != null) {
      pref.indentIfDocType = stringToBoolean(s, true);
    }
    s = prop.getProperty("indentIfNoDocType");
    if (s != null) {
      pref.indentIfNoDocType = stringToBoolean(s, false);
    }
    s = prop.getProperty("indentation");
    if (s != null) {
      // Any int up to 100 is accepted; e.g. "4" gives 4, while "abc" or "120" give 2.
      pref.indentation = stringToInt(s, Integer.MIN_VALUE, 100, 2);
    }
    s = prop.getProperty("maxLineLength");
    if (s != null) {
      pref.maxLineLength = stringToInt(s, 1, Integer.MAX_VALUE, 78);
    }
    s = prop.getProperty("screenResolutionWhenPrinting");
    if (s != null) {
      // e.g. "72" gives 72.0; "200" is outside 50..150 and gives 100.
      pref.screenResolutionWhenPrinting = stringToDouble(s, 50, 150, 100);
    }
    // Header and footer texts are assigned even when the key is absent: a missing or blank value
    // yields null, which save writes back as an empty string.
    pref.headerBegin = nonEmptyString(prop.getProperty("headerBegin"));
    pref.headerMiddle = nonEmptyString(prop.getProperty("headerMiddle"));
    pref.headerEnd = nonEmptyString(prop.getProperty("headerEnd"));
    s = prop.getProperty("headerColor");
    if (s != null) {
      pref.headerColor = stringToColor(s, Color.gray);
    }
    s = prop.getProperty("underlineHeader");
    if (s != null) {
      pref.underlineHeader = stringToBoolean(s, true);
    }
    pref.footerBegin = nonEmptyString(prop.getProperty("footerBegin"));
    pref.footerMiddle = nonEmptyString(prop.getProperty("footerMiddle"));
    pref.footerEnd = nonEmptyString(prop.getProperty("footerEnd"));
    s = prop.getProperty("footerColor");
    if (s != null) {
      pref.footerColor = stringToColor(s, Color.gray);
    }
    s = prop.getProperty("overlineFooter");
    if (s != null) {
      pref.overlineFooter = stringToBoolean(s, true);
    }
    s = prop.getProperty("maxUndo");
    if (s != null) {
      // e.g. "150" is above 100 and yields 10.
      pref.maxUndo = stringToInt(s, 1, 100, 10);
    }
    s = prop.getProperty("ignoreCase");
    if (s != null) {
      pref.ignoreCase = stringToBoolean(s, true);
    }
    s = prop.getProperty("wholeWord");
    if (s != null) {
      pref.wholeWord = stringToBoolean(s, false);
    }
    s = prop.getProperty("regularExpression");
    if (s != null) {
      pref.regularExpression = stringToBoolean(s, false);
    }
    s = prop.getProperty("markParagraphs");
    if (s != null) {
      // Only 0, 1 or 2 are accepted; anything else gives 2.
      pref.markParagraphs = stringToInt(s, 0, 2, 2);
    }
    s = prop.getProperty("serifFontFamily");
    if (s != null) {
      // The name must be one of StyledViewFactory.FONT_FAMILIES; an unknown name falls back to the
      // generic family.
      pref.serifFontFamily = stringToFontFamily(s, "Serif");
    }
    s = prop.getProperty("sansSerifFontFamily");
    if (s != null) {
      pref.sansSerifFontFamily = stringToFontFamily(s, "SansSerif");
    }
    s = prop.getProperty("monospaceFontFamily");
    if (s != null) {
      pref.monospaceFontFamily = stringToFontFamily(s, "Monospaced");
    }
    s = prop.getProperty("defaultFontIsSerif");
    if (s != null) {
      pref.defaultFontIsSerif = stringToBoolean(s, false);
    }
    s = prop.getProperty("defaultFontSize");
    if (s != null) {
      pref.defaultFontSize = stringToInt(s, 10, 20, 12);
    }
    s = prop.getProperty("defaultBackground");
    if (s != null) {
      pref.defaultBackground = stringToColor(s, Color.white);
    }
    s = prop.getProperty("defaultForeground");
    if (s != null) {
      pref.defaultForeground = stringToColor(s, Color.black);
    }

    // loadRectangle returns null on a missing, malformed or non-positive-size value. A negative x
    // or y is rejected here too, e.g. "-5 10 600 400" yields DEFAULT_GEOMETRY.
    pref.geometry = loadRectangle(prop, "geometry");
    if (pref.geometry == null ||
	pref.geometry.x < 0 || pref.geometry.y < 0) {
      pref.geometry = DEFAULT_GEOMETRY;
    }

    // Each list is filled in place, keeping the array length set in the constructor.
    loadList(prop, "openedFileNames", pref.openedFileNames);
    loadList(prop, "templateNames", pref.templateNames);
    loadList(prop, "structuredFormats", pref.structuredFormats);

    // An absent or inconsistent paper value falls back to the A4 default.
    Paper paper = loadPaper(prop, "paper");
    if (paper == null) {
      paper = DEFAULT_PAPER;
    }
    pref.pageFormat.setPaper(paper);

    return pref;
  }

  public void save()
  {
    String rcFileName = PlatformUtil.rcFileName("xxe");

    // A fresh Properties is built from the current fields, so the file's old contents, including
    // stale list keys, are not carried over.
    Properties prop = new Properties();

    prop.put("guessElementContent", booleanToString(guessElementContent));
    prop.put("ignoreStyleSheets", booleanToString(ignoreStyleSheets));
    prop.put("encodeInISO8859_1", booleanToString(encodeInISO8859_1));
    prop.put("indentIfDocType", booleanToString(indentIfDocType));
    prop.put("indentIfNoDocType", booleanToString(indentIfNoDocType));
    prop.put("indentation", Integer.toString(indentation));
    prop.put("maxLineLength", Integer.toString(maxLineLength));
    prop.put("screenResolutionWhenPrinting",
	     Double.toString(screenResolutionWhenPrinting));
    // null texts are written as "", which nonEmptyString turns back into null on load.
    prop.put("headerBegin", (headerBegin == null) ? "" : headerBegin);
    prop.put("headerMiddle", (headerMiddle == null) ? "" : headerMiddle);
    prop.put("headerEnd", (headerEnd == null) ? "" : headerEnd);
    prop.put("headerColor", colorToString(headerColor));
    prop.put("underlineHeader", booleanToString(underlineHeader));
    prop.put("footerBegin", (footerBegin == null) ? "" : footerBegin);
    prop.put("footerMiddle", (footerMiddle == null) ? "" : footerMiddle);
    prop.put("footerEnd", (footerEnd == null) ? "" : footerEnd);
    prop.put("footerColor", colorToString(footerColor));
    prop.put("overlineFooter", booleanToString(overlineFooter));
    prop.put("maxUndo", Integer.toString(maxUndo));
    prop.put("ignoreCase", booleanToString(ignoreCase));
    prop.put("wholeWord", booleanToString(wholeWord));
    prop.put("regularExpression", booleanToString(regularExpression));
    prop.put("markParagraphs", Integer.toString(markParagraphs));
    prop.put("serifFontFamily", serifFontFamily);
    prop.put("sansSerifFontFamily", sansSerifFontFamily);
    prop.put("monospaceFontFamily", monospaceFontFamily);
    prop.put("defaultFontIsSerif", booleanToString(defaultFontIsSerif));
    prop.put("defaultFontSize", Integer.toString(defaultFontSize));
    prop.put("defaultBackground", colorToString(defaultBackground));
    prop.put("defaultForeground", colorToString(defaultForeground));

    // Geometry, lists and paper use their own multi-value encodings, read back by loadRectangle,
    // loadList and loadPaper.
    saveRectangle(geometry, prop, "geometry");
    saveList(openedFileNames, prop, "openedFileNames");
    saveList(templateNames, prop, "templateNames");
    saveList(structuredFormats, prop, "structuredFormats");
    savePaper(pageFormat.getPaper(), prop, "paper");

    try {
      OutputStream out = new FileOutputStream(rcFileName);
      try {
	// The string passed to store becomes the header comment of the written file.
	prop.store(out, "xxe");
      } finally {
	out.close();
      }
    } catch (Exception ex) {
      // Write failures are only reported; the in-memory preferences are unaffected and the method
      // does not throw here.
      System.err.println(msg("cannotSavePreferences",
			     rcFileName, ex.getMessage()));
    }
  }

  // ---------------------------------------------------------------------

  public static Vector listToVector(
    String[] list)
  {
    // Copies entries up to the first null, relying on the packed layout; e.g. {"a","b",null,...}
    // gives a two-element Vector.
    Vector items = new Vector();

    for (int i = 0; i < list.length && list[i] != null; ++i) {
      items.addElement(list[i]);
    }

    return items;
  }

  public static void updateFromVector(
    String[] list,
    Vector items)
  {
    // Writes the Vector back into the same array: items beyond list.length are dropped and slots
    // after the last item are nulled. Every element must be a String, or the cast throws
    // ClassCastException.
    int count = items.size();

    for (int i = 0; i < list.length; ++i) {
      if (i < count) {
	list[i] = (String) items.elementAt(i);
      } else {
	list[i] = null;
      }
    }
  }

  private static String[] addToList(
    String[] list,
    String entry)
  {
    // Returns a new array of the same length with entry first, followed by the old entries minus
    // any copy of entry, in order. E.g. [a,b,c,null,null] plus b gives [b,a,c,null,null]; a full
    // [a,b,c,d,e] plus f gives [f,a,b,c,d], dropping e.
    int length = list.length;
    String[] newList = new String[length];

    int j = 0;
    newList[j++] = entry;

    // Stops at the first null, so entries after a hole would not be copied.
    for (int i = 0; i < length && list[i] != null; ++i) {
      if (list[i].equals(entry) == false &&
	  j < length) {
	newList[j++] = list[i];
      }
    }

    return newList;
  }

  private static String[] removeFromList(
    String[] list,
    String entry)
  {
    // Returns a new array that keeps every entry not equal to entry, in order and packed to the
    // front; an absent entry yields an unchanged copy.
    int length = list.length;
    String[] newList = new String[length];

    int j = 0;
    for (int i = 0; i < length && list[i] != null; ++i) {
      if (list[i].equals(entry) == false) {
	newList[j++] = list[i];
      }
    }

    return newList;
  }

  private static void emptyList(
    String[] list)
  {
    for (int i = 0; i < list.length; ++i) {
      list[i] = null;
    }
  }

  private static void loadList(
    Properties prop,
    String name,
    String[] list)
  {
    // Clearing first means slots with no matching key end up null rather than keeping earlier
    // values.
    emptyList(list);

    int j = 0;
    // Reads keys name.0 through name.(length-1) and packs the ones found, so gaps close up; e.g.
    // with only templateNames.1 and templateNames.3 present, they land in slots 0 and 1. Keys at
    // or beyond the array length are ignored.
    for (int i = 0; i < list.length; ++i) {
      String property = prop.getProperty(name + "." + i);
      if (property != null) {
	list[j++] = property;
      }
    }
  }

  private static void saveList(
    String[] list,
    Properties prop,
    String name)
  {
    // Skips nulls and renumbers from 0, so the saved keys are consecutive.
    int j = 0;

    for (int i = 0; i < list.length; ++i) {
      if (list[i] != null) {
	prop.put(name + "." + j, list[i]);
	++j;
      }
    }
  }

  // ---------------------------------------------------------------------

  private static Rectangle loadRectangle(
    Properties prop,
    String name)
  {
    String value = prop.getProperty(name);
    if (value == null) {
      return null;
    }

    // Expects four whitespace-separated integers, x y width height, as saveRectangle writes them.
    StringTokenizer tokens = new StringTokenizer(value);
    if (tokens.countTokens() != 4) {
      return null;
    }

    int x = -1;
    int y = -1;
    int width = -1;
    int height = -1;

    // Parsing stops at the first bad token and leaves the rest at -1. Because height is parsed
    // last, any failure leaves it at -1, so the check below returns null.
    try {
      x = Integer.parseInt(tokens.nextToken());
      y = Integer.parseInt(tokens.nextToken());
      width = Integer.parseInt(tokens.nextToken());
      height = Integer.parseInt(tokens.nextToken());
    } catch (NumberFormatException ex) {
    }

    // Only positive sizes are accepted; the position is checked by parseProperties.
    if (width > 0 && height > 0) {
      return new Rectangle(x, y, width, height);
    } else {
      return null;
    }
  }

  private static void saveRectangle(
    Rectangle r,
    Properties prop,
    String name)
  {
    // Written as "x y width height", e.g. "0 0 600 400" for DEFAULT_GEOMETRY.
    StringBuffer value = new StringBuffer();

    value.append(Integer.toString(r.x));
    value.append(' ');
    value.append(Integer.toString(r.y));
    value.append(' ');
    value.append(Integer.toString(r.width));
    value.append(' ');
    value.append(Integer.toString(r.height));

    prop.put(name, value.toString());
  }

  /**
   * This one instance is assigned by reference both as the field default and as the fallback in
   * parseProperties.
   */
  private static final Rectangle DEFAULT_GEOMETRY =
    new Rectangle(0, 0, 600, 400);

  // ---------------------------------------------------------------------

  private static Paper loadPaper(
    Properties prop,
    String name)
  {
    String value = prop.getProperty(name);
    if (value == null) {
      return null;
    }

    // Expects six numbers: paper width and height, then imageable x, y, width and height, as
    // savePaper writes them.
    StringTokenizer tokens = new StringTokenizer(value);
    if (tokens.countTokens() != 6) {
      return null;
    }

    double paperW;
    double paperH;
    double x;
    double y;
    double width;
    double height;

    paperW = -1.0;
    paperH = -1.0;
    x = -1.0;
    y = -1.0;
    width = -1.0;
    height = -1.0;

    // As in loadRectangle, a bad token leaves height at -1, which newPaper rejects.
    try {
      paperW = Double.valueOf(tokens.nextToken()).doubleValue();
      paperH = Double.valueOf(tokens.nextToken()).doubleValue();
      x = Double.valueOf(tokens.nextToken()).doubleValue();
      y = Double.valueOf(tokens.nextToken()).doubleValue();
      width = Double.valueOf(tokens.nextToken()).doubleValue();
      height = Double.valueOf(tokens.nextToken()).doubleValue();
    } catch (NumberFormatException ex) {
    }

    return newPaper(paperW, paperH, x, y, width, height);
  }

  private static void savePaper(
    Paper p,
    Properties prop,
    String name)
  {
    StringBuffer value = new StringBuffer();

    // Uses Double.toString, so the default A4 paper is written as "595.0 842.0 28.0 30.0 538.0
    // 781.0".
    value.append(Double.toString(p.getWidth()));
    value.append(' ');
    value.append(Double.toString(p.getHeight()));
    value.append(' ');
    value.append(Double.toString(p.getImageableX()));
    value.append(' ');
    value.append(Double.toString(p.getImageableY()));
    value.append(' ');
    value.append(Double.toString(p.getImageableWidth()));
    value.append(' ');
    value.append(Double.toString(p.getImageableHeight()));

    prop.put(name, value.toString());
  }

  // A4 paper, sizes in points.
  private static final Paper DEFAULT_PAPER = newPaper(
    595.0, 842.0, 28.0, 30.0, 538.0, 781.0);

  private static final Paper newPaper(
    double paperW,
    double paperH,
    double x,
    double y,
    double width,
    double height)
  {
    // Returns null unless the imageable area lies inside the paper and has a positive size. For
    // A4: x 28 < 595 and y 30 < 842; width 538 <= 595 - 28 = 567 and height 781 <= 842 - 30 = 812,
    // so it passes. A width of 600 would fail.
    if (paperW < 0.0 ||
	paperH < 0.0 ||
	x < 0.0 || x >= paperW ||
	y < 0.0 || y >= paperH ||
	width <= 0.0 ||
	width > paperW - x ||
	height <= 0.0 ||
	height > paperH - y) {
      return null;
    }

    Paper paper = new Paper();
    paper.setSize(paperW, paperH);
    paper.setImageableArea(x, y, width, height);

    return paper;
  }

  // ---------------------------------------------------------------------

  /*
   * Parsing routines. Input such as values loaded from a property file is
   * not expected to be valid: when it is not, a fallback value is used. As
   * a result no parsing routine throws any exception.
   */

  private static final String nonEmptyString(
    String s)
  {
    // Trims as a side effect: "  Page " becomes "Page", while "   " or "" become null; null passes
    // through unchanged.
    if (s != null && (s = s.trim()).length() == 0) {
      s = null;
    }

    return s;
  }

  private static final boolean stringToBoolean(
    String s,
    boolean fallback)
  {
    // The match ignores case, so "TRUE" and "False" parse. Anything else, such as "yes", "1" or
    // null, yields fallback.
    if ("true".equalsIgnoreCase(s)) {
      return true;
    } else if ("false".equalsIgnoreCase(s)) {
      return false;
    } else {
      return fallback;
    }
  }

  private static final String booleanToString(
    boolean b)
  {
    return (b) ? "true" : "false";
  }

  private static final int stringToInt(
    String s,
    int min,
    int max,
    int fallback)
  {
    int i = 0;

    try {
      i = Integer.parseInt(s);
    } catch (NumberFormatException ex) {
      return fallback;
    }

    // A parse error and an out-of-range value both yield fallback; both bounds are inclusive.
    return (i >= min && i <= max) ? i : fallback;
  }

  private static final double stringToDouble(
    String s,
    double min,
    double max,
    double fallback)
  {
    double d = 0.0;

    try {
      // Double.valueOf also accepts forms such as "1e2", which gives 100.0 here; both bounds are
      // inclusive.
      d = Double.valueOf(s).doubleValue();
    } catch (NumberFormatException ex) {
      return fallback;
    }

    return (d < min || d > max) ? fallback : d;
  }

  private static final Color stringToColor(
    String s,
    Color fallback)
  {
    int r = -1;
    int g = -1;
    int b = -1;

    // Accepts: "#rrggbb" (HTML) only.

    if (s.length() == 7 && s.charAt(0) == '#') {
      // Each pair of hex digits is one component; e.g. "#ff8000" gives 255, 128, 0. A bad digit
      // leaves that component and the later ones at -1.
      try {
	r = Integer.parseInt(s.substring(1, 3), 16);
	g = Integer.parseInt(s.substring(3, 5), 16);
	b = Integer.parseInt(s.substring(5, 7), 16);
      } catch (NumberFormatException ex) {
      }
    }

    // The range check catches both unparsed components and a signed pair such as "-1", which
    // parses to -1; any of these gives fallback.
    if (r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255) {
      return fallback;
    } else {
      return new Color(r, g, b);
    }
  }

  private static final String colorToString(
    Color color)
  {
    StringBuffer buffer = new StringBuffer();

    // Each component is padded to two lower-case hex digits, so red 10 becomes "0a" and Color.gray
    // becomes "#808080". This matches the only form stringToColor accepts, and alpha is not
    // written.
    buffer.append('#');

    String hex = Integer.toString(color.getRed(), 16);
    if (hex.length() == 1) {
      buffer.append('0');
    }
    buffer.append(hex);

    hex = Integer.toString(color.getGreen(), 16);
    if (hex.length() == 1) {
      buffer.append('0');
    }
    buffer.append(hex);

    hex = Integer.toString(color.getBlue(), 16);
    if (hex.length() == 1) {
      buffer.append('0');
    }
    buffer.append(hex);

    return buffer.toString();
  }

  private static final String stringToFontFamily(
    String s,
    String fallback)
  {
    // An exact membership test against the known family list; the fallback is a generic Java
    // logical family name.
    if (StringUtil.contains(StyledViewFactory.FONT_FAMILIES, s)) {
      return s;
    } else {
      return fallback;
    }
  }

  // ---------------------------------------------------------------------

  /**
   * Splits a string into arguments. Follows the usual conventions: arguments
   * are separated by whitespace. If an argument must contain whitespace it
   * can be quoted with ' or ". If a quoted argument must contain the quote
   * character itself, this quote character must be preceded with a
   * backslash character.
   *
   * @param string a string that contains a sequence of arguments.
   * @return the array of arguments.
   */
  public static String[] splitArguments(
    String string)
  {
    // Worked case: a "b c" 'd\'e' gives three arguments: a, b c and d'e. Backslashes not followed
    // by the open quote are kept literally.
    int length = string.length();
    Vector list = new Vector();

    // quote holds the open quote character, or '\0' outside quotes. arg is null between arguments,
    // so a run of whitespace produces no empty arguments.
    char quote = '\0';
    StringBuffer arg = null;

    for (int i = 0; i < length; ++i) {
      char c = string.charAt(i);
      if (Character.isWhitespace(c)) {
	if (quote != '\0') {
	  arg.append(c);
	} else if (arg != null) {
	  list.addElement(arg.toString());
	  arg = null;
	}
      } else if (arg == null) {
	// A quote that starts an argument opens a quoted section and is not kept; a quote inside an
	// unquoted argument is taken literally.
	arg = new StringBuffer();

	switch (c) {
	  case '"':
	  case '\'':
	    quote = c;
	    break;

	  default:
	    arg.append(c);
	    break;
	}
      } else if (c == quote) {
	// Inside quotes, a matching quote preceded by a backslash replaces that backslash and the
	// argument stays open; otherwise the quote closes the argument. So "" yields an empty
	// argument.
	int last = arg.length() - 1;

	if (last >= 0 &&
	    arg.charAt(last) == '\\') {
	  arg.setCharAt(last, quote); // overlay backslash character
	} else {
	  list.addElement(arg.toString());
	  arg = null;
	  quote = '\0';
	}
      } else {
	arg.append(c);
      }
    }

    // An argument still open at the end, including an unterminated quoted one, is kept as is.
    if (arg != null) {
      list.addElement(arg.toString());
    }

    String[] args = new String[list.size()];
    list.copyInto(args);

    return args;
  }

  /**
   * Quotes an argument before passing it to an external program. I.e.,
   * if the argument is empty, starts with a quote character or contains
   * whitespace, it is quoted with double quotes ".
   *
   * @param arg an argument.
   * @return either arg (if arg does not need quoting) or arg quoted
   * with double quotes.
   */
  public static String quoteArgument(
    String arg)
  {
    int length = arg.length();

    boolean needQuotes;

    // An empty argument needs quotes, or it would vanish when split.
    if (length == 0) {
      needQuotes = true;
    } else {
      // splitArguments would treat a leading quote as an opening quote, so such an argument is
      // always quoted.
      switch (arg.charAt(0)) {
	case '"':
	case '\'':
	  needQuotes = true;
	  break;

	default:
	  needQuotes = false;
	  for (int i = 0; i < length; ++i) {
	    if (Character.isWhitespace(arg.charAt(i))) {
	      needQuotes = true;
	      break;
	    }
	  }
	  break;
      }
    }

    if (!needQuotes) {
      return arg;
    } else {
      // Only double quotes are escaped, with a backslash, as splitArguments expects; e.g. say "hi"
      // becomes "say \"hi\"", which splitArguments turns back into say "hi".
      StringBuffer quoted = new StringBuffer();

      quoted.append('"');
      for (int i = 0; i < length; ++i) {
	char c = arg.charAt(i);
	if (c == '"') {
	  quoted.append("\\\"");
	} else {
	  quoted.append(c);
	}
      }
      quoted.append('"');

      return quoted.toString();
    }
  }

  // ---------------------------------------------------------------------

  public static void main(
    String[] args)
  {
    // Prints each argument in braces, then each piece it splits into, re-quoted and tab-indented,
    // then a blank line, so the quoted output can be compared with the input.
    for (int i = 0; i < args.length; ++i) {
      String[] split = splitArguments(args[i]);

      System.out.print('{');
      System.out.print(args[i]);
      System.out.println('}');
      for (int j = 0; j < split.length; ++j) {
	System.out.print('\t');
	System.out.println(quoteArgument(split[j]));
      }
      System.out.println();
    }

    System.out.flush();
  }
}
