package com.obdelio.xmledit.modeltool;

import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.DocumentTypeModel;
import com.obdelio.xmledit.model.ElementModel;

import java.io.IOException;
import java.io.StringReader;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A simple parser for XML strings. Parses a string representing
 * a sub-tree of a {@link DocumentModel DocumentModel} and creates
 * the corresponding element tree.
 *
 * <p>All whitespace found in the input
 * string's "text" is preserved exactly. That is, no whitespace
 * normalization is performed.
 *
 * <p>An empty element having mixed content is given an empty text.
 * External entities are never loaded.
 */
public class ElementParser
    extends DefaultHandler
{
    /**
     * Class name of the XML parser used by default.
     *
     * <p>Any XML parser implementing <code>org.xml.sax.XMLReader</code>
     * may be used in place of the default one.
     *
     * @see #ElementParser(String)
     */
    public static final String DEFAULT_PARSER_CLASS_NAME =
        "com.jclark.xml.sax.SAX2Driver";
    
    private XMLReader parser;
    
    // Character data not yet added to the current element.
    private StringBuffer buffer = new StringBuffer();
    // The elements being parsed.
    private Stack stack = new Stack();
    private DocumentModel document;
    private DocumentTypeModel documentType;
    private ElementModel rootElement;
    
    /**
     * Instantiates the default XML parser. Calls
     * {@link #ElementParser(String) this(DEFAULT_PARSER_CLASS_NAME)}.
     *
     * @exception	java.lang.ClassNotFoundException
     * The default XML parser class cannot be found in the classpath.
     */
    public ElementParser()
        throws ClassNotFoundException,
               InstantiationException,
               IllegalAccessException
    {
        this(DEFAULT_PARSER_CLASS_NAME);
    }
    
    /**
     * Instantiates the specified XML parser.
     *
     * @param	parserClassName
     * The parser to be instantiated. The class whose name is
     * <code>parserClassName</code> must implement the interface
     * <code>org.xml.sax.XMLReader</code>.
     *
     * @exception	java.lang.ClassNotFoundException
     * The specified XML parser class cannot be found in the classpath.
     */
    public ElementParser(String parserClassName)
        throws ClassNotFoundException,
               InstantiationException,
               IllegalAccessException
    {
        // Throws ClassCastException if the class does not implement XMLReader.
        parser = (XMLReader)Class.forName(parserClassName).newInstance();
        try {
            // With namespace processing off, element and attribute names are used exactly as
            // written, prefixes included. A parser that rejects this feature keeps its default.
            parser.setFeature("http://xml.org/sax/features/namespaces", false);
        } catch (SAXException cannotHappen) {
        }

        parser.setContentHandler(this);
        // Every external entity and DTD is resolved by resolveEntity below, so nothing is read
        // from files or the network.
        parser.setEntityResolver(this);
    }
    
    /**
     * Parses a string generating elements belonging to a same
     * {@link DocumentModel DocumentModel}.
     *
     * @param	doc
     * The destination document.
     *
     * @param	xml
     * The string to be parsed.
     *
     * @return	The element parsed from the string's root element.
     *
     * @exception	org.xml.sax.SAXException
     * A fatal parsing error (a problem detected by the XML parser).
     *
     * @exception	java.io.IOException
     * May be thrown by the XML parser.
     */
    public ElementModel parse(DocumentModel doc, String xml)
        throws SAXException, IOException
    {
        ElementModel parsedElement = null;

        // Per-parse state lives in fields, so one instance must not run two parses at once.
        this.document = doc;
        this.documentType = doc.getDocumentType();

        try {
            parser.parse(new InputSource(new StringReader(xml)));
            parsedElement = rootElement;
        } finally {
            // Reset the state for the next parse.
            popAll();
	    // Drops character data left over from a failed parse.
	    buffer = new StringBuffer();
            rootElement = null;
            document = null;
            documentType = null;
        }
        return parsedElement;
    }
    
    private void popAll() {
        while (!stack.empty()) {
            stack.pop();
        }
    }

    private ElementModel top() {
        return stack.empty() ? null : (ElementModel)stack.peek();
    }
    
    // SAX handler.
    
    public InputSource resolveEntity(String publicId, String systemId)
        throws SAXException
    {
        // An empty entity that holds only a text declaration.
        return new InputSource(new StringReader("<?xml encoding='UTF-8'?>"));
    }
    
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts)
        throws SAXException
    {
        ElementModel top = top();
        
	// Flushing pending text before the child keeps text and elements in document order.
	// Consecutive characters() calls merge into one text node.
	if (buffer.length() > 0) {
            top.appendSubelement(document.createTextModel(buffer.toString()));
            buffer = new StringBuffer();
	}

	// push
	ElementModel pushed = document.createElementModel(qName);
        for (int i=0; i<atts.getLength(); ++i) {
            pushed.putElementAttribute(atts.getQName(i), atts.getValue(i));
        }

        // The root element has no parent here. endElement records it once the stack empties.
        if (top != null) {
            top.appendSubelement(pushed);
        }
	stack.push(pushed);
    }
    
    public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException
    {
        ElementModel top = top();
	
	if (buffer.length() > 0) {
            top.appendSubelement(document.createTextModel(buffer.toString()));
            buffer = new StringBuffer();
	} else if (top.getSubelementCount() == 0 && 
                   ElementUtil.hasMixedContent(top, documentType)) {
            top.appendSubelement(document.createTextModel(""));
        }

	// pop
	stack.pop();
	
        if (stack.empty()) { // we're done
            rootElement = top;
        }
    }
    
    public void characters(char[] ch, int start, int length)
        throws SAXException
    {
        buffer.append(ch, start, length);
    }
}
