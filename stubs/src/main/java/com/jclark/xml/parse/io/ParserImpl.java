// Stand-in for ParserImpl of the XP parser (com.jclark.xml.parse.io): parses with the JDK's SAX
// parser and reports its events, and the DTD it reads, to an ApplicationImpl.
package com.jclark.xml.parse.io;

import com.jclark.xml.parse.CharacterDataEvent;
import com.jclark.xml.parse.CommentEvent;
import com.jclark.xml.parse.DTD;
import com.jclark.xml.parse.EndDocumentTypeDeclarationEvent;
import com.jclark.xml.parse.EndElementEvent;
import com.jclark.xml.parse.EndEntityReferenceEvent;
import com.jclark.xml.parse.Entity;
import com.jclark.xml.parse.MarkupDeclarationEvent;
import com.jclark.xml.parse.NotWellFormedException;
import com.jclark.xml.parse.OpenEntity;
import com.jclark.xml.parse.ProcessingInstructionEvent;
import com.jclark.xml.parse.StartDocumentTypeDeclarationEvent;
import com.jclark.xml.parse.StartElementEvent;
import com.jclark.xml.parse.StartEntityReferenceEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

public class ParserImpl
{
    private ApplicationImpl application = new ApplicationImpl();

    public void setApplication(ApplicationImpl application)
    {
        this.application = application;
    }

    public void parseDocument(OpenEntity entity) throws IOException
    {
        InputSource source = new InputSource(entity.getInputStream());
        URL base = entity.getBase();
        source.setSystemId((base != null) ? base.toExternalForm() : entity.getLocation());
        Handler handler = new Handler(entity, source.getSystemId());

        try {
            XMLReader reader = SAXParserFactory.newDefaultInstance().newSAXParser().getXMLReader();
            // System ids in declarations are reported as written, not made absolute.
            reader.setFeature("http://xml.org/sax/features/resolve-dtd-uris", false);
            // References to the predefined entities (&amp; ...) are plain character data.
            reader.setFeature("http://apache.org/xml/features/scanner/notify-builtin-refs", false);
            reader.setContentHandler(handler);
            reader.setDTDHandler(handler);
            reader.setErrorHandler(handler);
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
            reader.setProperty("http://xml.org/sax/properties/declaration-handler", handler);
            reader.parse(source);
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        } catch (SAXException e) {
            if (e.getException() instanceof IOException) {
                throw (IOException) e.getException();
            }
            if (!(e instanceof SAXParseException)) {
                throw new IOException(e);
            }
            SAXParseException x = (SAXParseException) e;
            String id = x.getSystemId();
            // The message is the JDK parser's own text, so its wording is not that of XP's
            // messages.
            throw new NotWellFormedException(x.getMessage(),
                                             (id == null || id.equals(source.getSystemId()))
                                             ? entity.getLocation() : id,
                                             x.getLineNumber(), x.getColumnNumber());
        }
    }

    private interface Call
    {
        void run() throws IOException;
    }

    private class Handler extends DefaultHandler2
    {
        private final OpenEntity entity;
        private final String systemId;
        private Locator locator;
        private DTD dtd;

        Handler(OpenEntity entity, String systemId)
        {
            this.entity = entity;
            this.systemId = systemId;
        }

        /** Hands an application's IOException through the SAX parser. */
        private void call(Call call) throws SAXException
        {
            try {
                call.run();
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }

        /** The base URL of the entity being read. */
        private URL base()
        {
            String id = (locator == null) ? null : locator.getSystemId();

            if (id == null || id.equals(systemId)) {
                return entity.getBase();
            }
            try {
                return new URL(id);
            } catch (MalformedURLException e) {
                return null;
            }
        }

        private void declared(int type, String name, String attributeName) throws SAXException
        {
            call(() -> application.markupDeclaration(
                new MarkupDeclarationEvent(type, name, attributeName, dtd)));
        }

        private void entity(String name, Entity entity) throws SAXException
        {
            boolean parameter = name.startsWith("%");

            if (parameter) {
                name = name.substring(1);
            }
            if (dtd.declareEntity((byte) (parameter ? 1 : 0), name, entity)) {
                declared(parameter ? 3 : 2, name, null);
            }
        }

        private String entityName(String name)
        {
            return name.equals("[dtd]") ? "#DOCTYPE"
                : name.startsWith("%") ? name.substring(1) : name;
        }

        public void setDocumentLocator(Locator locator) { this.locator = locator; }

        public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException
        {
            call(() -> application.startElement(new StartElementEvent(qName, atts)));
        }

        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            // The end tag's name is dropped here, while XP's EndElementEvent gives the element's
            // name.
            call(() -> application.endElement(new EndElementEvent()));
        }

        public void characters(char[] ch, int start, int length) throws SAXException
        {
            call(() -> application.characterData(new CharacterDataEvent(ch, start, length)));
        }

        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
        {
            characters(ch, start, length);
        }

        public void processingInstruction(String target, String data) throws SAXException
        {
            call(() -> application.processingInstruction(
                new ProcessingInstructionEvent(target, data, base())));
        }

        public void comment(char[] ch, int start, int length) throws SAXException
        {
            call(() -> application.comment(new CommentEvent(new String(ch, start, length))));
        }

        public void startDTD(String name, String publicId, String systemId) throws SAXException
        {
            dtd = new DTD();
            if (systemId != null) {
                dtd.declareEntity((byte) 1, "#DOCTYPE",
                                  new Entity(publicId, systemId, base(), null, null));
            }
            call(() -> application.startDocumentTypeDeclaration(
                new StartDocumentTypeDeclarationEvent()));
        }

        public void endDTD() throws SAXException
        {
            call(() -> application.endDocumentTypeDeclaration(
                new EndDocumentTypeDeclarationEvent(dtd)));
        }

        public void startEntity(String name) throws SAXException
        {
            call(() -> application.startEntityReference(
                new StartEntityReferenceEvent(entityName(name))));
        }

        public void endEntity(String name) throws SAXException
        {
            call(() -> application.endEntityReference(new EndEntityReferenceEvent()));
        }

        public void elementDecl(String name, String model) throws SAXException
        {
            if (dtd.declareElement(name, model)) {
                declared(1, name, null);
            }
        }

        public void attributeDecl(String elementName, String name, String type, String mode,
                                  String value) throws SAXException
        {
            if (dtd.declareAttribute(elementName, name, type, mode, value)) {
                declared(0, elementName, name);
            }
        }

        public void internalEntityDecl(String name, String value) throws SAXException
        {
            entity(name, new Entity(null, null, base(), value, null));
        }

        public void externalEntityDecl(String name, String publicId, String systemId)
            throws SAXException
        {
            entity(name, new Entity(publicId, systemId, base(), null, null));
        }

        public void unparsedEntityDecl(String name, String publicId, String systemId,
                                       String notationName) throws SAXException
        {
            entity(name, new Entity(publicId, systemId, base(), null, notationName));
        }

        public void notationDecl(String name, String publicId, String systemId)
            throws SAXException
        {
            if (dtd.declareEntity((byte) 2, name,
                                  new Entity(publicId, systemId, base(), null, null))) {
                declared(4, name, null);
            }
        }
    }
}
