/*
 * Turns a DocumentModel tree into XML text: an optional XML declaration, then the xml-stylesheet
 * processing instructions stored in the "xml-stylesheet" document property, the DOCTYPE when the
 * document has one, and the root element, followed by a newline. The public entry points are
 * layered: file name to byte stream, stream plus encoding to Writer, Writer to content. A negative
 * indent writes elements one-to-one; otherwise a LineWriter's column number drives indentation and
 * line wrapping. For each element, doWriteElement picks preformatted, paragraph or structure
 * output and recurses through children of subelement type 0 (text) and 1 (element).
 */
package com.obdelio.xmledit.modeltool;

import com.obdelio.xmledit.edit.LineWriter;
import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.DocumentTypeModel;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.ElementTypeModel;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.model.TextModel;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Holds no state; every method is static and writes only to the stream or writer it is passed.
 */
public class DocumentWriter
{
    public static void writeDocument(DocumentModel document, String fileName, 
				     boolean useURL, int indent, 
				     int maxLineLength) 
	throws IOException, UnsupportedEncodingException
    {
	// Always written as UTF-8. The finally block closes even when writing fails, and then a close
	// error does not replace the write error.
	BufferedOutputStream out=new BufferedOutputStream(new FileOutputStream(fileName));
	// Set only after both the write and the flush return, so the finally block knows which close
	// path to take.
	boolean written=false;
	try {
	    writeDocument(document, out, "UTF8", useURL, indent, maxLineLength);
	    // Flushing inside the try makes a failure on buffered data count as a write error, so a
	    // later close error cannot hide it.
	    out.flush();
	    written=true;
	} finally {
	    if (written) {
		out.close();
	    } else {
		try {
		    out.close();
		} catch (IOException e) {
		    // The write error is the one reported.
		}
	    }
	}
    }

    /**
     * The caller keeps ownership of out: the OutputStreamWriter built here is never closed, and
     * the Writer overload's final flush pushes its bytes through.
     */
    public static void writeDocument(DocumentModel document, OutputStream out, String javaEncoding,
				     boolean useURL, int indent, int maxLineLength)
	throws IOException, UnsupportedEncodingException
    {
	// The mapping is checked before anything is written, so an unknown encoding name leaves out
	// untouched.
	String xmlEncoding=XMLUtil.javaToIANAEncoding(javaEncoding);
	if (xmlEncoding == null) {
	    throw new UnsupportedEncodingException("don't know the XML encoding name for Java encoding '"+javaEncoding+"'");
	}
	
	Writer writer=new OutputStreamWriter(out, javaEncoding);
	// A null standalone leaves that pseudo-attribute out of the declaration.
	writeXMLDeclaration(xmlEncoding, null, writer);
	writeDocument(document, writer, useURL, indent, maxLineLength);
    }

    //Write the XML stylesheet PI's and the document type declaration
    //if present, then the document content.

    public static void writeDocument(DocumentModel document, Writer writer,
				     boolean useURL, int indent, int maxLineLength)
	throws IOException
    {
	// Stylesheet instructions go out before the DOCTYPE and root element; a missing property means
	// none are written.
	StyleSheetInfo[] info=(StyleSheetInfo[])(document.getDocumentProperty("xml-stylesheet"));
	if (info != null) {
	    for (int i=0; i<info.length; ++i) {
		writeStyleSheetPI(info[i], writer, useURL);
	    }
	}

	ElementModel rootElement=document.getRootElement();
	// Writes nothing when the root's document has no document type.
	writeDocumentTypeDeclaration(rootElement, writer, useURL);

	// The indent is passed on unchanged; a negative value selects the one-to-one writer.
	writeElement(rootElement, writer, indent, maxLineLength);
	
	//Each document is terminated with a \n.
	writer.write('\n');
	// Flushed here because the OutputStream overload never closes its writer.
	writer.flush();
    }    

    /**
     * Example: encoding "UTF-8" and standalone null give <?xml version='1.0' encoding='UTF-8'?>
     * and a newline.
     */
    public static void writeXMLDeclaration(String encoding, String standalone, Writer out) 
	throws IOException
    {
	out.write("<?xml version='1.0'");

	if (encoding != null) {
	    out.write(" encoding='");
	    out.write(encoding);
	    out.write('\'');
	}
	if (standalone != null) {
	    out.write(" standalone='");
	    out.write(standalone);
	    out.write('\'');
	}

	out.write("?>\n");
    }
    
    /**
     * Writes nothing when href is null; otherwise info.type must be non-null, and so must info.url
     * when useURL is set. Each pseudo-attribute goes on its own line.
     */
    public static void writeStyleSheetPI(StyleSheetInfo info, Writer out, boolean useURL) 
	throws IOException
    {
	if (info.href == null) {
	    return;
	}

	out.write("<?xml-stylesheet type=");
	// A value is wrapped in double quotes unless it contains one, in which case single quotes are
	// used: text/xsl gets "text/xsl", while a value holding a double quote gets single quotes.
	char quote=(info.type.indexOf('"') < 0) ? '"' : '\'';
	out.write(quote);
	out.write(info.type);
	out.write(quote);

	out.write("\nhref=");
	// The null check above covers only href, so when useURL is set the url field is what gets
	// written.
	String href=(useURL) ? info.url : info.href;
	quote=(href.indexOf('"') < 0) ? '"' : '\'';
	out.write(quote);
	out.write(href);
	out.write(quote);

	if (info.title != null) {
	    out.write("\ntitle=");
	    quote=(info.title.indexOf('"') < 0) ? '"' : '\'';
	    out.write(quote);
	    out.write(info.title);
	    out.write(quote);
	}

	if (info.media != null) {
	    out.write("\nmedia=");
	    quote=(info.media.indexOf('"') < 0) ? '"' : '\'';
	    out.write(quote);
	    out.write(info.media);
	    out.write(quote);
	}

	if (info.charset != null) {
	    out.write("\ncharset=");
	    quote=(info.charset.indexOf('"') < 0) ? '"' : '\'';
	    out.write(quote);
	    out.write(info.charset);
	    out.write(quote);
	}

	// Written only when the flag is true, always as "yes".
	if (info.alternate) {
	    out.write("\nalternate=\"yes\"");
	}

	out.write("\n?>\n");
    }

    //Write the document type declaration, if present. Write it as
    //follows:
    //
    // <!DOCTYPE rootTag PUBLIC "publicId"
    //    "systemId" [
    // internalSubset
    // ]>

    public static void writeDocumentTypeDeclaration(ElementModel rootElement, Writer out, boolean useURL)
	throws IOException
    {
	// A document without a document type produces no declaration.
	DocumentTypeModel docType=rootElement.getDocument().getDocumentType();

	if (docType != null) {
	    // useURL swaps the system id for the document type URL; the public id is passed either
	    // way.
	    writeDocumentTypeDeclaration(rootElement.getElementTypeName(), 
				     docType.getDocumentTypePublicId(), 
				     (useURL) ? docType.getDocumentTypeURL() : docType.getDocumentTypeSystemId(), 
				     docType.getDocumentTypeInternalSubset(),
				     out);
	}
    }    

    /**
     * Example: root "doc", publicId null, systemId "doc.dtd", no subset gives <!DOCTYPE doc SYSTEM
     * "doc.dtd"> and a newline.
     */
    public static void writeDocumentTypeDeclaration(String rootElementTypeName, String publicId, String systemId, String internalSubset, Writer out)
	throws IOException
    {
	out.write("<!DOCTYPE ");
	out.write(rootElementTypeName);

	// A public id with no system id is dropped, because the external id is written only when
	// systemId is non-null.
	if (systemId != null) {
	    writeExternalId(publicId, systemId, out);
	}

	// The internal subset is copied verbatim between brackets, each bracket on its own line.
	if (internalSubset != null) {
	    out.write(" [\n");
	    out.write(internalSubset);
	    out.write("\n]");
	}

	out.write(">\n");
    }    

    /**
     * The public id is always double-quoted and followed by a line break; the system id picks its
     * quote the same way the stylesheet attributes do.
     */
    public static void writeExternalId(String publicId, String systemId, Writer out) 
	throws IOException
    {
	if (publicId == null) {
	    out.write(" SYSTEM ");
	} else {
	    out.write(" PUBLIC \"");
	    out.write(publicId);
	    out.write("\"\n");
	}

	if (systemId != null) {
	    char quote=(systemId.indexOf('"') < 0) ? '"' : '\'';
	    out.write(quote);
	    out.write(systemId);
	    out.write(quote);
	}
    }

    //One-to-one write, no fancy stuff.

    public static void writeElement(ElementModel element, Writer out)
	throws IOException
    {
	String tagName=element.getElementTypeName();
    
	out.write('<');
	out.write(tagName);

	Enumeration iter=element.getElementAttributes();
	while (iter.hasMoreElements()) {
	    String[] attribute=(String[])iter.nextElement();
	    // Line breaks go inside the tag, where XML ignores them, so no whitespace is added to the
	    // element's content.
	    out.write('\n');
	    out.write(attribute[0]);
	    out.write("=");
	    // No quotes are written here; the value is written as XMLUtil.qxml returns it.
	    out.write(XMLUtil.qxml(attribute[1]));
	}
	
	// An explicit end tag is always written, even with no children; this mode never uses the
	// empty-element form.
	out.write("\n>");
	
	SubelementModel child=element.getFirstSubelement();
	while (child != null){
	    // Subelement types other than 0 and 1 are skipped.
	    switch (child.getSubelementType()){
	    case 0: //text
		TextModel textChild=(TextModel)child;
		StringBuffer buffer = new StringBuffer();
		XMLUtil.escapeXML(textChild.getTextChars(), 0,
				  textChild.getTextLength(), buffer);
		out.write(buffer.toString());
		break;
	    case 1: //element
		writeElement((ElementModel)child, out);
		break;
	    }
	    child=child.getNextSubelement();
	}
	
	out.write("</");
	out.write(tagName);
	out.write("\n>");
    }

    //Pretty-print the element: indent element-only content and
    //format mixed content as paragraphs wrapped at maxLineLength.

    public static void writeElement(ElementModel element, Writer out, int indent, int maxLineLength)
	throws IOException
    {
	if (indent >= 0) { //value<0 means dumb mode.
	    out.flush();

	    DocumentTypeModel docType=ElementUtil.getDocumentType(element);
	    LineWriter lineWriter=new LineWriter(out);
	    // -1 marks the root as not nested in a paragraph; the initial preserve-space state comes
	    // from ElementUtil.hasPreserveSpace.
	    doWriteElement(element, lineWriter, 
			   indent, maxLineLength,
			   docType, ElementUtil.hasPreserveSpace(element, docType), -1);

	} else {
	    writeElement(element, out);
	}
    }

    //Choose between preformatted, paragraph and structure output.
    //paragraphIndent >= 0 means the element is nested in a paragraph.

    private static void doWriteElement(ElementModel element, LineWriter out, 
				       int indent, int maxLineLength, 
				       DocumentTypeModel docType, boolean preserveSpace,
				       int paragraphIndent)
	throws IOException
    {
	// An xml:space attribute overrides the inherited setting; any value other than "preserve",
	// such as "default", turns preservation off, and no attribute keeps the inherited value.
	String spaceAttr=ElementUtil.getElementAttribute(element, "xml:space", docType);
	if (spaceAttr != null) {
	    preserveSpace=spaceAttr.equals("preserve");
	}

	if (preserveSpace) {
	    doWritePreformatted(element, out, indent, maxLineLength, docType);
	} else {
	    boolean paragraph;
	    // Once inside a paragraph, every descendant is written as a paragraph too.
	    if (paragraphIndent >= 0) {
		paragraph=true;
	    } else if (docType == null) {
		//No doctype: any text child makes it a paragraph.
		paragraph=false;
		SubelementModel child=element.getFirstSubelement();
		while (child != null){
		    if (child.getSubelementType() == 0) {
			paragraph=true;
			break;
		    }
		    child=child.getNextSubelement();
		}
	    } else {
		// With a document type, the declaration decides through ElementUtil.isTextContainer, not
		// the actual children.
		paragraph=ElementUtil.isTextContainer(element, docType);
	    }

	    if (paragraph) {
		doWriteParagraph(element, out, indent, maxLineLength, docType, paragraphIndent);
	    } else {
		doWriteStructure(element, out, indent, maxLineLength, docType);
	    }
	}
    }

    //Write the content as is, for preserved space.
    private static void doWritePreformatted(ElementModel element, LineWriter out, 
					  int indent, int maxLineLength, DocumentTypeModel docType)
	throws IOException
    {
	// The column where '<' lands; later attribute lines are aligned from it.
	int indentation=out.getColumnNumber();

	String tagName=element.getElementTypeName();
	int tagNameLength=tagName.length();

	out.write('<');
	out.write(tagName);
	
	Enumeration iter=element.getElementAttributes();
	boolean firstAttr=true;
	while (iter.hasMoreElements()) {
	    String[] attribute=(String[])iter.nextElement();
	    if (firstAttr) {
		firstAttr=false;
		out.write(' ');
	    } else {
		// Puts later attributes under the first one. Example: tag "item" starting at column 4 puts
		// '<' at 4, the name at 5-8 and the space at 9, so attributes start at 4+1+4+1 = 10.
		writeIndent(indentation+1+tagNameLength+1, out);
	    }

	    out.write(attribute[0]);
	    out.write('=');
	    out.write(XMLUtil.qxml(attribute[1]));
	}
	
	// Children are written back to back with no added line breaks or indentation, and text is
	// escaped but not reflowed.
	if (element.getSubelementCount() != 0) {
	    out.write('>');
	
	    SubelementModel child=element.getFirstSubelement();
	    while (child != null){
		switch (child.getSubelementType()){
		case 0: //text
		    TextModel textChild=(TextModel)child;
		    StringBuffer buffer = new StringBuffer();
		    XMLUtil.escapeXML(textChild.getTextChars(), 0,
				      textChild.getTextLength(), buffer);
		    out.write(buffer.toString());
		    break;
		case 1: //element
		    doWriteElement((ElementModel)child, out, 
				   indent, maxLineLength, 
				   docType, true /*preserveSpace*/, -1);
		    break;
		}
		child=child.getNextSubelement();
	    }
		
	    out.write("</");
	    out.write(tagName);
	    out.write('>');
	} else {
	    writeEmptyElementEndTag(element, out, docType);
	}
    }

    /**
     * Ends an element having no children: an empty-element tag for
     * undeclared elements and elements declared EMPTY, else an
     * explicit end tag.
     */

    private static void writeEmptyElementEndTag(ElementModel element, LineWriter out, DocumentTypeModel docType) throws IOException {
	// elemType is null both with no document type and for an element the document type does not
	// declare; either way the empty-element form is used.
	ElementTypeModel elemType=(docType == null) ? null : docType.getElementType(element.getElementTypeName());

	// A declared element whose content type is not 0 gets <tag></tag> rather than <tag />.
	boolean emptyContent=(elemType == null) ? 
	    true : (elemType.getElementContentType() == 0);

	if (emptyContent) {
	    out.write(" />");
	} else {
	    out.write("></");
	    out.write(element.getElementTypeName());
	    out.write('>');
	}
    }

    /**
     * Element-only content: each child on its own line, indented
     * by indent relative to the start tag.
     */

    private static void doWriteStructure(ElementModel element, LineWriter out, 
				    int indent, int maxLineLength, 
				    DocumentTypeModel docType)
	throws IOException
    {
	int indentation=out.getColumnNumber();

	String tagName=element.getElementTypeName();
	int tagNameLength=tagName.length();

	out.write('<');
	out.write(tagName);
	
	Enumeration iter=element.getElementAttributes();
	boolean firstAttr=true;
	while (iter.hasMoreElements()) {
	    String[] attribute=(String[])iter.nextElement();
	    if (firstAttr) {
		firstAttr=false;
		out.write(' ');
	    } else {
		writeIndent(indentation+1+tagNameLength+1, out);
	    }

	    out.write(attribute[0]);
	    out.write('=');
	    out.write(XMLUtil.qxml(attribute[1]));
	}
	
	if (element.getSubelementCount() != 0) {
	    out.write('>');

	    // Example: a start tag at column 2 with indent 2 puts each child at column 4 and the end
	    // tag back at column 2.
	    int contentIndentation=indentation+indent;
	
	    SubelementModel child=element.getFirstSubelement();
	    while (child != null){
		// Every child, text included, starts on a new line at the content column.
		writeIndent(contentIndentation, out);

		switch (child.getSubelementType()){
		case 0: //text
		    //Reformat long text.
		    writeText((TextModel)child, out, maxLineLength, contentIndentation);
		    break;
		case 1: //element
		    doWriteElement((ElementModel)child, out, 
				   indent, maxLineLength, 
				   docType, false /*preserveSpace*/, -1);
		    break;
		}
		child=child.getNextSubelement();
	    }
		
	    writeIndent(indentation, out);
	    out.write("</");
	    out.write(tagName);
	    out.write('>');
	} else {
	    writeEmptyElementEndTag(element, out, docType);
	}
    }

    /**
     * Mixed content: written as a flowing paragraph, wrapped at
     * maxLineLength and continued at paragraphIndent.
     */

    private static void doWriteParagraph(ElementModel element, LineWriter out, 
				    int indent, int maxLineLength, 
				    DocumentTypeModel docType, int paragraphIndent)
	throws IOException
    {
	if (paragraphIndent < 0) {
	    //Outermost paragraph: continue lines at the current column.
	    paragraphIndent=out.getColumnNumber();
	}

	String tagName=element.getElementTypeName();

	out.write('<');
	out.write(tagName);
	
	Enumeration iter=element.getElementAttributes();
	while (iter.hasMoreElements()) {
	    String[] attribute=(String[])iter.nextElement();

	    //Reformat long attributes.
	    StringBuffer buffer=new StringBuffer();
	    buffer.append(attribute[0]);
	    buffer.append("=\"");
	    XMLUtil.escapeXML(attribute[1], buffer);
	    buffer.append('"');
	    
	    // Fits when the column plus a space plus name="value" stays within maxLineLength. Example:
	    // at column 70 with max 80, a="xyz" (7 chars) gives 78 and stays on the line; at column 75
	    // it gives 83 and moves to a new line at paragraphIndent.
	    if ((out.getColumnNumber()+1+buffer.length()) <= maxLineLength) {
		out.write(' ');
	    } else {
		writeIndent(paragraphIndent, out);
	    }
	    out.write(buffer.toString());
	}
	
	// No line breaks are added between children; text and nested elements flow into one another
	// and wrap only by width.
	if (element.getSubelementCount() != 0) {
	    out.write('>');
	
	    SubelementModel child=element.getFirstSubelement();
	    while (child != null){
		switch (child.getSubelementType()){
		case 0: //text
		    writeText((TextModel)child, out, maxLineLength, paragraphIndent);
		    break;
		case 1: //element
		    doWriteElement((ElementModel)child, out, 
				   indent, maxLineLength, 
				   docType, false /*preserveSpace*/, paragraphIndent);
		    break;
		}
		child=child.getNextSubelement();
	    }

	    out.write("</");
	    out.write(tagName);
	    out.write('>');
	} else {
	    writeEmptyElementEndTag(element, out, docType);
	}
    }
    
    /**
     * Always starts a new line; an indent of zero or less gives a bare newline.
     */
    private static void writeIndent(int indent, Writer out)
	throws IOException
    {
	out.write('\n');
	while (indent>0){
	    out.write(' ');
	    indent--;
	}
    }

    /**
     * Format inside a paragraph.
     */

    private static void writeText(TextModel text, LineWriter out,
				  int maxLineLength, int paragraphIndent)
	throws IOException
    {
	int textLength=text.getTextLength();
	// Empty text writes nothing; this also keeps the charAt calls below from running on an empty
	// string.
	if (textLength == 0) {
	    return;
	}

	StringBuffer buffer = new StringBuffer();
	// Escaping comes before splitting, so line widths count the characters actually written.
	XMLUtil.escapeXML(text.getTextChars(), 0, textLength, buffer);
	String string = buffer.toString();
	int length=string.length();

	// Runs of spaces, newlines, carriage returns and tabs collapse to one separator;
	// whitespace-only text yields no words, and only the trailing-space handling below applies.
	StringTokenizer words=new StringTokenizer(string, " \n\r\t");

	boolean firstWord=true;
	while (words.hasMoreTokens()) {
	    String word=words.nextToken();
	    // The first word gets a separator only when the text began with whitespace, so a word that
	    // directly follows markup stays attached to it.
	    if (!firstWord || XMLUtil.isXMLSpace(string.charAt(0))) {
		if ((out.getColumnNumber()+1+word.length()) <= maxLineLength) {
		    out.write(' ');
		} else {
		    writeIndent(paragraphIndent, out);
		}
	    }
	    out.write(word);

	    if (firstWord) {
		firstWord=false;
	    }
	}

	// Trailing whitespace becomes either a space or a line break, depending on whether whatever
	// follows fits on this line.
	if (XMLUtil.isXMLSpace(string.charAt(length-1))) {
	    SubelementModel sub=text.getNextSubelement();
	    if (sub == null) {
		String tagName=text.getParentElement().getElementTypeName();
		//" </tag>"
		if (out.getColumnNumber()+4+tagName.length() <= maxLineLength) {
		    out.write(' ');
		} else {
		    writeIndent(paragraphIndent, out);
		}
	    } else if (sub.getSubelementType() == 0) {
		// Following text makes its own wrapping decision, so a plain space is enough here.
		out.write(' ');
	    } else {
		int minimumLengthForSuccess;

		ElementModel next=(ElementModel)sub;
		
		String tagName=next.getElementTypeName();
		if (next.getElementAttributeCount() > 0) {
		    // Attributes can wrap on their own, so only the space, '<' and the name must fit: 2
		    // plus the name length.
		    minimumLengthForSuccess=2+tagName.length(); //" <tag"
		} else {
		    // Without attributes the whole " <tag></tag>" must fit: " <tag>" is 3 plus the name
		    // and "</tag>" is another 3 plus the name, so "em" needs 10 columns.
		    minimumLengthForSuccess=3+tagName.length()+3+tagName.length(); //" <tag></tag>"
		}
	    
		if (out.getColumnNumber()+minimumLengthForSuccess <= maxLineLength) {
		    out.write(' ');
		} else {
		    writeIndent(paragraphIndent, out);
		}
	    }
	}
    }
}
