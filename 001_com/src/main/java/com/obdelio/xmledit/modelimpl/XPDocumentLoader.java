/*
 * Builds a DocumentModel, and a DocumentTypeModel when the document has a DOCTYPE, from the events
 * of the com.jclark.xml.parse parser, which calls back into this object while load() runs. Element
 * events keep a stack of open elements. Character data is buffered and flushed as text
 * subelements, with whitespace collapsed unless space is preserved, and whitespace-only text or
 * edge spaces are trimmed when an element ends. Inside the DOCTYPE, comments, processing
 * instructions, parameter entity references and declarations are written back out as internal
 * subset text, and at its end the DTD becomes element types, attribute definitions, notations,
 * unparsed entities and content models. xml-stylesheet instructions become StyleSheetInfo records,
 * stored as a document property once parsing ends, and all of this state lives in instance fields
 * that load() resets in its finally block, so one load must finish before another starts on the
 * same loader.
 */
package com.obdelio.xmledit.modelimpl;

import com.jclark.xml.parse.CharacterDataEvent;
import com.jclark.xml.parse.CommentEvent;
import com.jclark.xml.parse.DTD;
import com.jclark.xml.parse.EndDocumentTypeDeclarationEvent;
import com.jclark.xml.parse.EndElementEvent;
import com.jclark.xml.parse.EndEntityReferenceEvent;
import com.jclark.xml.parse.Entity;
import com.jclark.xml.parse.EntityManagerImpl;
import com.jclark.xml.parse.LocatedEvent;
import com.jclark.xml.parse.MarkupDeclarationEvent;
import com.jclark.xml.parse.OpenEntity;
import com.jclark.xml.parse.ProcessingInstructionEvent;
import com.jclark.xml.parse.StartDocumentTypeDeclarationEvent;
import com.jclark.xml.parse.StartElementEvent;
import com.jclark.xml.parse.StartEntityReferenceEvent;
import com.jclark.xml.parse.io.ApplicationImpl;
import com.jclark.xml.parse.io.ParserImpl;
import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.DocumentTypeModel;
import com.obdelio.xmledit.model.ElementContentModel;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.ElementTypeModel;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.model.TextModel;
import com.obdelio.xmledit.modeltool.ElementUtil;
import com.obdelio.xmledit.modeltool.StyleSheetInfo;

import fr.bravitec.util.WorkCanceledException;
import fr.bravitec.util.WorkInProgressObserver;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Receives the parser's events through the callback methods it overrides from ApplicationImpl; one
 * parser is created per loader and reused by every load.
 */
public class XPDocumentLoader extends ApplicationImpl
{   
    public XPDocumentLoader()
    {
	super();

	// setApplication routes the parser's events to the callbacks below, so they see the fields
	// this loader sets in load().
	parser = new ParserImpl();
	parser.setApplication(this);
    }

    public void load(String fileName, DocumentModel document)
        throws IOException
    {
	// Opens the named file through EntityManagerImpl and hands it to the OpenEntity overload,
	// which does all the work.
	load(EntityManagerImpl.openFile(fileName), document);
    }

    public void load(URL url, DocumentModel document)
        throws IOException
    {
	// The URL serves both as the entity's location, in external form, and as its base; after
	// parsing, that base is stored as the document's "URL" property.
	load(new OpenEntity(url.openStream(), url.toExternalForm(), url),
	     document);
    }

    public void load(OpenEntity entity, DocumentModel document)
        throws IOException
    {
        // The callbacks write into this document, so it must be set before parsing begins; the
        // finally block clears it again.
        this.document = document;
        // Cleared so that attribute definitions are shared only among element types of this one
        // document.
        sharedAttributeDefinitions.clear();
        // Starting at zero makes the very first startElement or markupDeclaration call report
        // progress, since 0 % 10 == 0.
        notifyObserverCountdown = 0;

        try {
            // Parsing is synchronous: every callback below runs inside this call, and the DOCTYPE,
            // which precedes the root element, has been turned into documentType before
            // startElement sees the root.
            parser.parseDocument(entity);

	    URL baseURL = entity.getBase();

	    if (baseURL != null) {
		document.putDocumentProperty("URL", baseURL);
	    }

	    // styleSheets holds each accepted xml-stylesheet instruction in document order; the
	    // property is set only when there is at least one.
	    int infoCount = styleSheets.size();

	    if (infoCount > 0) {
		StyleSheetInfo[] list = new StyleSheetInfo[infoCount];
		styleSheets.copyInto(list);

		document.putDocumentProperty("xml-stylesheet", list);
	    }
        } finally {
            // Reset a few data structures for the next call to load().

            this.document = null;

            // A buffer that grew for long text is replaced by one of initial size, so later loads
            // start small; its content needs no clearing because charCount marks its end.
            if (chars.length > CHAR_INITIAL_CAPACITY) {
                chars = new char[CHAR_INITIAL_CAPACITY];
            }
            charCount = 0;

            if (normalizedChars.length > CHAR_INITIAL_CAPACITY) {
                normalizedChars = new char[CHAR_INITIAL_CAPACITY];
            }

            // After a parse error or cancellation, elements may still be open; emptying the stack
            // keeps the next load from treating them as parents.
            popAll();

            // Resetting the DOCTYPE state matters when parsing stopped inside the declaration,
            // where insideDocType and openEntityCount would otherwise carry over.
            documentType = null;
            insideDocType = false;
            openEntityCount = 0;
	    internalSubset = new StringBuffer();

	    styleSheets = new Vector();

            // Called with false whether parsing succeeded or threw, ending the progress reports
            // made by the callbacks.
            if (observer != null) {
                observer.workInProgress(this, false);
            }
        }
    }

    public void setObserver(WorkInProgressObserver observer)
    {
        this.observer = observer;
    }

    public WorkInProgressObserver getObserver()
    {
        return observer;
    }

    /**
     * With no DOCTYPE, this makes endElement drop whitespace-only text from elements that also
     * hold child elements; with a DOCTYPE it has no effect.
     */
    public void setGuessingElementContent(boolean guess)
    {
        guessElementContent = guess;
    }

    public boolean isGuessingElementContent()
    {
        return guessElementContent;
    }

    //----------------------------------------------------------------

    // Elements.

    public void startElement(StartElementEvent event)
        throws IOException
    {
        // The counter is shared with markupDeclaration, so the observer is asked on every tenth
        // element or declaration in total: calls 0, 10, 20 and so on. A false answer throws
        // WorkCanceledException out of the parser, and load()'s finally block still resets the
        // loader.
        if (observer != null &&
            notifyObserverCountdown++ % 10 == 0 &&
            ! observer.workInProgress(this, true)) {
            throw new WorkCanceledException(this);
        }

        // Text buffered so far belongs to the current parent and must become its subelement before
        // the new child is appended, or the order of text and elements would be lost.
        if (charCount > 0) {
            appendText();
            charCount = 0;
        }

        ElementModel pushed = document.createElementModel(event.getName());

        {
            // Only attributes with an index below the specified count are copied, so only
            // attributes written in the tag end up on the element model.
            int specifiedCount = event.getAttributeSpecifiedCount();
            
            for (int i = 0; i < specifiedCount; ++i) {
                pushed.putElementAttribute(event.getAttributeName(i),
                                           event.getAttributeValue(i));
            }
        }

        Stacked top = top();

        // An empty stack means this is the root; documentType is the model built at the end of the
        // DOCTYPE, or null when the document has none.
        if (top == null) {
            document.initializeDocument(pushed, documentType);
        } else {
            top.element.appendSubelement(pushed);
        }

        // Pushed after its attributes are set, so the flags computed in push() see the element
        // complete.
        push(pushed);
    }

    public void endElement(EndElementEvent event)
        throws IOException
    {
        // The ending element is still on top of the stack, so flushed text and trimming both apply
        // to it.
        Stacked top = top();

        if (charCount > 0) {
            // [0..charCount[ is set into top.element.

            appendText();
            charCount = 0;
        } else if (top.canContainText &&
                   top.element.getSubelementCount() == 0 &&
                   ElementUtil.hasMixedContent(top.element,
                                               documentType)) {
            // Element has no subelements although it can contain
            // text: add an empty text.

            top.element.appendSubelement(document.createTextModel(""));
        }

        // When space is preserved the content stays exactly as parsed. Otherwise, without a DTD,
        // whitespace-only text is trimmed only if guessing is on, and with a DTD only text
        // containers lose their edge spaces.
        if (! top.hasPreserveSpace) {
            if (documentType == null) {
                if (guessElementContent) {
                    trimStructure(top.element);
                }
            } else {
                if (top.canContainText) {
                    trimTextContainer(top.element, documentType);
                }
            }
        }

        // Popped only after trimming, which for text containers reads the parent's declared
        // content type.
        pop();
    }

    /**
     * Leaves the element untouched as soon as one text child holds a character other than tab,
     * newline, CR or space. Only when every text child is whitespace or empty and at least one
     * child element exists are all text children removed: for " <b/> " both single-space texts go
     * and b stays, while an element holding only " " keeps it.
     */
    private static void trimStructure(ElementModel element)
    {
        boolean containsElements = false;
        boolean containsDiscardableText = false;

        for (SubelementModel sub = element.getFirstSubelement();
             sub != null; sub = sub.getNextSubelement()) {

            if (sub.getSubelementType() == 0) {
                TextModel text = (TextModel) sub;

                int charCount = text.getTextLength();

                if (charCount > 0) {
                    char[] chars = text.getTextChars();

                    int i = 0;
                    while (i < charCount) {
                        switch (chars[i]) {
                            case '\t':
                            case '\n':
                            case '\r':
                            case ' ':
                                ++i;
                                continue;
                        }

                        return;
                    }
                }

                // An empty text also counts as discardable.
                containsDiscardableText = true;
            } else {
                containsElements = true;
            }
        }

        if (containsElements && containsDiscardableText) {
            SubelementModel sub = element.getFirstSubelement();

            while (sub != null) {
                // The next sibling is fetched before the current one is removed, so the walk does
                // not rely on the removed node's links.
                SubelementModel next = sub.getNextSubelement();

                if (sub.getSubelementType() == 0) {
                    element.removeSubelement(sub);
                }

                sub = next;
            }
        }
    }

    /**
     * Acts only when the parent's declared content type is 3, the type whose spec
     * initElementContent parses as an element content model, and removes one space at the start of
     * the first text child and one at the end of the last. appendText has already collapsed
     * whitespace runs to a single space, so " foo " becomes "foo". A text left empty is removed
     * unless it is the element's only subelement, so a sole " " ends as an empty text.
     */
    private static void trimTextContainer(ElementModel element,
                                          DocumentTypeModel documentType)
    {
        ElementModel parent = element.getParentElement();

        // The root has no parent and so is never trimmed here.
        if (parent == null) {
            return;
        }

        ElementTypeModel parentType =
            documentType.getElementType(parent.getElementTypeName());

        // An undeclared parent type yields null and leaves the text alone.
        if (parentType != null &&
            parentType.getElementContentType() == 3) {
            SubelementModel sub;
            TextModel text;

            sub = element.getFirstSubelement();

            if (sub != null &&
                sub.getSubelementType() == 0) {
                text = (TextModel) sub;

                if (text.getTextLength() > 0 &&
                    text.getTextChar(0) == ' ') {
                    text.deleteText(0, 1);

                    if (text.getTextLength() == 0 &&
                        element.getSubelementCount() > 1) {
                        element.removeSubelement(text);
                    }
                }
            }

            sub = element.getLastSubelement();

            if (sub != null &&
                sub.getSubelementType() == 0) {
                text = (TextModel) sub;

                int last = text.getTextLength() - 1;

                if (last >= 0 &&
                    text.getTextChar(last) == ' ') {
                    text.deleteText(last, 1);

                    if (text.getTextLength() == 0 &&
                        element.getSubelementCount() > 1) {
                        element.removeSubelement(text);
                    }
                }
            }
        }
    }

    // Text

    public void characterData(CharacterDataEvent event)
        throws IOException
    {
        // Character data is dropped when the current element cannot hold text, as push() decided
        // from the document type, and so never reaches the model.
        if (! top().canContainText) {
            return;
        }

        // getLengthMax bounds what copyChars may write, so the buffer is grown beforehand;
        // copyChars returns the actual count. Growth takes the larger of the exact need and double
        // the size: with 1024 slots, 1000 used and 100 more, the new buffer has max(1100, 2048) =
        // 2048 slots.
        int added = event.getLengthMax();

        if (charCount + added > chars.length) {
            int newLength = Math.max(charCount + added, 2 * chars.length);
            char[] newChars = new char[newLength];

            if (charCount > 0) {
                System.arraycopy(chars, 0, newChars, 0, charCount);
            }

            chars = newChars;
        }

        charCount += event.copyChars(chars, charCount);
    }

    /**
     * Turns the buffered characters into one text subelement of the top element. Without preserve
     * space, tab, newline and CR become spaces and each run of spaces becomes one; prevChar starts
     * as a non-space, so one leading space survives: "\n  a\tb" becomes " a b". The output is
     * never longer than the input, so normalizedChars only has to hold charCount characters.
     */
    private void appendText()
    {
        Stacked top = top();

        if (! top.hasPreserveSpace) {
            if (normalizedChars.length < charCount) {
                normalizedChars = new char[Math.max(charCount,
                                                    2*normalizedChars.length)];
            }

            int normalCharCount = 0;
            char prevChar = '?';
            
            for (int i = 0; i < charCount; ++i) {
                char c = chars[i];

                switch (c) {
                case '\t':
                case '\n':
                case '\r':
                    c = ' ';
                    break;
                }

                if (c == ' ') {
                    if (prevChar != ' ') {
                        normalizedChars[normalCharCount++] = c;
                        prevChar = c;
                    }
                } else {
                    normalizedChars[normalCharCount++] = c;
                    prevChar = c;
                }
            }

            top.element.appendSubelement(
                document.createTextModel(new String(normalizedChars, 0, normalCharCount)));
        } else {
            // With preserved space the characters are copied unchanged.
            top.element.appendSubelement(
                document.createTextModel(new String(chars, 0, charCount)));
        }
    }

    //----------------------------------------------------------------

    // Our own stack.

    private void push(ElementModel pushed)
    {
        // Both flags depend only on the element and the document type, so they are computed once
        // here and reused by every characterData, appendText and endElement call for this element.
        stack.push(new Stacked(pushed,
                               ElementUtil.isTextContainer(pushed, documentType),
                               ElementUtil.hasPreserveSpace(pushed, documentType)));
    }

    private Stacked top()
    {
	// Returns null on an empty stack, which startElement uses to recognize the root.
	return stack.empty() ? null : (Stacked) stack.peek();
    }

    private void pop()
    {
        stack.pop();
    }

    private void popAll()
    {
        while (! stack.empty()) {
            stack.pop();
        }
    }

    /**
     * Stack entry pairing an open element with its cached text and space flags; the callbacks read
     * the fields directly.
     */
    private static class Stacked
    {
        public ElementModel element;
        public boolean canContainText;
        public boolean hasPreserveSpace;

        public Stacked(ElementModel element, boolean canContainText,
                       boolean hasPreserveSpace)
        {
            this.element = element;
            this.canContainText = canContainText;
            this.hasPreserveSpace = hasPreserveSpace;
        }
    }

    //----------------------------------------------------------------

    // Document type declaration and initialization of a
    // DocumentTypeModel.

    public void startDocumentTypeDeclaration(StartDocumentTypeDeclarationEvent event)
        throws IOException
    {
        // From here until the DOCTYPE ends, comments, processing instructions, entity references
        // and declarations are collected into the internal subset text.
        insideDocType = true;
    }

    public void endDocumentTypeDeclaration(EndDocumentTypeDeclarationEvent event)
        throws IOException
    {
        insideDocType = false;

        DTD dtd = event.getDTD();
        // The external subset, if any, is known to the DTD as parameter entity "#DOCTYPE" (type 1,
        // the code appendEntityDecl writes as "<!ENTITY % "); without it, the identifiers and base
        // stay null.
        Entity entity = dtd.getEntity((byte) 1, "#DOCTYPE");

        String publicId, systemId;
        URL baseURL;

        if (entity != null) {
            publicId = entity.getPublicId();
            systemId = entity.getSystemId();
            baseURL = entity.getBase();
        } else {
            publicId = null;
            systemId = null;
            baseURL = null;
        }

        // The collected subset is taken and the buffer restarted; an empty subset is passed on as
        // null rather than an empty string.
        String subset = internalSubset.toString();
        internalSubset = new StringBuffer();

        // documentType is set here, so push() and startElement see it from the root element on.
        documentType = createDocumentType(publicId, systemId,
                                          subset.length() == 0 ?
                                          null : subset, baseURL, dtd);
    }

    public void startEntityReference(StartEntityReferenceEvent event)
        throws IOException
    {
        // Only references made at the top level of the subset are written, as "%name;" plus a
        // newline; the "#DOCTYPE" reference that reads the external subset is not. Every
        // reference, "#DOCTYPE" included, raises the nesting count, which hides what the
        // referenced entity declares, since the reference already stands for it.
        if (insideDocType) {
            if (openEntityCount == 0 &&
                ! event.getName().equals("#DOCTYPE")) {
                internalSubset.append('%');
                internalSubset.append(event.getName());
                internalSubset.append(";\n");
            }

            ++openEntityCount;
        }
    }

    public void endEntityReference(EndEntityReferenceEvent event)
        throws IOException
    {
        if (insideDocType) {
            // Balances the count raised in startEntityReference; outside the DOCTYPE references
            // are not tracked.
            --openEntityCount;
        }
    }

    public void processingInstruction(ProcessingInstructionEvent event)
        throws IOException
    {
        // A processing instruction written directly in the internal subset is copied back as
        // "<?name instruction?>" on its own line.
        if (insideDocType && openEntityCount == 0) {
            internalSubset.append("<?");
	    internalSubset.append(event.getName());
	    internalSubset.append(' ');
	    internalSubset.append(event.getInstruction());
	    internalSubset.append("?>\n");
        }

	// Every instruction, inside the DOCTYPE or not, is then checked for the name xml-stylesheet;
	// all others stop here.
	if (! event.getName().equals("xml-stylesheet")) {
	    return;
	}

	StyleSheetInfo info = new StyleSheetInfo();

	// A malformed pseudo-attribute list discards the whole instruction.
	if (! parseStyleSheetInfo(event.getInstruction(), info)) {
	    return;
	}

	// href and type are mandatory. Skip xml-stylesheet if href or
	// type is missing. Skip also if the URL cannot be resolved.

	if (info.href != null && info.href.length() > 0 &&
	    info.type != null && info.type.length() > 0) {
	    // The href is resolved against the base of the entity holding the instruction, reached by
	    // casting the event to LocatedEvent. If resolving throws MalformedURLException, url
	    // becomes null and the instruction is not recorded.
	    URL base = ((LocatedEvent) event).getLocation().getEntityBase();

	    if (base != null) {
		try {
		    info.url = new URL(base, info.href).toExternalForm();
		} catch (MalformedURLException ignored) {
		    info.url = null;
		}
	    }

	    if (info.url != null) {
		styleSheets.addElement(info);
	    }
	}
    }

    /**
     * Expects the split tokens in triples of name, "=", quoted value: href="a.css" type='text/css'
     * gives six tokens and sets href to a.css and type to text/css. Names are compared
     * case-insensitively, the value must start and end with the same quote character, which is
     * stripped, and unknown names are skipped. alternate accepts only yes or no, in any case. Any
     * other shape returns false, with fields set by earlier triples left in place.
     */
    private static boolean parseStyleSheetInfo(String instruction,
					       StyleSheetInfo info)
    {
	// content is cleared up front; no triple sets it.
	info.content = null;

	String[] split = splitStyleSheetInfo(instruction);

	// A count not divisible by three, such as a name with no value, cannot form triples.
	if (split.length % 3 != 0) {
	    return false;
	}	    

	for (int i = 0; i < split.length; i += 3) {
	    String name = split[i].toLowerCase();
	    String op = split[i+1];
	    String value = split[i+2];

	    if (! op.equals("=")) {
		return false;
	    }

	    // A value shorter than two characters cannot hold both quotes.
	    if (value.length() < 2) {
		return false;
	    }

	    char c1 = value.charAt(0);

	    if (c1 != '\'' && c1 != '"') {
		return false;
	    }

	    int last = value.length() - 1;
	    char c2 = value.charAt(last);

	    if (c2 != c1) {
		return false;
	    }

	    value = value.substring(1, last);

	    if (name.equals("href")) {
		info.href = value;
	    } else if (name.equals("type")) {
		info.type = value;
	    } else if (name.equals("title")) {
		info.title = value;
	    } else if (name.equals("media")) {
		info.media = value;
	    } else if (name.equals("charset")) {
		info.charset = value;
	    } else if (name.equals("alternate")) {
		value = value.toLowerCase();

		if (value.equals("yes")) {
		    info.alternate = true;
		} else if (value.equals("no")) {
		    info.alternate = false;
		} else {
		    return false;
		}
	    }
	}

	return true;
    }

    /**
     * Outside quotes, whitespace separates tokens and '=' is a token of its own. A closing
     * quote ends its token at once, so title="a"b gives "a" and b. The other quote character is
     * kept literally. An unclosed quote makes the rest one token, which parseStyleSheetInfo then
     * rejects.
     */
    private static String[] splitStyleSheetInfo(String instruction)
    {
	Vector split = new Vector();
	StringBuffer part = new StringBuffer();

	int charCount = instruction.length();
	// quote holds the open quote character, or 0 outside quotes.
	char quote = 0;

	for (int i = 0; i < charCount; ++i) {
	    char c = instruction.charAt(i);

	    switch (c) {
	    case '\t':
	    case '\n':
	    case '\r':
	    case ' ':
		// Whitespace inside quotes stays in the token, so title="a b" yields the single token "a
		// b" with its quotes.
		if (quote != 0) {
		    part.append(c);
		} else if (part.length() > 0) {
		    split.addElement(part.toString());
		    part = new StringBuffer();		    
		}

		break;
	    case '=':
		if (quote != 0) {
		    part.append(c);
		    break;
		}

		if (part.length() > 0) {
		    split.addElement(part.toString());
		    part = new StringBuffer();		    
		}

		split.addElement("=");
 		break;
	    case '"':
	    case '\'':
		// The opening quote stays in the token so parseStyleSheetInfo can check that it matches
		// the closing one.
		if (quote == 0) {
		    part.append(c);
		    quote = c;
		} else if (quote == c) {
		    part.append(c);
		    split.addElement(part.toString());
		    part = new StringBuffer();		    
		    quote = 0;
		} else {
		    part.append(c);
		}
		
		break;
	    default:
		part.append(c);
		break;
	    }
	}

	// The last token is flushed here, since no separator follows it.
	if (part.length() > 0) {
	    split.addElement(part.toString());
	}

	String[] list = new String[split.size()];
	split.copyInto(list);
	return list;
    }

    public void comment(CommentEvent event)
        throws IOException
    {
        // Comments written directly in the internal subset are kept in it; comments elsewhere do
        // not reach the model.
        if (insideDocType && openEntityCount == 0) {
            internalSubset.append("<!--");
            internalSubset.append(event.getComment());
            internalSubset.append("-->\n");
        }
    }

    //----------------------------------------------------------------

    // Document type definition.

    public void markupDeclaration(MarkupDeclarationEvent event)
        throws IOException
    {
        // Same shared counter and cancellation as in startElement.
        if (observer != null &&
            notifyObserverCountdown++ % 10 == 0 &&
            ! observer.workInProgress(this, true)) {
            throw new WorkCanceledException(this);
        }

        // Declarations read from inside an entity reference are left out, because the "%name;"
        // written for that reference reproduces them.
        if (openEntityCount != 0) {
            return;
        }

        String name = event.getName();
        DTD dtd = event.getDTD();

        // Event code 0 is an attribute definition and 1 an element declaration; codes 2, 3 and 4
        // are entity kinds passed on as entity types 0, 1 and 2, which appendEntityDecl writes as
        // general entity, parameter entity and notation. Other codes write nothing.
        switch (event.getType()) {
        case 0:
            appendAttributeDef(dtd, name, event.getAttributeName());
            break;
        case 1:
            appendElementDecl(dtd, name);
            break;
        case 2:
            appendEntityDecl(dtd, (byte) 0, name);
            break;
        case 3:
            appendEntityDecl(dtd, (byte) 1, name);
            break;
        case 4:
            appendEntityDecl(dtd, (byte) 2, name);
            break;
        default:
            break;
        }
    }

    // <!ENTITY ...>

    private void appendEntityDecl(DTD dtd, byte type, String name)
    {
        // Writes one declaration line rebuilt from the DTD's stored entity.
        switch (type) {
        case 0:
            internalSubset.append("<!ENTITY ");
            break;
        case 1:
            internalSubset.append("<!ENTITY % ");
            break;
        case 2:
            internalSubset.append("<!NOTATION ");
            break;
        }

        internalSubset.append(name);
        internalSubset.append(' ');

        Entity entity = dtd.getEntity(type, name);

        String text = entity.getReplacementText();

        // A non-null replacement text marks an internal entity, written as a double-quoted
        // literal.
        if (text != null) {
            // Internal general or parameter entity.

            internalSubset.append('"');

            int length = text.length();

            for (int i = 0; i < length; ++i) {
                char c = text.charAt(i);

                // CR, quote, ampersand and percent are written as character references, for
                // example a"b → "a&#34;b". This way reparsing the declaration gives the same
                // replacement text; a literal CR would be normalized away by XML line-end
                // handling.
                switch (c) {
                case '\r':
                case '"':
                case '&':
                case '%':
                    internalSubset.append("&#");
                    internalSubset.append((int) c);
                    internalSubset.append(';');
                    break;
                default:
                    internalSubset.append(c);
                    break;
                }
            }

            internalSubset.append('"');
        } else {
            // External parameter, general or notation entity.

            appendExternalId(entity);

            // Only a general entity can carry NDATA; an external general entity with a notation
            // name is unparsed.
            if (type == 0) {
                name = entity.getNotationName();

                if (name != null) {
                    // External unparsed entity.

                    internalSubset.append(" NDATA ");
                    internalSubset.append(name);
                }
            }
        }

        internalSubset.append(">\n");
    }

    /**
     * Writes PUBLIC "pub" followed by the system id, or SYSTEM plus the system id when there is no
     * public id; a notation with only a public id gives just PUBLIC "pub". The system id is quoted
     * with apostrophes when it contains a double quote, otherwise with double quotes.
     */
    private void appendExternalId(Entity entity)
    {
        String publicId = entity.getPublicId();
        String systemId = entity.getSystemId();

        if (publicId != null) {
            internalSubset.append("PUBLIC \"");
            internalSubset.append(publicId);
            internalSubset.append('"');
        }

        if (systemId != null) {
            if (publicId == null) {
                internalSubset.append("SYSTEM");
            }

            internalSubset.append(' ');

            char quote = (systemId.indexOf('"') < 0) ? '"' : '\'';
            internalSubset.append(quote);
            internalSubset.append(systemId);
            internalSubset.append(quote);
        }
    }
    
    // <!ELEMENT ...>

    private void appendElementDecl(DTD dtd, String elementName)
    {
        // The content spec string kept by the DTD is written as it is after the element name.
        internalSubset.append("<!ELEMENT ");
        internalSubset.append(elementName);
        internalSubset.append(' ');

        internalSubset.append(dtd.getElementType(elementName).getContentSpec());

        internalSubset.append(">\n");
    }
    
    // <!ATTLIST ...>

    private void appendAttributeDef(DTD dtd, String elementName,
                                           String attributeName)
    {
        // Writes "<!ATTLIST element attribute type default>" for one attribute per call, as
        // markupDeclaration passes a single attribute name with each event.
        com.jclark.xml.parse.AttributeDefinition def =
            dtd.getElementType(elementName).
            getAttributeDefinition(attributeName);

        internalSubset.append("<!ATTLIST ");
        internalSubset.append(elementName);
        internalSubset.append(' ');
        internalSubset.append(attributeName);        

        // Attribute type.

        String type;

        // Codes without a keyword here, 8 among them, write no type word, so their value list, if
        // any, appears alone, as in " (a|b)"; NOTATION with values comes out as " NOTATION (a|b)".
        switch (def.getType()) {
        case 0:
            type = "CDATA";
            break;
        case 5:
            type = "ENTITIES";
            break;
        case 4:
            type = "ENTITY";
            break;
        case 1:
            type = "ID";
            break;
        case 2:
            type = "IDREF";
            break;
        case 3:
            type = "IDREFS";
            break;
        case 6:
            type = "NMTOKEN";
            break;
        case 7:
            type = "NMTOKENS";
            break;
        case 9:
            type = "NOTATION";
            break;
        default:
	    type = null;
            break;
        }

        if (type != null) {
	    internalSubset.append(" " + type);
	}

        // allowedValues is null when the attribute has no value list; otherwise the values are
        // joined with "|" inside parentheses.
        Enumeration enumValues = def.allowedValues();

        if (enumValues != null) {
            internalSubset.append(" (");
            internalSubset.append((String) enumValues.nextElement());

            while (enumValues.hasMoreElements()) {
                internalSubset.append('|');
                internalSubset.append((String) enumValues.nextElement());
            }

            internalSubset.append(')');
        }

        // Attribute value.

        String defaultValue = def.getDefaultUnnormalizedValue();
        // The unnormalized default is written, quoted with apostrophes if it contains a double
        // quote. No default gives #REQUIRED or #IMPLIED; a default on a required attribute is
        // written as #FIXED, so required with default x gives #FIXED "x".
        boolean required = def.isRequired();

        if (defaultValue == null) {
            internalSubset.append(required ? " #REQUIRED" : " #IMPLIED");
        } else {
            if (required) {
                internalSubset.append(" #FIXED ");
            } else {
                internalSubset.append(' ');
            }

            char quote = (defaultValue.indexOf('"') < 0) ? '"' : '\'';
            internalSubset.append(quote);
            internalSubset.append(defaultValue);
            internalSubset.append(quote);
        }

        internalSubset.append(">\n");
    }

    //----------------------------------------------------------------

    // Initialization of the DocumentTypeModel.

    private DocumentType createDocumentType(String publicId, String systemId,
					    String internalSubset, URL baseURL,
					    DTD dtd)
    {
	// A relative system id with a null base makes new URL throw MalformedURLException, leaving url
	// null; an absolute one resolves even with a null base.
	String url = null;

	if (systemId != null) {
	    try {
		url = new URL(baseURL, systemId).toString();
	    } catch (MalformedURLException ignored) {
		url = null;
	    }
	}

	DocumentType docType = new DocumentType(publicId, systemId, 
						internalSubset, url);
        // The order matters: all declared element types must exist before initElementContent,
        // which looks types up by name and creates undeclared ones on the fly.
        addNotations(dtd, docType);
        addUnparsedEntities(dtd, docType);
        addElementTypes(dtd, docType);
        initElementContent(dtd, docType);

        return docType;
    }

    private void addNotations(DTD dtd, DocumentType docType)
    {
        // Notations are the DTD's type 2 entities; each system id is resolved against the
        // notation's own base, and a failure leaves url null while the raw id is still kept.
        for (Enumeration notations = dtd.entityNames((byte) 2);
	     notations.hasMoreElements();) {
            String notationName = (String) notations.nextElement();

            Entity notation = dtd.getEntity((byte) 2, notationName);

            String systemId = notation.getSystemId();
	    String url = null;

            if (systemId != null) {
		try {
		    url = new URL(notation.getBase(), systemId).toString();
		} catch (MalformedURLException ignored) {
		    url = null;
		}
	    }

            docType.putNotation(new Notation(notationName,
                                             notation.getPublicId(), systemId,
					     url));
        }
    }

    private void addUnparsedEntities(DTD dtd, DocumentType docType)
    {
        // Of the general entities, only those with a notation name, the unparsed ones, enter the
        // document type.
        for (Enumeration entities = dtd.entityNames((byte) 0);
	     entities.hasMoreElements();) {
            String entityName = (String) entities.nextElement();
            Entity entity = dtd.getEntity((byte) 0, entityName);

            String notationName = entity.getNotationName();

            if (notationName != null) {
		String systemId = entity.getSystemId();
		String url = null;

		try {
		    url = new URL(entity.getBase(), systemId).toString();
		} catch (MalformedURLException ignored) {
		    url = null;
		}

                docType.putUnparsedEntity(new UnparsedEntity(entityName,
                                                             entity.getPublicId(),
                                                             systemId,
                                                             notationName,
							     url));
            }
        }
    }

    /**
     * Builds one ElementType per declared name. Content type codes are remapped 0 to 1, 1 to 2, 2
     * to 0 and 3 to 3, and any other to 4, the code getElementType also gives undeclared types.
     */
    private void addElementTypes(DTD dtd, DocumentType docType)
    {
        for (Enumeration typeNames = dtd.elementTypeNames();
	     typeNames.hasMoreElements();) {
            String typeName = (String) typeNames.nextElement();
            com.jclark.xml.parse.ElementType elemType =
                dtd.getElementType(typeName);

            int contentType;

            switch (elemType.getContentType()) {
            case 0:
                contentType = 1;
                break;
            case 1:
                contentType = 2;
                break;
            case 2:
                contentType = 0;
                break;
            case 3:
                contentType = 3;
                break;
            default:
                contentType = 4;
                break;
            }

            ElementType elemTypeModel =
                new ElementType(typeName, contentType);

            for (Enumeration attrNames = elemType.attributeNames();
		 attrNames.hasMoreElements();) {
                String attrName = (String) attrNames.nextElement();
                com.jclark.xml.parse.AttributeDefinition attrDef =
                    elemType.getAttributeDefinition(attrName);

                int type = 0;

                // Attribute type codes carry over unchanged except that 8 and 9 swap; unknown
                // codes become 0.
                switch (attrDef.getType()) {
                case 5:
                    type = 5;
                    break;
                case 4:
                    type = 4;
                    break;
                case 8:
                    type = 9;
                    break;
                case 1:
                    type = 1;
                    break;
                case 2:
                    type = 2;
                    break;
                case 3:
                    type = 3;
                    break;
                case 6:
                    type = 6;
                    break;
                case 7:
                    type = 7;
                    break;
                case 9:
                    type = 8;
                    break;
                default:
                    type = 0;
                    break;
                }

                // Allowed values are copied into an array, left null when there is no value list.
                String[] enumValues = null;
                Enumeration allowedValues = attrDef.allowedValues();

                if (allowedValues != null) {
                    Vector list = new Vector();

                    while (allowedValues.hasMoreElements()) {
                        list.addElement(allowedValues.nextElement());
                    }

                    enumValues = new String[list.size()];
                    list.copyInto(enumValues);
                }

                // Presence codes: no default gives 1 if required and 2 if not; a default gives 3
                // if required and 0 if not. Here getDefaultValue is used, where the subset text
                // uses getDefaultUnnormalizedValue.
                int presence;
                String defaultValue = attrDef.getDefaultValue();
                boolean required = attrDef.isRequired();

                if (defaultValue == null) {
                    presence = required ? 1 : 2;
                } else {
                    presence = required ? 3 : 0;
                }

                AttributeDefinition attrDefModel =
                    getSharedAttributeDefinition(attrName, type,
                                                 enumValues, presence,
                                                 defaultValue);
                elemTypeModel.putAttributeDefinition(attrDefModel);
            }

            docType.putElementType(elemTypeModel);
        }
    }

    /**
     * Interns attribute definitions in a Hashtable keyed by the definition itself, so definitions
     * equal under AttributeDefinition's equals and hashCode, even on different element types, end
     * up as one shared object. The first one seen becomes the shared instance; load() clears the
     * table each time.
     */
    private AttributeDefinition 
        getSharedAttributeDefinition(String name, int type,
                                     String[] enumValues, int presence,
                                     String defaultValue)
    {
	AttributeDefinition key =
            new AttributeDefinition(name, type, enumValues,
                                    presence, defaultValue);
	AttributeDefinition value =
            (AttributeDefinition) sharedAttributeDefinitions.get(key);

	if (value == null) {
	    sharedAttributeDefinitions.put(key, key);
	    value = key;
	}

	return value;
    }

    /**
     * Content models are parsed only for mixed (2) and element (3) content types, reading each
     * spec from the DTD again by type name.
     */
    private void initElementContent(DTD dtd, DocumentType docType)
    {
        for (Enumeration elemTypes = docType.getElementTypes();
	     elemTypes.hasMoreElements();) {
            ElementType elemType = (ElementType) elemTypes.nextElement();

            String spec;

            switch (elemType.getElementContentType()) {
            case 2:
                spec = dtd.getElementType(elemType.getElementTypeName()).
                    getContentSpec();

                elemType.setMixedElementTypes(parseMixedContentSpec(spec,
                                                                    docType));
                break;
            case 3:
                spec = dtd.getElementType(elemType.getElementTypeName()).
                    getContentSpec();

                elemType.setElementContent(parseElementContentSpec(spec,
                                                                   docType));
                break;
            }
        }
    }

    // Parsing of mixed content model declaration.

    private ElementTypeModel[] parseMixedContentSpec(String spec,
                                                     DocumentType docType)
    {
	// The delimiters strip the group syntax, so "(#PCDATA|a|b)*" yields "#PCDATA", "a", "b", and
	// the first token is skipped; "(#PCDATA)" leaves nothing and gives an empty array. Names not
	// declared are created by getElementType.
	StringTokenizer tokens = new StringTokenizer(spec, "(|)*");
	String token;

	tokens.nextToken();
        
	if (! tokens.hasMoreTokens()) {
	    return new ElementTypeModel[0];
	}

	Vector list = new Vector();

	while (tokens.hasMoreTokens()) {
	    token = tokens.nextToken();
	    list.addElement(getElementType(docType, token));
	}

        ElementTypeModel[] mix = new ElementTypeModel[list.size()];
        list.copyInto(mix);
	return mix;
    }

    // Parsing of element content model declaration.

    private ElementContentModel parseElementContentSpec(String spec,
							DocumentType docType)
    {
	// Delimiters come back as tokens so the parser sees the structure; the lookahead field carries
	// the current token between recursive calls and is primed here with the first one.
	StringTokenizer tokens =
	    new StringTokenizer(spec, "(|,)?*+", true);

	lookahead = tokens.nextToken();

	return parseElementContentSpec(tokens, docType);
    }

    /**
     * Recursive descent, one particle per call: a name or a parenthesized group, followed by an
     * optional ?, * or +. On return, lookahead is the token after the particle. Trace "(a,b)*":
     * the group reads a with lookahead ",", marks a sequence, reads b with lookahead ")", closes
     * with particles a and b, then "*" makes the sequence occur 0 to Integer.MAX_VALUE times.
     */
    private ElementContentModel
        parseElementContentSpec(StringTokenizer tokens, DocumentType docType)
    {
	int listType = 0;
	ElementTypeModel elementType = null;
	ElementContentModel[] particles = null;
	int minOccurences = 1;
	int maxOccurences = 1;

        if (lookahead.charAt(0) == '(') {
	    lookahead = tokens.nextToken();
            Vector list = new Vector();

	    // listType 1 is a choice, 2 a sequence and 0 a single element type.
	    listType = 1; // Becomes 2 as soon as a ',' is found.

            for (;;) {
                switch (lookahead.charAt(0)) {
                case ',':
		    listType = 2;
		    lookahead = tokens.nextToken();
		    continue;
                case '|':
                    lookahead = tokens.nextToken();
                    continue;
		case ')':
                    int count = list.size();

		    // Simplify: if a sequence (or a OR list) contains
                    // a single particle with
                    // minOccurences = maxOccurences = 1, then
                    // replace (a) with a, i.e. with just the
                    // elementType.

                    if (count == 1) {
                        // A group holding one particle that occurs exactly once is reduced to that
                        // particle's element type, so "(a)*" becomes ElementContent(a, 0, MAX)
                        // rather than a group of one.
                        ElementContentModel child =
                            (ElementContentModel) list.elementAt(0);

                        if (child.getMinOccurences() == 1 &&
                            child.getMaxOccurences() == 1) {
                            elementType = child.getElementType();
                        }
                    }

                    if (elementType == null) {
                        particles = new ElementContentModel[count];
                        list.copyInto(particles);
                    } else {
                        // The content model is a single element
                        // type.
                        listType = 0;
                    }

		    break;
		default:
		    list.addElement(parseElementContentSpec(tokens, docType));
                    continue;
		}

                break;
	    }
	} else {
	    elementType = getElementType(docType, lookahead);
	}

	// After a name or ")", the next token is read: an occurrence mark is consumed and the token
	// after it becomes lookahead; anything else, such as ",", "|" or ")", stays as lookahead for
	// the enclosing group.
	if (tokens.hasMoreTokens()) {
	    lookahead = tokens.nextToken();

	    switch (lookahead.charAt(0)) {
	    case '*':
		minOccurences = 0;
		maxOccurences = Integer.MAX_VALUE;

		if (tokens.hasMoreTokens()) {
		    lookahead = tokens.nextToken();
		}
		break;
	    case '+':
		minOccurences = 1;
		maxOccurences = Integer.MAX_VALUE;

		if (tokens.hasMoreTokens()) {
		    lookahead = tokens.nextToken();
		}
		break;
	    case '?':
		minOccurences = 0;
		maxOccurences = 1;

		if (tokens.hasMoreTokens()) {
		    lookahead = tokens.nextToken();
		}
		break;
	    }
	}

	// A single-particle group without an occurrence mark that was not already reduced to an
	// element type is replaced by its particle.
	if (listType == 0) {
	    return new ElementContent(elementType, minOccurences, maxOccurences);
	} else if (particles.length == 1 &&
		   minOccurences == 1 && maxOccurences == 1) {
            return particles[0];
	} else {	    
	    return new ElementContent(listType, particles, minOccurences,
                                      maxOccurences);
	}
    }

    /**
     * Returns the declared type or, the first time a spec names an undeclared one, creates and
     * registers it with content type 4, so later references get the same object.
     */
    private ElementTypeModel getElementType(DocumentType docType,
                                            String name)
    {
	ElementTypeModel elemType = docType.getElementType(name);

	if (elemType == null) {
	    // Create ElementTypeModel on the fly. This element type
	    // is referenced but not declared.

	    elemType = new ElementType(name, 4);
	    docType.putElementType(elemType);
	}

	return elemType;
    }

    //----------------------------------------------------------------

    private static final int CHAR_INITIAL_CAPACITY = 1024;

    private ParserImpl parser;
    private WorkInProgressObserver observer;

    private boolean guessElementContent;

    /**
     * Set only while load() runs.
     */
    private DocumentModel document;
    /**
     * Pending text for the top element occupies chars[0, charCount); startElement and endElement
     * flush it.
     */
    private char[] chars;
    private int charCount;
    /**
     * Scratch buffer for appendText's whitespace collapsing.
     */
    private char[] normalizedChars;

    private Stack stack;
    /**
     * Counts startElement and markupDeclaration calls together; a multiple of ten triggers an
     * observer call.
     */
    private int notifyObserverCountdown;

    private boolean insideDocType;
    /**
     * Depth of entity references inside the DOCTYPE; nonzero means declarations come from an
     * entity and are not written.
     */
    private int openEntityCount;
    private DocumentTypeModel documentType;
    /**
     * Rebuilt internal subset text, handed to the document type at the end of the DOCTYPE and then
     * restarted.
     */
    private StringBuffer internalSubset;
    private Hashtable sharedAttributeDefinitions;
    /**
     * Current token of the content spec being parsed, shared by both parseElementContentSpec
     * methods.
     */
    private String lookahead;

    private Vector styleSheets;

    {
        // The initializer runs before the constructor body; the 1024-char buffers match
        // CHAR_INITIAL_CAPACITY, the size load() shrinks them back to.
        observer = null;
        guessElementContent = false;
        chars = new char[1024];
        charCount = 0;
        normalizedChars = new char[1024];

        stack = new Stack();

        internalSubset = new StringBuffer();
        sharedAttributeDefinitions = new Hashtable();

	styleSheets = new Vector();
    }
}
