package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentWriter;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.EntityRef;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.Item;
import com.obdelio.xmledit.doctype.Structure;
import com.obdelio.xmledit.doctype.UncheckedElementType;
import com.obdelio.xmledit.doctype.UnconstrainedDocumentType;
import com.obdelio.xmledit.doctype.UnconstrainedElementType;
import com.obdelio.xmledit.xmlutil.Name;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * <p>Writes a {@link Document} or an {@link Element} as indented XML.</p>
 *
 * <p>Elements are laid out vertically (one child per line), horizontally
 * (children wrapped so that lines do not exceed the maximum line length)
 * or verbatim (written as is), depending on their content type and on
 * xml:space.</p>
 *
 * <p>By default, the maximum line length is 78 characters.</p>
 */
public final class Formatter extends DocumentWriter
{
    // Layout: --------------------------------------------------------

    private static final int VERTICAL = 0;
    private static final int HORIZONTAL = 1;
    private static final int VERBATIM = 2;

    /**
     * Marks a collapsible space inside a WrappedLine buffer. NUL cannot appear in XML text, so it
     * never collides with real content, and it is written out as ' ' or as a line break.
     */
    private static final char SPACE_CHAR = (char) 0;

    /**
     * Returns the offset of the last character of the word starting at offset. A space marker is a
     * word of its own. For "ab" + marker + "c", offset 0 gives 1, offset 2 gives 2 and offset 3
     * gives 3. An offset at or past the end is returned unchanged.
     */
    private static final int nextOffset(char[] data, int offset)
    {
	if (offset >= data.length)
	    return offset;

	if (data[offset] == SPACE_CHAR) {
	    return offset;
	} else {
	    while (offset+1 < data.length) {
		if (data[offset+1] == SPACE_CHAR)
		    break;
		offset++;
	    }
	    return offset;
	}
    }

    /**
     * <p>Maximum allowed indentation (= 16).</p>
     */
    public static final int MAX_INDENT = 16;
    /**
     * <p>Minimum allowed line length (= 40).</p>
     */
    public static final int MIN_LINE_LENGTH = 40;

    /**
     * The layout context for one element. wrappedLine is either its own buffer, the parent's
     * shared buffer, or null when output goes straight to out.
     */
    private final class State
    {
	// The element to be written:
	public Element element;

	// elementType designates the content of "that" element:
	public ElementType elementType;

	// The element types of the child elements of element:
	public ElementType[] childElementTypes;
	public boolean hasPreserveSpace;
	public boolean parentIsVertical;
	public int layout;

	public int lineFirst;
	public int lineEnd;
	public WrappedLine wrappedLine;
	public String elementTag;

	public State(Element element)
	{
	    this.element = element;
	}

	// Init an instance of this class for the specified structure.
	public void init(Structure structure)
	{
	    Item[] childNodeItems = structure.childNodeItems;
	    int childNodeItemCount = structure.childNodeItemCount;

	    int count = 0;
	    for (int i = 0; i < childNodeItemCount; i++) {
		if (childNodeItems[i] instanceof Field)
		    ++count;
	    }

	    childElementTypes = new ElementType[count];

	    int k = 0;
	    for (int i = 0; i < childNodeItemCount; i++) {
		if (! (childNodeItems[i] instanceof Field))
		    continue;

		// childNodeItems is indexed by child node, while childElementTypes is indexed by child
		// element. This matches indexOfChildElement in pushState.
		Element e = (Element) element.getChild(i);

		ElementType t = elementType.getChildElementType(
					(Field) childNodeItems[i],
					e);
		if (t == null)
		    t = UnconstrainedElementType.INSTANCE;

		childElementTypes[k++] = t;
	    }
	}

	public int getElementContentType()
	{
	    return getElementContentType(null);
	}

	public int getElementContentType(boolean[] guessed)
	{
	    // The guessed flag tells pushState whether xml:space may override a type-2 layout.
	    if (guessContentType ||
		elementType == null ||
		elementType instanceof UnconstrainedElementType) {

		if (guessed != null)
		    guessed[0] = true;

		return EditUtil.guessElementContentType(element, true);
	    } else {
		if (guessed != null)
		    guessed[0] = false;

		return elementType.getElementContentType();
	    }
	}
    }

    /**
     * Collects words and space markers and breaks lines only at markers, between lineFirst and
     * lineEnd.
     */
    private final class WrappedLine
    {
	private int lineFirst;
	private int lineEnd;

	private StringBuffer buffer;

	public WrappedLine(int lineFirst, int lineEnd)
	{
	    this.lineFirst = lineFirst;
	    this.lineEnd = lineEnd;

	    buffer = new StringBuffer();
	}

	public void add(char c)
	{
	    buffer.append(c);
	}

	public void add(String s)
	{
	    buffer.append(s);
	}

	/**
	 * An empty buffer takes a leading marker, so a space separating this content from the
	 * preceding output is kept.
	 */
	public void addSpace()
	{
	    int length = buffer.length();
	    if (length == 0 || buffer.charAt(length-1) != SPACE_CHAR)
		buffer.append(SPACE_CHAR);
	}

	/**
	 * Delimiters are returned as one-character tokens, so each run of white space collapses to a
	 * single marker.
	 */
	public void addAll(String s)
	{
	    StringTokenizer st = new StringTokenizer(s, " \n\r\t", true);
	    while (st.hasMoreTokens()) {
		String token = st.nextToken();
		if (token.length() == 1) {
		    switch (token.charAt(0)) {
		    case '\n':
		    case '\r':
		    case '\t':
		    case ' ':
			addSpace();
			break;
		    default:
			add(token);
			break;
		    }
		} else {
		    add(token);
		}
	    }
	}

	public void flush() throws IOException
	{
	    if (buffer.length() <= 0)
		return;

	    char[] data = buffer.toString().toCharArray();
	    buffer = new StringBuffer();

	    int startOffset = 0;
	    int endOffset = nextOffset(data, startOffset);
	    while (startOffset < data.length) {

		int nextStart = endOffset+1;
		int nextEnd = nextOffset(data, nextStart);

		// addSpace never stores two markers in a row, so the word after a space word is always
		// text.
		if (startOffset == endOffset && data[startOffset] == SPACE_CHAR) {
		    // This is a space word.

		    if (nextStart >= data.length)
			out.write(' ');
		    else {
			// Would the next word fit on the current line? 
			int column = getColumnNumber();
			// The next word fits if a space and the word end at or before lineEnd. For example,
			// with column 70, lineEnd 78 and an 8-character word, 70+1+8 = 79, so the line breaks.
			// At or before lineFirst a break would gain nothing, so a space is always written
			// there.
			if (column <= lineFirst ||
			    (column + 1 + (nextEnd-nextStart+1)) <= lineEnd)
			    out.write(' ');
			else
			    writeIndent(lineFirst);
		    }
		} else {
		    // Write the word (text).
		    out.write(data, startOffset, endOffset-startOffset+1);
		}

		startOffset = nextStart;
		endOffset = nextEnd;
	    }
	}
    }

    private DocumentType documentType;
    private boolean guessContentType;

    private int indent = 2;
    private int maxLineLength = 78;
    private int minLineLength;
    private boolean addOpenLines = true;
    private boolean favorInteroperability = true;

    private Stack stateStack; // Stack<State>
    private Structure structure;
    private boolean[] guessed;

    /**
     * <p>Constructs a writer for the specified document type.</p>
     *
     * @param documentType the document type (if {@code null}, {@link
     * UnconstrainedDocumentType} is used).
     */
    public Formatter(DocumentType documentType)
    {
	this.stateStack = new Stack();
	this.structure = new Structure();
	this.guessed = new boolean[1];

	setDocumentType(documentType);
    }

    /**
     * <p>Sets the document type.</p>
     *
     * <p>If the document type is {@link UnconstrainedDocumentType}, the
     * content type of each element is guessed from its children.
     * Otherwise, it is taken from the document type.</p>
     *
     * @param documentType the document type (if {@code null}, {@link
     * UnconstrainedDocumentType} is used).
     */
    public void setDocumentType(DocumentType documentType)
    {
	if (documentType == null)
	    documentType = UnconstrainedDocumentType.INSTANCE;
	this.documentType = documentType;

	guessContentType =
	    (documentType instanceof UnconstrainedDocumentType);
    }

    /**
     * <p>Returns the document type.</p>
     *
     * @return the document type.
     */
    public DocumentType getDocumentType()
    {
	return documentType;
    }

    /**
     * <p>Sets the new indentation step.</p>
     *
     * <p>By default, the indentation step is 2.</p>
     *
     * @param indent the desired indentation step. Must be between 0
     * and {@link #MAX_INDENT}. Values outside this range are silently
     * capped to this range.
     */
    public void setIndent(int indent)
    {
	if (indent < 0)
	    indent = 0;
	else if (indent > MAX_INDENT)
	    indent = MAX_INDENT;
	this.indent = indent;
    }

    /**
     * <p>Returns the current indentation step.</p>
     *
     * @return the current indentation step.
     */
    public int getIndent()
    {
	return indent;
    }

    /**
     * <p>Sets the new maximum line length.</p>
     *
     * <p>By default, the maximum line length is 78.</p>
     *
     * @param maxLineLength the desired maximum line length. If zero or
     * negative, lines are not limited. If smaller than {@link
     * #MIN_LINE_LENGTH}, this parameter is silently forced to {@link
     * #MIN_LINE_LENGTH}.
     */
    public void setMaxLineLength(int maxLineLength)
    {
	if (maxLineLength <= 0)
	    maxLineLength = Integer.MAX_VALUE;
	else if (maxLineLength < MIN_LINE_LENGTH)
	    maxLineLength = MIN_LINE_LENGTH;
	this.maxLineLength = maxLineLength;
    }

    /**
     * <p>Returns the current maximum line length.</p>
     *
     * @return the current maximum line length.
     */
    public int getMaxLineLength()
    {
	return maxLineLength;
    }

    /**
     * <p>Tells whether or not blank lines are added between child nodes
     * of an element which has a <em>vertical</em> layout.</p>
     *
     * <p>By default, blank lines are added.</p>
     *
     * @param addOpenLines {@code true} to add blank lines.
     */
    public void setAddingOpenLines(boolean addOpenLines)
    {
	this.addOpenLines = addOpenLines;
    }

    /**
     * <p>Tells whether or not blank lines are added between child nodes
     * of an element which has a <em>vertical</em> layout.</p>
     *
     * @return {@code true} if blank lines are added.
     */
    public boolean isAddingOpenLines()
    {
	return addOpenLines;
    }

    /**
     * <p>Tells whether or not empty elements should be written so that they
     * can be understood by non XML <em>smart</em> browsers. For example,
     * in order to favor the interoperability with non XML parsers that
     * understand XHTML, an empty BR element is written like '&lt;BR
     * /&gt;".</p>
     *
     * <p>By default, interoperability is favored.</p>
     *
     * <p>When interoperability is favored, empty elements whose content
     * model is not empty are written as a start-tag immediately followed by
     * an end-tag.</p>
     *
     * @param favorInteroperability {@code true} to favor interoperability.
     */
    public void setFavorInteroperability(boolean favorInteroperability)
    {
	this.favorInteroperability = favorInteroperability;
    }

    /**
     * <p>Tells whether interoperability is favored.</p>
     *
     * @return {@code true} if interoperability is favored.
     */
    public boolean getFavorInteroperability()
    {
	return favorInteroperability;
    }

    /**
     * <p>Writes the specified document as XML.</p>
     *
     * <p>Flushes but doesn't close the writer.</p>
     *
     * @param document the document.
     * @param out the writer.
     * @exception IOException if some I/O error occurs doing this write.
     */
    public void writeDocument(Document document, Writer out)
	throws IOException
    {
	initState(out);
	try {
	    super.writeDocument(document, this.out);
	} finally {
	    // initState pushes without clearing, so the stack must be emptied even when writing fails.
	    clearState();
	}
	out.flush();
    }

    /**
     * <p>Writes the specified element as XML.</p>
     *
     * <p>Doesn't flush or close the writer.</p>
     *
     * @param element the element.
     * @param out the writer.
     * @exception IOException if some I/O error occurs doing this write.
     */
    public void writeDocumentElement(Element element, Writer out)
	throws IOException
    {
	initState(out);
	try {
	    super.writeDocumentElement(element, this.out);
	} finally {
	    clearState();
	}
    }

    private void initState(Writer out)
    {
	this.out = new LineWriter(out);

	// The wrap width kept for deeply indented content. With the default of 78 this is max(40, 52)
	// = 52.
	minLineLength = Math.max(MIN_LINE_LENGTH,
				 (2*maxLineLength)/3);

	State state = new State(null);
	state.elementType = null;
	state.childElementTypes = null;

	state.hasPreserveSpace = false;
	state.layout = VERTICAL;

	// The document element is pushed at parentState.lineFirst + indent, so starting at -indent
	// places it at column 0.
	state.lineFirst = -indent;
	state.lineEnd = maxLineLength;
	state.wrappedLine = null;

	state.elementTag = null;

	stateStack.push(state);
    }

    private void clearState()
    {
	while (! stateStack.empty())
	    stateStack.pop();
    }

    // State management: ----------------------------------------------

    private State pushState(Element element, ElementType elementType)
    {
	State parentState = getState();

	State state = new State(element);

	if (elementType != null) {
	    state.elementType = elementType;
	} else if (parentState.element == null) { // At document element.
	    state.elementType = documentType.getElementType(element);
	} else {
	    int index = parentState.element.indexOfChildElement(element);
	    if (index >= 0)
		state.elementType = parentState.childElementTypes[index];
	}

	if (state.elementType == null)
	    state.elementType = UnconstrainedElementType.INSTANCE;

	// Unless state.element is elementType's context node, this call may
	// fail.
	if (! state.elementType.getStructure(element, false, structure)) {
	    // When the element does not match its type, it is still laid out, using an unchecked
	    // wrapper. The second call fills structure, which init reads next.
	    state.elementType = new UncheckedElementType(state.elementType);
	    state.elementType.getStructure(element, false, structure);
	}

	// structure is a shared scratch object, so it must be read here before the next pushState
	// overwrites it.
	state.init(structure); // Init state.childElementTypes.

	// An explicit xml:space wins. Otherwise the type's default is used, and only if there is none
	// is the value inherited from the parent.
	String s = element.getSpaceAttribute();
	if (s == null) {
	    // No xml:space attribute on state.element.

	    Data d = state.elementType.getAttributeDefaultValue(Name.XML_SPACE);
	    if (d != null) {
		s = d.formatData(element);
		state.hasPreserveSpace = s.equals("preserve");
	    } else {
		// Inherited from the parent element.
		state.hasPreserveSpace = parentState.hasPreserveSpace;
	    }
	} else {
	    state.hasPreserveSpace = s.trim().equals("preserve");
	}

	state.parentIsVertical = (parentState.layout == VERTICAL);

	int type = state.getElementContentType(guessed);
	boolean guess = guessed[0];
	// Content types 0 and 1 are always verbatim. For type 2, xml:space="preserve" forces verbatim
	// only when the type was guessed. Any other type wraps horizontally unless space is preserved.
	switch (type) {
	case 0:
	case 1:
	    state.layout = VERBATIM;
	    break;
	case 2:
	    if (guess && state.hasPreserveSpace)
		state.layout = VERBATIM;
	    else
		state.layout = VERTICAL;
	    break;
	default:
	    if (state.hasPreserveSpace)
		state.layout = VERBATIM;
	    else
		state.layout = HORIZONTAL;
	    break;
	}

	// An empty child of a horizontal parent is always inlined, whatever its content type.
	if (parentState.layout == HORIZONTAL) {
	    if (isEmptyElement(element))
		state.layout = HORIZONTAL;

	    if (state.layout == HORIZONTAL) {
		// state.element is written on the same line as
		// parentState.element.

		state.lineFirst = parentState.lineFirst;
		state.lineEnd = parentState.lineEnd;
	    } else {
		// Set state.lineFirst to point to the beginning of the next
		// line on which parentState.element is to be written.
		state.lineFirst = parentState.lineFirst + indent;
		state.lineEnd = computeLineEnd(state.lineFirst);
	    }

	    // A child of a horizontal parent writes into the parent's buffer, so its start tag wraps
	    // together with the surrounding words.
	    state.wrappedLine = parentState.wrappedLine;
	} else {
	    state.lineFirst = parentState.lineFirst + indent;
	    state.lineEnd = computeLineEnd(state.lineFirst);

	    if (state.layout == HORIZONTAL)
		state.wrappedLine = new WrappedLine(state.lineFirst,
						    state.lineEnd);
	    else
		state.wrappedLine = null;
	}

	stateStack.push(state);
	return state;
    }

    private boolean isEmptyElement(Element element)
    {
	switch (element.getChildCount()) {
	case 0:
	    return true;
	case 1:
	    {
		Node child = element.getFirstChild();
		return (child instanceof Text &&
			((Text) child).getTextLength() == 0);
	    }
	default:
	    return false;
	}
    }

    /**
     * When indentation leaves fewer than minLineLength columns, lines may run past maxLineLength.
     * With max 78, min 52 and firstColumn 30, 48 < 52, so lineEnd is 82.
     */
    private int computeLineEnd(int firstColumn)
    {
	if (maxLineLength-firstColumn < minLineLength)
	    return firstColumn + minLineLength;
	else
	    return maxLineLength;
    }

    private void popState()
    {
	stateStack.pop();
    }

    private State getState()
    {
	return (State) stateStack.peek();
    }

    private int getColumnNumber()
    {
	// Valid only while writing, when out is the LineWriter installed by initState.
	return ((LineWriter) out).getColumnNumber();
    }

    private void writeIndent(int offset) throws IOException
    {
	out.write('\n');
	for (int i = offset; i > 0; i--)
	    out.write(' ');
    }

    // Redefined write*() methods: ------------------------------------

    protected void writeEntityRef(EntityRef entityRef) throws IOException
    {
	State state = getState();
	if (state.wrappedLine != null) {
	    state.wrappedLine.add('&');
	    state.wrappedLine.add(entityName(entityRef));
	    state.wrappedLine.add(';');
	} else {
	    out.write('&');
	    out.write(entityName(entityRef));
	    out.write(';');
	}
    }

    protected void writeInclusionNodes(Element alreadyWrittenElement,
				       Element startElement,
				       Node[] childNodes) throws IOException
    {
	Item[] childNodeItems = null;
	int k = -1;

	// Try to determine childNodeItems[k]...

	State state = getState();
	if (state.element != null) {
	    Element element = state.element;

	    // Compute the children of element where childNodes replace
	    // alreadyWrittenElement up to and including startElement.
	    // Record at the same time the index of the first of
	    // childNodes.

	    ArrayList list = new ArrayList();

	    int index = 0;
	    Node child = element.getFirstChild();
	    while (child != null) {
		// k is the position of alreadyWrittenElement among the original children. It is also the
		// position of the first of childNodes in the rebuilt list, because the nodes before it are
		// the same.
		if (child == alreadyWrittenElement) {
		    k = index;

		    // Insert "startElement and its next siblings"
		    // into the list.
		    for (int i = 0; i < childNodes.length; ++i)
			list.add(childNodes[i]);

		    child = startElement;
		} else {
		    list.add(child);
		}

		child = child.getNextSibling();
		++index;
	    }

	    Node[] theChildNodes = new Node[list.size()];
	    list.toArray(theChildNodes);

	    Attribute[] theAttributes = element.getAllAttributes();

	    Structure s = new Structure();
	    if (state.elementType.getStructure(theAttributes,
					       theAttributes.length,
					       theChildNodes,
					       theChildNodes.length,
					       false, s)) {
		childNodeItems = s.childNodeItems;
	    }
	}

	for (int i = 0; i < childNodes.length; ++i) {
	    Node child = childNodes[i];

	    switch (child.getNodeType()) {
	    case Node.TEXT:
		writeText((Text) child);
		break;
	    case Node.COMMENT:
		writeComment((Comment) child);
		break;
	    case Node.PROCESSING_INSTRUCTION:
		writeProcessingInstruction((ProcessingInstruction) child);
		break;
	    case Node.ELEMENT:
		{
		    Element element = (Element) child;

		    ElementType elementType = null;
		    if (childNodeItems != null) { // k is >= 0.
			elementType =
			    state.elementType.getChildElementType(
				(Field) childNodeItems[k],
				element.getName());
		    }

		    doWriteElement(element, elementType);
		}
		break;
	    default:
		throw new RuntimeException("internal error: " +
					   "unexpected node type: " +
					   child.getNodeType());
	    }

	    // This keeps childNodeItems[k] aligned with childNodes[i] for every kind of node, not only
	    // for elements.
	    ++k;
	}
    }

    protected void doWriteElement(Element element) throws IOException
    {
	doWriteElement(element, null);
    }

    private void doWriteElement(Element element, ElementType elementType)
	throws IOException
    {
	State parent = getState();
	State state = pushState(element, elementType);

	super.doWriteElement(element);

	popState();

	// Only a buffer this element created is flushed here. A shared buffer belongs to an ancestor,
	// which flushes it after its own end tag.
	if (state.wrappedLine != null &&
	    state.wrappedLine != parent.wrappedLine) {
	    state.wrappedLine.flush();
	}
    }

    protected void writeElementStartTag(Element element, String qualifiedName)
	throws IOException
    {
	State state = getState();
	state.elementTag = qualifiedName;

	if (state.wrappedLine != null) {
	    state.wrappedLine.add('<');
	    state.wrappedLine.add(qualifiedName);

	    // A vertical element's attributes and children are written directly. Only the start of its
	    // tag joins the parent's wrapped words. Setting the field to null affects this state only;
	    // the parent keeps its buffer.
	    if (state.layout == VERTICAL) {
		// Write the accumulated words.
		state.wrappedLine.flush();
		// Stop accumulating.
		state.wrappedLine = null;
	    }
	} else {
	    out.write('<');
	    out.write(qualifiedName);
	}
    }

    protected void writeElementAttribute(Element element,
					 String qualifiedName, Name name,
					 String value) throws IOException
    {
	State state = getState();

	StringBuffer buffer = new StringBuffer();
	buffer.append(qualifiedName);
	buffer.append("=\"");
	char[] valueData = value.toCharArray();
	escapeXML(true, valueData, 0, valueData.length, buffer);
	buffer.append('"');

	if (state.wrappedLine != null) {
	    state.wrappedLine.addSpace();
	    state.wrappedLine.add(buffer.toString());
	} else {
	    int startColumn; // Includes the white space before buffer.
	    // For a vertical parent, continuation lines align after "<name ". With lineFirst 4 and tag
	    // "para", that is 4+1+4+1 = 10.
	    if (state.parentIsVertical) {
		// Align with the first attribute, after the element name.
		startColumn = state.lineFirst + 1 +
		    state.elementTag.length() + 1;
	    } else {
		startColumn = state.lineFirst + indent;
	    }

	    int column = getColumnNumber();
	    // The first attribute after the tag name always stays on the tag's line.
	    if (column <= startColumn ||
		(column + 1 + buffer.length()) <= state.lineEnd) {
		out.write(' ');
		out.write(buffer.toString());
	    } else {
		writeIndent(startColumn);
		out.write(buffer.toString());
	    }
	}
    }

    protected void writeElementChildren(Element element) throws IOException
    {
	State state = getState();

	if (! isEmptyElement(element)) {
	    if (state.wrappedLine != null) {
		state.wrappedLine.add('>');

		// Verbatim content must not be rewrapped, so the buffer is emptied after '>' and dropped
		// for this element.
		if (state.layout == VERBATIM) {
		    // Write the accumulated words.
		    state.wrappedLine.flush();
		    // Stop accumulating.
		    state.wrappedLine = null;
		}
	    } else {
		out.write('>');
	    }

	    Node child = element.getFirstChild();
	    while (child != null) {
		if (state.layout == VERTICAL) {
		    writeIndent(state.lineFirst + indent);
		}

		switch (child.getNodeType()) {
		case Node.TEXT:
		    writeText((Text) child);
		    break;
		case Node.COMMENT:
		    writeComment((Comment) child);
		    break;
		case Node.PROCESSING_INSTRUCTION:
		    writeProcessingInstruction((ProcessingInstruction) child);
		    break;
		case Node.ELEMENT:
		    // The loop continues after the node returned by writeElement rather than after the
		    // element itself.
		    child = writeElement((Element) child);
		    break;
		default:
		    throw new RuntimeException("internal error: " +
		      "unexpected node type: " + child.getNodeType());
		}
		child = child.getNextSibling();

		// The blank line goes only between children, never before the end tag.
		if (state.layout == VERTICAL && addOpenLines && child != null)
		    out.write('\n');
	    }
	}
    }

    protected void writeElementEndTag(Element element, String qualifiedName)
	throws IOException
    {
	State state = getState();
	// Without interoperability, "/>" is written. Otherwise, content type 0 gets " />", and any
	// other type gets an explicit end tag.
	if (isEmptyElement(element)) {
	    if (! favorInteroperability) {
		if (state.wrappedLine != null) {
		    state.wrappedLine.add("/>");
		} else {
		    out.write("/>");
		}
	    } else if (state.getElementContentType() != 0) {
		if (state.wrappedLine != null) {
		    state.wrappedLine.add("></");
		    state.wrappedLine.add(qualifiedName);
		    state.wrappedLine.add('>');
		} else {
		    out.write("></");
		    out.write(qualifiedName);
		    out.write('>');
		}
	    } else {
		// The " />" form is understood by XHTML readers.

		if (state.wrappedLine != null) {
		    state.wrappedLine.add(" />");
		} else {
		    out.write(" />");
		}
	    }
	} else {
	    if (state.wrappedLine != null) {
		state.wrappedLine.add("</");
		state.wrappedLine.add(qualifiedName);
		state.wrappedLine.add('>');
	    } else {
		if (state.layout == VERTICAL) {
		    writeIndent(state.lineFirst);
		}
		out.write("</");
		out.write(qualifiedName);
		out.write('>');
	    }
	}
    }

    protected void writeCdataSection(String data) throws IOException
    {
	State state = getState();
	if (state.wrappedLine != null) {
	    // The buffered words are written before the raw data, so order is kept and the data itself
	    // is never broken across lines. The buffer stays active for the words that follow.
	    state.wrappedLine.add("><![CDATA[");
	    // CDATA should never be wrapped.
	    state.wrappedLine.flush();
	} else {
	    out.write("><![CDATA[");
	}
	out.write(data);
	out.write("]]>");
    }

    protected void writeComment(Comment comment) throws IOException
    {
	checkComment(comment);

	State state = getState();
	if (state.wrappedLine != null) {
	    // Same ordering as for CDATA: pending words go out first, then the comment text is written
	    // unwrapped.
	    state.wrappedLine.add("<!--");
	    // Comments should never be wrapped.
	    state.wrappedLine.flush();
	} else {
	    out.write("<!--");
	}
	out.write(comment.getText());
	out.write("-->");
    }

    protected void writeProcessingInstruction(ProcessingInstruction pi)
	throws IOException
    {
	checkProcessingInstruction(pi);

	State state = getState();
	if (state.wrappedLine != null) {
	    state.wrappedLine.add("<?");
	    state.wrappedLine.add(pi.getTarget());
	    state.wrappedLine.add(' ');
	    // Processing instructions should never be wrapped.
	    state.wrappedLine.flush();
	} else {
	    out.write("<?");
	    out.write(pi.getTarget());
	    out.write(' ');
	}
	out.write(pi.getText());
	out.write("?>");
    }

    protected void writeText(Text text) throws IOException
    {
	State state = getState();

	StringBuffer buffer = new StringBuffer();
	// Escaping happens before splitting into words, so an escape such as &amp; stays inside one
	// word.
	escapeXML(false, text.getTextChars(), 0, text.getTextLength(), buffer);

	if (state.wrappedLine != null) {
	    // Text is not wrapped per se. Rather it is considered as a
	    // succession of words separated by space.
	    state.wrappedLine.addAll(buffer.toString());
	} else {
	    out.write(buffer.toString());
	}
    }
}
