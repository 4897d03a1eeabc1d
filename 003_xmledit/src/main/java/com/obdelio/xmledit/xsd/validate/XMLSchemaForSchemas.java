package com.obdelio.xmledit.xsd.validate;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentWriter;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doctype.Diagnostic;
import com.obdelio.xmledit.doctype.DiagnosticImpl;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PrefixEntry;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The schema for schemas: checks that a document is a valid W3C XML Schema, by handing it to
 * the JDK's schema factory.
 */
public final class XMLSchemaForSchemas extends Schema
{
    private static XMLSchemaForSchemas instance;

    private XMLSchemaForSchemas()
    {
        super(new Hashtable(), new Hashtable(), new URL[0],
              new PrefixEntry[] { new PrefixEntry("xs", Namespace.XSD) },
              new Namespace[] { Namespace.XSD });
    }

    public static synchronized XMLSchemaForSchemas getInstance()
    {
        if (instance == null) {
            instance = new XMLSchemaForSchemas();
        }
        return instance;
    }

    public Diagnostic[] checkDocument(Document doc)
    {
        ValidationError[] errors = validate(doc);
        Diagnostic[] diagnostics = new Diagnostic[errors.length];
        for (int i = 0; i < errors.length; ++i) {
            diagnostics[i] = new DiagnosticImpl(errors[i].element, errors[i].message, 5);
        }
        return diagnostics;
    }

    /**
     * Each error is located at the element of doc which starts last before its position.
     */
    public ValidationError[] validate(Document doc)
    {
        final Element root = doc.getRootElement();
        final URL location = doc.getLocation();
        final ArrayList errors = new ArrayList();
        SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        factory.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e)
            {
            }

            public void error(SAXParseException e)
            {
                String message = e.getMessage();
                int i = message.indexOf(": ");
                String constraint = (i > 0 && message.substring(0, i).matches("[\\w.-]+")) ?
                    message.substring(0, i) : null;
                boolean here = location == null ? e.getSystemId() == null :
                    location.toExternalForm().equals(e.getSystemId());
                errors.add(new ValidationError(
                    here ? elementAt(root, e.getLineNumber(), e.getColumnNumber()) : root,
                    constraint, constraint == null ? message : message.substring(i + 2)));
            }

            public void fatalError(SAXParseException e)
            {
                error(e);
            }
        });
        try {
            if (location != null) {
                factory.newSchema(new StreamSource(location.toExternalForm()));
            } else {
                StringWriter out = new StringWriter();
                new DocumentWriter().writeDocument(doc, out);
                factory.newSchema(new StreamSource(new StringReader(out.toString())));
            }
        } catch (SAXException | IOException e) {
            if (errors.isEmpty()) {
                errors.add(new ValidationError(root, null, e.getMessage()));
            }
        }
        return (ValidationError[]) errors.toArray(new ValidationError[0]);
    }

    private static Element elementAt(Element root, int line, int column)
    {
        Element found = root;
        for (Node n = root; n != null; ) {
            int[] lc = (n instanceof Element) ?
                (int[]) ((Element) n).getProperty("LINE_COLUMN") : null;
            if (lc != null && (lc[0] > line || (lc[0] == line && lc[1] > column))) {
                break;
            }
            if (lc != null) {
                found = (Element) n;
            }
            Node next = (n instanceof Element) ? ((Element) n).getFirstChild() : null;
            while (next == null && n != null) {
                next = n.getNextSibling();
                n = n.getParentElement();
            }
            n = next;
        }
        return found;
    }
}
