/*
 * Builds an editable document tree from APT text by serving as the parser's Sink. Each opening
 * callback creates an element as a child of the element on top of a stack, and most of them push
 * it; the matching callback with a trailing underscore pops it. Text from text and
 * nonBreakingSpace collects in a buffer and becomes a text node only when the next element is
 * created or the current one is closed, so adjacent chunks merge into one node. Anchor and link
 * names map to generated ids, so matching names share one id. The doc type and CSS style sheet
 * come from class resources on the first load and are reused afterwards.
 */
package com.obdelio.aptformat;

import com.obdelio.xmledit.cssparser.ParseUtil;
import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.DocumentTypeModel;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.modelimpl.Document;
import com.obdelio.xmledit.modelimpl.XPDocumentLoader;
import com.obdelio.xmledit.modeltool.ElementUtil;
import com.obdelio.xmledit.modeltool.StyleSheetInfo;

import fr.bravitec.apt.parse.ParseException;
import fr.bravitec.apt.parse.Parser;
import fr.bravitec.apt.parse.ReaderSource;
import fr.bravitec.apt.parse.Sink;
import fr.bravitec.util.WorkCanceledException;
import fr.bravitec.util.WorkInProgressObserver;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Stack;

public class APTLoader implements Sink
{
    public APTLoader() {}

    /**
     * A single parser is reused for every load.
     */
    private Parser parser = new Parser();
    
    private WorkInProgressObserver observer = null;
    
    public void setObserver(WorkInProgressObserver observer_)
    {
	observer = observer_;
    }
    
    public WorkInProgressObserver getObserver() { return observer; }

    /*************************************************************************
     ** ObdeLio loading stuff.
     *************************************************************************/

    /*
     * Global stuff, shared between successive loadDocument's.
     */
    private DocumentTypeModel docType = null;
    /**
     * This field and docType are set together by loadResources. A null docType is the test for
     * whether the resources still need loading.
     */
    private StyleSheetInfo[] styleSheetInfo = null;

    /*
     * Filled with text not yet appended to the current element.
     */
    private StringBuffer buffer = new StringBuffer();
    
    /*
     * Of ElementModels. I.e. into which element a given fragment can be
     * inserted ?
     */
    private Stack stack = new Stack();

    /*
     * For anchors.
     */
    private Hashtable anchorMap = new Hashtable();
    /**
     * Reset to 0 after each load, so the generated ids restart at "z0" in each document.
     */
    private int nextAnchorId = 0;

    private DocumentModel doc = null;
    /**
     * figureGraphics uses this to resolve relative image names. Unlike doc, it is not cleared when
     * a load ends.
     */
    private URL docURL = null;
    /**
     * Counts paragraphs so the observer is polled on every tenth one instead of every one.
     */
    private int notifyObserverCountdown = 0;

    public void loadDocument(Reader in, URL url, DocumentModel document)
        throws IOException, ParseException
    {
	notifyObserverCountdown = 0;
	
	// A false answer from the observer cancels the load before anything is parsed or changed.
	if (observer != null && !observer.workInProgress(this, true)) {
	    throw new WorkCanceledException(this);
	}
	
	if (docType == null) {
	    loadResources();
	}

	doc = document;
	docURL = url;
	
	// The root is the bottom of the stack, so every top-level element becomes its child. It is
	// attached to the document only after parsing succeeds.
	ElementModel rootElement = doc.createElementModel("apt");
	stack.push(rootElement);

	try {
	    parser.parse(new ReaderSource(in), this);
	} finally {
	    // Cleanup runs in finally so that a failed or canceled parse leaves no stacked elements,
	    // anchors or pending text for the next load on this loader.
	    popAll();
	    anchorMap.clear();
	    nextAnchorId = 0;
	    buffer = new StringBuffer();
	    doc = null;
	    if (observer != null) observer.workInProgress(this, false);
	}

	// Reached only if parse returned normally, so a failed load never initializes the document.
	document.initializeDocument(rootElement, docType);
	document.putDocumentProperty("URL", url);
	document.putDocumentProperty("xml-stylesheet",
				     styleSheetInfo);
    }

    /**
     ** Automatically called the very first time loadDocument is called.
     **/
    private void loadResources() throws IOException
    {
	// The style sheet text is read from apt.css next to this class. The doc type is taken from a
	// template document loaded from apt.xml, and popElement later uses it to decide which elements
	// have mixed content.
	URL url = getClass().getResource("apt.css");

	StyleSheetInfo info = new StyleSheetInfo();
	info.content = ParseUtil.loadSource(url);
     	info.url = url.toExternalForm();
	info.type = "text/css";
	info.title = "APT";
	info.alternate = false;

	styleSheetInfo = new StyleSheetInfo[] { info };

	Document template = new Document();
	new XPDocumentLoader().load(getClass().getResource("apt.xml"),
				    template);
	docType = template.getDocumentType();
    }

    private void popAll()
    {
	while (!stack.empty()) {
	    stack.pop();
	}
    }

    /**
     * Names that normalize to the same key share one id. For example, if "My Section" is seen
     * first it gets "z0", and "my-section" later maps to the same key "mysection" and also gets
     * "z0". Names with no letters or digits all share the empty key.
     */
    private String getAnchorId(String name)
    {
	String key = anchorNameToKey(name);
	String id = (String) anchorMap.get(key);

	if (id == null) {
	    id = "z" + nextAnchorId++; // not starting w/ digit, better.
	    anchorMap.put(key, id);
	}

	return id;
    }

    private static final String anchorNameToKey(String name)
    {
	// Keeps only letters and digits, lowercased, so case, spaces and punctuation do not affect
	// matching.
	int n = name.length();
	StringBuffer b = new StringBuffer(n);

	for (int i = 0; i < n; ++i) {
	    char c = name.charAt(i);
	    if (Character.isLetterOrDigit(c)) {
		b.append(Character.toLowerCase(c));
	    }
	}

	return b.toString();
    }
    
    /*************************************************************************
     ** Sink implementation.
     *************************************************************************/

    public void head() throws ParseException
    {
	pushElement("head", null);
    }
    
    public void head_() throws ParseException
    {
	// The head is read before popping. Its child count is checked after popElement, which may have
	// flushed pending text into it or given it an empty text node. Only a head left with no
	// children is removed from its parent.
	ElementModel head = topElement();
	
	popElement();

	if (head.getSubelementCount() == 0) {
	    topElement().removeSubelement(head);
	}
    }

    public void body() throws ParseException
    {
	pushElement("body", null);
    }
    
    public void body_() throws ParseException
    {
	popElement();
    }

    public void section1() throws ParseException
    {
	pushElement("section1", null);
    }
    
    public void section1_() throws ParseException
    {
	popElement();
    }

    public void section2() throws ParseException
    {
	pushElement("section2", null);
    }
    
    public void section2_() throws ParseException
    {
	popElement();
    }

    public void section3() throws ParseException
    {
	pushElement("section3", null);
    }
    
    public void section3_() throws ParseException
    {
	popElement();
    }

    public void section4() throws ParseException
    {
	pushElement("section4", null);
    }
    
    public void section4_() throws ParseException
    {
	popElement();
    }

    public void section5() throws ParseException
    {
	pushElement("section5", null);
    }
    
    public void section5_() throws ParseException
    {
	popElement();
    }

    public void list() throws ParseException
    {
	pushElement("list", null);
    }
    
    public void list_() throws ParseException
    {
	popElement();
    }

    public void listItem() throws ParseException
    {
	pushElement("listitem", null);
    }
    
    public void listItem_() throws ParseException
    {
	popElement();
    }

    public void numberedList(int numbering) throws ParseException
    {
	String numberingValue;

	// Codes 1 to 4 select alphabetic or roman styles; any other value, including 0, falls back to
	// "decimal". For example, 3 gives "lowerroman".
	switch (numbering) {
	case 1:
	    numberingValue = "loweralpha";
	    break;
	case 2:
	    numberingValue = "upperalpha";
	    break;
	case 3:
	    numberingValue = "lowerroman";
	    break;
	case 4:
	    numberingValue = "upperroman";
	    break;
	default:
	    numberingValue = "decimal";
	}

	pushElement("numberedlist", new String[] { "numbering", numberingValue });
    }
    
    public void numberedList_() throws ParseException
    {
	popElement();
    }

    public void numberedListItem() throws ParseException
    {
	pushElement("numberedlistitem", null);
    }
    
    public void numberedListItem_() throws ParseException
    {
	popElement();
    }

    public void definitionList() throws ParseException
    {
	pushElement("definitionlist", null);
    }
    
    public void definitionList_() throws ParseException
    {
	popElement();
    }

    public void definitionListItem() throws ParseException
    {
	pushElement("definitionlistitem", null);
    }
    
    public void definitionListItem_() throws ParseException
    {
	popElement();
    }

    public void definition() throws ParseException
    {
	pushElement("definition", null);
    }
    
    public void definition_() throws ParseException
    {
	popElement();
    }

    public void figure() throws ParseException
    {
	pushElement("figure", null);
    }

    public void figure_() throws ParseException
    {
	popElement();
    }

    public void table() throws ParseException
    {
	pushElement("table", null);
    }

    public void table_() throws ParseException
    {
	popElement();
    }

    public void tableRows(int[] justification, boolean grid)
        throws ParseException
    {
	String gridValue = grid ? "yes" : "no";

	StringBuffer alignValue = new StringBuffer();

	// Builds one letter per column: 1 gives 'l', 2 gives 'r', and any other value gives 'c'. For
	// example, {1, 0, 2} yields "lcr", and an empty array yields "".
	for (int i = 0; i < justification.length; ++i) {
	    switch (justification[i]) {
	    case 1:
		alignValue.append('l');
		break;
	    case 2:
		alignValue.append('r');
		break;
	    default:
		alignValue.append('c');
		break;
	    }
	}

	String[] attributes = {
	    "align", alignValue.toString(),
	    "grid",  gridValue
	};
	
	pushElement("rows", attributes);
    }

    public void tableRows_() throws ParseException
    {
	popElement();
    }

    public void tableRow() throws ParseException
    {
	pushElement("row", null);
    }

    public void tableRow_() throws ParseException
    {
	popElement();
    }

    public void title() throws ParseException
    {
	pushElement("title", null);
    }
    
    public void title_() throws ParseException
    {
	popElement();
    }

    public void author() throws ParseException
    {
	pushElement("author", null);
    }
    
    public void author_() throws ParseException
    {
	popElement();
    }

    public void date() throws ParseException
    {
	pushElement("date", null);
    }
    
    public void date_() throws ParseException
    {
	popElement();
    }

    public void sectionTitle() throws ParseException
    {
	// Section titles use the same element name as the document title; their parent tells them
	// apart.
	pushElement("title", null);
    }
    
    public void sectionTitle_() throws ParseException
    {
	popElement();
    }

    public void paragraph() throws ParseException
    {
	// Post-increment polls on the 1st, 11th, 21st and later paragraphs. A refusal throws, and
	// loadDocument's finally still resets the per-load state.
	if (observer != null && (notifyObserverCountdown++ % 10) == 0 &&
	    !observer.workInProgress(this, true)) {
	    throw new WorkCanceledException(this);
	}

	pushElement("paragraph", null);
    }
    
    public void paragraph_() throws ParseException
    {
	popElement();
    }

    public void verbatim(boolean boxed)
        throws ParseException
    {
	String boxValue = boxed ? "yes" : "no";
	pushElement("verbatim", new String[] { "box", boxValue });
    }

    public void verbatim_()
        throws ParseException
    {
	popElement();
    }

    public void definedTerm() throws ParseException
    {
	pushElement("definedterm", null);
    }
    
    public void definedTerm_() throws ParseException
    {
	popElement();
    }

    public void figureCaption() throws ParseException
    {
	// Figure and table captions share the element name "caption".
	pushElement("caption", null);
    }
    
    public void figureCaption_() throws ParseException
    {
	popElement();
    }

    public void tableCell() throws ParseException
    {
	pushElement("cell", null);
    }

    public void tableCell_() throws ParseException
    {
	popElement();
    }

    public void tableCaption() throws ParseException
    {
	pushElement("caption", null);
    }

    public void tableCaption_() throws ParseException
    {
	popElement();
    }

    private static final String[] imageSuffixes =
    {
	".gif", ".jpeg", ".jpg",
    };

    public void figureGraphics(String name)
        throws ParseException
    {
	String fileValue = name;
	
	// For a relative name in a local document, look for an existing
	// image file next to the document and append its suffix.
	if (!new File(name).isAbsolute() &&
	    docURL.getProtocol().equals("file")) {
	    // Example: for a document at file:/docs/a.apt and the name "img/fig", dirName becomes
	    // "/docs". The loop then checks "/docs/img/fig.gif", then ".jpeg", then ".jpg", and the
	    // first existing file turns the value into "img/fig.gif". If none exists, the name is kept
	    // as given. A path without '/' leaves the name to be resolved against the working
	    // directory.
	    String dirName = docURL.getFile();
	    int slash = dirName.lastIndexOf('/');

	    if (slash < 0) {
		dirName = null;
	    } else {
		dirName = dirName.substring(0, slash);
	    }
	    // Converts the URL's '/' separators to the local separator, for example '\' on Windows,
	    // before the File lookups below.
	    if (dirName != null && File.separatorChar != '/') {
		dirName = dirName.replace('/', File.separatorChar);
	    }
	    
	    String fileName = (dirName == null) ?
		name : dirName + File.separatorChar + name;

	    for (int i = 0; i < imageSuffixes.length; ++i) {
		String imageSuffix = imageSuffixes[i];
		File file = new File(fileName + imageSuffix);

		if (file.isFile()) {
		    fileValue = name + imageSuffix;
		    break;
		}
	    }
	}

	// Created without a push, like the rule, page break and line break elements, so it never
	// becomes the top and receives no text.
	newElement("graphics", new String[] { "file", fileValue });
    }

    public void horizontalRule() throws ParseException
    {
	newElement("horizontalrule", null);
    }

    public void pageBreak() throws ParseException
    {
	newElement("pagebreak", null);
    }

    public void anchor(String name) throws ParseException
    {
	pushElement("anchor", new String[] { "id", getAnchorId(name) });
    }

    public void anchor_() throws ParseException
    {
	popElement();
    }

    public void link(String name) throws ParseException
    {
	URL url;

	try {
	    // A string that parses as a URL with a known protocol becomes an external link kept
	    // verbatim. Anything else, including a name without a protocol, is treated as an anchor
	    // name, so link "Intro" points at anchor "intro" through the shared id.
	    url = new URL(name);
	} catch (MalformedURLException e) {
	    url = null;
	}

	if (url == null) {
	    pushElement("link", new String[] { "id", getAnchorId(name) });
	} else {
	    pushElement("externallink", new String[] { "url", name }); 
	}
    }

    public void link_() throws ParseException
    {
	popElement();
    }

    public void italic() throws ParseException
    {
	pushElement("italic", null);
    }

    public void italic_() throws ParseException
    {
	popElement();
    }

    public void bold() throws ParseException
    {
	pushElement("bold", null);
    }

    public void bold_() throws ParseException
    {
	popElement();
    }

    public void monospaced() throws ParseException
    {
	pushElement("monospaced", null);
    }

    public void monospaced_() throws ParseException
    {
	popElement();
    }
    
    public void lineBreak() throws ParseException
    {
	newElement("linebreak", null);
    }

    public void nonBreakingSpace() throws ParseException
    {
	// Appended to the buffer, so it merges into the surrounding text node instead of becoming its
	// own node.
	buffer.append('\u00a0');
    }

    public void text(String text) throws ParseException
    {
	// Not a node yet; the text is flushed by the next newElement or popElement.
	buffer.append(text);
    }

    /*************************************************************************
     ** Top level DocumentModel stuff.
     *************************************************************************/

    private ElementModel newElement(String name, String[] attributes)
    {
	// This is null if the stack is empty, which cannot happen during a load because the root stays
	// at the bottom.
	ElementModel parent = topElement();
	
	// Append current buffer (if empty, nothing happens).
	if (buffer.length() > 0) {
	    // The pending text is flushed into the parent first, so it stays before the new element in
	    // document order.
	    parent.appendSubelement(doc.createTextModel(buffer.toString()));
	    buffer = new StringBuffer();
	}
	
	ElementModel element = doc.createElementModel(name);
	
	if (attributes != null) {
	    // Attributes come as a flat name/value array such as {"id", "z0"}, read two entries at a
	    // time, so the array length must be even.
	    for (int i = 0; i < attributes.length; i += 2) {
		element.putElementAttribute(attributes[i], attributes[i+1]);
	    }
	}

	parent.appendSubelement(element);
	return element;
    }
    
    private ElementModel topElement()
    {
	// Returns null rather than throwing when the stack is empty.
	return stack.empty() ? null :
	    (ElementModel) stack.peek();
    }

    private void pushElement(String name, String[] attributes)
    {
	stack.push(newElement(name, attributes));
    }
    
    private void popElement()
    {
	ElementModel top = topElement();

	// Append current buffer (if empty, nothing happens).
	if (buffer.length() > 0) {
	    // Any pending text becomes the last child of the element being closed.
	    top.appendSubelement(doc.createTextModel(buffer.toString()));
	    buffer = new StringBuffer();
	} else {
	    // An element that ended with no children and that the doc type allows mixed content in
	    // gets an empty text node.
	    if (top.getSubelementCount() == 0 &&
		ElementUtil.hasMixedContent(top, docType)) {
		// An empty mixed-content element gets an empty TextModel.
		top.appendSubelement(doc.createTextModel(""));
	    }
	}
	
	// The pop comes last, so both appends above target the element being closed.
	stack.pop();
    }
}
