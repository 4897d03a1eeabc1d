/*
 * Turns a document tree of head and body elements into a plain-text markup: a centered,
 * dash-bordered title block, section titles with asterisk prefixes and tilde underlines, bullet,
 * bracket-numbered and bracketed-term lists, bordered verbatim blocks, figures, rules, page breaks
 * and dash-and-pipe tables. writeDocument walks the head and then the body, and each block writer
 * hands its element to blockLines, which flattens inline children into escaped lines carrying <,
 * <<, <<< and brace markup. writeLeftBlockLines and writeWrappedLine then lay those lines out
 * within MAX_LINE_LENGTH columns. Nesting is carried by recursive calls that pass growing indents
 * down, while numbered lists share the numberingStack field, one frame per open list, which
 * writeDocument empties in a finally block. Structural mismatches, such as a missing title or
 * body, or text where an element is required, raise a RuntimeException.
 */
package com.obdelio.aptformat;

import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.model.TextModel;

import fr.bravitec.apt.convert.AlphaNumerals;
import fr.bravitec.apt.convert.RomanNumerals;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.Stack;
import java.util.Vector;

public class APTWriter {
    /**
     * Column budget used to center title lines, as the width of verbatim borders and horizontal
     * rules, and as the wrap limit for block lines; a 20-character title is centered with
     * (78-20)/2 = 29 leading spaces.
     */
    public static final int MAX_LINE_LENGTH = 78;

    /**
     * Holds one int[2] per numbered list currently being written: index 0 is the style code (0
     * decimal, 1 loweralpha, 2 upperalpha, 3 lowerroman, 4 upperroman) and index 1 is the next
     * item number, starting at 1. A nested list pushes above its parent, so peek sees the
     * innermost list.
     */
    private Stack numberingStack = new Stack();

    public APTWriter() {
    }

    /**
     * The root's first child element may be head; after that a body element is required, otherwise
     * matchElement throws "expected body". Siblings after body are not examined.
     */
    public void writeDocument(DocumentModel document, Writer out, URL url)
        throws IOException {
        try {
            ElementModel root = document.getRootElement();
            ElementModel child = firstChildElement(root);

            if (isElement(child, "head")) {
                writeHead(child, out);
                child = nextChildElement(child);
            }

            matchElement(child, "body");
            writeBody(child, out);
            out.flush();
        } finally {
            // writeNumberedList pops its frame only on normal completion, so an exception thrown
            // inside a numbered list would leave frames behind; clearing here keeps a reused
            // writer from starting the next document with stale counters.
            popAllNumberings();
        }
    }

    private void popAllNumberings() {
        while (!numberingStack.empty()) {
            numberingStack.pop();
        }
    }

    /*-------------------------------------------------------------------
     * Helpers
     *-------------------------------------------------------------------
     */

    private static ElementModel firstChildElement(ElementModel element) {
        // Subelement type 1 is an element and 0 is text. The result is null when the element has
        // no children, and text in first position is an error, so callers cannot tolerate text,
        // whitespace included, between structural elements.
        SubelementModel sub = element.getFirstSubelement();
        if (sub != null && sub.getSubelementType()!=1) { // 1 = element
            throw new RuntimeException("expected an element, found some text");
        }

        return (ElementModel) sub;
    }

    /**
     * The counterpart for text-only content: null for no children, and an exception naming the
     * element type when the first child is an element.
     */
    private static TextModel firstChildText(ElementModel element) {
        SubelementModel sub = element.getFirstSubelement();
        if (sub != null && sub.getSubelementType()!=0) { // 0 = text
            throw new RuntimeException(
                "expected some text, found " +
                ((ElementModel) sub).getElementTypeName());
        }

        return (TextModel) sub;
    }

    /**
     * Despite the name, this returns the next sibling of the given element, so the walking pattern
     * is firstChildElement on the parent followed by repeated calls on each child; text as the
     * next sibling throws.
     */
    private static ElementModel nextChildElement(ElementModel element) {
        SubelementModel sub = element.getNextSubelement();
        if (sub != null && sub.getSubelementType()!=1) { // 1 = element
            throw new RuntimeException("expected an element, found some text");
        }

        return (ElementModel) sub;
    }

    private static boolean isElement(ElementModel element,
                                     String elementTypeName) {
        // Null-safe, case-sensitive exact match on the element type name.
        return element != null &&
            element.getElementTypeName().equals(elementTypeName);
    }

    private static void matchElement(ElementModel element,
                                     String elementTypeName) {
        // Throws instead of returning a flag; a null element reports only the expected name, while
        // a wrong element reports both names.
        if (!isElement(element, elementTypeName))
            if (element == null) {
                throw new RuntimeException("expected " + elementTypeName);
            } else {
                throw new RuntimeException(
                    "expected " + elementTypeName +
                    ", found " + element.getElementTypeName());
            }
    }

    /*-------------------------------------------------------------------
     * Head
     *-------------------------------------------------------------------
     */

    private void writeHead(ElementModel head, Writer out)
        throws IOException {
        // The head must begin with title. The clamped width returned by writeTitleLines is kept so
        // that, without an author, a closing border of the same width can be drawn under the
        // title.
        ElementModel child = firstChildElement(head);
        matchElement(child, "title");
        int lineWidth = writeTitleLines(blockLines(child), out);

        child = nextChildElement(child);
        // When an author follows, its own title block opens with a border that separates it from
        // the title. Otherwise a border as wide as the title closes it: a 20-character title gives
        // 29 spaces and 20 dashes.
        if (isElement(child, "author")) {
            writeTitleLines(blockLines(child), out);
            child = nextChildElement(child);
        } else {
            writeBorder("---", (MAX_LINE_LENGTH - lineWidth)/2, lineWidth, out);
        }

        // date is optional and is looked for only right after the author, or right after the title
        // when there is no author.
        if (isElement(child, "date")) {
            writeTitleLines(blockLines(child), out);
        }

        out.write('\n');
    }

    private static int writeTitleLines(String[] lines, Writer out)
        throws IOException {
        // Writes a dash border as wide as the widest line, then each line centered on its own.
        // With lines "Foo" and "A longer title", the width is 14, the border gets (78-14)/2 = 32
        // spaces, and "Foo" gets (78-3)/2 = 37 spaces. The return value is the clamped width.
        int count = lines.length;

        int maxWidth = 0;
        int width;
        int i;

        for (i=0; i<count; ++i) {
            String line = lines[i];
            width = line.length();
            if (width > maxWidth) maxWidth = width;
        }

        // The border needs at least one fill character between its two ends, hence the minimum of
        // 3. The maximum of 76 keeps the border indent at 1 or more.
        if (maxWidth < 3) {
            maxWidth = 3;
        } else if (maxWidth > MAX_LINE_LENGTH-2) {
            maxWidth = MAX_LINE_LENGTH - 2;
        }

        writeBorder("---", (MAX_LINE_LENGTH - maxWidth)/2, maxWidth, out);
        for (i=0; i<count; ++i) {
            String line = lines[i];
            width = line.length();
            // Only the centering width is capped, so a line longer than 76 characters is placed at
            // an indent of 1 and still written in full.
            if (width > MAX_LINE_LENGTH-2) width = MAX_LINE_LENGTH-2;

            writeChars(' ', (MAX_LINE_LENGTH - width)/2, out);
            out.write(line);
            out.write('\n');
        }

        return maxWidth;
    }

    private static void writeBorder(String border, int indent, int length,
                                    Writer out) throws IOException {
        // border holds three characters: start, fill and end. length counts both ends, so "+-+"
        // with length 78 gives '+', 76 dashes and '+'.
        writeChars(' ', indent, out);
        out.write(border.charAt(0));
        writeChars(border.charAt(1), length-2, out);
        out.write(border.charAt(2));
        out.write('\n');
    }

    private static void writeChars(char c, int count, Writer out)
        throws IOException {
        // A count of zero or less writes nothing, which the border and padding callers rely on.
        for (int i=0; i<count; ++i) {
            out.write(c);
        }
    }

    private static String[] blockLines(ElementModel element) {
        // Collects the escaped lines of an element's inline content. The recursive overload
        // returns the buffer still being filled, which is committed here only if it is non-empty,
        // so an element with no text yields an empty array.
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        // The recursive call swaps in a new buffer at each linebreak, so the returned buffer, not
        // the local one, holds the unfinished last line.
        line = blockLines(element, lines, line);
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);

        return result;
    }

    private static StringBuffer blockLines(ElementModel element,
                                           Vector lines, StringBuffer line) {
        // Appends the opening markup for this element, then the escaped text of its children in
        // order, then the closing markup. A bold element containing "a<b" becomes "<<a\<b>>".
        String elemType = element.getElementTypeName();

        if (elemType.equals("italic")) {
            line.append("<");
        } else if (elemType.equals("bold")) {
            line.append("<<");
        } else if (elemType.equals("monospaced")) {
            line.append("<<<");
        } else if (elemType.equals("anchor")) {
            line.append("{");
        } else if (elemType.equals("link")) {
            line.append("{{");
        } else if (elemType.equals("externallink")) {
            // An external link opens as "{{{", then the trimmed url, then "}"; the link text
            // follows and the closing branch adds "}}". A url of " x.html " with text "doc"
            // becomes "{{{x.html}doc}}".
            line.append("{{{");
            String url = element.getElementAttribute("url");
            if (url == null) {
                throw new RuntimeException("externallink with no url attribute");
            }
            line.append(url.trim());
            line.append('}');
        } else if (elemType.equals("linebreak")) {
            // A linebreak commits the current buffer as a finished line, even an empty one, and
            // starts a fresh buffer; it adds no markup, and any children it has go onto the new
            // line.
            lines.addElement(line.toString());
            line = new StringBuffer();
        }

        for (SubelementModel child=element.getFirstSubelement(); child!=null;
            child=child.getNextSubelement()) {

            // Subelement types other than 0 and 1 fall through the switch and contribute nothing.
            switch (child.getSubelementType()) {
            case 1: // element
                line = blockLines((ElementModel) child, lines, line);
                break;

            case 0: // text
                {
                    char[] chars = ((TextModel) child).getTextChars();

                    if (chars.length > 0) {
                        for (int i=0; i<chars.length; ++i) {
                            char c = chars[i];

                            // These characters are markup in the output, so each one is written
                            // with a leading backslash.
                            switch (c) {
                            case '<':
                            case '>':
                            case '{':
                            case '}':
                            case '[':
                            case ']':
                            case '|':
                            case '\\':
                                line.append('\\');
                                line.append(c);
                                break;

                            case '-':
                            case '*':
                            case '+':
                            case '=':
                            case '~':
                                // Make sure we don't look like a list item.
                                if (line.length() == 0) {
                                    line.append('\\');
                                }
                                line.append(c);
                                break;

                            case '\u00A0': // non-breaking space
                                // Written as an escaped space, which writeWrappedLine refuses to
                                // use as a wrap point, so the two words stay on one output line.
                                line.append("\\ ");
                                break;

                            default:
                                // Each whitespace character, tab and newline included, becomes one
                                // space; runs are not collapsed, so two newlines give two spaces.
                                if (Character.isWhitespace(c)) {
                                    line.append(' ');
                                } else {
                                    line.append(c);
                                }
                                break;
                            }
                        }
                    } else {
                        // An empty text node contributes a single '?' to the line.
                        line.append('?');
                    }
                }
                break;
            }
        }

        if (elemType.equals("italic")) {
            line.append(">");
        } else if (elemType.equals("bold")) {
            line.append(">>");
        } else if (elemType.equals("monospaced")) {
            line.append(">>>");
        } else if (elemType.equals("anchor")) {
            line.append("}");
        } else if (elemType.equals("link") ||
                   elemType.equals("externallink")) {
            line.append("}}");
        }

        return line;
    }

    /*-------------------------------------------------------------------
     * Body
     *-------------------------------------------------------------------
     */

    private void writeBody(ElementModel body, Writer out)
        throws IOException {
        // Leading block elements come first; the first child that is not a block type, and every
        // sibling after it, is handed to writeSection at level 1, which requires each to start
        // with a title. An empty body writes nothing.
        ElementModel child = firstChildElement(body);
        child = writeChildBlocks(child, out);
        while (child != null) { // 1 = sectionLevel
            writeSection(child, 1, out);
            child = nextChildElement(child);
        }
    }

    private ElementModel writeChildBlocks(ElementModel child,
                                          Writer out) throws IOException {
        // Top-level paragraphs are indented 2 columns and top-level lists 6. The loop returns the
        // first element it does not recognize, or null at the end, so the caller can go on with
        // sections from that point.
        while (child != null) {
            String elemType = child.getElementTypeName();
            if (elemType.equals("paragraph")) {
                writeParagraph(child, 2, out); // 2 = indent
            } else if (elemType.equals("verbatim")) {
                writeVerbatim(child, out);
            } else if (elemType.equals("list")) {
                writeList(child, 1, 6, out); // 1 = listNesting, 6 = indent
            } else if (elemType.equals("numberedlist")) {
                writeNumberedList(child, 1, 6, out);
            } else if (elemType.equals("definitionlist")) {
                writeDefinitionList(child, 1, 6, out);
            } else if (elemType.equals("figure")) {
                writeFigure(child, out);
            } else if (elemType.equals("table")) {
                writeTable(child, out);
            } else if (elemType.equals("horizontalrule")) {
                writeHorizontalRule(child, out);
            } else if (elemType.equals("pagebreak")) {
                writePageBreak(child, out);
            } else {
                // Leaves without advancing, so the unrecognized element is the one returned.
                break;
            }

            child = nextChildElement(child);
        }

        return child;
    }

    private void writeSection(ElementModel section, int sectionLevel, Writer out)
        throws IOException {
        // The title is written at column 0 with sectionLevel-1 asterisks and a tilde underline.
        // Level 1 has no prefix, while level 3 gets "** " before the title. Leading blocks follow,
        // then every remaining child is written as a subsection one level deeper.
        ElementModel child = firstChildElement(section);
        matchElement(child, "title");
        writeLeftBlockLines(blockLines(child), 0, 0, sectionLevel-1, true, out);

        child = nextChildElement(child);
        child = writeChildBlocks(child, out);
        while (child != null) {
            writeSection(child, sectionLevel + 1, out);
            child = nextChildElement(child);
        }
    }

    private static void writeLeftBlockLines(String[] lines, int indent,
                                            int firstLineIndent, int bullets,
                                            boolean underline, Writer out)
        throws IOException {
        // Writes lines as one block. The first line starts at indent+firstLineIndent, followed by
        // `bullets` asterisks and a space when bullets > 0; every other line starts at indent. A
        // negative firstLineIndent makes a hanging indent: list items pass indent+2 and -2, so
        // with indent 6 the '*' lands at column 6, the text at 8, and continuation lines at 8.
        int column;
        int lineWidth;

        int lastLine = lines.length - 1;
        for (int i=0; i<=lastLine; ++i) {
            String line = lines[i];

            // column tracks where the text itself begins, so writeWrappedLine can measure the
            // remaining room on the first output row.
            if (i == 0) {
                column = indent + firstLineIndent;
                writeChars(' ', column, out);

                if (bullets > 0) {
                    writeChars('*', bullets, out);
                    out.write(' ');
                    column += bullets + 1;
                }
            } else {
                column = indent;
                writeChars(' ', column, out);
            }

            // lineWidth sets the underline length: the full text width when it fits, or the whole
            // 78 columns once the line had to wrap. A level-1 title "Intro" gets five tildes.
            lineWidth = column + line.length();
            if (lineWidth <= MAX_LINE_LENGTH) {
                out.write(line);
            } else {
                lineWidth = MAX_LINE_LENGTH;
                writeWrappedLine(line, column, indent, out);
            }

            // With an empty array the loop body never runs, so an element without text produces no
            // output, not even the blank line.
            if (i == lastLine) {
                if (underline) {
                    out.write('\n');
                    writeChars('~', lineWidth, out);
                }
                out.write("\n\n");
            } else {
                // Each line except the last ends with a backslash before the newline; the last
                // line ends the block with a blank line instead.
                out.write("\\\n");
            }
        }
    }

    private static void writeWrappedLine(String line, int column, int indent,
                                         Writer out) throws IOException {
        // Splits an over-long line at spaces. The first segment goes at the current position,
        // where the caller has already written the indent and any bullet; each later segment
        // starts on a new row after `indent` spaces. remainPos marks the first unwritten character
        // and wrapPos the last space that still fit. With column 70 and "aaa bbb ccc", the spaces
        // at 3 and 7 fit (73 and 77 columns), the end at 11 gives 81, so "aaa bbb" is written and
        // "ccc" goes on the next row.
        boolean firstWrap = true;
        int endPos = line.length();
        int remainPos = 0;
        int wrapPos = -1;
        int pos;
	char prevChar = '\n';
        char prevPrevChar = '\n';
        char c;

        for (pos=0; pos<=endPos; ++pos) {
            // Allways wrap when we reach the end, simply to make
            // sure that the rest of line is written.
            c = (pos==endPos ? ' ' : line.charAt(pos));

            if (c == ' ' &&
                // Take care, we might have something like "\ \ "
                // Don't take whitespace as wrap point if it is
                // escaped (so long as there is not another
                // preceding backslash which would mean that this
                // is not escaped)
                (prevChar != '\\' || prevPrevChar=='\\')) {
                // Width is measured from remainPos, so after each wrap column is reset to indent
                // and the next segment is measured against the continuation indent.
                if ((column + (pos - remainPos)) > MAX_LINE_LENGTH) {
                    if (firstWrap) {
                        firstWrap = false;
                    } else {
                        out.write('\n');
                        writeChars(' ', indent, out);
                    }

                    column = indent;

                    // If no space since remainPos fitted, the word runs past the limit and is cut
                    // at this space instead, so a word longer than the room left is written whole
                    // rather than split.
                    if (wrapPos <= remainPos) {
                        wrapPos = pos;
                    }

                    out.write(line.substring(remainPos, wrapPos));
                    remainPos = wrapPos + 1; // 1 = length(" ") or length("\n")
                } else {
                    wrapPos = pos;
                }
            }

	    prevPrevChar = prevChar;
            prevChar = c;
        }

        // Writes whatever follows the last wrap; the newline and indent are added only when an
        // earlier segment was already written on the current row.
        if (remainPos < endPos) {
            if (!firstWrap) {
                out.write('\n');
                writeChars(' ', indent, out);
            }
            out.write(line.substring(remainPos, endPos));
        }
    }

    private void writeParagraph(ElementModel paragraph, int indent, Writer out)
        throws IOException {
        // A paragraph is one block with no bullets, all lines at the same indent.
        writeLeftBlockLines(blockLines(paragraph), indent, 0, 0, false, out);
    }

    private void writeList(ElementModel list, int listNesting, int indent,
                           Writer out) throws IOException {
        // A list must contain at least one listitem: an empty list makes matchElement throw
        // "expected listitem", and any other child type fails the same way.
        ElementModel child = firstChildElement(list);
        do {
            matchElement(child, "listitem");
            writeListItem(child, listNesting, indent, out);
            child = nextChildElement(child);
        } while (child != null);

        breakList(list, indent, out);
    }

    private static void breakList(ElementModel list, int indent, Writer out)
        throws IOException {
        // Checks the list's own next sibling. When it is a verbatim, figure, table, horizontal
        // rule or page break, a "[]" line at the list's indent plus a blank line is written to
        // close the list; for text, paragraphs, other lists or no sibling, nothing is written.
        SubelementModel next = list.getNextSubelement();
        if (next==null || next.getSubelementType()==0) { // 0 = text
            return;
        }

        String nextType = ((ElementModel) next).getElementTypeName();
        if (nextType.equals("verbatim") ||
            nextType.equals("figure") ||
            nextType.equals("table") ||
            nextType.equals("horizontalrule") ||
            nextType.equals("pagebreak")) {
            writeChars(' ', indent, out);
            out.write("[]\n\n");
        }
    }

    private void writeListItem(ElementModel listItem, int listNesting,
                               int indent, Writer out) throws IOException {
        // The first child must be a paragraph and carries the "* " bullet. Later paragraphs align
        // with the bullet text at indent+2, and nested lists go 4 columns deeper, so under a
        // top-level list at indent 6 they start at 12. Child types not listed in the loop are
        // skipped silently.
        ElementModel child = firstChildElement(listItem);
        matchElement(child, "paragraph");
        writeLeftBlockLines(blockLines(child), indent + 2, -2, 1, false, out);

        for (child=nextChildElement(child); child!=null;
            child=nextChildElement(child)) {
            String elemType = child.getElementTypeName();
            if (elemType.equals("paragraph")) {
                writeParagraph(child, indent + 2, out);
            } else if (elemType.equals("verbatim")) {
                writeVerbatim(child, out);
            } else if (elemType.equals("list")) {
                writeList(child, listNesting+1, indent+2+4, out);
            } else if (elemType.equals("numberedlist")) {
                writeNumberedList(child, listNesting+1, indent+2+4, out);
            } else if (elemType.equals("definitionlist")) {
                writeDefinitionList(child, listNesting+1, indent+2+4, out);
            } else if (elemType.equals("figure")) {
                writeFigure(child, out);
            } else if (elemType.equals("table")) {
                writeTable(child, out);
            } else if (elemType.equals("horizontalrule")) {
                writeHorizontalRule(child, out);
            } else if (elemType.equals("pagebreak")) {
                writePageBreak(child, out);
            }
        }
    }

    /*-------------------------------------------------------------------
     * Numbered list
     *-------------------------------------------------------------------
     */

    private void writeNumberedList(ElementModel numberedList, int listNesting,
                                   int indent, Writer out)
        throws IOException {
        // The frame is pushed before any item is written so that each incrNumbering call,
        // including those in items that contain nested numbered lists, reads this list's counter
        // once the nested lists have popped their own frames.
        pushNumbering(numberedList);

        ElementModel child = firstChildElement(numberedList);
        do {
            matchElement(child, "numberedlistitem");
            writeNumberedListItem(child, listNesting, indent, out);
            child = nextChildElement(child);
        } while (child != null);

        // Popping only after all items lets an enclosing numbered list resume its own counter; on
        // an exception this line is skipped and writeDocument's finally clears the stack.
        numberingStack.pop();

        breakList(numberedList, indent, out);
    }

    private void pushNumbering(ElementModel numberedList) {
        // A missing or unrecognized numbering attribute falls back to decimal; the comparison is
        // case-sensitive, so "Decimal" also ends up as decimal.
        String numberingString = numberedList.getElementAttribute("numbering");
        int numbering;

        if ("decimal".equals(numberingString)) {
            numbering = 0;
        } else if ("loweralpha".equals(numberingString)) {
            numbering = 1;
        } else if ("upperalpha".equals(numberingString)) {
            numbering = 2;
        } else if ("lowerroman".equals(numberingString)) {
            numbering = 3;
        } else if ("upperroman".equals(numberingString)) {
            numbering = 4;
        } else {
            numbering = 0; // 0 = "decimal"
        }

        numberingStack.push(new int[] {numbering, 1});
    }

    private void writeNumberedListItem(ElementModel numberedListItem,
                                       int listNesting, int indent, Writer out)
        throws IOException {
        ElementModel child = firstChildElement(numberedListItem);
        matchElement(child, "paragraph");
        // The label, e.g. "[[1]]", is joined by a space to the first paragraph line, and the block
        // hangs by 6: at indent 6 the label starts at column 6 and continuation lines at 12.
        // Further paragraphs use indent+6 and nested lists indent+10.
        writeLeftBlockLines(mergeLines(new String[]{incrNumbering()},
                                       blockLines(child)),
                            indent + 6, -6, 0, false, out);

        for (child=nextChildElement(child); child!=null;
            child=nextChildElement(child)) {
            String elemType = child.getElementTypeName();
            if (elemType.equals("paragraph")) {
                writeParagraph(child, indent + 6, out);
            } else if (elemType.equals("verbatim")) {
                writeVerbatim(child, out);
            } else if (elemType.equals("list")) {
                writeList(child, listNesting + 1, indent + 6 + 4, out);
            } else if (elemType.equals("numberedlist")) {
                writeNumberedList(child, listNesting + 1, indent + 6 + 4, out);
            } else if (elemType.equals("definitionlist")) {
                writeDefinitionList(child, listNesting + 1, indent + 6 + 4, out);
            } else if (elemType.equals("figure")) {
                writeFigure(child, out);
            } else if (elemType.equals("table")) {
                writeTable(child, out);
            } else if (elemType.equals("horizontalrule")) {
                writeHorizontalRule(child, out);
            } else if (elemType.equals("pagebreak")) {
                writePageBreak(child, out);
            }
        }
    }

    private String incrNumbering() {
        // Formats the innermost list's current counter in its style, then increments it in place,
        // so successive decimal items get "[[1]]", "[[2]]" and so on. The alpha and roman styles
        // come from AlphaNumerals and RomanNumerals, and any other code prints as decimal.
        StringBuffer label = new StringBuffer();
        label.append("[[");

        int[] top = (int[]) numberingStack.peek();
        switch (top[0]) {
        case 1:
            label.append(AlphaNumerals.toString(top[1], true));
            break;

        case 2:
            label.append(AlphaNumerals.toString(top[1], false));
            break;

        case 3:
            label.append(RomanNumerals.toString(top[1], true));
            break;

        case 4:
            label.append(RomanNumerals.toString(top[1], false));
            break;

        default:
            label.append(Integer.toString(top[1]));
            break;
        }
        ++top[1];

        label.append("]]");
        return label.toString();
    }

    /*-------------------------------------------------------------------
     * Definition list
     *-------------------------------------------------------------------
     */

    private void writeDefinitionList(ElementModel definitionList,
                                     int listNesting, int indent, Writer out)
        throws IOException {
        // Same pattern as writeList: at least one item is required, and each must be a
        // definitionlistitem.
        ElementModel child = firstChildElement(definitionList);
        do {
            matchElement(child, "definitionlistitem");
            writeDefinitionListItem(child, listNesting, indent, out);
            child = nextChildElement(child);
        } while (child != null);

        breakList(definitionList, indent, out);
    }

    private void writeDefinitionListItem(ElementModel definitionListItem,
                                         int listNesting, int indent,
                                         Writer out) throws IOException {
        // An item must hold a definedterm followed by a definition. The term's lines are
        // bracketed, the first line gaining "[" and the last "]", so "Term" becomes "[Term]" and a
        // two-line term opens on the first line and closes on the second.
        ElementModel child = firstChildElement(definitionListItem);
        matchElement(child, "definedterm");
        String[] definedTermLines = blockLines(child);

        int last = definedTermLines.length - 1;
        // A term with no text yields no lines and has nothing to bracket, so it is rejected.
        if (last < 0) {
            throw new RuntimeException("empty definedterm");
        }
        definedTermLines[0] = "[" + definedTermLines[0];
        definedTermLines[last] = definedTermLines[last] + ']';

        child = nextChildElement(child);
        matchElement(child, "definition");

        writeDefinition(child, definedTermLines, listNesting, indent, out);
    }

    private void writeDefinition(ElementModel definition,
                                 String[] definedTermLines, int listNesting,
                                 int indent, Writer out) throws IOException {
        // The bracketed term is joined to the first paragraph line, giving "[Term] Meaning", and
        // the block hangs by 4: at indent 6 the term starts at column 6 and continuation lines at
        // 10. Later paragraphs use indent+4 and nested lists indent+8.
        ElementModel child = firstChildElement(definition);
        matchElement(child, "paragraph");
        writeLeftBlockLines(mergeLines(definedTermLines, blockLines(child)),
                            indent + 4, -4, 0, false, out);

        for (child=nextChildElement(child); child!=null;
            child=nextChildElement(child)) {
            String elemType = child.getElementTypeName();
            if (elemType.equals("paragraph")) {
                writeParagraph(child, indent + 4, out);
            } else if (elemType.equals("verbatim")) {
                writeVerbatim(child, out);
            } else if (elemType.equals("list")) {
                writeList(child, listNesting+1, indent+4+4, out);
            } else if (elemType.equals("numberedlist")) {
                writeNumberedList(child, listNesting+1, indent+4+4, out);
            } else if (elemType.equals("definitionlist")) {
                writeDefinitionList(child, listNesting+1, indent+4+4, out);
            } else if (elemType.equals("figure")) {
                writeFigure(child, out);
            } else if (elemType.equals("table")) {
                writeTable(child, out);
            } else if (elemType.equals("horizontalrule")) {
                writeHorizontalRule(child, out);
            } else if (elemType.equals("pagebreak")) {
                writePageBreak(child, out);
            }
        }
    }

    private static String[] mergeLines(String[] lines1, String[] lines2) {
        // Joins the last line of lines1 to the first line of lines2 with a space and keeps all
        // other lines, so ["[a", "b]"] and ["x", "y"] give ["[a", "b] x", "y"], of length 2+2-1.
        // When either array is empty, the other array itself is returned.
        if (lines1.length == 0) {
            return lines2;
        } else if (lines2.length == 0) {
            return lines1;
        }

        String[] merged = new String[lines1.length+lines2.length-1];
        System.arraycopy(lines1, 0, merged, 0, lines1.length);
        StringBuffer buffer = new StringBuffer();
        int i = lines1.length - 1;
        merged[i] = buffer.append(merged[i]).append(' ').append(lines2[0]).
            toString();
        if (lines2.length > 1) {
            System.arraycopy(lines2, 1,
                             merged, lines1.length,
                             lines2.length-1);
        }

        return merged;
    }

    /*-------------------------------------------------------------------
     * Verbatim
     *-------------------------------------------------------------------
     */

    private void writeVerbatim(ElementModel verbatim, Writer out)
        throws IOException {
        // The box attribute "yes" selects "+-+" borders, anything else plain dashes. The borders
        // are always 78 wide at column 0, whatever the list nesting.
        String border = "yes".equals(verbatim.getElementAttribute("box")) ?
            "+-+" : "---";

        writeBorder(border, 0, MAX_LINE_LENGTH, out);

        // Only the first child is read, and it must be text; its characters are written raw,
        // without escaping or wrapping.
        TextModel text = firstChildText(verbatim);
        char[] chars = (text == null) ? new char[0] : text.getTextChars();
        out.write(chars);
        // Ensures the closing border starts on its own line; an empty or missing text gives a
        // single empty line between the borders.
        if (chars.length == 0 || chars[chars.length-1] != '\n') {
            out.write('\n');
        }

        writeBorder(border, 0, MAX_LINE_LENGTH, out);
        out.write('\n');
    }

    /*-------------------------------------------------------------------
     * Figure
     *-------------------------------------------------------------------
     */

    private void writeFigure(ElementModel figure, Writer out)
        throws IOException {
        // A figure must start with graphics, whose file attribute becomes the bracketed name with
        // everything from the last dot removed: "images/pic.png" gives "[images/pic]". A dot at
        // position 0 is kept, so ".hidden" stays whole.
        ElementModel child = firstChildElement(figure);
        matchElement(child, "graphics");

        String graphicsName = child.getElementAttribute("file");
        if (graphicsName == null) {
            throw new RuntimeException("graphics with no file attribute");
        }
        int dot = graphicsName.lastIndexOf('.');
        if (dot > 0) {
            graphicsName = graphicsName.substring(0, dot);
        }
        graphicsName = "[" + graphicsName + ']';

        child = nextChildElement(child);
        // With a caption, the name and the caption's first line share a line, as in "[images/pic]
        // Caption"; without one, the name stands alone followed by a blank line.
        if (isElement(child, "caption")) {
            writeLeftBlockLines(mergeLines(new String[]{graphicsName},
                                           blockLines(child)),
                                0, 0, 0, false, out);
        } else {
            out.write(graphicsName);
            out.write("\n\n");
        }
    }

    /*-------------------------------------------------------------------
     * HorizontalRule
     *-------------------------------------------------------------------
     */

    private void writeHorizontalRule(ElementModel horizontalRule, Writer out)
        throws IOException {
        // A full-width line of 78 '=' characters followed by a blank line.
        writeChars('=', MAX_LINE_LENGTH, out);
        out.write("\n\n");
    }

    /*-------------------------------------------------------------------
     * PageBreak
     *-------------------------------------------------------------------
     */

    private void writePageBreak(ElementModel pageBreak, Writer out)
        throws IOException {
        // A form feed character on its own line.
        out.write("\f\n");
    }

    /*-------------------------------------------------------------------
     * Table
     *-------------------------------------------------------------------
     */

    private void writeTable(ElementModel table, Writer out)
        throws IOException {
        // The table's first child must be rows, which carries the align and grid attributes.
        // Alignment is normalized only after the column count is known, because checkAlign pads or
        // truncates to that count.
        ElementModel child = firstChildElement(table);
        matchElement(child, "rows");
        String align = child.getElementAttribute("align");
        boolean grid = "yes".equals(child.getElementAttribute("grid"));
        Vector lines = cellLines(child);
        int columnCount = computeColumnCount(lines);
        int[] columnWidthes = computeColumnWidthes(lines, columnCount);
        align = checkAlign(align, columnCount);
        String rowSeparator = makeRowSeparator(columnWidthes, align);
        // This separator opens the table; cellLines places a marker after every row, so each row
        // is also closed by one.
        out.write(rowSeparator);

        int lineCount = lines.size();
        for (int i=0; i<lineCount; ++i) {
            Object line = lines.elementAt(i);
            if (line instanceof Boolean) {
                out.write(rowSeparator);
            } else {
                String[] cells = (String[]) line;
                int cellCount = cells.length;
                String cell;
                int pad;

                // Rows with fewer cells are padded with empty cells. The first cell is preceded by
                // "| " or two spaces and later ones by " | ", so each '|' falls under the
                // separator's alignment character: with widths 3 and 5, "| ab  | cdefg" has its
                // inner '|' at column 6, where the separator "*-----+-------:" has '+'.
                for (int j=0; j<columnCount; ++j) {
                    cell = (j < cellCount ? cells[j] : "");

                    if (j == 0) {
                        if (grid) {
                            out.write("| ");
                        } else {
                            out.write("  ");
                        }
                    } else {
                        out.write(" | ");
                    }

                    out.write(cell);

                    pad = columnWidthes[j] - cell.length();
                    if (pad > 0) {
                        writeChars(' ', pad, out);
                    }
                }
                out.write('\n');
            }
        }

        child = nextChildElement(child);
        // A caption is written as a column-0 paragraph, which ends with its own blank line;
        // otherwise a single newline ends the table.
        if (isElement(child, "caption")) {
            writeLeftBlockLines(blockLines(child), 0, 0, 0, false, out);
        } else {
            out.write('\n');
        }
    }

    private static Vector cellLines(ElementModel rows) {
        // Returns a Vector mixing String[] text lines and Boolean.TRUE row markers. Each row's
        // cells are flattened with blockLines, then read one line index at a time across all cells
        // until every cell runs out, with shorter cells filled with "" and each piece trimmed.
        // Cells ["a", "b"] and ["c"] give ["a", "c"], ["b", ""], then the marker.
        Vector lines = new Vector();
        Vector rowCellLines = new Vector();

        String[] cellsLines;

        for (ElementModel row=firstChildElement(rows); row!=null;
            row=nextChildElement(row)) {
            matchElement(row, "row");
            // The buffer is reused for every row and must be cleared first, or cells of earlier
            // rows would be added to this one.
            rowCellLines.removeAllElements();

            for (ElementModel cell=firstChildElement(row); cell!=null;
                cell=nextChildElement(cell)) {
                matchElement(cell, "cell");
                rowCellLines.addElement(blockLines(cell));
            }

            // Each text line has as many entries as this row has cells, so lines from different
            // rows can differ in length; a row whose cells are all empty contributes only its
            // marker.
            int columnCount = rowCellLines.size();
            int lineIndex = 0;
            mainLoop: for (;;) {
                boolean done = true;

                for (int i=0; i<columnCount; ++i) {
                    cellsLines = (String[]) rowCellLines.elementAt(i);
                    if (lineIndex < cellsLines.length) {
                        done = false;
                        break;
                    }
                }
                if (done) {
                    break mainLoop;
                }

                String[] line = new String[columnCount];
                for (int i=0; i<columnCount; ++i) {
                    cellsLines = (String[]) rowCellLines.elementAt(i);
                    if ( lineIndex < cellsLines.length ) {
                        line[i] = cellsLines[lineIndex].trim();
                    } else {
                        line[i] = "";
                    }
                }

                lines.addElement(line);
                ++lineIndex;
            }

            // Row separator marker.
            lines.addElement(Boolean.TRUE);
        }

        return lines;
    }

    private static int computeColumnCount(Vector lines) {
        // The widest text line sets the column count, and markers are skipped; a table with no
        // text lines has 0 columns.
        int columnCount = 0;

        int lineCount = lines.size();
        for (int i=0; i<lineCount; ++i) {
            Object line = lines.elementAt(i);
            if (!(line instanceof Boolean)) {
                String[] cells = (String[]) line;
                if (cells.length > columnCount) {
                    columnCount = cells.length;
                }
            }
        }

        return columnCount;
    }

    private static String checkAlign(String align, int columnCount)
    {
        // Produces exactly columnCount characters: 'l', 'c' and 'r' are kept, while any other
        // character or missing position becomes 'c', and extra characters are dropped. "lx" with
        // three columns gives "lcc".
        if (align == null) {
            align = "";
        }

        StringBuffer buffer = new StringBuffer();
        int length = align.length();

        for (int i=0; i<columnCount; ++i) {
            if (i < length) {
                char al = align.charAt(i);
                switch (al) {
                case 'l':
                case 'c':
                case 'r':
                    buffer.append(al);
                    break;

                default:
                    buffer.append('c');
                    break;
                }
            } else {
                buffer.append('c');
            }
        }

        return buffer.toString();
    }

    private static int[] computeColumnWidthes(Vector lines, int columnCount) {
        // Each column's width is the length of its longest trimmed piece of text across all text
        // lines, and missing cells count as nothing.
        int[] columnWidthes = new int[columnCount];
        for (int j=0; j<columnCount; ++j) {
            columnWidthes[j] = 0;
        }

        int lineCount = lines.size();
        for (int i=0; i<lineCount; ++i) {
            Object line = lines.elementAt(i);
            if (!(line instanceof Boolean)) {
                String[] cells = (String[]) line;
                int cellCount = cells.length;

                for (int j=0; j<columnCount; ++j) {
                    if (j < cellCount) {
                        int w = cells[j].length();
                        if (w > columnWidthes[j]) {
                            columnWidthes[j] = w;
                        }
                    }
                }
            }
        }

        return columnWidthes;
    }

    private static String makeRowSeparator(int[] columnWidthes, String align) {
        // Starts with '*', then for each column writes width+2 dashes, covering the padding around
        // the cell, followed by '+' for left, ':' for right or '*' for center. Widths 3 and 5 with
        // align "lr" give "*-----+-------:". align must have at least as many characters as there
        // are columns, which checkAlign guarantees.
        StringBuffer buffer = new StringBuffer();

        buffer.append('*');

        for (int i=0; i<columnWidthes.length; ++i) {
            int columnWidth = columnWidthes[i];

            buffer.append('-');
            while (columnWidth > 0) {
                buffer.append('-');
                --columnWidth;
            }
            buffer.append('-');

            switch (align.charAt(i)) {
            case 'l':
                buffer.append('+');
                break;

            case 'r':
                buffer.append(':');
                break;

            case 'c':
            default:
                buffer.append('*');
                break;
            }
        }

        buffer.append('\n');
        return buffer.toString();
    }
}
