package com.obdelio.javadocformat;

import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.model.TextModel;
import com.obdelio.xmledit.modeltool.ElementUtil;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import com.obdelio.xmledit.util.StringUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class Formatter
{
    /**
     * Number of columns one tab replaces when leading spaces are converted; a value of 1 or less
     * turns conversion off.
     */
    public static final int DEFAULT_TABIFY_WIDTH = 8;
    public static final String DEFAULT_LINE_SEPARATOR = "\n";
    /**
     * Column limit that words in a rebuilt comment are wrapped against.
     */
    public static final int DEFAULT_MAX_LINE_LENGTH = 78;

    private int tabWidth = DEFAULT_TABIFY_WIDTH;
    private String lineSeparator = DEFAULT_LINE_SEPARATOR;
    private int maxLineLength = DEFAULT_MAX_LINE_LENGTH;
    /**
     * Element classification (structure, block or flow, empty), looked up lazily from the document
     * type.
     */
    private ElementContent elementContent = null;

    public void setTabifyWidth(int tabWidth) {
        this.tabWidth = tabWidth;
    }

    public int getTabifyWidth() {
        return tabWidth;
    }

    public void setLineSeparator(String lineSeparator) {
        this.lineSeparator = lineSeparator;
    }

    public String getLineSeparator() {
        return lineSeparator;
    }

    public void setMaxLineLength(int maxLineLength) {
        this.maxLineLength = maxLineLength;
    }

    public int getMaxLineLength() {
        return maxLineLength;
    }

    /**
     * Walks only the root's direct children, so each doc comment must be a child element of the
     * root, with source text in the text siblings around it; the buffered writer is flushed, not
     * closed.
     */
    public void writeDocument(DocumentModel document,
	    Writer writer, URL url) throws IOException {
	if (elementContent == null) {
	    elementContent = ElementContent.get(document.getDocumentType());
	}

	BufferedWriter out = new BufferedWriter(writer);
	SubelementModel sub = document.getRootElement().getFirstSubelement();

	while (sub != null) {
	    // Subelement type 0 is text.
	    if (sub.getSubelementType() == 0) {
		TextModel text = (TextModel)sub;
		writeSourceLines(text.getTextChars(), out);
	    } else {
		ElementModel elem = (ElementModel)sub;

		if (elem.getElementTypeName().equals("formfeed")) {
		    out.write('\f');
		} else {
		    writeDoc(elem, out);
		}
	    }

	    sub = sub.getNextSubelement();
	}

	out.flush();
    }

    /**
     * With conversion on, each '\n' is replaced by lineSeparator and a trailing partial line is
     * written without one; with conversion off, the chars go out untouched, line endings included.
     */
    private void writeSourceLines(char[] lines, Writer out) throws IOException {
	if (tabWidth > 1) {
	    int charCount = lines.length;
	    int begin = 0, l;

	    for (l = 0; l < charCount; ++l) {
		if (lines[l] == '\n') {
		    writeSourceLine(lines, begin, l, out);
		    out.write(lineSeparator);

		    begin = l+1;
		}
	    }

	    if (begin < charCount) {
		writeSourceLine(lines, begin, charCount, out);
	    }
	} else {
	    out.write(lines);
	}
    }

    /**
     * Counts only plain spaces as indentation, so a tab already at the start of the line ends the
     * count and is kept as it is.
     */
    private void writeSourceLine(char[] line, int begin, int end, Writer out)
	throws IOException {
	int indent = 0;
	for (int i = begin; i < end; ++i) {
	    if (line[i] != ' ') {
		break;
	    } else {
		++indent;
	    }
	}
	
	if (indent > 0) {
	    writeIndentation(indent, out);
	    begin += indent;
	} 
	
	out.write(line, begin, end-begin);
    }

    /**
     * Uses as many tabs as fit and then spaces, e.g. count 10 with width 8 gives one tab and two
     * spaces.
     */
    private void writeIndentation(int count, Writer out) throws IOException {
	int tabCount, spaceCount;

	if (tabWidth > 1) {
	    tabCount = count / tabWidth;
	    spaceCount = count % tabWidth;
	} else {
	    tabCount = 0;
	    spaceCount = count;
	}

	while (tabCount > 0) {
	    out.write('\t');
	    --tabCount;
	}

	while (spaceCount > 0) {
	    out.write(' ');
	    --spaceCount;
	}
    }

// writing Javadoc 
    
    private static final String[] javadocTagNames = new String[] {
	"param", "@param",
	"exception", "@exception",
	"return", "@return",
	"see", "@see",
	"seeref", "@see",
	"seehref", "@see",
	"author", "@author",
	"version", "@version",
	"since", "@since",
	"deprecated", "@deprecated",
	"serialfield", "@serialField",
	"serialdata", "@serialData",
	"serial", "@serial"
    };

    /**
     * Column where each continuation "*" of the current comment is placed.
     */
    private int docIndent;
    /**
     * Pending separator: '\0' for none, ' ' for a space, '\n' for a new " * " line.
     */
    private char requestedSpace;
    /**
     * Output column after the last character written, checked against maxLineLength.
     */
    private int column;

    private void writeDoc(ElementModel doc, Writer out) throws IOException {
	// The doc's contents are indented by one extra space with respect
	// to "/**".
	docIndent = findDocIndentation(doc) + 1;
	requestedSpace = '\0';
	column = docIndent + 2;

	writeIndentation(docIndent-1, out);
	out.write("/**");

	SubelementModel sub = doc.getFirstSubelement();

	// If the first child of `doc' is a description, write its contents
	// without tags, followed by an empty line if something follows.

	// Subelement type 1 is element.
	if (sub != null && sub.getSubelementType() == 1) {
	    ElementModel child = (ElementModel)sub;
	    String childName = child.getElementTypeName();

	    if ("description".equals(childName)) {
		requestNewLine();
		writeBreakableElement(child, true, true, out);

		sub = sub.getNextSubelement();
		// Writing empty text after a requested new line emits a bare " *" line, which separates
		// the description from the tags; the loop then requests a new line of its own.
		if (sub != null) {
		    requestNewLine();
		    writeText("", out);
		}
	    }
	}

	// Each remaining child, text or element, starts on its own comment line.
	for (; sub != null; sub = sub.getNextSubelement()) {
	    requestNewLine();

	    if (sub.getSubelementType() == 0) {
		TextModel text = (TextModel)sub;
		writeWords(text.getTextChars(), out);
	    } else {
		ElementModel child = (ElementModel)sub;
		String childName = child.getElementTypeName();

		if (javadocTags.containsKey(childName)) {
		    if ("param".equals(childName)) {
			writeParam(child, out);
		    } else if ("exception".equals(childName)) {
			writeException(child, out);
		    } else if ("see".equals(childName)) {
			writeSee(child, out);
		    } else if ("seeref".equals(childName)) {
			writeSeeRef(child, out);
		    } else if ("seehref".equals(childName)) {
			writeSeeHref(child, out);
		    } else if ("serialfield".equals(childName)) {
			writeSerialField(child, out);
		    } else {
			writeAnyJavadoc(child, out);
		    }
		} else {
		    writeElement(child, out);
		}
	    }
	}

	out.write(lineSeparator);
	writeIndentation(docIndent, out);

	out.write("*/");
	out.write(lineSeparator);
    }

    /**
     * Reads the text that follows the doc element, not its contents: whitespace-only texts are
     * skipped, and for the first other text the run of white space since its last '\n' is
     * returned. For example "\n    int x;" gives 4; if only whitespace follows, the result is 0.
     */
    private static final int findDocIndentation(ElementModel doc) {
	SubelementModel sub;
	TextModel text;
	char[] chars;
	boolean isWhiteSpace;
	char c;
	int indent = 0;

	for (sub = doc.getNextSubelement(); sub != null; 
	     sub = sub.getNextSubelement()) {
	    if (sub.getSubelementType() == 0) {
		text = (TextModel)sub;
		chars = text.getTextChars();
		isWhiteSpace = true;

		// A white space only text is skipped; otherwise, the number
		// of white space characters preceding the first non-space
		// character on its line is the indentation.

		for (int i = 0; i < chars.length; ++i) {
		    c = chars[i];

		    if (!XMLUtil.isXMLSpace(c)) {
			isWhiteSpace = false;
			break;
		    } else if (c == '\n') {
			indent = 0;
		    } else {
			++indent;
		    }
		}

		if (!isWhiteSpace) {
		    return indent;
		} else {
		    indent = 0;
		}
	    }
	}

	return indent;
    }

    private void requestNewLine() {
	requestedSpace = '\n';
    }

    /**
     * A pending new line is never downgraded to a space.
     */
    private void requestSpace() {
	if (requestedSpace != '\n') {
	    requestedSpace = ' ';
	}
    }

    /**
     * Separators are returned as tokens so that each run of white space becomes one requested
     * space and each word is written as one unbreakable unit.
     */
    private void writeWords(char[] chars, Writer out) throws IOException {
	StringTokenizer words = new StringTokenizer(
	    escapeText(chars), " \t\r\n", true);

	while (words.hasMoreTokens()) {
	    String word = words.nextToken();

	    if (XMLUtil.isXMLSpace(word.charAt(0))) {
		requestSpace();
	    } else {
		writeText(word, out);
	    }
	}
    }

    /**
     * Turns the characters that would be read as markup in the comment back into entities, plus
     * the non-breaking space as &nbsp;.
     */
    private static final String escapeText(char[] chars) {
	StringBuffer escaped = new StringBuffer();
	escapeText(chars, escaped);
	return escaped.toString();
    }

    private static final void escapeText(char[] chars, StringBuffer escaped) {
	for (int i = 0; i < chars.length; ++i) {
	    char c = chars[i];

	    switch (c) {
	    case '&':
		escaped.append("&amp;");
		break;

	    case '<':
		escaped.append("&lt;");
		break;

	    case '>':
		escaped.append("&gt;");
		break;

	    case '\u00A0':
		// Unicode character for &nbsp;.
		escaped.append("&nbsp;");
		break;

	    default:
		escaped.append(c);
		break;
	    }
	}
    }

    /**
     * Emits any pending separator first, choosing a space or a line break from the text's length,
     * then advances column by that length.
     */
    private void writeText(String text, Writer out) throws IOException {
	int length = text.length();
	writeRequestedSpace(length, out);

	out.write(text);
	column += length;
    }

    private void writeRequestedSpace(int length, Writer out) 
	throws IOException {
	switch (requestedSpace) {
	case ' ':
	    // A space is only written if the space plus the text still fit; e.g. column 70, limit 78,
	    // 8-character word gives 79, so the code falls through to a line break instead.
	    if (column+1+length <= maxLineLength) {
		out.write(' ');
		++column;
		requestedSpace = '\0';
		break;
	    }
	// else falls through

	case '\n':
	    // Breaking a line ends any pending request, even a space one, and the text then follows "
	    // * " directly.
	    out.write(lineSeparator);
	    writeIndentation(docIndent, out);

	    out.write("* ");
	    column = docIndent + 2;
	    requestedSpace = '\0';
	    break;
	}
    }

    private void writeElement(ElementModel element, Writer out) 
	throws IOException {
	String elementName = element.getElementTypeName();

	if ("link".equals(elementName)) {
	    writeLink(element, out);
	} else if (!writeUnbreakableElement(element, out)) {
	    writeBreakableElement(element, false, false, out);
	}
    }

    /**
     * Returns true only for an element with no attributes and one text child that contains no
     * white space, written as a single token such as "<code>null</code>" so the wrap can never
     * split it; otherwise it writes nothing and returns false.
     */
    private boolean writeUnbreakableElement(ElementModel element, Writer out) 
	throws IOException {
	if (element.getSubelementCount() == 1 &&
	    element.getElementAttributeCount() <= 0) {
	    SubelementModel sub = element.getFirstSubelement();

	    if (sub.getSubelementType() == 0) {
		TextModel text = (TextModel)sub;
		char[] chars = text.getTextChars();
		String elementName;

		for (int i = 0; i < chars.length; ++i) {
		    if (XMLUtil.isXMLSpace(chars[i])) {
			return false;
		    }
		}

		StringBuffer unbreakable = new StringBuffer();
		unbreakable.append('<');
		elementName = element.getElementTypeName();
		unbreakable.append(elementName);
		unbreakable.append('>');

		escapeText(chars, unbreakable);

		if (!omittedEndTags.containsKey(elementName)) {
		    unbreakable.append("</");
		    unbreakable.append(elementName);
		    unbreakable.append('>');
		}

		writeText(unbreakable.toString(), out);
		return true;
	    }
	}

	return false;
    }

    /**
     * In a structure element every child goes on a new line; in other elements a line break comes
     * only before or after a block or flow child, while inline content keeps flowing. With
     * preserved space, text lines are copied instead of refilled.
     */
    private void writeBreakableElement(ElementModel element, 
	    boolean omitStartTag, boolean omitEndTag, Writer out) 
	throws IOException {
	if (!omitStartTag) {
	    writeStartTag(element, out);
	}

	boolean hasPreserveSpace = ElementUtil.hasPreserveSpace(element);
	String elementName = element.getElementTypeName();
	boolean isStructure = elementContent.isStructure(elementName);
	boolean prevChildIsBlockOrFlow = false;

	for (SubelementModel sub = element.getFirstSubelement(); sub != null; 
	     sub = sub.getNextSubelement()) {
	    TextModel text;

	    if (sub.getSubelementType() == 0) {
		text = (TextModel)sub;

		if (hasPreserveSpace) {
		    writeLines(text.getTextChars(), out);
		} else {
		    if (isStructure) {
			requestNewLine();
		    } else {
			// A text after a block or flow child starts a new line, and resets the flag so that
			// later inline content keeps flowing.
			if (prevChildIsBlockOrFlow) {
			    requestNewLine();
			}

			prevChildIsBlockOrFlow = false;
		    }

		    writeWords(text.getTextChars(), out);
		}
	    } else {
		ElementModel child = (ElementModel)sub;

		if (!hasPreserveSpace) {
		    if (isStructure) {
			requestNewLine();
		    } else {
			boolean childIsBlockOrFlow = 
			    elementContent.isBlockOrFlow(
			    child.getElementTypeName());

			if (prevChildIsBlockOrFlow || childIsBlockOrFlow) {
			    requestNewLine();
			}

			prevChildIsBlockOrFlow = childIsBlockOrFlow;
		    }
		}

		writeElement(child, out);
	    }
	}

	// The caller's choice to omit the end tag stands; otherwise it is also omitted for HTML
	// elements whose end tag is optional and for elements declared empty.
	if (!omitEndTag) {
	    omitEndTag = 
		omittedEndTags.containsKey(elementName) ||
		elementContent.isEmpty(elementName);
	}

	if (!omitEndTag) {
	    if (!hasPreserveSpace) {
		if (isStructure) {
		    requestNewLine();
		} else if (prevChildIsBlockOrFlow) {
		    requestNewLine();
		}
	    }

	    StringBuffer endTag = new StringBuffer();
	    endTag.append("</");
	    endTag.append(elementName);
	    endTag.append(">");

	    writeText(endTag.toString(), out);
	}
    }

    private void writeStartTag(ElementModel element, Writer out) 
	throws IOException {
	String elementName = element.getElementTypeName();
	writeText("<" + elementName, out);
	writeAttributes(element, out);
	writeText(">", out);
    }

    /**
     * Attributes are separated by requested spaces, so a long start tag may break between
     * attributes but never inside one.
     */
    private void writeAttributes(ElementModel element, Writer out)
	throws IOException {
	Enumeration iter = element.getElementAttributes();

	while (iter.hasMoreElements()) {
	    String[] pair = (String[])iter.nextElement();

	    requestSpace();

	    StringBuffer attr = new StringBuffer();
	    attr.append(pair[0]);

	    // Attributes listed in noAttributeValues are written as their bare name, e.g. "nowrap".
	    if (!noAttributeValues.containsKey(pair[0])) {
		String attrValue = pair[1];
		char c;
		int length = attrValue.length();

		attr.append("=\"");

		for (int i = 0; i < length; ++i) {
		    c = attrValue.charAt(i);

		    switch (c) {
		    case '"':
			attr.append("&quot;");
			break;

		    case '\'':
			attr.append("&apos;");
			break;

		    case '&':
			attr.append("&amp;");
			break;

		    case '<':
			attr.append("&lt;");
			break;

		    case '>':
			attr.append("&gt;");
			break;

		    case '\u00A0':
			// Unicode character for &nbsp;.
			attr.append("&nbsp;");
			break;

		    default:
			attr.append(c);
			break;
		    }
		}

		attr.append('"');
	    }

	    writeText(attr.toString(), out);
	}
    }

    /**
     * The first line goes through the requested separator; each further line starts with a bare
     * "*" at docIndent, so the text's own leading spaces stay as written.
     */
    private void writeLines(char[] text, Writer out) throws IOException {
	String[] lines = StringUtil.split(escapeText(text), '\n');

	for (int i = 0; i < lines.length; ++i) {
	    String line = lines[i];

	    if (i == 0) {
		writeRequestedSpace(line.length(), out);
	    } else {
		out.write(lineSeparator);
		writeIndentation(docIndent, out);
		out.write('*');
		// Only "*" was written, hence +1 rather than the +2 of a " * " line.
		column = docIndent + 1;
	    }

	    out.write(line);
	    column += line.length();
	}
    }

    private static final String[] omittedEndTagNames = new String[] {
	"p", "dt", "dd", "li",
	"tr", "th", "td"
    };

    private static final String[] noAttributeValueNames = new String[] {
	"compact", "nowrap", "noshade",
	"ismap", "nohref", "checked",
	"multiple", "selected"
    };

    /**
     * Keyed by element name; javadocTags maps each name to the @-literal that is written, the
     * other two serve only as sets.
     */
    private static Hashtable javadocTags = new Hashtable();
    private static Hashtable omittedEndTags = new Hashtable();
    private static Hashtable noAttributeValues = new Hashtable();

    static {
	int i;
	String tag, literal;

	for (i = 0; i < javadocTagNames.length; i += 2) {
	    tag = javadocTagNames[i];
	    literal = javadocTagNames[i+1];

	    // The value written for each tag, e.g. "seeref" maps to "@see".
	    javadocTags.put(tag, literal);
	    // Javadoc tag elements are written without end tag.
	    omittedEndTags.put(tag, tag);
	}

	for (i = 0; i < omittedEndTagNames.length; ++i) {
	    tag = omittedEndTagNames[i];
	    omittedEndTags.put(tag, tag);
	}

	String value;

	for (i = 0; i < noAttributeValueNames.length; ++i) {
	    value = noAttributeValueNames[i];
	    noAttributeValues.put(value, value);
	}
    }

    private void writeLink(ElementModel element, Writer out) throws IOException {
	writeText("{@link", out);
	requestSpace();

	SubelementModel sub = element.getFirstSubelement();

	if ((sub != null) && (sub.getSubelementType() == 0)) {
	    TextModel text = (TextModel)sub;
	    writeText(escapeText(text.getTextChars()), out);
	}

	String label = element.getElementAttribute("label");

	if (label != null) {
	    requestSpace();
	    writeWords(label.toCharArray(), out);
	}

	writeText("}", out);
    }
    
    /**
     * Like writeLink, but as a block tag without braces.
     */
    private void writeSee(ElementModel element, Writer out) throws IOException {
	writeText("@see", out);
	requestSpace();

	SubelementModel sub = element.getFirstSubelement();

	if ((sub != null) && (sub.getSubelementType() == 0)) {
	    TextModel text = (TextModel)sub;
	    writeText(escapeText(text.getTextChars()), out);
	}

	String label = element.getElementAttribute("label");

	if (label != null) {
	    requestSpace();
	    writeWords(label.toCharArray(), out);
	}
    }

    private void writeSeeRef(ElementModel element, Writer out) 
	throws IOException {
	writeText("@see", out);
	requestSpace();
	writeText("\"", out);

	SubelementModel sub = element.getFirstSubelement();

	if ((sub != null) && (sub.getSubelementType() == 0)) {
	    TextModel text = (TextModel)sub;
	    writeWords(text.getTextChars(), out);
	}

	writeText("\"", out);
    }

    private void writeSeeHref(ElementModel element, Writer out) 
	throws IOException {
	writeText("@see", out);
	requestSpace();
	writeText("<a", out);
	writeAttributes(element, out);
	writeText(">", out);
	writeBreakableElement(element, true, true, out);
	writeText("</a>", out);
    }

    private void writeParam(ElementModel element, Writer out) 
	throws IOException {
	writeText("@param", out);

	SubelementModel sub = element.getFirstSubelement();

	if ((sub == null) || (sub.getSubelementType() != 1)) {
	    return;
	}

	requestSpace();
	writeBreakableElement((ElementModel)sub, true, true, out);

	sub = sub.getNextSubelement();

	if ((sub != null) && (sub.getSubelementType() == 1)) {
	    requestSpace();
	    writeBreakableElement((ElementModel)sub, true, true, out);
	}
    }

    /**
     * Same layout as writeParam: the exception name, then an optional description.
     */
    private void writeException(ElementModel element, Writer out) 
	throws IOException {
	writeText("@exception", out);

	SubelementModel sub = element.getFirstSubelement();

	if ((sub == null) || (sub.getSubelementType() != 1)) {
	    return;
	}

	requestSpace();
	writeBreakableElement((ElementModel)sub, true, true, out);

	sub = sub.getNextSubelement();

	if ((sub != null) && (sub.getSubelementType() == 1)) {
	    requestSpace();
	    writeBreakableElement((ElementModel)sub, true, true, out);
	}
    }

    /**
     * Writes up to three element children in order, stopping at the first that is missing or not
     * an element.
     */
    private void writeSerialField(ElementModel element, Writer out) 
	throws IOException {
	writeText("@serialField", out);

	SubelementModel sub = element.getFirstSubelement();

	if ((sub == null) || (sub.getSubelementType() != 1)) {
	    return;
	}

	requestSpace();
	writeBreakableElement((ElementModel)sub, true, true, out);

	sub = sub.getNextSubelement();

	if ((sub == null) || (sub.getSubelementType() != 1)) {
	    return;
	}

	requestSpace();
	writeBreakableElement((ElementModel)sub, true, true, out);

	sub = sub.getNextSubelement();

	if ((sub != null) && (sub.getSubelementType() == 1)) {
	    requestSpace();
	    writeBreakableElement((ElementModel)sub, true, true, out);
	}
    }

    /**
     * Handles every remaining Javadoc tag: its @-literal, followed by its contents without tags.
     */
    private void writeAnyJavadoc(ElementModel element, Writer out) 
	throws IOException {
	String elementName = element.getElementTypeName();
	String literal = (String)javadocTags.get(elementName);
	
	writeText(literal, out);
	requestSpace();
	writeBreakableElement(element, true, true, out);
    }
}
