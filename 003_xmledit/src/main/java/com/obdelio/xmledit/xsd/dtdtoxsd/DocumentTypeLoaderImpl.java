/*
 * Loads a DTD by building a tiny XML document whose DOCTYPE points at the DTD or carries its
 * internal subset, then parsing it with a JAXP SAX parser. A nested Declarations handler receives
 * the element and attribute declarations, turning content models into particles and attribute
 * types into data types. Any parse or conversion error is recorded, and load then returns null.
 * Otherwise one global element declaration is built per declared element type and packed into a
 * DTD schema. The errors of the most recent load stay readable through getDocumentTypeErrors until
 * the next load.
 */
package com.obdelio.xmledit.xsd.dtdtoxsd;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentTypeDeclaration;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeError;
import com.obdelio.xmledit.doctype.DocumentTypeErrorImpl;
import com.obdelio.xmledit.doctype.DocumentTypeLoader2;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.XMLCatalogs;
import com.obdelio.xmledit.xsd.datatype.DataType;
import com.obdelio.xmledit.xsd.datatype.InvalidDataException;
import com.obdelio.xmledit.xsd.datatype.InvalidTypeException;
import com.obdelio.xmledit.xsd.datatype.Restriction;
import com.obdelio.xmledit.xsd.datatype.StringType;
import com.obdelio.xmledit.xsd.datatype.Value;
import com.obdelio.xmledit.xsd.validate.AttributeDeclaration;
import com.obdelio.xmledit.xsd.validate.ComplexType;
import com.obdelio.xmledit.xsd.validate.ElementDeclaration;
import com.obdelio.xmledit.xsd.validate.ElementParticle;
import com.obdelio.xmledit.xsd.validate.ModelGroup;
import com.obdelio.xmledit.xsd.validate.Particle;
import com.obdelio.xmledit.xsd.validate.Wildcard;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads DTDs as document types. The DTD is read by the JAXP parser from a small document whose
 * DOCTYPE refers to it; its declarations are converted to a schema.
 */
public class DocumentTypeLoaderImpl implements DocumentTypeLoader2
{
    private Console console;
    /**
     * Errors of the most recent load; load overwrites this array each time it gets past parsing.
     */
    private DocumentTypeError[] errors = DocumentTypeErrorImpl.NO_ERRORS;

    public void setDocumentTypeLoadConsole(Console console)
    {
        this.console = console;
    }

    public Console getDocumentTypeLoadConsole()
    {
        return console;
    }

    /**
     * Loads the DTD at url (an external subset).
     */
    public DocumentType loadDocumentType(URL url, String mediaType, String encoding)
        throws IOException
    {
        // The URL serves as both system ID and base, so resolving one against the other later
        // gives the same URL.
        return load(null, url.toExternalForm(), null, url);
    }

    /**
     * Loads the DTD declared by the DOCTYPE of instance; null if it has none.
     */
    public DocumentType loadDocumentTypeForInstance(Document instance) throws IOException
    {
        DocumentTypeDeclaration doctype = instance.getDocumentTypeDeclaration();
        // Cleared first, so an instance without a DOCTYPE does not report errors from an earlier
        // load.
        errors = DocumentTypeErrorImpl.NO_ERRORS;
        return (doctype == null) ? null :
            load(doctype.getPublicId(), doctype.getSystemId(), doctype.getInternalSubset(),
                 instance.getLocation());
    }

    /**
     * A DTD is not an XML document: always null.
     */
    public DocumentType loadAsDocumentType(Document grammar)
    {
        return null;
    }

    public DocumentTypeError[] getDocumentTypeErrors()
    {
        return errors;
    }

    public DocumentTypeError[] getDocumentTypeWarnings()
    {
        return DocumentTypeErrorImpl.NO_ERRORS;
    }

    private DTD load(String publicId, String systemId, String internalSubset, URL base)
        throws IOException
    {
        if (console != null) {
            console.showMessage("Loading DTD '" + (systemId != null ? systemId : base) + "'...",
                                0);
        }
        // With only a system ID "a.dtd" this gives <!DOCTYPE x SYSTEM "a.dtd"><x/>. A public ID is
        // written only together with a system ID, and the internal subset goes in brackets.
        String doctype = "<!DOCTYPE x" +
            (systemId == null ? "" : publicId == null ? " SYSTEM \"" + systemId + "\"" :
             " PUBLIC \"" + publicId + "\" \"" + systemId + "\"") +
            (internalSubset == null ? "" : " [" + internalSubset + "]") + "><x/>";
        InputSource in = new InputSource(new StringReader(doctype));
        // Setting the base as the system ID lets a relative DTD system ID resolve against it.
        in.setSystemId(base == null ? null : base.toExternalForm());

        Declarations declarations = new Declarations();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            XMLReader reader = factory.newSAXParser().getXMLReader();
            // The DeclHandler property is what delivers elementDecl and attributeDecl calls to the
            // handler.
            reader.setProperty("http://xml.org/sax/properties/declaration-handler",
                               declarations);
            reader.setContentHandler(declarations);
            reader.setErrorHandler(declarations);
            // External DTDs are looked up through the XML catalogs before the network is used.
            reader.setEntityResolver(XMLCatalogs.getEntityResolver());
            reader.parse(in);
        } catch (SAXParseException e) {
            // A fatal parse error stops parsing; its location is kept in the recorded error.
            declarations.error(e.getSystemId(), e.getLineNumber(), e.getColumnNumber(),
                               e.getMessage());
        } catch (SAXException | ParserConfigurationException e) {
            declarations.error(null, -1, -1, e.getMessage());
        }

        // Passing the empty NO_ERRORS array means it is returned as is when nothing went wrong, so
        // a single error of any kind makes load return null.
        errors = (DocumentTypeError[]) declarations.errors.toArray(DocumentTypeErrorImpl.NO_ERRORS);
        if (errors.length > 0) {
            return null;
        }
        Hashtable elements = new Hashtable();
        // Only element types that have their own ELEMENT declaration become global elements; an
        // attribute list for an undeclared element is dropped here.
        for (Object o : declarations.declared) {
            String name = (String) o;
            ComplexType type = declarations.type(name);
            // This cast is safe because type(name) creates the matching attribute map together
            // with the type.
            type.setAttributes((LinkedHashMap) declarations.attributes.get(name), null);
            elements.put(Name.get(name), new ElementDeclaration(Name.get(name), type, null,
                                                                false, false, 0, false));
        }
        ArrayList sources = new ArrayList();
        if (base != null) {
            sources.add(base);
        }
        if (systemId != null) {
            // With a null base, systemId must be absolute; otherwise MalformedURLException, an
            // IOException, reaches the caller.
            sources.add(new URL(base, systemId));
        }
        return new DTD(elements, (URL[]) sources.toArray(new URL[0]), publicId);
    }

    /**
     * Receives the declarations of the DTD.
     */
    private static final class Declarations extends DefaultHandler implements DeclHandler
    {
        /**
         * Results gathered during parsing: error list, element names in declaration order, and
         * types and attribute maps keyed by element name.
         */
        ArrayList errors = new ArrayList();
        ArrayList declared = new ArrayList();
        LinkedHashMap types = new LinkedHashMap();
        Hashtable attributes = new Hashtable();
        Locator locator;
        /**
         * Content model text and cursor shared by the recursive particle parser; elementDecl
         * resets both before each parse.
         */
        private String model;
        private int pos;

        public void setDocumentLocator(Locator locator)
        {
            this.locator = locator;
        }

        /**
         * A system ID that is not a valid URL is recorded with a null URL rather than being lost.
         */
        void error(String systemId, int line, int column, String message)
        {
            URL url = null;
            try {
                url = (systemId == null) ? null : new URL(systemId);
            } catch (MalformedURLException ignored) {
            }
            errors.add(new DocumentTypeErrorImpl(url, line, column, message));
        }

        private void error(String message)
        {
            // Uses the parser's current position when a locator was supplied; otherwise line and
            // column are -1.
            error(locator == null ? null : locator.getSystemId(),
                  locator == null ? -1 : locator.getLineNumber(),
                  locator == null ? -1 : locator.getColumnNumber(), message);
        }

        /**
         * Creates the type and its empty attribute map on first use, so ELEMENT and ATTLIST
         * declarations can arrive in either order.
         */
        ComplexType type(String name)
        {
            ComplexType type = (ComplexType) types.get(name);
            if (type == null) {
                types.put(name, type = new ComplexType(null, ComplexType.ANY, 2));
                attributes.put(name, new LinkedHashMap());
            }
            return type;
        }

        public void elementDecl(String name, String model)
        {
            // A duplicate declaration is reported, and the first declaration is kept.
            if (declared.contains(name)) {
                error("element type '" + name + "' is declared more than once");
                return;
            }
            declared.add(name);
            // All white space is removed, so the particle parser sees only names and the
            // punctuation ()|,?*+.
            model = model.replaceAll("\\s", "");
            int content = ComplexType.CONTENT_MIXED;
            Particle particle = null;
            if (model.equals("EMPTY")) {
                content = ComplexType.CONTENT_EMPTY;
            } else if (model.equals("ANY")) {
                // ANY becomes a lax wildcard that may occur any number of times.
                particle = new Wildcard(new Namespace[0], true, Wildcard.LAX, 0,
                                        Integer.MAX_VALUE);
            } else if (model.startsWith("(#PCDATA")) {
                // (#PCDATA|a|b)* gives "|a|b", which becomes the model (a|b)* for repeated element
                // choices. (#PCDATA) leaves an empty string, so the content stays mixed with no
                // particle.
                String names = model.substring(8).replaceAll("\\)\\*?$", "");
                if (names.length() > 0) {
                    this.model = "(" + names.substring(1) + ")*";
                    pos = 0;
                    particle = particle();
                    ((ModelGroup) particle).setOccurs(0, Integer.MAX_VALUE);
                }
            } else {
                // Any other model is element-only content parsed from the whole string.
                content = ComplexType.CONTENT_ELEMENT_ONLY;
                this.model = model;
                pos = 0;
                particle = particle();
            }
            type(name).setContent(content, particle, new Hashtable(), null);
        }

        /**
         * Parses a content particle of model at pos.
         */
        private Particle particle()
        {
            Particle p;
            // Recursive descent: a group parses one particle, then one more after each separator
            // until ')'. Each separator sets the compositor, so the last one read decides; a
            // well-formed group uses only one kind. The model must already be well-formed, since
            // charAt is not bounds-checked.
            if (model.charAt(pos) == '(') {
                ++pos;
                ArrayList list = new ArrayList();
                int compositor = ModelGroup.SEQUENCE;
                list.add(particle());
                while (model.charAt(pos) != ')') {
                    compositor = (model.charAt(pos++) == '|') ? ModelGroup.CHOICE :
                        ModelGroup.SEQUENCE;
                    list.add(particle());
                }
                ++pos;
                // Groups and names start with occurs 1..1; a following occurrence mark changes
                // that below.
                p = new ModelGroup(compositor, (Particle[]) list.toArray(new Particle[0]), 1, 1);
            } else {
                int start = pos;
                // A name runs until punctuation or the end of the model.
                while (pos < model.length() && "()|,?*+".indexOf(model.charAt(pos)) < 0) {
                    ++pos;
                }
                p = new ElementParticle(Name.get(model.substring(start, pos)), 1, 1);
            }
            // The mark's index picks the bounds: '?' gives 0..1, '*' gives 0..unbounded, and '+'
            // gives 1..unbounded.
            int occurrence = pos < model.length() ? "?*+".indexOf(model.charAt(pos)) : -1;
            if (occurrence >= 0) {
                ++pos;
                p.setOccurs(occurrence == 2 ? 1 : 0, occurrence == 0 ? 1 : Integer.MAX_VALUE);
            }
            return p;
        }

        public void attributeDecl(String element, String name, String type, String mode,
                                  String value)
        {
            // Makes sure the element's type and attribute map exist even if its ATTLIST comes
            // before its ELEMENT declaration.
            type(element);
            LinkedHashMap declarations = (LinkedHashMap) attributes.get(element);
            Name an = Name.get(name);
            // When an attribute is declared more than once, the first declaration wins and later
            // ones are skipped silently.
            if (declarations.containsKey(an)) {
                return;
            }
            try {
                DataType dt;
                // CDATA maps to string. A type ending in ")" (an enumeration or NOTATION list)
                // becomes an NMTOKEN restriction with one enumeration value per name. Every other
                // keyword is looked up as a built-in type.
                if (type.equals("CDATA")) {
                    dt = StringType.BASE;
                } else if (type.endsWith(")")) {
                    Restriction r = new Restriction(DataType.builtin("NMTOKEN"));
                    for (String v : type.substring(type.indexOf('(') + 1, type.length() - 1)
                             .split("\\|")) {
                        r.setFacet("enumeration", v.trim(), null);
                    }
                    dt = r.derive();
                } else {
                    dt = DataType.builtin(type);
                }
                // A default or fixed value is parsed against the attribute's type, so a bad
                // default is reported as an error.
                Value v = (value == null) ? null : dt.valueOf(value, null);
                declarations.put(an, new AttributeDeclaration(an, dt, v, "#FIXED".equals(mode),
                                                              "#REQUIRED".equals(mode)));
            } catch (InvalidDataException | InvalidTypeException e) {
                // Recording the error is enough to make the whole load return null.
                error("attribute '" + name + "' of '" + element + "': " + e.getMessage());
            }
        }

        /**
         * Entity declarations add nothing to the schema, so both callbacks are empty.
         */
        public void internalEntityDecl(String name, String value)
        {
        }

        public void externalEntityDecl(String name, String publicId, String systemId)
        {
        }
    }
}
