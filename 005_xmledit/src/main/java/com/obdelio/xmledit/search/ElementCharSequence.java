/*
 * Presents the characters of consecutive text, comment and processing-instruction nodes between a
 * start and an end offset under a root element as one CharSequence. The constructor walks the
 * nodes once and records an Entry per node holding the sequence index where that node begins. An
 * empty node contributes the filler emptyTextContent, and markParagraphs decides whether a
 * paragraphMark is counted after a node. Filler and marks are never stored: charAt, toString and
 * getTextOffset infer them from the gap up to the next entry's index, which findEntry locates by
 * binary search with a one-entry cache.
 */
package com.obdelio.xmledit.search;

import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.UnconstrainedDocumentType;
import com.obdelio.xmledit.edit.TextOffset;

import java.util.ArrayList;
import java.util.IdentityHashMap;

public class ElementCharSequence implements CharSequence
{
	/**
	 * Values for markParagraphs: MARK_NONE counts no marks, MARK_ALL counts one after every node
	 * except the last of the range, and MARK_LAST decides per node in markAsParagraph.
	 */
	public final static int MARK_NONE = 0;
	public final static int MARK_ALL = 1;
	public final static int MARK_LAST = 2;

	public final static String DEFAULT_EMPTY_TEXT_CONTENT = " ";
	public final static String DEFAULT_PARAGRAPH_MARK = "\n\n";
	
	/**
	 * Covers all text under element, with a space for each empty node and a two-newline mark
	 * chosen by the MARK_LAST rules.
	 */
	public ElementCharSequence(Element element)
	{
		this(element, null, null, 
			 DEFAULT_EMPTY_TEXT_CONTENT, MARK_LAST, 
			 DEFAULT_PARAGRAPH_MARK);
	}

	public ElementCharSequence(
		Element element, String emptyTextContent, 
		int markParagraphs, String paragraphMark)
	{
		this(element, null, null, 
			 emptyTextContent, markParagraphs, 
			 paragraphMark);
	}

	public ElementCharSequence(TextOffset start, TextOffset end)
	{
		this(null, start, end,
			 DEFAULT_EMPTY_TEXT_CONTENT, MARK_LAST, 
			 DEFAULT_PARAGRAPH_MARK);
	}

	public ElementCharSequence(
		TextOffset start, TextOffset end,
		String emptyTextContent, int markParagraphs, 
		String paragraphMark)
	{
		this(null, start, end, 
			 emptyTextContent, markParagraphs, 
			 paragraphMark);
	}

	public ElementCharSequence(
		Element root, TextOffset start, TextOffset end,
		String emptyTextContent, int markParagraphs, 
		String paragraphMark)
	{
		// Null or empty filler falls back to the default because an empty node must still occupy
		// at least one index; otherwise its entry would share an index with the next one and
		// findEntry could never return it.
		if (emptyTextContent == null || 
			emptyTextContent.length() == 0) {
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

		// Without a root, the root element of the document of start, or else of end, is used.
		if (root == null) {
			if (start == null) {
				if (end != null) {
					root = end.text.getDocument().getRootElement();
				}
			} else {
				root = start.text.getDocument().getRootElement();
			}
		}
		if (root == null) {
			throw new IllegalArgumentException("unspecified text range");
		}

		final IdentityHashMap mixElements = new IdentityHashMap();
		// An unconstrained document type is treated as no type, so isMix answers false for every
		// element and MARK_LAST then marks each text node.
		DocumentType docTypeProperty = (DocumentType)
			root.getDocument().getProperty("DOCUMENT_TYPE");
		if (docTypeProperty != null && 
			docTypeProperty instanceof UnconstrainedDocumentType) {
			docTypeProperty = null;
		}
		final DocumentType docType = docTypeProperty;

		// A missing start becomes offset 0 of the first text node found under root, and a missing
		// end (below) becomes the end of the last one.
		if (start == null) {
			TextNode text = (TextNode)
				Traversal.traverse(root, Traversal.textNodeFinder);
			if (text != null) {
				start = new TextOffset(text, 0);
			}
		}

		if (start == null) {
			// No text at all between root's start tag and end tag.
			entries = new Entry[0];
			length = 0;
			return;
		}

		if (end == null) {
			end = new TextOffset();
			end.text = (TextNode)
				Traversal.traverseBackwards(root, Traversal.textNodeFinder);

			end.offset = end.text.getTextLength();
		}

		// When both offsets are in one node, the sequence is just that slice with no filler or
		// mark, so an empty node or an end before the start gives length 0; offsets 2 and 5 give
		// length 3.
		if (start.text == end.text) {
			// Only one entry.
			length = end.offset - start.offset;
			if (length > 0) {
				Entry entry = new Entry(0, start.text, start.offset, length);

				entries = new Entry[1];
				entries[0] = entry;
			} else {
				entries = new Entry[0];
				length = 0;
			}
			return;
		}
	
		// More than one entry.
		final ArrayList entryList = new ArrayList();
		int count;
		int textLength;

		// Entries: first entry.
		textLength = start.text.getTextLength();
		// An empty start node still gets an entry, with count 0, spanning the filler. A start
		// offset at or past the node's end adds no entry and no mark, so the first entry then
		// comes from the next node.
		if (textLength == 0) {
			count = 0;

			entryList.add(new Entry(0, start.text, 0, count));

			length = emptyTextContentLength;

			markAsParagraph(start.text, mixElements, docType, paragraphMarkLength);
		} else {
			count = textLength - start.offset;
			if (count > 0) {
				entryList.add(new Entry(0, start.text, start.offset, count));

				length = count;

				markAsParagraph(start.text, mixElements, docType, paragraphMarkLength);
			} else {
				length = 0;
			}
		}

		// Entries: in between. 
		final TextNode stop = end.text;

		// processTextNode returns the end node when it reaches it, which becomes the traversal
		// result. Every other node is appended whole at the current length and then has its mark
		// counted, and text, comment and PI nodes are handled alike.
		class Handler extends Traversal.HandlerBase
		{
			public Object processText(Text text)
			{
				return processTextNode((TextNode)text);
			}

			public Object processPI(ProcessingInstruction pi)
			{
				return processTextNode((TextNode)pi);
			}

			public Object processComment(Comment comment)
			{
				return processTextNode((TextNode)comment);
			}

			private Object processTextNode(TextNode text)
			{
				if (text == stop) {
					return stop;
				}

				final int count = text.getTextLength();

				entryList.add(new Entry(length, text, 0, count));
			
				if (count == 0) {
					length += emptyTextContentLength;
				} else {
					length += count;
				} 

				markAsParagraph(text, mixElements, docType, paragraphMarkLength);

				return null;
			}
		};
		Handler handler = new Handler();

		// The walk begins after the start node, which was already handled above.
		TextNode node = (TextNode) Traversal.traverseAfter(start.text, handler);
		if (node == null) {
			// stop was not found after start.
			entries = new Entry[0];
			length = 0;
			return;
		}

		// Entries: last entry.
		textLength = end.text.getTextLength();
		// The end node never gets a mark, so the sequence stops right at end.offset. Its count is
		// clamped to the node length, and an end offset of 0 in a non-empty node adds no entry,
		// leaving the previous entry's mark as the tail.
		if (textLength == 0) {
			count = 0;

			entryList.add(new Entry(length, end.text, 0, count));

			length += emptyTextContentLength;
		} else {
			count = Math.min(end.offset, textLength);
			if (count > 0) {
				entryList.add(new Entry(length, end.text, 0, count));

				length += count;
			}
		}

		this.entries = (Entry[]) entryList.toArray(NO_ENTRIES);
	}

	private void markAsParagraph(
		TextNode text, IdentityHashMap mixCache, 
		DocumentType docType, int paragraphMarkLength)
	{
		// Only adds to length; where the mark sits is inferred later from the gap before the next
		// entry's index.
		switch (markParagraphs) {
		case MARK_NONE:
			break;
	
		case MARK_ALL:
			length += paragraphMarkLength;
			break;

		// A comment or PI always gets a mark, and so does a text node whose parent has no mixed
		// content. Inside mixed content a text node is marked only when it ends a block: it is its
		// parent's last child with no further content in mixed ancestors, or the node after it is
		// a comment, a PI or a non-mixed element. A following text node means no mark.
		case MARK_LAST:
		{
			if (text instanceof Text) {
				Element parent = text.getParentElement();
				if (!isMix(parent, mixCache, docType)) {
					length += paragraphMarkLength;
				} else {
					boolean lastChild;

					if (text == parent.getLastChild()) {
						// Tricky wrt mixed-content.

						lastChild = true;

						// Climbs while the enclosing element is mixed. At the first ancestor where
						// the current element is not the last child, its next sibling decides as
						// in the else branch, and reaching the top or a non-mixed ancestor leaves
						// lastChild true.
						Element grandParent = parent.getParentElement();
						while (grandParent != null && 
							   isMix(grandParent, mixCache, docType)) {
							if (parent != grandParent.getLastChild()) {
								Node sibling = parent.getNextSibling();
								switch (sibling.getNodeType()) {
								case Node.COMMENT:
								case Node.PROCESSING_INSTRUCTION:
									lastChild = true;
									break;
								case Node.ELEMENT:
									lastChild = !isMix((Element)sibling, mixCache, docType);
									break;
								default:
									lastChild = false;
									break;
								}
								break;
							}
							parent = grandParent;
							grandParent = parent.getParentElement();
						}
					} else {
						Node sibling = text.getNextSibling();
						switch (sibling.getNodeType()) {
						case Node.COMMENT:
						case Node.PROCESSING_INSTRUCTION:
							lastChild = true;
							break;
						case Node.ELEMENT:
							lastChild = !isMix((Element)sibling, mixCache, docType);
							break;
						default:
							lastChild = false;
							break;
						}
					}

					if (lastChild) {
						length += paragraphMarkLength;
					}
				}
			} else {
				length += paragraphMarkLength;
			}
			break;
		}
		}
	}

	private final static boolean isMix(
		Element element, IdentityHashMap cache, DocumentType docType)
	{
		// Without a document type no element counts as mixed. Results are cached by element
		// identity in a map created per constructor call, so each element's type is looked up once
		// per construction.
		if (docType == null) {
			return false;
		}

		Boolean mix = (Boolean) cache.get(element);
		if (mix == null) {
			mix = Boolean.FALSE;

			ElementType eltype = docType.getElementType(element);
			if (eltype != null) {
				// Mixed content types.
				switch (eltype.getElementContentType()) {
				case 3:
				case 4:
				case 5:
					mix = Boolean.TRUE;
					break;
				}
			}

			cache.put(element, mix);
		}

		return mix.booleanValue();
	}

	// -----------------------------------------------------------------
	// CharSequence.
	// -----------------------------------------------------------------

	public int length()
	{
		return length;
	}

	public char charAt(int index)
	{
		// Example with filler " ", mark of two newlines and MARK_ALL: nodes "abc" from offset 1,
		// an empty node, and "xy" up to offset 1 give entries at 0, 4 and 7 and length 8.
		// charAt(2) hits the first entry with pos 3 equal to its end, so mark char 0 is returned;
		// charAt(5) hits the empty entry with pos 1 past the one-char filler, so mark char 0
		// again.
		Entry entry = findEntry(index);
		if (entry == null) {
			throw new IndexOutOfBoundsException(Integer.toString(index));
		}

		int pos = entry.offset;
		int count = entry.count;

		pos += index-entry.index;

		int end = entry.offset+count;

		if (pos < end) {
			return entry.text.getTextChar(pos);
		} else if (count == 0) {
			// emptyTextContent or paragraphMark.
			pos -= entry.offset;
			if (pos < emptyTextContentLength) {
				return emptyTextContent.charAt(pos);
			} else {
				return paragraphMark.charAt(pos-emptyTextContentLength);
			}
		} else {
			return paragraphMark.charAt(pos-end);
		}
	}

	/**
	 * Indexes become node offsets and a fresh sequence is built, so indexes restart at 0 and marks
	 * are recomputed. If that sequence does not hold the same characters, a String is returned.
	 */
	public CharSequence subSequence(int start, int end)
	{
		// append reads through charAt, so a start or end outside 0..length, or a start after the
		// end, throws IndexOutOfBoundsException before any offsets are computed.
		String chars = new StringBuilder().append(this, start, end).toString();
		TextOffset startOffset = getTextOffset(start);
		TextOffset endOffset = getTextOffset(end);
		// The rebuilt sequence counts no mark after its last node, so a range ending inside a mark
		// yields different characters and the plain String is returned instead.
		ElementCharSequence sub = new ElementCharSequence(startOffset, endOffset,
									   emptyTextContent, markParagraphs,
									   paragraphMark);
		return chars.equals(sub.toString()) ? (CharSequence) sub : chars;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		// Each entry appends its node slice or the filler, then the mark whenever a gap remains
		// before the next entry's index or, for the last entry, before length.
		int last = entries.length-1;

		for (int i = 0; i <= last; ++i) {
			Entry entry = entries[i];
			int end;

			int count = entry.count;
			if (count == 0) {
				buf.append(emptyTextContent);
				end = entry.index+emptyTextContentLength;
			} else {
				buf.append(entry.text.getTextChars(), entry.offset, count);
				end = entry.index+count;
			}

			int nextIndex = (i < last) ? entries[i+1].index : length;
			if (end < nextIndex) {
				buf.append(paragraphMark);
			}
		}

		return buf.toString();
	}

	// -----------------------------------------------------------------
	// Offset.
    // -----------------------------------------------------------------

	public TextOffset getTextOffset(int index)
	{
		TextOffset offset = new TextOffset();
		getTextOffset(index, offset);
		return offset;
	}

	public void getTextOffset(int index, TextOffset offset)
	{
		Entry entry;

		// Unlike charAt, index == length is allowed and maps to the last entry so the end of the
		// range can be converted. Indexes inside filler or a mark clamp to the end of the entry's
		// slice: in the charAt example, index 3 gives "abc" at offset 3 and index 5 gives the
		// empty node at offset 0.
		if (index == length) {
			if (entries.length > 0) {
				entry = entries[entries.length-1];
			} else {
				entry = null;
			}
		} else {
			entry = findEntry(index);
		}
		if (entry == null) {
			throw new IndexOutOfBoundsException(Integer.toString(index));
		}

		int pos = entry.offset;
		int count = entry.count;

		pos += index-entry.index;

		int end = entry.offset+count;

		if (pos <= end) {
			offset.text = entry.text;
			offset.offset = pos;
		} else {
			offset.text = entry.text;
			offset.offset = end;
		}
	}

	// -----------------------------------------------------------------
	// ElementCharSequence implementation.
	// -----------------------------------------------------------------

	private Entry findEntry(int index)
	{
		// One-entry cache for sequential access such as a regex scan: a hit returns without
		// searching, and a miss clears the cache before searching.
		if (cachedEntry != null) {
			if (index >= cachedEntryFirst && index < cachedEntryEnd) {
				return cachedEntry;
			}

			cachedEntry = null;
			cachedEntryFirst = cachedEntryEnd = -1;
		}

		Entry entry;
		int first;
		int end;

		int lo = 0;
		int hi = entries.length-1;
		// Binary search works because entry indexes strictly increase, each entry spanning at
		// least one index up to the next entry's index, or up to length for the last. Negative
		// indexes and those at or past length get null.
		while (lo <= hi) {
			int mid = lo + (hi - lo) / 2;

			entry = entries[mid];
			first = entry.index;

			end = (mid < entries.length-1) ? entries[mid+1].index : length;

			if (index >= first && index < end) {
				cachedEntry = entry;
				cachedEntryFirst = first;
				cachedEntryEnd = end;
				return entry;
			}

			if (index < first) {
				hi = mid - 1;
			} else {
				lo = mid + 1;
			}
		}

		return null;
	}

	// -----------------------------------------------------------------
	// Entry.
	// -----------------------------------------------------------------

	private final static class Entry
	{
		/**
		 * Sequence index of this node's first character or filler; the span runs to the next
		 * entry's index.
		 */
		public int index;
		public TextNode text;
		/**
		 * offset and count select the node's characters; count 0 means an empty node shown as
		 * filler.
		 */
		public int offset;
		public int count;

		public Entry()
		{}

		public Entry(int index, TextNode text, int offset, int count)
		{
			this.index = index;
			this.text = text;
			this.offset = offset;
			this.count = count;
		}
	};

	private final static Entry[] NO_ENTRIES = new Entry[0];

	// -----------------------------------------------------------------
	// Variables.
	// -----------------------------------------------------------------

	private String emptyTextContent;
	private int emptyTextContentLength;

	private int markParagraphs;

	private String paragraphMark;

	/**
	 * Entries in ascending index order, with length counting node characters, filler and marks
	 * alike.
	 */
	private Entry[] entries;
	private int length;

	/**
	 * Last entry found and its half-open index span, reset to -1 on a miss.
	 */
	private Entry cachedEntry;
	private int cachedEntryFirst;
	private int cachedEntryEnd;
}
