package com.obdelio.xmleditapp;

import java.awt.Color;

public class Options
{
    /**
     * These are the only values markParagraphs is compared against; the default is MARK_LAST (2).
     */
    public static final int MARK_NONE = 0;
    public static final int MARK_ALL = 1;
    public static final int MARK_LAST = 2;

    public boolean guessElementContent = false;
    public boolean ignoreStyleSheets = false;

    public boolean encodeInISO8859_1 = false;

    public boolean indentIfDocType = false;
    public boolean indentIfNoDocType = false;

    public int indentation = 2;
    public int maxLineLength = 78;

    public double screenResolutionWhenPrinting = 100.0; // dpi

    public String headerBegin = null;
    public String headerMiddle = null;
    public String headerEnd = null;
    public Color headerColor = Color.gray;
    public boolean underlineHeader = true;

    /**
     * Footer begin and end default to the codes %F and %P, while all header parts start null.
     */
    public String footerBegin = "%F";
    public String footerMiddle = null;
    public String footerEnd = "%P";
    public Color footerColor = Color.gray;
    public boolean overlineFooter = true;

    public int maxUndo = 10;

    public boolean ignoreCase = true;
    public boolean wholeWord = false;
    public boolean regularExpression = false;

    public int markParagraphs = MARK_LAST;

    public String serifFontFamily = "Serif";
    public String sansSerifFontFamily = "SansSerif";
    public String monospaceFontFamily = "Monospaced";
    public boolean defaultFontIsSerif = false;
    public int defaultFontSize = 12;
    public Color defaultBackground = Color.white;
    public Color defaultForeground = Color.black;
}
