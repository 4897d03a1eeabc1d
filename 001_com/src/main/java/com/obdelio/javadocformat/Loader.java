package com.obdelio.javadocformat;

import com.jclark.xml.parse.NotWellFormedException;
import com.jclark.xml.parse.OpenEntity;
import com.jclark.xml.sax.ReaderInputStream;
import com.obdelio.xmledit.cssparser.ParseUtil;
import com.obdelio.structformat.StructuredFormatException;
import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.model.TextModel;
import com.obdelio.xmledit.modelimpl.Document;
import com.obdelio.xmledit.modelimpl.XPDocumentLoader;
import com.obdelio.xmledit.modeltool.StyleSheetInfo;

import com.obdelio.xmledit.util.FileUtil;
import fr.bravitec.util.WorkInProgressObserver;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <p>Class which loads a <i>java.lang</i> file.</p>
 *
 * <p>It uses {@link Filter} and {@link XPDocumentLoader} to load a
 * <i>java.lang</i> file. This loader passes <i>tabWidth</i> to the
 * {@link Filter}. No other option/preference is supported.</p>
 *
 * <p>The {@link #trim(ElementModel) trim} method removes, when possible,
 * the leading and trailing whitespace characters within block and flow
 * elements.</p>
 */
public class Loader
{
    public static final int  DEFAULT_UNTABIFY_WIDTH = 8;

    private XPDocumentLoader  docLoader = new XPDocumentLoader();
    private WorkInProgressObserver  observer = null;
    private int  tabWidth = DEFAULT_UNTABIFY_WIDTH;

    // Document prerequisites

    private StyleSheetInfo[]  styleSheetInfo = null;
    private String  internalSubset = null;
    private ElementContent  elementContent = null;

    public void setObserver(WorkInProgressObserver observer)
    {
	this.observer = observer;
	docLoader.setObserver(observer);
    }

    public WorkInProgressObserver getObserver()
    {
	return observer;
    }

    public void setUntabifyWidth(int tabWidth)
    {
	this.tabWidth = tabWidth;
    }

    public int getUntabifyWidth()
    {
	return tabWidth;
    }

    /**
     * <p>Loads a <i>java.lang</i> file into ObdeLio document
     * <i>document</i>.</p>
     *
     * @param in an open stream.
     * @param url the URL of the open stream.
     * @param document the ObdeLio document which will be created.
     */
    public void loadDocument(Reader in, URL url, DocumentModel document)
	throws IOException, StructuredFormatException
    {
	// Resources are loaded only once, on the first call, and then reused by every later call on
	// this loader.
	if (styleSheetInfo == null) {
	    loadResources();
	}

	// tabWidth must have already been set to its final value.
	Filter filter = new Filter(in, internalSubset, elementContent, tabWidth);
	OpenEntity entity = new OpenEntity(new ReaderInputStream(filter),
					   url.toExternalForm(), url);

	try {
	    // The parser reads the XML produced by the Filter. An InvalidFormatException from the
	    // Filter surfaces here, so its position is taken from the Filter's current line, with
	    // column 1.
	    docLoader.load(entity, document);
	} catch (InvalidFormatException e) {
	    // Invalid Java code.
	    throw new StructuredFormatException(
		url.toExternalForm(), filter.getLineNumber(), 1, e.getMessage());
	} catch (NotWellFormedException e) {
	    // The line and column go into the formatted message, so -1 is passed as the structured
	    // location.
	    throw new StructuredFormatException(
		e.getEntityLocation(), -1, -1,
		msg("xmlError",
		    e.getLineNumber(), e.getColumnNumber(), 
		    e.getMessageWithoutLocation()));
	}

	// Trimming runs after the whole tree is built, because it needs each node's neighbours.
	trim(document.getRootElement());

	document.putDocumentProperty("URL", url);
	document.putDocumentProperty("xml-stylesheet", styleSheetInfo);
    }

    private void loadResources()	
	throws IOException
    {
	URL url = this.getClass().getResource("javadoc.css");
	loadStyleSheet(url);

	url = this.getClass().getResource("javadoc.xml");
	loadInternalSubset(url);
	// The internal subset is cut from the raw text, while the element content model comes from the
	// parsed DTD of the same file.
	loadDTD(url);
    }

    private void loadStyleSheet(URL url)
	throws IOException
    {
	StyleSheetInfo info = new StyleSheetInfo();
	info.content = ParseUtil.loadSource(url);
	info.url = url.toExternalForm();
	info.type = "text/css";
	info.title = "Javadoc";
	info.alternate = false;

	styleSheetInfo = new StyleSheetInfo[] { info };
    }

    private void loadInternalSubset(URL url)
	throws IOException
    {
	String template = FileUtil.loadString(url);
	// The template must contain both "<!DOCTYPE java [" and "]>". Only the text between them is
	// kept: "<!DOCTYPE java [<!ELEMENT a ANY>]>" gives "<!ELEMENT a ANY>".
	int begin = template.indexOf("<!DOCTYPE java [");
	int end = template.lastIndexOf("]>");
	internalSubset = template.substring(begin + "<!DOCTYPE java [".length(),
					    end);
    }

    private void loadDTD(URL url)
	throws IOException
    {
	Document template = new Document();
	docLoader.load(url, template);

	elementContent = ElementContent.get(template.getDocumentType());
    }

    /**
     * <p>Removes, when possible, the leading and trailing whitespace
     * characters within block and flow elements.</p>
     */
    public void trim(ElementModel element)
    {
	// Only text directly inside trimable containers is trimmed. Child elements are visited
	// whatever this flag is.
	boolean  canTrim = elementContent.isTrimableTextContainer(
	    element.getElementTypeName());
	SubelementModel  previous = null;
	SubelementModel  next;
	TextModel  text;
	int  last;

	for (SubelementModel sub = element.getFirstSubelement(); sub != null;
	     sub = next) {

	    // The next sibling is read before the text node may be removed below.
	    next = sub.getNextSubelement();

	    switch (sub.getSubelementType()) {
	    case 0 : // text
		if (canTrim) {
		    text = (TextModel) sub;

		    // A text node that opens the element or follows a block or flow element loses at most
		    // one leading space character. Tabs and newlines are not removed.
		    if (isBlockOrFlow(elementContent, previous) &&
			text.getTextLength() > 0) {
			if (text.getTextChar(0) == ' ') { // fast
			    text.deleteText(0, 1);
			}
		    }

		    // Likewise, a text node that closes the element or precedes a block or flow element
		    // loses at most one trailing space.
		    if (isBlockOrFlow(elementContent, next)) {
			last = text.getTextLength()-1;
			if (last >= 0) {
			    if (text.getTextChar(last) == ' ') { // fast
				text.deleteText(last, 1);
			    }
			}
		    }

		    // The last subelement is never removed, even when empty.
		    if (text.getTextLength() == 0 &&
			element.getSubelementCount() > 1) {
			// Delete an empty text node. Remember that an
			// element must have at least one subelement (empty
			// text is valid).

			element.removeSubelement(text);
		    }
		}
		break;
	    default :
		trim((ElementModel) sub);
		break;
	    }

	    previous = sub;
	}
    }

    private static final boolean isBlockOrFlow(ElementContent elementContent,
					       SubelementModel sub)
    {
	// An element boundary (no sibling) counts like a block, so text at the start or end is
	// trimmed.
	if (sub == null) {
	    return true;
	}

	if (sub.getSubelementType() == 0) { // text
	    return false;
	} else {
	    ElementModel child = (ElementModel) sub;
	    return elementContent.isBlockOrFlow(child.getElementTypeName());
	}
    }

    private static ResourceBundle  resourceBundle = null;

    static {
	// If the bundle is missing, it stays null and msg returns the bare message id.
	try {
	    resourceBundle = ResourceBundle.getBundle(
		"com.obdelio.javadocformat.LoaderRes");
	} catch (MissingResourceException ignored) {
	}
    }

    private static String msg(String id, int line, int column, Object detail) 
    {
	String message = null;

	try {
	    message = resourceBundle.getString(id);
	} catch (Exception ignored) {
	    return id;
	}

	// Pattern arguments are {0} line, {1} column, {2} detail.
	return MessageFormat.format(message,
				    new Integer(line), new Integer(column),
				    detail); // toString() is used
    }

    /**
     * Outputs the given Java source file as a text stream.
     */
    public static void main(String[] args)
	throws IOException
    {
	if (args.length != 1) {
	    System.err.println("usage: java com.obdelio.javadocformat.Loader java_file");
	    System.exit(1);
	}

	Loader loader = new Loader();
	// Called directly because main uses the Filter without building a document.
	loader.loadResources();

	FileReader in = new FileReader(args[0]);
	Filter filter = new Filter(
	    in, loader.internalSubset, loader.elementContent, loader.tabWidth);

	char[] chars = new char[8*1024];	

	try {
	    int read;

	    while ((read = filter.read(chars, 0, chars.length)) != -1) {
		System.out.print(new String(chars, 0, read));
		System.out.flush();
	    }

	} catch (InvalidFormatException e) {
	    System.err.println(args[0] + ", line " + filter.getLineNumber() + 
			       ": " + e.getMessage());
	}

	filter.close();
    }
}
