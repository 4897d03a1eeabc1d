/*
 * Presents Java source as a Reader over an XML document, produced one chunk at a time: first a
 * prolog with the DOCTYPE and the given internal subset plus the opening root tag, then runs of
 * ordinary source lines (escaped and untabified), then each doc comment converted to a doc
 * element, then the closing root tag. The read methods drain a char buffer that doRead refills,
 * alternating between source runs and whole comments and keeping one read-ahead line in nextLine.
 * filterDoc drives a Tokenizer through the shared fields scanner, lookAhead, stack and xml; every
 * filter method consumes its tokens and leaves lookAhead on the next one. ElementContent decides
 * which open elements are closed automatically and which elements are empty. Malformed comments
 * raise InvalidFormatException with messages taken from a resource bundle, or the bare message id
 * when the bundle or key is absent.
 */
package com.obdelio.javadocformat;

import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Stack;

/** Filter which converts Java source code containing doc comments to
  * an intermediate XML document.
  */
public class Filter extends Reader {
    /**
     * Wrapped in a LineNumberReader so getLineNumber can report where parsing stands.
     */
    private LineNumberReader in;
    private ElementContent elementContent;
    /**
     * A value of 1 or less turns untabifying off in processSourceLine.
     */
    private int tabWidth;

    // Line read ahead and not yet processed.
    private String nextLine;
    // Line number of current line.
    private int lineNumber;

    /**
     * Characters not yet handed out by read; bufferOffset is the next index. When it reaches the
     * end, doRead installs the next chunk.
     */
    private char[] buffer;
    private int bufferOffset;

    /**
     * Served once after the last source line; doRead recognises it by identity and moves on to
     * END_BUFFER.
     */
    private static final char[] LAST_BUFFER = "</java>".toCharArray();
    /**
     * Empty sentinel compared by identity; once installed, doRead returns at once and both read
     * methods report -1 from then on.
     */
    private static final char[] END_BUFFER = new char[0];

    /**
     * Padding copied for each tab. One tab expands to at most tabWidth spaces, so tabWidth must
     * not exceed this array's length.
     */
    private static final char[] spaces =
        "                                                          "
        .toCharArray();

    private static final String[] knownTags = new String[] {
        // Tags used by Javadoc.
        "param",
        "exception",
        "throws",
        "return",
        "see",
        "author",
        "version",
        "since",
        "deprecated",
        "serialField",
        "serialData",
        "serial"
    };

    // Token types returned by the Tokenizer:
    // -1 = end of comment, 0 = start tag, 1 = end tag, 2 = text.
    private Tokenizer scanner;
    /**
     * Token type the scanner returned last and nobody has consumed yet; filterDoc dispatches on
     * it.
     */
    private int lookAhead;
    /**
     * Names of the open elements in the current comment, innermost on top; it is only set while
     * filterDoc runs.
     */
    private Stack stack;
    /**
     * XML built for the current comment; it is only set while filterDoc runs.
     */
    private StringBuffer xml;

    /** Creates a new filter instance.
      * @param in Java source.
      * @param internalSubset Internal subset of XML DOCTYPE declaration.
      * @param elementContent Element content.
      * @param tabWidth Tab width used to untabify source lines.
      */
    public Filter(Reader in, String internalSubset,
                  ElementContent elementContent, int tabWidth) {
        this.in = new LineNumberReader(in);
        this.elementContent = elementContent;
        this.tabWidth = tabWidth;

        // The prolog becomes the first buffer, so the first reads return it before any source is
        // read; internalSubset is inserted verbatim between the DOCTYPE brackets.
        StringBuffer firstBuffer = new StringBuffer();
        firstBuffer.append("<?xml version='1.0'?>\n");
        firstBuffer.append("<!DOCTYPE java [\n");
        firstBuffer.append(internalSubset);
        firstBuffer.append("\n]>\n");
        firstBuffer.append("<java>");

        // No read-ahead line yet, and -1 until doRead reads the first line.
        nextLine = null;
        lineNumber = -1;

        buffer = firstBuffer.toString().toCharArray();
        bufferOffset = 0;
    }

    /** Returns the line number of the line currently being parsed.
      * Used for reporting errors.
      * @return line number of the line currently being parse; or -1.
      */
    public int getLineNumber() {
        return lineNumber;
    }

    /** @exception IOException When the source code to be processed
      *                        cannot be read.
      */
    public int read() throws IOException {
        // doRead may install END_BUFFER, which is empty, so the bounds are checked again below.
        if (bufferOffset >= buffer.length) {
            doRead();
        }

        int c;

        if (bufferOffset < buffer.length) {
            c = (int) buffer[bufferOffset++];
        } else {
            c = -1;
        }

        return c;
    }

    /** @exception IOException When the source code to be processed
      *                        cannot be read.
      */
    public int read(char[] chars, int offset, int length)
        throws IOException {
        int totalCount = 0;

        // Copies across as many buffer refills as needed, so one call can span the prolog, several
        // source runs and comments.
        while (length > 0) {
            int count = Math.min(length, buffer.length - bufferOffset);

            // An exhausted buffer; length is still positive here, so zero means nothing is left in
            // the current chunk.
            if (count == 0) {
                doRead();
                count = Math.min(length, buffer.length - bufferOffset);
            }

            if (count > 0) {
                System.arraycopy(buffer, bufferOffset, chars, offset, count);

                bufferOffset += count;
                offset += count;
                length -= count;
                totalCount += count;
            } else {
                // doRead produced nothing, which means END_BUFFER has been reached.
                break; // while (length > 0)
            }
        }

        // -1 only when no character was copied; a partial fill returns its count.
        return totalCount == 0 ? -1 : totalCount;
    }

    public void close() throws IOException {
        in.close();
    }

    /** @exception IOException When the source code to be processed
      *                        cannot be read.
      */
    private void doRead() throws IOException {
        // All the input has already been returned?
        if (buffer == END_BUFFER) {
            // All output, the closing root tag included, has been served.
            return;
        }

        bufferOffset = 0;
        // The closing root tag has just been served, so the next state is end of stream.
        if (buffer == LAST_BUFFER) {
            buffer = END_BUFFER;
            return;
        }

        // A source run that stopped at a comment's opening line left that line here; otherwise a
        // fresh line is read.
        if (nextLine == null) {
            nextLine = in.readLine();
            lineNumber = in.getLineNumber();
        }

        String line = nextLine;

        // End of input, so the next chunk is the closing root tag.
        if (line == null) {
            buffer = LAST_BUFFER;
            return;
        }

        String trimmed = trimCommentStart(line);
        if (trimmed != line) {
            line = trimmed;

            StringBuffer doc = new StringBuffer();

            for (;;) {
                trimmed = trimCommentEnd(line);
                if (trimmed != line) {
                    line = trimmed;
                    if (doc.length() > 0) {
                        line = trimCommentLine(line);
                    }
                    doc.append(replaceAtTag(line));
                    doc.append('\n');

                    break; // for (;;)
                } else {
                    // A middle line loses its indentation and leading '*' before a known @tag at
                    // its start is turned into a start tag.
                    doc.append(replaceAtTag(trimCommentLine(line)));
                    doc.append('\n');
                }

                // lineNumber is not advanced here, so errors inside a comment report the line
                // where the comment starts.
                line = in.readLine();
                if (line == null) {
                    // The file ended inside a doc comment.
                    throw new InvalidFormatException(
                        msg("syntaxError2", "'*/'", msg("eof")));
                }
            }

            // The comment is fully consumed, so nothing is held back for the next call.
            nextLine = null;
            // The whole comment becomes one chunk, a single doc element.
            buffer = filterDoc(doc.toString()).toCharArray();
        } else {
            StringBuffer processed = new StringBuffer();

            // Gathers ordinary lines until end of input or a line that opens a doc comment.
            for (;;) {
                processSourceLine(line, processed);

                line = in.readLine();
                if (line == null) {
                    break; // for (;;)
                }

                lineNumber = in.getLineNumber();

                // That opening line is not processed here; it is passed on through nextLine to the
                // next doRead.
                if (trimCommentStart(line) != line) {
                    break; // for (;;)
                }
            }

            // Null at end of input, so the next doRead installs LAST_BUFFER.
            nextLine = line;

            buffer = processed.toString().toCharArray();
        }
    }

    private static final
    String trimCommentStart(String line) {
        int length = line.length();
        int pos = 0;

        while (pos < length) {
            char c = line.charAt(pos);
            if (! Character.isWhitespace(c)) {
                if (c == '/' &&
                    pos+2 < length &&
                    line.charAt(pos+1) == '*' &&
                    line.charAt(pos+2) == '*') {
                    line = pos+3 < length ? line.substring(pos+3) : "";
                }

                break; // while (pos < length);
            }

            ++pos;
        }

        return line;
    }

    private static final
    String trimCommentEnd(String line) {
        int length = line.length();
        int pos = length - 1;

        while (pos >= 0) {
            char c = line.charAt(pos);
            if (! Character.isWhitespace(c)) {
                if (c == '/' &&
                    pos-1 >= 0 &&
                    line.charAt(pos-1) == '*') {
                    line = pos-1 > 0 ? line.substring(0, pos-1) : "";
                }

                break; // while (pos >= 0);
            }

            --pos;
        }

        return line;
    }

    /**
     * Drops leading whitespace and one leading '*'; "   * Foo" gives " Foo", "   Foo" gives "Foo",
     * and an all-white line gives "".
     */
    private static final
    String trimCommentLine(String line) {
        int length = line.length();

        int pos = 0;
        while (pos < length) {
            char c = line.charAt(pos);
            if (! Character.isWhitespace(c)) {
                if (c == '*') {
                    line = pos+1 < length ? line.substring(pos+1) : "";
                } else {
                    line = line.substring(pos);
                }

                break; // while (pos < length);
            }

            ++pos;
        }

        return pos == length ? "" : line;
    }

    /** Replaces a known Javadoc tag starting the line, such as
      * <tt>@param</tt>, by the corresponding start tag.
      */
    private static final
    String replaceAtTag(String line) {
        int length = line.length();

        int pos = 0;
        while (pos < length) {
            char c = line.charAt(pos);
            if (! Character.isWhitespace(c)) {
                if (c == '@') {
                    String knownTag = null;

                    for (int index = 0; index < knownTags.length; ++index) {
                        String tag = knownTags[index];
                        // A prefix test at the position right after '@'.
                        if (line.indexOf(tag, pos+1) == pos+1) {
                            knownTag = tag;
                            break; // for (int index = 0; index < knownTags.length; ++index)
                        }
                    }

                    if (knownTag != null) {
                        StringBuffer replaced = new StringBuffer();
                        if (pos > 0) {
                            replaced.append(line.substring(0, pos));
                        }

                        replaced.append('<');
                        replaced.append(knownTag);
                        replaced.append('>');

                        pos += 1 + knownTag.length();
                        if (pos < length) {
                            replaced.append(line.substring(pos));
                        }

                        line = replaced.toString();
                    }
                }

                break; // while (pos < length);
            }

            ++pos;
        }

        return line;
    }

    /** Untabifies and escapes a line of ordinary source code. */
    private void processSourceLine(String line, StringBuffer processed) {
        int length = line.length();
        // column counts original characters, so an escaped '<' still advances it by one.
        boolean untabify = tabWidth > 1;
        int prevColumn = -1;
        int column = 0;

        for (int index = 0; index < length; ++index) {
            char c = line.charAt(index);

            if (untabify && c == '\t') {
                prevColumn = column;
                // Advances to the next tab stop strictly past column; with tabWidth 4 a tab at
                // column 0 gives 4 spaces, at column 5 it gives 8-5=3, and at column 4 it gives 4.
                column = (column+1 + tabWidth-1)/tabWidth * tabWidth;

                processed.append(spaces, 0, column-prevColumn);
            } else {
                ++column;

                switch (c) {
                case '<':
                    processed.append("&#60;");
                    break;

                case '>':
                    processed.append("&#62;");
                    break;

                case '&':
                    processed.append("&#38;");
                    break;

                // A form feed cannot appear as text in XML, so it is marked with an empty element.
                case '\f':
                    processed.append("<formfeed/>");
                    break;

                default:
                    processed.append(c);
                    break;
                }
            }
        }

        // readLine strips line terminators, so every line is ended with '\n' whatever it ended
        // with before.
        processed.append('\n');
    }

    /** @param doc Content of a Java doc comment.
      * @exception InvalidFormatException If the comment is malformed.
      */
    private String filterDoc(String doc)
        throws InvalidFormatException {
        // Per-comment state used by the filter methods; it is released before returning.
        scanner = new Tokenizer(doc);
        stack = new Stack();
        xml = new StringBuffer();

        // doc and description are open from the start, so text before the first tag lands in
        // description.
        stack.push("doc");
        xml.append("<doc>");

        stack.push("description");
        xml.append("<description>");

        // Primes lookAhead; every branch below must advance it, or the loop would never end.
        lookAhead = scanner.nextToken();

        for (;;) {
            switch (lookAhead) {
            case 0: // start tag
                // Compared case-sensitively, which matches the tags replaceAtTag writes, such as
                // "serialField".
                String elementName = scanner.getElementName();

                if (elementName.equals("param")) {
                    filterParam();
                } else if (elementName.equals("exception") ||
                           elementName.equals("throws")) {
                    filterException();
                } else if (elementName.equals("see")) {
                    filterSee();
                } else if (elementName.equals("serialField")) {
                    filterSerialField();
                } else {
                    filterStartTag();
                }
                break;

            case 1: // end tag
                filterEndTag();
                break;

            case -1: // end of comment
                // Closes every element that is still open, innermost first.
                while (! stack.empty()) {
                    xml.append(endTag((String) stack.peek()));
                    stack.pop();
                }

                String filtered = xml.toString();
                scanner = null;
                xml = null;
                stack = null;
                return filtered;

            default:
                filterText();
                break;
            }
        }
    }

    private String top() {
        return stack.empty() ? null : (String) stack.peek();
    }

    private static final
    String endTag(String name) {
        StringBuffer buffer = new StringBuffer();

        buffer.append("</");
        buffer.append(name);
        buffer.append(">");

        return buffer.toString();
    }

    private void filterParam()
        throws InvalidFormatException {
        // Closes open elements that cannot contain a param, such as description or a preceding
        // paramdesc.
        autoEndTags("param");
        stack.push("param");
        xml.append("<param>");

        // A single whitespace-only text token before the name is skipped.
        lookAhead = scanner.nextToken();
        if (lookAhead == 2 &&
            isXMLSpace(scanner.getText())) {
            lookAhead = scanner.nextToken();
        }

        // The name must arrive as text; "@param <b>" fails here.
        if (lookAhead != 2) {
            throw new InvalidFormatException(
                msg("syntaxError2",
                    msg("paramname"), lookAheadAsString()));
        }

        // " count number of items" splits into "count" and "number of items".
        String[] parts = splitDescription(scanner.getText());

        xml.append("<paramname>");
        appendText(parts[0]);
        xml.append("</paramname>");

        // paramdesc stays open on the stack, so later tokens and lines nest inside it until
        // autoEndTags or the end of the comment closes it.
        stack.push("paramdesc");
        xml.append("<paramdesc>");

        // filterText also advances lookAhead, so both branches leave the next token ready.
        if (parts[1] != null) {
            filterText(parts[1]);
        } else {
            lookAhead = scanner.nextToken();
        }
    }

    /** Closes the open elements which cannot contain childName.
      * @param childName Name of the element about to be opened.
      */
    private void autoEndTags(String childName) {
        // Pops until the top element accepts childName or the stack is empty, writing each end tag
        // as it goes.
        for (;;) {
            if (stack.empty()) {
                break; // for (;;)
            }

            String parentName = (String) stack.peek();
            if (elementContent.isPossibleChild(parentName, childName)) {
                break; // for (;;)
            }

            xml.append(endTag(parentName));
            stack.pop();
        }
    }

    private static final
    boolean isXMLSpace(String s) {
        int length = s.length();

        for (int index = 0; index < length; ++index) {
            if (! XMLUtil.isXMLSpace(s.charAt(index))) {
                return false;
            }
        }

        return true;
    }

    /** Used for error messages.
      */
    private String lookAheadAsString() {
        if (lookAhead == -1) {
            return msg("eoc");
        }

        StringBuffer buffer = new StringBuffer();
        switch (lookAhead) {
        case 0:
            buffer.append('<');
            buffer.append(scanner.getElementName().toLowerCase());
            break;
        case 1:
            buffer.append("</");
            buffer.append(scanner.getElementName().toLowerCase());
            buffer.append('>');
            break;
        case 2:
            buffer.append('"');
            buffer.append(scanner.getText());
            buffer.append('"');
            break;
        }

        return buffer.toString();
    }

    /**
     * Splits into the first word and the remainder after the whitespace that follows it; "  x  the
     * value" gives "x" and "the value", "x " gives "x" and null, and an all-white string gives two
     * nulls.
     */
    private static final
    String[] splitDescription(String s) {
        String[] parts = new String[2];
        int length = s.length();

        // Remove leading white spaces.
        int pos1 = 0;

        while (pos1 < length && XMLUtil.isXMLSpace(s.charAt(pos1))) {
            ++pos1;
        }

        // Read first token.
        int pos2 = pos1+1;

        while (pos2 < length && ! XMLUtil.isXMLSpace(s.charAt(pos2))) {
            ++pos2;
        }

        // Remove white spaces between tokens.
        int pos3 = pos2+1;

        while (pos3 < length && XMLUtil.isXMLSpace(s.charAt(pos3))) {
            ++pos3;
        }

        if (pos1 < length) {
            parts[0] = s.substring(pos1, pos2);
        }
        if (pos3 < length) {
            parts[1] = s.substring(pos3);
        }

        return parts;
    }

    private void filterException()
        throws InvalidFormatException {
        // Handles both "@exception" and "@throws", and both produce an exception element.
        autoEndTags("exception");
        stack.push("exception");
        xml.append("<exception>");

        lookAhead = scanner.nextToken();
        if (lookAhead == 2 &&
            isXMLSpace(scanner.getText())) {
            lookAhead = scanner.nextToken();
        }

        if (lookAhead != 2) {
            throw new InvalidFormatException(
                msg("syntaxError2",
                    msg("exceptionname"), lookAheadAsString()));
        }

        String[] parts = splitDescription(scanner.getText());

        xml.append("<exceptionname>");
        appendText(parts[0]);
        xml.append("</exceptionname>");

        stack.push("exceptiondesc");
        xml.append("<exceptiondesc>");

        if (parts[1] != null) {
            filterText(parts[1]);
        } else {
            lookAhead = scanner.nextToken();
        }
    }

    private void filterSerialField()
        throws InvalidFormatException {
        autoEndTags("serialfield");
        stack.push("serialfield");
        xml.append("<serialfield>");

        lookAhead = scanner.nextToken();
        if (lookAhead == 2 &&
            isXMLSpace(scanner.getText())) {
            lookAhead = scanner.nextToken();
        }

        if (lookAhead != 2) {
            throw new InvalidFormatException(
                msg("syntaxError2",
                    msg("fieldname"), lookAheadAsString()));
        }

        // "name String the name" becomes fieldname "name", fieldtype "String" and fielddesc "the
        // name".
        String[] parts = splitDescription(scanner.getText());

        // A field type must follow the field name.
        if (parts[1] == null) {
            throw new InvalidFormatException(
                msg("syntaxError2",
                    msg("fieldtype"), msg("eoc")));
        }

        xml.append("<fieldname>");
        appendText(parts[0]);
        xml.append("</fieldname>");

        // Look for fieldtype.
        parts = splitDescription(parts[1]);

        xml.append("<fieldtype>");
        appendText(parts[0]);
        xml.append("</fieldtype>");

        stack.push("fielddesc");
        xml.append("<fielddesc>");

        if (parts[1] != null) {
            filterText(parts[1]);
        } else {
            lookAhead = scanner.nextToken();
        }
    }

    /** Convert: package.class#member (comment).
      * To: <link label="comment">package.class#member</link>
      */
    private void processLink(String text)
        throws InvalidFormatException {
        processLink("link", text);
    }

    /** Convert: package.class#member (comment).
      * To: <elementName label="comment">package.class#member</elementName>
      */
    private void processLink(String elementName, String text)
        throws InvalidFormatException {
        String[] parts = splitLink(text);

        if (parts[0] == null) {
            throw new InvalidFormatException(
                msg("syntaxError2",
                    "package.class#member", msg("eoc")));
        }

        // The link element is written and closed at once, so it never goes on the stack and has no
        // children.
        autoEndTags(elementName);

        xml.append('<');
        xml.append(elementName);

        if (parts[1] != null) {
            xml.append(" label=\"");
            // The label is escaped by appendText, which also escapes '"', so it cannot end the
            // attribute early.
            appendText(parts[1].trim());
            xml.append('"');
        }

        xml.append('>');
        appendText(parts[0]);

        xml.append("</");
        xml.append(elementName);
        xml.append('>');
    }

    /** Splits a reference into its target and its optional label.
      */
    private static final
    String[] splitLink(String s) {
        String[] parts = new String[2];

        int length = s.length();

        int pos1 = 0;

        // Remove leading white spaces.
        while (pos1 < length && XMLUtil.isXMLSpace(s.charAt(pos1))) {
            ++pos1;
        }

        // Ignore spaces in parameter lists:
        //    aMethod(String s, int n)
        int pos2 = pos1+1;

        while (pos2 < length) {
            char c = s.charAt(pos2);

            if (XMLUtil.isXMLSpace(c)) {
                break; // while
            }

            // Jumps to the matching ')', so spaces in a parameter list do not end the target;
            // without a ')' scanning goes on and stops at the first space.
            if (c == '(') {
                int next = s.indexOf(')', pos2+1);
                if (next >= 0) {
                    pos2 = next;
                }
            }

            ++pos2;
        }

        // Remove white spaces between tokens.
        int pos3 = pos2+1;
        while (pos3 < length && XMLUtil.isXMLSpace(s.charAt(pos3))) {
            ++pos3;
        }

        if (pos1 < length) {
            parts[0] = s.substring(pos1, pos2);
        }
        if (pos3 < length) {
            parts[1] = s.substring(pos3);
        }

        return parts;
    }

    private void filterSee()
        throws InvalidFormatException {
        lookAhead = scanner.nextToken();
        if (lookAhead == 2 &&
            isXMLSpace(scanner.getText())) {
            lookAhead = scanner.nextToken();
        }

        // Handles two forms: an HTML anchor, or text that is either a quoted title or a reference.
        switch (lookAhead) {
        case 0:
            String elementName = scanner.getElementName().toLowerCase();
            if (! elementName.equals("a")) {
                throw new InvalidFormatException(
                    msg("syntaxError2", "<a", lookAheadAsString()));
            }

            String[] attributes = scanner.getElementAttributes();
            boolean hasHref = false;

            // attributes holds name, value pairs, hence the step of 2.
            for (int index = 0; index < attributes.length; index += 2) {
                String attrName = attributes[index].toLowerCase();
                if (attrName.equals("href")) {
                    hasHref = true;
                    break; // for (int index = 0; index < attributes.length; index += 2)
                }
            }

            if (! hasHref) {
                throw new InvalidFormatException(
                    msg("syntaxError2", "<a href=\"URL#value\"",
                        lookAheadAsString()));
            }

            // The anchor is written as seehref with its original attributes; filterStartTag also
            // advances lookAhead.
            filterStartTag("seehref", attributes);

            for (;;) {
                // Markup inside the anchor is processed normally until its "</a>"; every case
                // except that end tag continues the loop, so the break after the switch is reached
                // only from there.
                switch (lookAhead) {
                case 0:
                    filterStartTag();
                    continue;
                case 1:
                    String elemName = scanner.getElementName().toLowerCase();
                    if (elemName.equals("a")) {
                        break; // for (;;)
                    }

                    filterEndTag();
                    continue;
                case -1:
                    throw new InvalidFormatException(
                        msg("syntaxError2", "</a>", msg("eoc")));
                default:
                    filterText();
                    continue;
                }

                break; // for (;;)
            }

            // Closes seehref in place of the "</a>" and moves past it.
            filterEndTag("seehref");

            if (lookAhead == 2 &&
                isXMLSpace(scanner.getText())) {
                lookAhead = scanner.nextToken();
            }

            break;

        case 2:
            String text = scanner.getText().trim();

            boolean processed = false;
            int length = text.length();
            // "\"The Book\"" becomes a seeref with the text The Book; an unquoted reference goes
            // through processLink as a see element.
            if (length > 0 && text.charAt(0) == '"') {
                text = text.substring(1);
                --length;

                if (length > 0 && text.charAt(length-1) == '"') {
                    text = text.substring(0, length-1);
                }

                processed = true;
            }

            if (processed) {
                autoEndTags("seeref");
                xml.append("<seeref>");
                appendText(text);
                xml.append("</seeref>");
            } else {
                processLink("see", text);
            }

            lookAhead = scanner.nextToken();
            break;

        default:
            // An end tag or the end of the comment where a reference was expected.
            throw new InvalidFormatException(
                msg("syntaxError2", msg("reference"),
                    lookAheadAsString()));
        }
    }

    private void filterStartTag()
        throws InvalidFormatException {
        // Element names are lowercased, so HTML tags match regardless of case.
        filterStartTag(scanner.getElementName().toLowerCase(),
                       scanner.getElementAttributes());
    }

    /** @param attributes Attributes in the form: <name, value,...>
      */
    private void filterStartTag(String elementName, String[] attributes)
        throws InvalidFormatException {
        // Empty elements, as ElementContent defines them, are written as "<name/>" and never
        // pushed.
        boolean isEmptyElement = elementContent.isEmpty(elementName);

        autoEndTags(elementName);

        if (! isEmptyElement) {
            stack.push(elementName);
        }

        xml.append('<');
        xml.append(elementName);

        for (int index = 0; index < attributes.length; index += 2) {
            // Attribute names are lowercased; an attribute without a value, such as "<dl
            // compact>", becomes compact="compact".
            String attrName = attributes[index].toLowerCase();
            String attrValue = attributes[index+1];
            if (attrValue == null) {
                // XML requires an explicit attribute value, so we set
                // it to the same value as the attribute name.
                attrValue = attrName;
            }

            xml.append(' ');
            xml.append(attrName);
            xml.append('=');
            xml.append('"');
            appendText(attrValue);
            xml.append('"');
        }

        xml.append(isEmptyElement ? "/>" : ">");

        lookAhead = scanner.nextToken();
    }

    private void filterEndTag()
        throws InvalidFormatException {
        filterEndTag(scanner.getElementName().toLowerCase());
    }

    /** Closes the open elements up to and including elementName.
      */
    private void filterEndTag(String elementName)
        throws InvalidFormatException {
        // Closes everything above the matching element; with ul, li and b open, "</ul>" writes
        // "</b></li></ul>".
        for (;;) {
            if (stack.empty()) {
                break; // for (;;)
            }

            String top = (String) stack.peek();
            if (elementName.equals(top)) {
                break; // for (;;)
            }

            xml.append(endTag(top));
            stack.pop();
        }

        // No open element had that name; all the end tags are already written by now.
        if (stack.empty()) {
            throw new InvalidFormatException(
                msg("syntaxError1", endTag(elementName)));
        }

        xml.append(endTag(elementName));
        stack.pop();

        lookAhead = scanner.nextToken();
    }

    private void filterText()
        throws InvalidFormatException {
        filterText(scanner.getText());
    }

    private void filterText(String text)
        throws InvalidFormatException {
        // Java doc comment text may possibly contain {@link ...} constructs.
        int pos = text.indexOf("{@link");
        if (pos >= 0) {
            int textLength = text.length();
            int endPos;

            // Copy text before {@link ....
            if (pos > 0) {
                appendText(text.substring(0, pos));
            }

            // Copy a processed {@link ...} and any text following {@link ...}
            while (pos >= 0) {
                endPos = text.indexOf('}', pos+6);
                // A "{@link" without a later '}' is rejected.
                if (endPos < 0) {
                    throw new InvalidFormatException(
                        msg("syntaxError2", "'}'", msg("eoc")));
                }

                processLink(text.substring(pos+6, endPos));

                // Is there any text following the {@link ...}?
                if (endPos+1 < textLength) {
                    pos = text.indexOf("{@link", endPos+1);
                    if (pos < 0) {
                        appendText(text.substring(endPos+1));
                    } else if (pos > endPos+1) {
                        appendText(text.substring(endPos+1, pos));
                    }
                } else {
                    pos = -1;
                }
            }
        } else {
            appendText(text);
        }

        // Every call advances lookAhead, which callers passing the remainder of a split
        // description rely on.
        lookAhead = scanner.nextToken();
    }

    /** Escapes text, keeping well-formed entity and character references.
      */
    private void appendText(String text) {
        int length = text.length();

        for (int index = 0; index < length; ++index) {
            char c = text.charAt(index);

            switch (c) {
            case '<':
                xml.append("&#60;");
                break;

            case '>':
                xml.append("&#62;");
                break;

            // '&' is kept only when it starts a well-formed reference ending at the next ';', such
            // as "&#60;", "&#x3C;" or "&name;" where name is an XML name. "& x" and "&;" become
            // "&#38;".
            case '&':
                boolean isEntity = false;

                int semicol = text.indexOf(';', index+1);

                // At least one character must lie between '&' and the next ';', so "&;" is
                // escaped.
                if (semicol > index+1) {
                    if (text.charAt(index+1) == '#') {
                        if (index+2 < semicol) {
                            // The hex form needs at least one character after 'x'; "&#x;" instead
                            // falls through to a decimal parse of "x", which fails, so it is
                            // escaped.
                            if (index+3 < semicol &&
                                text.charAt(index+2) == 'x') {
                                try {
                                    Integer.parseInt(text.substring(
                                        index+3, semicol), 16);
                                    isEntity = true;
                                } catch (NumberFormatException ignored) {
                                }
                            } else {
                                try {
                                    Integer.parseInt(text.substring(
                                        index+2, semicol));
                                    isEntity = true;
                                } catch (NumberFormatException ignored) {
                                }
                            }
                        }
                    } else {
                        // "& a;" is escaped because " a" is not an XML name.
                        if (XMLUtil.isName(text.substring(index+1, semicol))) {
                            isEntity = true;
                        }
                    }
                }

                if (isEntity) {
                    xml.append(c);
                } else {
                    xml.append("&#38;");
                }
                break;

            case '"':
                xml.append("&#34;");
                break;

            case '\'':
                xml.append("&#39;");
                break;

            default:
                xml.append(c);
                break;
            }
        }
    }

    //////////////////////////////////////////////////////////////////////

    private static ResourceBundle resourceBundle = null;
    static {
        // Loaded once; when the bundle is missing it stays null and every msg call falls back to
        // the bare id.
        try {
            resourceBundle = ResourceBundle.getBundle(
                "com.obdelio.javadocformat.FilterRes");
        } catch (MissingResourceException ignored) {
        }
    }

    private static String msg(String id) {
        String message = null;
        try {
            // A null bundle or a missing key lands in the catch, which returns the id.
            message = resourceBundle.getString(id);
        } catch (Exception e) {
            return id;
        }

        return message;
    }

    private static String msg(String id, Object p0) {
        String message = null;
        try {
            message = resourceBundle.getString(id);
        } catch (Exception e) {
            // Without the bundle the id is returned without its parameters.
            return id;
        }

        // The message pattern uses MessageFormat placeholders, {0} for p0.
        return MessageFormat.format(message, new Object[] {p0});
    }

    private static String msg(String id, Object p0, Object p1) {
        String message = null;
        try {
            message = resourceBundle.getString(id);
        } catch (Exception e) {
            return id;
        }

        // Fills {0} and {1} with p0 and p1, as in the syntaxError2 messages built above.
        return MessageFormat.format(message, new Object[] {p0, p1});
    }
}
