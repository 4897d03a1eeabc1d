package com.obdelio.xmledit.search;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.edit.TextRange;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * Searches a text range of a document for a string or a regular expression, and replaces what is
 * found.
 *
 * <p>The text nodes of the range are searched as one text (an {@link ElementCharSequence}) in
 * which a paragraph mark separates the text of two nodes. Flags: 1, 2 and 4 select where
 * paragraph marks are put (none, everywhere, only where mixed content ends), 8 ignores case
 * (the case of a regular expression is that of its Matcher), 0x10 finds whole words only
 * (delimited by characters other than letters and digits), 0x20 searches backwards, from the end
 * of the range.
 *
 * <p>In the replacement of a regular expression, $0 to $9 stand for the groups of the match and
 * $$ for a dollar sign. Replaced text is not searched again.
 */
public class SearchReplaceText
{
    private TextOffset searchBegin;
    private TextOffset searchEnd;
    private String searched;
    private Matcher matcher;
    private String replacement;
    private boolean ignoreCase;
    private boolean wholeWord;
    private boolean backward;
    private int markParagraphs;

    private ElementCharSequence chars;
    /** The next index to try, -1 when the search is over. */
    private int searchFrom;

    private TextOffset foundBegin;
    private TextOffset foundEnd;
    /** The replacement of the text found, null if there is nothing to replace. */
    private String replacementText;
    private int replacementCount;

    /**
     * Searches from searchBegin (the start of the document if null) to searchEnd (its end if
     * null); at least one of them is given.
     */
    public SearchReplaceText(TextOffset searchBegin, TextOffset searchEnd, String searched,
                             String replacement, int flags)
    {
        this(searchBegin, searchEnd, searched, null, replacement, flags);
    }

    public SearchReplaceText(TextOffset searchBegin, TextOffset searchEnd, Matcher matcher,
                             String replacement, int flags)
    {
        this(searchBegin, searchEnd, null, matcher, replacement, flags);
    }

    private SearchReplaceText(TextOffset searchBegin, TextOffset searchEnd, String searched,
                              Matcher matcher, String replacement, int flags)
    {
        if (matcher == null && (searched == null || searched.length() == 0)) {
            throw new IllegalArgumentException("nothing to search");
        }
        this.searchBegin = searchBegin;
        this.searchEnd = searchEnd;
        this.searched = searched;
        this.matcher = matcher;
        this.replacement = replacement;
        ignoreCase = (flags & 8) != 0;
        wholeWord = (flags & 0x10) != 0;
        backward = (flags & 0x20) != 0;
        markParagraphs = ((flags & 1) != 0) ? ElementCharSequence.MARK_NONE
            : ((flags & 2) != 0) ? ElementCharSequence.MARK_ALL : ElementCharSequence.MARK_LAST;
        setRange(searchBegin, searchEnd);
    }

    private void setRange(TextOffset begin, TextOffset end)
    {
        chars = new ElementCharSequence(begin, end, ElementCharSequence.DEFAULT_EMPTY_TEXT_CONTENT,
                                        markParagraphs,
                                        ElementCharSequence.DEFAULT_PARAGRAPH_MARK);
        searchFrom = backward ? chars.length() - 1 : 0;
        foundBegin = null;
        foundEnd = null;
        replacementText = null;
    }

    /**
     * Returns the start and the end of the next text found, null if there is none.
     */
    public TextOffset[] search()
    {
        foundBegin = null;
        foundEnd = null;
        replacementText = null;
        int length = chars.length();

        while (searchFrom >= 0 && searchFrom <= length) {
            int at = -1;
            int end = -1;
            String text = null;
            if (matcher != null) {
                matcher.reset(chars);
                int from = backward ? 0 : searchFrom;
                while (from <= length && matcher.find(from) &&
                       (!backward || matcher.start() <= searchFrom)) {
                    at = matcher.start();
                    end = matcher.end();
                    text = (replacement == null) ? null : substitute(replacement, matcher);
                    if (!backward) {
                        break;
                    }
                    from = at + 1;
                }
            } else {
                at = indexOf(searchFrom);
                end = at + searched.length();
                text = replacement;
            }

            if (at < 0) {
                searchFrom = -1;
                break;
            }
            searchFrom = backward ? at - 1 : Math.max(end, at + 1);

            if (wholeWord && ((at > 0 && isWordChar(chars.charAt(at - 1))) ||
                              (end < length && isWordChar(chars.charAt(end))))) {
                continue;
            }
            foundBegin = chars.getTextOffset(at);
            foundEnd = chars.getTextOffset(end);
            replacementText = text;
            return new TextOffset[] { foundBegin, foundEnd };
        }
        return null;
    }

    private static boolean isWordChar(char c)
    {
        return Character.isLetterOrDigit(c);
    }

    /**
     * The index of the first (last, backwards) occurrence of searched starting at or after (at or
     * before) searchFrom, or -1.
     */
    private int indexOf(int from)
    {
        int last = chars.length() - searched.length();
        int step = backward ? -1 : 1;
        for (int i = backward ? Math.min(from, last) : from; i >= 0 && i <= last; i += step) {
            int j = 0;
            while (j < searched.length() && same(chars.charAt(i + j), searched.charAt(j))) {
                ++j;
            }
            if (j == searched.length()) {
                return i;
            }
        }
        return -1;
    }

    private boolean same(char a, char b)
    {
        return a == b || (ignoreCase && (Character.toUpperCase(a) == Character.toUpperCase(b) ||
                                         Character.toLowerCase(a) == Character.toLowerCase(b)));
    }

    private static String substitute(String text, Matcher m)
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '$' && i + 1 < text.length()) {
                char d = text.charAt(i + 1);
                if (d == '$') {
                    ++i;
                } else if (d >= '0' && d <= '9' && d - '0' <= m.groupCount()) {
                    ++i;
                    String group = m.group(d - '0');
                    b.append((group == null) ? "" : group);
                    continue;
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    /**
     * Skips what is left of the element holding the text found last and returns the next text
     * found, as {@link #search} does.
     */
    public TextOffset[] skipElement()
    {
        if (foundBegin == null) {
            return search();
        }
        Element element = foundBegin.text.getParentElement();
        if (backward) {
            TextNode first = (TextNode) Traversal.traverse(element, Traversal.textNodeFinder);
            searchEnd = new TextOffset(first, 0);
        } else {
            TextNode last = (TextNode) Traversal.traverseBackwards(element,
                                                                  Traversal.textNodeFinder);
            searchBegin = new TextOffset(last, last.getTextLength());
        }
        setRange(searchBegin, searchEnd);
        return search();
    }

    /**
     * Replaces the text found last and returns the replacement text, null if there is nothing to
     * replace.
     */
    public TextRange replace()
    {
        if (replacementText == null) {
            return null;
        }
        TextNode text = foundBegin.text;
        int offset = foundBegin.offset;
        final TextNode endText = foundEnd.text;
        Document doc = text.getDocument();

        doc.beginBatchEditing();
        if (endText == text) {
            text.replaceText(offset, foundEnd.offset - offset, replacementText);
        } else {
            text.replaceText(offset, text.getTextLength() - offset, replacementText);
            Traversal.TextNodeMatcher clear = new Traversal.TextNodeMatcher() {
                public Object processText(Text t)
                {
                    if (t != endText) {
                        t.deleteText(0, t.getTextLength());
                    }
                    return super.processText(t);
                }
            };
            clear.searchedNode = endText;
            Traversal.traverseAfter(text, clear);
            endText.deleteText(0, foundEnd.offset);
        }
        doc.endBatchEditing();
        ++replacementCount;

        TextRange range = new TextRange();
        range.text = text;
        range.offset = offset;
        range.count = replacementText.length();

        if (backward) {
            searchEnd = new TextOffset(text, offset);
        } else {
            searchBegin = new TextOffset(text, offset + range.count);
        }
        setRange(searchBegin, searchEnd);
        return range;
    }

    /**
     * Replaces the text found last and all the text found after it; returns the replacement
     * texts.
     */
    public TextRange[] replaceAll()
    {
        ArrayList list = new ArrayList();
        if (replacementText != null) {
            Document doc = foundBegin.text.getDocument();
            doc.beginBatchEditing();
            do {
                list.add(replace());
            } while (search() != null);
            doc.endBatchEditing();
        }
        return (TextRange[]) list.toArray(new TextRange[list.size()]);
    }

    public int getReplacementCount()
    {
        return replacementCount;
    }
}
