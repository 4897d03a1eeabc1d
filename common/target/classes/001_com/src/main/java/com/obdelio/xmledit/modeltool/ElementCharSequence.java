package com.obdelio.xmledit.modeltool;

import com.obdelio.xmledit.model.DocumentTypeModel;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.model.TextModel;

import java.util.Vector;

/**
 * A {@link fr.bravitec.util.CharSequence CharSequence} which wraps the
 * text contained by an element or found between two text offsets.
 * Only text nodes contribute characters. An empty text is represented
 * by a replacement string and paragraphs may be followed by a
 * paragraph mark.
 */
public class ElementCharSequence
    implements fr.bravitec.util.CharSequence
{
    /**
     * Maps one text node, or part of one, into the sequence. A count of 0 marks an empty text,
     * which is shown as emptyTextContent.
     */
    private static final class Entry extends TextRange
    {
        /**
         * Position in the sequence where this entry's characters start. Entries are stored in
         * ascending index order, which findEntry's binary search relies on.
         */
        public int index;
	
        public Entry() {
        }
	
        public Entry(int i, TextModel t, int offset, int count) {
            super(t, offset, count);
            this.index = i;
        }
    }
    
    /**
     * Paragraphs are not marked.
     *
     * @see #ElementCharSequence(ElementModel,String,int,String)
     */
    public static final int MARK_NONE = 0;

    /**
     * Every text is followed by a paragraph mark.
     *
     * @see #ElementCharSequence(ElementModel,String,int,String)
     */
    public static final int MARK_ALL = 1;

    /**
     * Only the texts which end a paragraph are followed by a
     * paragraph mark.
     *
     * @see #ElementCharSequence(ElementModel,String,int,String)
     */
    public static final int MARK_LAST = 2;
    
    /**
     * The default string which stands for an empty
     * text. Currently "???".
     *
     * @see #ElementCharSequence(ElementModel,String,int,String)
     */
    public static final String DEFAULT_EMPTY_TEXT_CONTENT = "???";

    /**
     * The default string which is appended to each paragraph.
     */
    public static final String DEFAULT_PARAGRAPH_MARK = "\n\n";

    private String emptyTextContent;
    private int emptyTextContentLength;
    private int markParagraphs;

    private String paragraphMark;
    
    private Entry entries[];
    /**
     * Text characters, plus emptyTextContentLength for each empty text, plus every paragraph mark
     * counted by markAsParagraph.
     */
    private int length;
    
    /**
     * Last entry found by findEntry, valid for indexes in [cachedEntryFirst, cachedEntryEnd). The
     * range includes the entry's trailing paragraph mark.
     */
    private Entry cachedEntry;
    private int cachedEntryFirst;
    private int cachedEntryEnd;

    /**
     * Creates a <code>CharSequence</code> that
     * wraps all the text directly or indirectly contained by the specified
     * element. The result is equivalent to the expression
     *
     * <blockquote>
     * ElementCharSequence(element, null, null, emptyTextContent,
     * markParagraphs, paragraphMark)
     * </blockquote>
     *
     * @param	element
     * The element whose text is wrapped.
     *
     * @param	emptyTextContent
     * The string which stands for an empty text. It's incorporated
     * into the result returned by {@link #toString}. If null or empty,
     * defaults to {@link #DEFAULT_EMPTY_TEXT_CONTENT}.
     *
     * @param	markParagraphs
     * How paragraphs are marked. One of {@link #MARK_NONE},
     * {@link #MARK_ALL} or {@link #MARK_LAST}.
     *
     * @param	paragraphMark
     * The string which marks the end of a paragraph. It's incorporated
     * into the result returned by {@link #toString}. If null or empty,
     * defaults to {@link #DEFAULT_PARAGRAPH_MARK}.
     */
    public ElementCharSequence(ElementModel element, String emptyTextContent,
                               int markParagraphs, String paragraphMark)
    {
        this(element, null, null, emptyTextContent, markParagraphs,
             paragraphMark);
    }
    
    /**
     * Convenient constructor. Creates a <code>CharSequence</code>
     * that wraps all the text directly or indirectly contained by an
     * element. The result is equivalent to the expression
     *
     * <blockquote>
     * ElementCharSequence(element, DEFAULT_EMPTY_TEXT_CONTENT, MARK_LAST,
     * DEFAULT_PARAGRAPH_MARK)
     * </blockquote>
     *
     * @param	element
     * See the full constructor's description for details.
     */
    public ElementCharSequence(ElementModel element)
    {
        this(element, null, null, DEFAULT_EMPTY_TEXT_CONTENT, MARK_LAST,
             DEFAULT_PARAGRAPH_MARK);
    }

    /**
     * Creates a <code>CharSequence</code> that wraps a range of text.
     * The result is equivalent to the expression
     *
     * <blockquote>
     * ElementCharSequence(null, begin, end, emptyTextContent, markParagraphs,
     * paragraphMark)
     * </blockquote>
     *
     * @param	emptyTextContent, markParagraphs, paragraphMark
     * See the full constructor's description for details.
     */
    public ElementCharSequence(TextOffset begin, TextOffset end,
                               String emptyTextContent, int markParagraphs, 
                               String paragraphMark)
    {
        this(null, begin, end, emptyTextContent, markParagraphs,
             paragraphMark);
    }

    /**
     * Convenient constructor. Creates a <code>CharSequence</code>
     * that wraps a range of text. The result is equivalent to the
     * expression
     *
     * <blockquote>
     * ElementCharSequence(begin, end, DEFAULT_EMPTY_TEXT_CONTENT, MARK_LAST,
     * DEFAULT_PARAGRAPH_MARK)
     * </blockquote>
     */
    public ElementCharSequence(TextOffset begin, TextOffset end)
    {
        this(begin, end, DEFAULT_EMPTY_TEXT_CONTENT, MARK_LAST, 
             DEFAULT_PARAGRAPH_MARK);
    }
    
    /**
     * Full constructor.
     *
     * @param	element
     * The element whose text is wrapped when <code>begin</code> or
     * <code>end</code> is null. If null, the root element of the
     * document containing <code>begin</code> or <code>end</code> is used.
     *
     * @param	begin
     * Start of the range. If null, the beginning of the first text
     * contained by the element.
     *
     * @param	end
     * End of the range. If null, the end of the last text
     * contained by the element.
     *
     * @param	emptyTextContent, markParagraphs, paragraphMark
     * See {@link #ElementCharSequence(ElementModel,String,int,String)}
     * for details.
     *
     * @exception	IllegalArgumentException
     * If <code>element</code>, <code>begin</code> and <code>end</code>
     * are all null.
     */
    public ElementCharSequence(ElementModel element,
                               TextOffset begin, TextOffset end, 
                               String emptyTextContent, int markParagraphs, 
                               String paragraphMark)
    {
        if (emptyTextContent == null || emptyTextContent.length() == 0) {
            emptyTextContent = DEFAULT_EMPTY_TEXT_CONTENT;
        }
        this.emptyTextContent = emptyTextContent;
        this.emptyTextContentLength = emptyTextContent.length();
        
        this.markParagraphs = markParagraphs;
        
        if (paragraphMark == null || paragraphMark.length() == 0) {
            paragraphMark = DEFAULT_PARAGRAPH_MARK;
        }
        this.paragraphMark = paragraphMark;
        
	final int paragraphMarkLength = paragraphMark.length();

        // With no element, the root element of the document holding begin (or else end) supplies
        // the text.
        if (element == null) {
            if (begin == null) {
                if (end != null) {
                    element = end.text.getDocument().getRootElement();
                }
            } else {
                element = begin.text.getDocument().getRootElement();
            }
        }
        if (element == null) {
            throw new IllegalArgumentException("unspecified text range");
        }

	final DocumentTypeModel docType = 
            ElementUtil.getDocumentType(element);
        
        if (begin == null) {
            // beginning = first TextModel contained by element, if any.
            TextModel firstText = (TextModel)
                Traversal.traverse(element, Traversal.textFinder);
            if (firstText != null) {
                begin = new TextOffset(firstText, 0);
            }
        }
        // The element contains no text node, so the sequence is empty.
        if (begin == null) {
            entries = new Entry[0];
            length = 0;
            return;
        }

        if (end == null) {
            end = new TextOffset();
            // end of text = last TextModel contained by element (never null).
            end.text = (TextModel)
                Traversal.traverseBackward(element, Traversal.textFinder);
            end.offset = end.text.getTextLength();
        }

        // Within a single text node no empty text content or paragraph mark is added. An empty
        // text node, or end.offset <= begin.offset, gives an empty sequence.
        if (begin.text == end.text) {
            length = end.offset - begin.offset;
            if (length > 0) {
                Entry entry = new Entry(0, begin.text, begin.offset, length);
                entries = new Entry[1];
                entries[0] = entry;
            } else {
                entries = new Entry[0];
                length = 0;
            }
            return;
        }
        
        // Vector to accumulate the entries' array.
        final Vector entryList = new Vector();
        
        final int charCount0 = begin.text.getTextLength();
        // An empty text node counts as emptyTextContent, and begin.offset is ignored.
        if (charCount0 == 0) {
            entryList.addElement(new Entry(0, begin.text, 0, 0));
            length = emptyTextContentLength;
            
            markAsParagraph(begin.text, docType, paragraphMarkLength);
        } else {
            int charCount = charCount0 - begin.offset;
            // If begin sits at the end of its text, this text adds nothing and no paragraph mark
            // follows it.
            if (charCount > 0) {
                entryList.addElement(new Entry(0, begin.text, 
                                               begin.offset, charCount));
                length = charCount;
            
                markAsParagraph(begin.text, docType, paragraphMarkLength);
            } else {
                length = 0;
            }
        }

        // Final copy so the anonymous handler can compare against it.
        final TextModel stop = end.text;
        // TextModels successors of begin.text.
        TextModel lastText = (TextModel)
            Traversal.traverseAfter(begin.text, new Traversal.HandlerBase() {

                    public Object processText(TextModel text) {
                        if (text == stop) {
                            // Returning end.text ends the traversal. That is why lastText is then
                            // end.text.
                            return stop; // bye
                        }
                        final int charCount = text.getTextLength();
                        // The entry index is taken before length grows, so it points just past the
                        // previous text and its mark. Example: "ab" plus "\n\n" puts the next
                        // entry at 4.
                        entryList.addElement(
                            new Entry(ElementCharSequence.this.length, 
                                      text, 0, charCount));
		
                        if (charCount == 0) {
                            ElementCharSequence.this.length += 
                                emptyTextContentLength;
                        } else {
                            ElementCharSequence.this.length += charCount;
                        }
                        
                        // Called after length grows, so the mark's characters sit after this
                        // text's characters.
                        markAsParagraph(text, docType, paragraphMarkLength);
                        return null;
                    }
                });
        // if lastText == null, then end.text was not found after begin.text.
        // otherwise, lastText == end.text.
        if (lastText == null) {
            // end does not follow begin in document order.
            entries = new Entry[0];
            length = 0;
            return;
        }

        // The last text never gets a paragraph mark, and end.offset past the text length is
        // clamped. An empty end text counts as emptyTextContent whatever end.offset is.
        int charCount = end.text.getTextLength();
        if (charCount == 0) {
            entryList.addElement(new Entry(length, end.text, 0, 0));
            length += emptyTextContentLength;
        } else {
            charCount = Math.min(end.offset, charCount);
            if (charCount > 0) {
                entryList.addElement(new Entry(length, end.text, 0, charCount));
                length += charCount;
            }
        }

	entries = new Entry[entryList.size()];
	entryList.copyInto(entries);
    }

    /**
     * Adds the paragraph mark's length to length, following the markParagraphs mode. Only the gap
     * between entry indexes records the mark; toString and charAt find it there.
     */
    private void markAsParagraph(TextModel text, DocumentTypeModel docType,
                                 int paragraphMarkLength)
    {
        switch (markParagraphs) {
        case MARK_NONE:
            // Do nothing.
            break;

        case MARK_ALL:
            // Easy.
            length += paragraphMarkLength;
            break;

        case MARK_LAST:
            // A text ends a paragraph if it is followed by an element
            // which is not a text container. If the text is the last
            // child of its container, we climb the text container
            // ancestors: the paragraph ends if one of them is followed
            // by an element which is not a text container, or if all
            // of them are last children.
            boolean append = false;

            ElementModel textContainer = text.getParentElement();
            if (text == textContainer.getLastSubelement()) {
                ElementModel parent = textContainer.getParentElement();
                append = true;

                // If climbing reaches the root or a non-container parent, append stays true and
                // the paragraph ends.
                while (parent != null && isTextContainer(parent, docType)) {
                    if (textContainer != parent.getLastSubelement()) {
                        // textContainer is not its parent's last child, so next is not null.
                        SubelementModel next = textContainer.getNextSubelement();
                        // Subelement type 1 is an element.
                        append = (next.getSubelementType() == 1 
                                  && !isTextContainer(((ElementModel) next), 
                                                      docType));
                        break;
                    }

                    textContainer = parent;
                    parent = textContainer.getParentElement();
                }
            } else {
                // text is not the last child here, so next is not null.
                SubelementModel next = text.getNextSubelement();
                append = (next.getSubelementType() == 1 
                          && !isTextContainer(((ElementModel) next),
                                              docType));
            }

            if (append) {
                length += paragraphMarkLength;
            }
            break;
        }
    }

    private static final boolean isTextContainer(ElementModel element,
                                                 DocumentTypeModel docType)
    {
        // Without a document type, the check falls back to looking for a direct text child.
        if (docType != null) {
            return ElementUtil.isTextContainer(element, docType);
        }

	// Without a document type, an element containing a text
	// (subelement type 0) is a text container.
	for (SubelementModel sub = element.getFirstSubelement();
             sub != null;
	     sub = sub.getNextSubelement()) {
	    if (sub.getSubelementType() == 0) {
                return true;
            }
	}
        return false;
    }

    public int length() {
        return length;
    }
    
    public char charAt(int index) {
        Entry entry = findEntry(index);
        if (entry == null) {
            throw new IndexOutOfBoundsException(Integer.toString(index));
        }
        
	final int offset = entry.offset;
        final int count = entry.count;
	
	// Converts the sequence index to a text offset. Example: entry index 10, offset 3, count 5.
	// Index 12 gives offset 5. Index 15 gives offset 8, the end, so it falls in the mark.
	index = (offset + (index - entry.index));
        final int end = offset + count;
        if (index < end) {
	    return entry.text.getTextChar(index);
        }
        
        // For an empty text the offset is 0, so the index runs first through emptyTextContent and
        // then through the paragraph mark.
        if (count == 0) {
            index -= offset;
            if (index < emptyTextContentLength) {
                return emptyTextContent.charAt(index);
            } else {
                return paragraphMark.charAt(index-emptyTextContentLength);
            }
        } else {
            return paragraphMark.charAt(index - end);
        }
    }
    
    public fr.bravitec.util.CharSequence subSequence(int start, int end) {
	TextOffset beginOffset = getTextOffset(start);
	TextOffset endOffset = getTextOffset(end);
	
	// The boundaries are snapped by getTextOffset, so the result can differ from the same range of
	// toString().
	return new ElementCharSequence(beginOffset, endOffset, 
                                       emptyTextContent, 
                                       markParagraphs, paragraphMark);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
	final int lastEntry = entries.length - 1;
	
        for (int i=0; i<entries.length; ++i) {
            int endIndex;
	    Entry entry = entries[i];
            if (entry.count == 0) {
                buffer.append(emptyTextContent);
                endIndex = entry.index + emptyTextContentLength;
            } else {
		char[] chars = entry.text.getTextChars();
		buffer.append(chars, entry.offset, entry.count);
                endIndex = entry.index + entry.count;
            }
	    
	    // A gap between this entry's end and the next index means a paragraph mark was counted
	    // here.
	    final int nextIndex = (i < lastEntry) ? 
		entries[i+1].index : length;
	    if (endIndex < nextIndex) {
		buffer.append(paragraphMark);
	    }
        }
        return buffer.toString();
    }

    /**
     * Returns the location in the element's text corresponding to
     * an index in this {@link fr.bravitec.util.CharSequence
     * CharSequence}. If the index falls in a paragraph mark or in
     * the string standing for an empty text, the location points
     * <i>at the end</i> of the corresponding text.
     *
     * @exception	IndexOutOfBoundsException
     * If the index is out of range.
     */
    public TextOffset getTextOffset(int index) {
        Entry entry;
        // findEntry never finds index == length, so this maps to the end of the last entry. An
        // empty sequence throws.
        if (index == length) {
            if (entries.length > 0) {
                entry = entries[entries.length - 1];
            } else {
                entry = null;
            }
        } else {
            entry = findEntry(index);
        }
        if (entry == null) {
            throw new IndexOutOfBoundsException(Integer.toString(index));
        }
        
	final int offset = entry.offset;
        final int count = entry.count;
	
	index = (offset + (index - entry.index));
        final int end = offset + count;
        // Indexes inside a mark or emptyTextContent clamp to the text end. For an empty text that
        // end is offset 0.
        if (index > end) {
	    index = end;
        }
        return new TextOffset(entry.text, index);
    }

    private Entry findEntry(int index) {
	if (cachedEntry != null) {
	    // Sequential charAt calls mostly land in the same entry, which avoids a search.
	    if (index >= cachedEntryFirst && index < cachedEntryEnd) {
		return cachedEntry;
	    } else {
		cachedEntry = null;
		// Cleared first, so a failed search leaves no cache behind.
		cachedEntryEnd = -1;
		cachedEntryFirst = -1;
	    }
	}
	
	// Binary search of the entry containing index.
	int begin = 0;
	int end = entries.length - 1;
        
        while (begin <= end) {
	    int middle = begin + ((end - begin) / 2);
	    Entry middleEntry = entries[middle];
	    
	    int middleEntryFirst = middleEntry.index;
	    // An entry's range runs up to the next entry's index, so it covers its trailing mark. The
	    // last entry's range runs up to length.
	    int middleEntryEnd = (middle < entries.length - 1) ?
		entries[middle + 1].index : length;
	    
	    if (index >= middleEntryFirst && index < middleEntryEnd) {
		cachedEntry = middleEntry;
		cachedEntryFirst = middleEntryFirst;
		cachedEntryEnd = middleEntryEnd;
		
		return middleEntry;
	    } else if (index < middleEntryFirst) {
		end = middle - 1;
	    } else {
		begin = middle + 1;
	    }
        }

        return null;
    }
}
