/*
 * Splits a string of XML-like markup into a flat sequence of start tags, end tags and text runs,
 * without checking that tags nest or match. A caller loops on nextToken until it returns EOF, and
 * after each call reads the current token through getToken, getElementName, getElementAttributes
 * or getText; each call overwrites these fields. A '<' opens a tag only when '/' or a name-start
 * character follows it, so any other '<' stays in the surrounding text. Error messages come from
 * an optional resource bundle, and the message key itself is used when the bundle or the key is
 * absent.
 */
package com.obdelio.javadocformat;

import com.obdelio.xmledit.xmlutil.XMLUtil;

import com.obdelio.xmledit.util.FileUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

public class Tokenizer
{
    public static final int  EOF = -1;
    public static final int  START_TAG = 0;
    public static final int  END_TAG = 1;
    public static final int  TEXT = 2;

    private String  source;
    /**
     * Index of the next unread character of source; the fields after endPos describe the token
     * returned by the latest nextToken call.
     */
    private int  pos;
    private int  endPos;
    private int  token;
    private String  elementName;
    private String[]  elementAttributes;
    private String  text;

    private static final String[] NO_ATTRIBUTES = new String[0];
    /**
     * Built with new String so that parseAttributes can use == to tell a missing value apart from
     * an empty quoted value such as a="".
     */
    private static final String NO_VALUE = new String("");

    public Tokenizer(String source)
    {
	this.source = source;
	this.pos = 0;
	this.endPos = source.length();
    }

    /**
     * For example, "x < y<i>" first yields TEXT "x < y", because the space after the first '<' is
     * not a name-start character; the next call yields START_TAG "i".
     */
    public int nextToken()
	throws InvalidFormatException
    {
	if (pos >= endPos) {
	    token = EOF;
	    text = null;
	    elementName = null;
	    elementAttributes = null;

	    return token;
	}

	int startText = pos;

	char  c;

	// pos<endPos.

	while (pos < endPos &&
	       (source.charAt(pos) != '<' ||
		pos+1 >= endPos ||
		((c = source.charAt(pos+1)) != '/' &&
		 !isNameStartChar(c)))) {
	    ++pos;
	}

	// When no text was consumed, pos sits on a '<' with at least one more character after it, so
	// charAt(pos+1) below is in range.
	if (pos > startText) {
	    token = TEXT;
	    text = source.substring(startText, pos);
	    elementName = null;
	    elementAttributes = null;

	    return token;
	}

	// pos<endPos. <, / and/or name chars follow.

	int  startName;

	// The name is everything up to '>', trimmed, so "</b >" gives "b"; reaching the end without
	// '>' is an error.
	if (source.charAt(pos+1) == '/') { // end tag
	    pos += 2; // </
	    startName = pos;

	    while (pos < endPos && source.charAt(pos) != '>') {
		++pos;
	    }

	    if (pos >= endPos) {
		throw new InvalidFormatException(msg("invalidEndTag1"));
	    }

	    elementName = source.substring(startName, pos).trim();
	    if (!XMLUtil.isName(elementName)) {
		throw new InvalidFormatException(msg("invalidEndTag2", 
						     elementName));
	    }

	    ++pos; // >

	    token = END_TAG;
	    text = null;
	    elementAttributes = null;

	    return token;
	} else { // start tag
	    ++pos; // <
	    startName = pos;
	    // The first name character was already checked by isNameStartChar, so the scan starts one
	    // character later.
	    ++pos;

	    while (pos < endPos) {
		c = source.charAt(pos);
		if (c == '>' || XMLUtil.isXMLSpace(c)) {
		    break;
		}
		++pos;
	    }

	    if (pos >= endPos) {
		throw new InvalidFormatException(msg("invalidStartTag1"));
	    }

	    elementName = source.substring(startName, pos);
	    if (!XMLUtil.isName(elementName)) {
		throw new InvalidFormatException(msg("invalidStartTag2",
						     elementName));
	    }

	    // The raw attribute text runs from the end of the name to the next '>'; for "<a href=x>"
	    // it is " href=x".
	    int  startAttributes = pos;

	    while (pos < endPos && source.charAt(pos) != '>') {
		++pos;
	    }

	    if (pos >= endPos) {
		throw new InvalidFormatException(msg("invalidStartTag1"));
	    }

	    if (pos > startAttributes) {
		elementAttributes = 
		    parseAttributes(source.substring(startAttributes, pos));
	    } else {
		// A tag with nothing between its name and '>' shares one empty array.
		elementAttributes = NO_ATTRIBUTES;
	    }

	    ++pos; // >

	    token = START_TAG;
	    text = null;

	    return token;
	}
    }

    /**
     * Only letters, ':' and '_' are accepted; nextToken calls it to decide whether a '<' starts a
     * tag.
     */
    private static final boolean isNameStartChar(char c)
    {
	// No checks for NameChar

	switch (c) {
	case ':' :
	case '_' :
	    // noop
	    break;
	default :
	    if (!Character.isLetter(c)) {
		return false;
	    }
	    break;
	}

	return true;
    }

    /**
     * Returns names and values in alternating slots; " a=1 b c='x y'" gives
     * {"a","1","b",null,"c","x y"}.
     */
    private static final String[] parseAttributes(String text)
	throws InvalidFormatException
    {
	Vector list = new Vector();

	int  c;
	int pos = 0;
	int length = text.length();
	int startName, startValue;
	String attrName, attrValue;
	char quote;

	for (;;) {
	    // Skip whitespace.

	    while (pos < length) {
		c = text.charAt(pos);
		if (XMLUtil.isXMLSpace((char)c)) {
		    ++pos;
		} else {
		    break;
		}
	    }

	    if (pos >= length) {
		String[] attributes = new String[list.size()];
		list.copyInto(attributes);

		// An attribute without a value is reported as null.
		for (int i = 1; i < attributes.length; i += 2) {
		    // An identity test, so an empty quoted value keeps its "" and only a missing value
		    // becomes null.
		    if (attributes[i] == NO_VALUE) {
			attributes[i] = null;
		    }
		}

		return attributes;
	    }

	    // pos<length

	    startName = pos;

	    while (pos < length) {
		c = text.charAt(pos);
		if (c == '=' || XMLUtil.isXMLSpace((char)c)) {
		    break;
		}
		++pos;
	    }

	    // An empty name becomes NO_VALUE here, which isName then rejects.
	    if (pos > startName) {
		attrName = text.substring(startName, pos);
	    } else {
		attrName = NO_VALUE;
	    }

	    if (!XMLUtil.isName(attrName)) {
		throw new InvalidFormatException(msg("invalidAttributeName",
						     attrName));
	    }

	    attrValue = NO_VALUE;

	    // A space ends the name, so "a =1" reads as a valueless "a" followed by an attribute with
	    // an empty name, which is rejected.
	    if (pos < length && text.charAt(pos) == '=') {
		// pos<length. = follows.

		if (pos+1 >= length) {
		    // An '=' that is the last character has no value after it.
		    throw new InvalidFormatException(msg("noAttributeValue"));
		}

		++pos; // =.

		// pos<length. The attribute value follows. 

		c = text.charAt(pos);

		switch (c) {
		case '"' :
		case '\'' :
		    quote = (char) c;

		    ++pos; // ".
		    startValue = pos;

		    while (pos < length) {
			if (text.charAt(pos) == quote) {
			    break;
			}

			++pos;
		    }

		    if (pos >= length) {
			throw new InvalidFormatException(msg("missingQuote"));
		    }

		    // pos<length. " follows.

		    attrValue = text.substring(startValue, pos);

		    ++pos; // ".
		    break;

		default :
		    if (XMLUtil.isXMLSpace((char)c)) {
			// Whitespace directly after '=' is reported as a missing value.
			throw new InvalidFormatException(msg("noAttributeValue"));
		    }

		    startValue = pos;

		    // An unquoted value runs up to the next whitespace or the end of the attribute text.
		    while (pos < length) {
			c = text.charAt(pos);
			if (XMLUtil.isXMLSpace((char)c)) {
			    break;
			}
			++pos;
		    }

		    attrValue = text.substring(startValue, pos);
		    break;
		}
	    }

	    list.addElement(attrName);
	    list.addElement(attrValue);
	}
    }

    public int getToken()
    {
	return token;
    }

    public String getElementName()
    {
	return elementName;
    }

    public String[] getElementAttributes()
    {
	// Returns the array itself; a START_TAG always has one here, even if empty.
	return elementAttributes; // may contain null values.
    }

    public String getText()
    {
	return text;
    }

    private static ResourceBundle  resourceBundle = null;

    static {
	try {
	    resourceBundle = ResourceBundle.getBundle(
		"com.obdelio.javadocformat.TokenizerRes");
	} catch (MissingResourceException ignored) {
	}
    }

    private static String msg(String id) 
    {
	String message = null;

	try {
	    // If the bundle failed to load, resourceBundle is null and the exception is caught too, so
	    // the key is returned.
	    message = resourceBundle.getString(id);
	} catch (Exception ignored) {
	    return id;
	}

	return message;
    }

    private static String msg(String id, Object arg) 
    {
	String message = null;

	try {
	    message = resourceBundle.getString(id);
	} catch (Exception ignored) {
	    return id;
	}

	return MessageFormat.format(message, arg);
    }

    public static String tokenName(int token)
    {
	switch (token) {
	case EOF :
	    return msg("eof");
	case START_TAG :
	    return msg("startTag");
	case END_TAG :
	    return msg("endTag");
	case TEXT :
	    return msg("text");

	default :
	    // Codes other than the four constants are shown as "???" followed by the number.
	    return "???" + token;
	}
    }

    /**
     * Outputs the given XML file.
     */
    public static void main(String[] args)
	throws IOException
    {
	if (args.length != 1) {
	    System.err.println("usage: java com.obdelio.javadocformat.Tokenizer xml_file");
	    System.exit(1);
	}

	String content = FileUtil.loadString(args[0]);
	Tokenizer tokens = new Tokenizer(content);

	String attrName, attrValue;
	String[] attributes;

	for (int token = tokens.nextToken(); 
	     token != EOF;
	     token = tokens.nextToken()) {

	    switch (token) {
	    case START_TAG :
		System.out.print("<" + tokens.getElementName());
		attributes = tokens.getElementAttributes();
		// Names are at even indexes and values at odd ones; a null value is printed as a bare
		// name.
		for (int i = 0; i < attributes.length; i += 2) {
		    attrName = attributes[i];
		    attrValue = attributes[i+1];
		    System.out.print(' ');
		    System.out.print(attrName);
		    if (attrValue != null) {
			System.out.print("=\"");
			System.out.print(attrValue);
			System.out.print('"');
		    }
		}
		System.out.print('>');
		break;

	    case END_TAG :
		System.out.print("</" + tokens.getElementName() + ">");
		break;

	    case TEXT :
		System.out.print(tokens.getText());
		break;
	    }
	}

	System.out.flush();
    }
}
