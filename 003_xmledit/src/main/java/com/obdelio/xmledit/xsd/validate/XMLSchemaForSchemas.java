/*
 * Validates a schema document by writing it out as text, compiling that text with the platform's
 * W3C XML Schema factory and collecting the errors reported for it. The factory reports line and
 * column positions in the written text, so a second SAX pass records where each start tag is. Each
 * error then moves to the element of doc whose start tag comes last at or before its position,
 * which relies on both passes seeing elements in document order. checkDocument turns these errors
 * into diagnostics.
 */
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
import java.util.Arrays;
import java.util.Hashtable;
import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The schema for schemas: checks that a document is a valid W3C XML Schema, by handing it to
 * the JDK's schema factory.
 */
public final class XMLSchemaForSchemas extends Schema
{
    private static XMLSchemaForSchemas instance;

    private XMLSchemaForSchemas()
    {
        // Holds no declarations of its own; it only carries the xs prefix and the XSD target
        // namespace.
        super(new Hashtable(), new Hashtable(), new URL[0],
              new PrefixEntry[] { new PrefixEntry("xs", Namespace.XSD) },
              new Namespace[] { Namespace.XSD });
    }

    /**
     * Created once on first use, under the class lock.
     */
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
            // Each error becomes a diagnostic on its element with its message; the constraint is
            // not passed on.
            diagnostics[i] = new DiagnosticImpl(errors[i].element, errors[i].message, 5);
        }
        return diagnostics;
    }

    /**
     * Hands doc, as written by DocumentWriter, to the JDK's schema factory. Each error is located
     * at the element of doc which starts last before its position.
     */
    public ValidationError[] validate(Document doc)
    {
        final Element root = doc.getRootElement();
        final ArrayList errors = new ArrayList();
        final ArrayList positions = new ArrayList();
        final String systemId = (doc.getLocation() == null) ? null : doc.getLocation().toExternalForm();
        SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        factory.setErrorHandler(new DefaultHandler() {
            public void error(SAXParseException e)
            {
                String message = e.getMessage();
                int i = message.indexOf(": ");
                // A message such as "abc-1.2: text" gives constraint "abc-1.2" and message "text";
                // a message whose prefix holds spaces, or that has no ": ", keeps its full text
                // and no constraint.
                String constraint = (i > 0 && message.substring(0, i).matches("[\\w.-]+")) ?
                    message.substring(0, i) : null;
                // Other schema documents are checked as they are loaded; the loader resolves names
                // across all of them.
                if (!java.util.Objects.equals(e.getSystemId(), systemId) ||
                    (constraint != null && constraint.startsWith("src-resolve"))) {
                    return;
                }
                errors.add(new ValidationError(root, constraint,
                                               constraint == null ? message : message.substring(i + 2)));
                // positions stays parallel to errors, with one entry per kept error.
                positions.add(new int[] { e.getLineNumber(), e.getColumnNumber() });
            }

            public void fatalError(SAXParseException e)
            {
                // Fatal errors are recorded the same way and not rethrown from here.
                error(e);
            }
        });
        ArrayList elements = new ArrayList();
        ArrayList prefixes = new ArrayList();
        // Preorder, to match the order of startElement calls in the second pass.
        elements(root, elements);
        for (Object e : elements) {
            PrefixEntry[] declared = (PrefixEntry[]) ((Element) e).getProperty("DECLARED_PREFIXES");
            prefixes.addAll(Arrays.asList(declared == null ? new PrefixEntry[0] : declared));
        }
        // The editor's documents keep their prefixes in the document's prefix map instead.
        PrefixEntry[] preferred = doc.getPreferredPrefixes(true);
        prefixes.addAll(Arrays.asList(preferred == null ? new PrefixEntry[0] : preferred));
        try {
            // The prefixes of QName values are kept by writing the declared ones.
            DocumentWriter writer = new DocumentWriter();
            writer.setPreferredPrefixes((PrefixEntry[]) prefixes.toArray(new PrefixEntry[0]));
            StringWriter out = new StringWriter();
            writer.writeDocument(doc, out);
            final String xml = out.toString();
            // The system id lets relative references resolve against the document's location and
            // lets the handler tell this document's errors from those of other schema documents.
            factory.newSchema(new StreamSource(new StringReader(xml), systemId));

            // The start tags of the written document are those of doc, in the same order.
            final ArrayList starts = new ArrayList();
            // Reached only if newSchema returned without throwing.
            SAXParserFactory.newInstance().newSAXParser().parse(
                new InputSource(new StringReader(xml)), new DefaultHandler() {
                    Locator locator;

                    public void setDocumentLocator(Locator locator)
                    {
                        this.locator = locator;
                    }

                    public void startElement(String uri, String local, String qName,
                                             Attributes atts)
                    {
                        starts.add(new int[] { locator.getLineNumber(),
                                               locator.getColumnNumber() });
                    }
                });
            for (int i = 0; i < errors.size(); ++i) {
                int[] at = (int[]) positions.get(i);
                int k = 0;
                // Counts the start tags at or before the error's line and column. Starts at (1,5),
                // (2,10) and (3,4) with an error at (2,20) give k = 2, so the error goes to the
                // second element; an error before every start goes to the root.
                while (at != null && k < starts.size() && k < elements.size() &&
                       (((int[]) starts.get(k))[0] < at[0] || (((int[]) starts.get(k))[0] == at[0]
                        && ((int[]) starts.get(k))[1] <= at[1]))) {
                    ++k;
                }
                ValidationError e = (ValidationError) errors.get(i);
                errors.set(i, new ValidationError((Element) elements.get(Math.max(k - 1, 0)),
                                                  e.constraint, e.message));
            }
        } catch (SAXException | IOException | ParserConfigurationException e) {
            // When the factory or parser throws, errors already collected are kept but not
            // relocated, so they stay on root; with none collected, the exception message becomes
            // the single error.
            if (errors.isEmpty()) {
                errors.add(new ValidationError(root, null, e.getMessage()));
            }
        }
        return (ValidationError[]) errors.toArray(new ValidationError[0]);
    }

    private static void elements(Element element, ArrayList list)
    {
        list.add(element);
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                elements((Element) n, list);
            }
        }
    }
}
