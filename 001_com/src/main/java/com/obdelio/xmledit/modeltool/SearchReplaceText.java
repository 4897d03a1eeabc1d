package com.obdelio.xmledit.modeltool;

import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.ElementModel;

import fr.bravitec.util.CharSequenceUtil;
import fr.bravitec.util.RE;
import fr.bravitec.util.REMatch;
import com.obdelio.xmledit.util.StringUtil;

import java.util.Vector;

/**
 * Search for a string (or a regular expression) inside an element and
 * optionally substitute the found text with another string.
 *
 * <p>For searching, the following algorithm is used:
 * <ol type="1">
 * <li>Build an internal <i>flat text buffer</i> containing character
 * data (text) extracted from <code>element</code>,
 * <code>searchBegin</code>, <code>searchEnd</code>. Set
 * <i>searchFrom</i> to 0 (or to the end of text buffer when
 * <code>BACKWARD</code> is specified).
 *
 * <li>If regexp is <code>null</code> search for <code>searched</code>
 * (a matching position <i>i</i> is such that
 * <i>flatTextBuffer</i>.<code>substring(i,
 * i+searched.length())</code> equals <code>searched</code>). If
 * backward search mode is in effect, the last matching position (up
 * to searchFrom) is of interest.
 *
 * <li>Otherwise, search for regexp in the internal flat text buffer
 * (starting at searchFrom). Variable references ($0, $1, etc) found
 * in the replacement string are substituted with the matched text.
 *
 * <li>If <i>wholeWord</i> the substring that has been found must
 * be delimited by whitespaces or begin/end of the text buffer.
 * Otherwise <code>searchFrom</code> is moved past the match and
 * steps 2 to 4 are repeated.
 * </ol>
 *
 * <p>At step 1, building the internal text buffer can be quite
 * expensive when <code>element</code> is large. So this buffer is
 * built again only when needed, that is in <code>replace</code>.
 */
public class SearchReplaceText {
    /**
     * Specifies that <code>markParagraphs</code> should be "no"
     * during text search.
     */
    public static final int MARK_NONE = 0x1;

    /**
     * Specifies that <code>markParagraphs</code> should be "yes"
     * during text search.
     */
    public static final int MARK_ALL = 0x2;

    /**
     * Specifies that <code>markParagraphs</code> should be "last".
     */
    public static final int MARK_LAST = 0x4;

    /**
     * Specifies that search should ignore case.
     */
    public static final int IGNORE_CASE = 0x8;

    /**
     * Specifies that the searched pattern must be delimited on both
     * sides by whitespaces or begin/end of text.
     */
    public static final int WHOLE_WORD = 0x10;

    /**
     * Specifies that search should proceed backward.
     */
    public static final int BACKWARD = 0x20;

    /**
     * Default value to substitute empty text models with.
     */
    public static final String DEFAULT_EMPTY_TEXT_CONTENT = "???";

    /**
     * Default text marker put between sibling elements.
     */
    public static final String DEFAULT_PARAGRAPH_MARK = "\n\n";

    private ElementModel searchedElement;
    private TextOffset searchBegin;
    private TextOffset searchEnd;

    private ElementStructureEditor structureEditor;

    private String searched;
    private RE searchedRE;
    private String replacement;

    private boolean ignoreCase;
    private boolean wholeWord;
    private boolean backward;
    private int markParagraphs;
    private String emptyTextContent;
    private String paragraphMark;

    /**
     * chars is the flat text of the range still to search. It is rebuilt after every replace.
     */
    private ElementCharSequence chars;
    /**
     * searchFrom is the next index to try in chars. A value of -1 means the search is exhausted,
     * and search() then returns null.
     */
    private int searchFrom;

    /**
     * Set by a successful search() and required by replace() and replaceAll(). It is null after a
     * failed search or when no replacement was given.
     */
    private String replacementText;
    private TextOffset foundBegin;
    private TextOffset foundEnd;
    private int replacementCount;

    public SearchReplaceText(ElementModel element,
	String searched, String replacement, int flags)
    {
	this(element, null, null, searched, null, replacement, flags,
	    DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
    }

    public SearchReplaceText(ElementModel element,
	String searched, String replacement, int flags,
	String emptyTextContent, String paragraphMark)
    {
	this(element, null, null, searched, null, replacement, flags,
	    emptyTextContent, paragraphMark);
    }

    public SearchReplaceText(TextOffset searchBegin, TextOffset searchEnd,
	String searched, String replacement, int flags)
    {
	this(null, searchBegin, searchEnd, searched, null, replacement, flags,
	    DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
    }

    public SearchReplaceText(TextOffset searchBegin, TextOffset searchEnd,
	String searched, String replacement, int flags,
	String emptyTextContent, String paragraphMark)
    {
	this(null, searchBegin, searchEnd, searched, null, replacement, flags,
	    emptyTextContent, paragraphMark);
    }

    public SearchReplaceText(ElementModel element,
	TextOffset searchBegin, TextOffset searchEnd,
	String searched, String replacement, int flags)
    {
	this(element, searchBegin, searchEnd, searched, null, replacement, flags,
	    DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
    }

    public SearchReplaceText(ElementModel element,
	TextOffset searchBegin, TextOffset searchEnd,
	String searched, String replacement, int flags,
	String emptyTextContent, String paragraphMark)
    {
	this(element, searchBegin, searchEnd, searched, null, replacement, flags,
	    emptyTextContent, paragraphMark);
    }

    public SearchReplaceText(ElementModel element,
	RE regexp, String replacement, int flags)
    {
	this(element, null, null, null, regexp, replacement, flags,
	    DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
    }

    public SearchReplaceText(ElementModel element,
	RE regexp, String replacement, int flags,
	String emptyTextContent, String paragraphMark)
    {
	this(element, null, null, null, regexp, replacement, flags,
	    emptyTextContent, paragraphMark);
    }

    public SearchReplaceText(TextOffset searchBegin, TextOffset searchEnd,
	RE regexp, String replacement, int flags)
    {
	this(null, searchBegin, searchEnd, null, regexp, replacement, flags, 
	    DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
    }

    public SearchReplaceText(TextOffset searchBegin, TextOffset searchEnd,
	RE regexp, String replacement, int flags,
	String emptyTextContent, String paragraphMark)
    {
	this(null, searchBegin, searchEnd, null, regexp, replacement, flags,
	    emptyTextContent, paragraphMark);
    }

    public SearchReplaceText(ElementModel element,
	TextOffset searchBegin, TextOffset searchEnd,
	RE regexp, String replacement, int flags)
    {
	this(element, searchBegin, searchEnd, null, regexp, replacement, flags, 
	    DEFAULT_EMPTY_TEXT_CONTENT, DEFAULT_PARAGRAPH_MARK);
    }

    public SearchReplaceText(ElementModel element,
	TextOffset searchBegin, TextOffset searchEnd,
	RE regexp, String replacement, int flags,
	String emptyTextContent, String paragraphMark)
    {
	this(element, searchBegin, searchEnd, null, regexp, replacement, flags,
	    emptyTextContent, paragraphMark);
    }

    private SearchReplaceText(ElementModel element,
	TextOffset searchBegin, TextOffset searchEnd, 
	String searched, RE regexp, String replacement, int flags,
	String emptyTextContent, String paragraphMark)
    {
	// Without an element, the search covers the root of the document holding searchBegin, or else
	// the one holding searchEnd.
	if (element == null) {
	    if (searchBegin == null) {
		if (searchEnd != null) {
		    element = searchEnd.text.getDocument().getRootElement();
		}
	    } else {
		element = searchBegin.text.getDocument().getRootElement();
	    }
	}

	if (element == null) {
	    throw new IllegalArgumentException("unspecified text range");
	}

	searchedElement = element;
	structureEditor = new DefaultElemStructEditor();
	structureEditor.setDocument( element.getDocument() );

	this.searchBegin = searchBegin;
	this.searchEnd = searchEnd;

	// A regexp takes precedence over searched. An empty searched is rejected because a forward
	// search would find it at the same index forever: searchFrom would never advance.
	if (regexp == null) {
	    if (searched == null || searched.length() == 0) {
		throw new IllegalArgumentException("nothing to search");
	    }

	    this.searched = searched;
	} else {
	    this.searchedRE = regexp;
	}

	this.replacement = replacement;

	ignoreCase = (flags & IGNORE_CASE) != 0;
	wholeWord = (flags & WHOLE_WORD) != 0;
	backward = (flags & BACKWARD) != 0;

	if (emptyTextContent == null || emptyTextContent.length() == 0) {
	    emptyTextContent = DEFAULT_EMPTY_TEXT_CONTENT;
	}

	this.emptyTextContent = emptyTextContent;

	// MARK_NONE wins over MARK_ALL. With neither bit set, mode 2 is used whether or not MARK_LAST
	// is set.
	if ((flags & MARK_NONE) != 0) {
	    markParagraphs = 0;
	} else if ((flags & MARK_ALL) != 0) {
	    markParagraphs = 1;
	} else { // assumed (flags & MARK_LAST) != 0
	    markParagraphs = 2;
	}

	if (paragraphMark == null || paragraphMark.length() == 0) {
	    paragraphMark = DEFAULT_PARAGRAPH_MARK;
	}

	this.paragraphMark = paragraphMark;

	chars = new ElementCharSequence(
	    element, searchBegin, searchEnd, emptyTextContent, markParagraphs,
	    paragraphMark);

	// For empty text a backward searchFrom is -1, so search() returns null at once.
	if (backward) {
	    searchFrom = chars.length() - 1;
	} else {
	    searchFrom = 0;
	}

	foundBegin = null;
	foundEnd = null;

	replacementText = null;
	replacementCount = 0;
    }

    public TextOffset[] search() {
	if (searchFrom < 0) {
	    return null;
	}

	String found = null;
	int foundAt = -1;

	for (;;) {
	    if (searchedRE != null) {
		REMatch[] match = null;

		if (backward) {
		    match = getMatchBackward(searchedRE, chars, searchFrom);
		} else {
		    match = searchedRE.getMatch(chars, searchFrom);
		}

		if (match == null) {
		    found = null;
		    foundAt = -1;
		    replacementText = null;
		} else {
		    found = match[0].getText();
		    foundAt = match[0].getStartIndex();

		    if (replacement == null) {
			replacementText = null;
		    } else {
			replacementText = substituteMatchVars(replacement, match);
		    }
		}
	    } else {
		if (backward) {
		    foundAt = CharSequenceUtil.lastIndexOf(
			chars, searched, searchFrom, ignoreCase);
		} else {
		    foundAt = CharSequenceUtil.indexOf(
			chars, searched, searchFrom, ignoreCase);
		}

		if (foundAt < 0) {
		    found = null;
		    replacementText = null;
		} else {
		    found = searched;
		    replacementText = replacement;
		}
	    }

	    if (found == null) {
		searchFrom = -1;
		break;
	    }

	    // This local shadows the field foundEnd; the field is set only after the loop.
	    int foundEnd = foundAt + found.length();

	    if (backward) {
		searchFrom = foundAt - 1;
	    } else {
		searchFrom = foundEnd;
	    }

	    // Example: in "a cat sat", "cat" at 2..5 is accepted because indexes 1 and 5 hold spaces.
	    // In "cats" it is rejected, and punctuation is not whitespace, so "cat," fails too.
	    if (wholeWord) {
		// The character preceding the start of found must be
		// whitespace. The char following the end of found must
		// be whitespace.

		if ((foundAt != 0 && !Character.isWhitespace(
		    chars.charAt(foundAt-1))) ||
		    (foundEnd != chars.length() &&
			!Character.isWhitespace(chars.charAt(foundEnd))))
		{
		    if (backward) {
			--searchFrom;
		    } else {
			++searchFrom;
		    }

		    continue;
		}
	    }

	    break;
	}

	if (found == null) {
	    foundBegin = null;
	    foundEnd = null;
	    return null;
	} else {
	    // Offsets are mapped back from the flat buffer to text models. The end offset is
	    // exclusive.
	    foundBegin = chars.getTextOffset(foundAt);
	    foundEnd = chars.getTextOffset(foundAt + found.length());

	    return new TextOffset[] {foundBegin, foundEnd};
	}
    }

    private static final REMatch[] getMatchBackward(
	RE regexp, fr.bravitec.util.CharSequence chars, int from)
    {
	// Candidate starts are tried from from downward. A match counts only if it starts exactly at
	// i, since getMatch may return one further right. Each try rescans forward, so the cost can
	// grow with the square of the length.
	for (int i=from; i>=0; --i) {
	    REMatch[] match = regexp.getMatch(
		chars, i);

	    if (match != null && match[0].getStartIndex() == i) {
		return match; // found one
	    }
	}

	return null;
    }

    private static final String substituteMatchVars(
	String text, REMatch[] match)
    {
	// "$$" is a literal dollar. It is parked as NUL while $0, $1, ... are replaced, then restored.
	// Example: "$$1 is $1" with group 1 "x" gives "$1 is x".
	if (text.indexOf('$') < 0) {
	    return text;
	}

	String subst = text;

	// Subst escaped $.
	subst = StringUtil.replaceAll(subst, "$$", "\0");

	// Subst $0, $1, etc with their value.

	for (int i=0; i<match.length; ++i) {
	    subst = StringUtil.replaceAll(
		subst, "$"+i, match[i].getText());
	}

	return subst.replace('\0', '$');
    }

    public TextRange replace() {
	// Requires a prior search() that found a match and had a replacement; otherwise nothing
	// changes.
	if (replacementText == null) {
	    return null;
	}

	DocumentModel doc = structureEditor.getDocument();
	// The delete and insert form one batch edit, so listeners see a single change.
	doc.beginBatchEditing();

	structureEditor.delete(
	    foundBegin.text, foundBegin.offset,
	    foundEnd.text, foundEnd.offset);

	foundBegin.text.insertText(foundBegin.offset, replacementText);

	doc.endBatchEditing();
	++replacementCount;

	TextRange replacedRange = new TextRange(
	    foundBegin.text, foundBegin.offset, replacementText.length());

	TextOffset begin;
	TextOffset end;

	// The buffer is rebuilt over the part not yet searched, so replacement text is never searched
	// again. Forward, that part runs from just after the replacement to searchEnd; backward, from
	// searchBegin to its start. Example: replacing "a" with "aa" forward cannot loop.
	if (backward) {
	    begin = searchBegin;
	    end = foundBegin;
	} else {
	    // This shifts the same TextOffset object that search() returned to the caller.
	    foundBegin.offset += replacedRange.count;
	    begin = foundBegin;
	    end = searchEnd;
	}

	foundBegin = null;
	foundEnd = null;
	replacementText = null;

	chars = new ElementCharSequence(
	    searchedElement, begin, end, emptyTextContent, markParagraphs,
	    paragraphMark);

	if (backward) {
	    searchFrom = chars.length() - 1;
	} else {
	    searchFrom = 0;
	}

	return replacedRange;	
    }

    public TextRange[] replaceAll() {
	if (replacementText == null) {
	    return null;
	}

	Vector replacedRangeList = new Vector();
	TextRange replacedRange;

	DocumentModel doc = structureEditor.getDocument();
	doc.beginBatchEditing();

	// Replaces the current match first, then keeps searching the rebuilt buffer until no match is
	// left. The outer batch encloses the batches opened by replace().
	do {
	    replacedRange = replace();
	    replacedRangeList.addElement(replacedRange);
	} while (search() != null);

	doc.endBatchEditing();

	TextRange[] replacedRanges =
	    new TextRange[replacedRangeList.size()];

	replacedRangeList.copyInto(replacedRanges);
	return replacedRanges;
    }

    public int getReplacementCount() {
	return replacementCount;
    }
}
