/*
 * Parses XML with the JDK's SAX parser through one Handler that receives content, DTD, lexical,
 * declaration, entity resolution and error callbacks, building a Document as the events arrive.
 * Character data is buffered and flushed into a Text node before any other node is added. A stack
 * of frames follows the entities being read, so elements starting an external general entity can
 * get an inclusion mark and location; when the entity ends, the mark is kept only if the entity
 * held one element and white space. Declarations of the internal subset are written back as text
 * for the DocumentTypeDeclaration and, on request, into a DTD object. Namespaces are resolved by
 * the handler itself from qualified names, with a stack of prefix maps, one per open element.
 */
package com.obdelio.xmledit.doc;

import com.jclark.xml.parse.DTD;
import com.jclark.xml.parse.Entity;
import com.jclark.xml.parse.EntityManager;
import com.jclark.xml.parse.NotWellFormedException;
import com.jclark.xml.parse.OpenEntity;
import com.jclark.xml.parse.StartElementEvent;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;
import com.obdelio.xmledit.xmlutil.PrefixEntry;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ext.Attributes2;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Parses XML documents into {@link Document}s, through the JDK's SAX parser.
 * <p>Namespace modes: 0 no namespace processing (names are kept as written,
 * <code>xmlns</code> attributes are ordinary attributes, <code>xml:</code>
 * names are in the XML namespace), 1 namespace processing, 2 namespace
 * processing unless the document type declaration has an external subset.
 * <p>Added properties (bits, see StandardProperty): 1 LOCATION_INFO (document
 * and elements starting an external entity), 2 LINE_COLUMN (int[] {line,
 * column} of each start tag), 4 DECLARED_PREFIXES (PrefixEntry[]), 8
 * INCLUSION_MARK (EntityRef of elements starting an external entity), 16
 * NAMESPACE_PREFIX_MAP (PreferredPrefix), 32 DTD, 8192 INCLUSION_LOG, 16384
 * CHAR_ENTITIES (the entities replaced by one character).
 */
public class DocumentLoader
{
    /** Entity value: '&' starting no entity reference, '%', '"', CR, non-ASCII characters. */
    private static final Pattern ENTITY_VALUE_CHARS =
        Pattern.compile("&(?![\\p{L}_:][\\p{L}\\p{N}._:-]*;)|[%\"\r]|\\P{ASCII}");
    /** Attribute default: markup, '"', control and non-ASCII characters. */
    private static final Pattern ATT_VALUE_CHARS =
        Pattern.compile("[&<\"\\p{Cntrl}]|\\P{ASCII}");

    /**
     * Default 2: namespace processing unless an external DTD subset is read.
     */
    private int namespaceMode = 2;
    /**
     * Bit mask of the properties to add; the Handler tests it with has.
     */
    private int addedProperties;
    private TypedDocumentLoader typedDocumentLoader;
    private EntityManager entityManager;

    public void setNamespaceMode(int mode)
    {
        namespaceMode = mode;
    }

    public void setAddedProperties(int properties)
    {
        addedProperties = properties;
    }

    public int getAddedProperties()
    {
        return addedProperties;
    }

    public void setTypedDocumentLoader(TypedDocumentLoader loader)
    {
        typedDocumentLoader = loader;
    }

    /**
     * Sets what opens the external entities (null: the parser opens them).
     */
    public void setEntityManager(EntityManager manager)
    {
        entityManager = manager;
    }

    public Document load(File file) throws IOException
    {
        return load(FileUtil.fileToURL(file));
    }

    public Document load(URL url) throws IOException
    {
        // The stream is closed in finally, whether parsing succeeds or fails.
        InputStream in = URLUtil.openStream(url);
        try {
            return load(new OpenEntity(in, url.toExternalForm(), url));
        } finally {
            in.close();
        }
    }

    /**
     * @exception NotWellFormedException if the document is not well-formed
     * (or not namespace well-formed)
     */
    public Document load(OpenEntity entity) throws IOException
    {
        InputSource source = new InputSource(entity.getInputStream());
        URL base = entity.getBase();
        // The parser resolves relative references against this system id and reports it in its
        // locator and errors.
        source.setSystemId((base != null) ? base.toExternalForm() : entity.getLocation());
        // A new Handler for each load, so one loader can parse several documents; the Handler owns
        // the Document being built.
        Handler handler = new Handler(entity);

        try {
            XMLReader reader =
                SAXParserFactory.newDefaultInstance().newSAXParser().getXMLReader();
            // With this feature off, system ids in DTD and declaration callbacks come as written,
            // so the rebuilt declarations keep relative ids.
            reader.setFeature("http://xml.org/sax/features/resolve-dtd-uris", false);
            reader.setContentHandler(handler);
            reader.setDTDHandler(handler);
            reader.setErrorHandler(handler);
            reader.setEntityResolver(handler);
            // The lexical handler brings startDTD, startEntity, endEntity and comments; the
            // declaration handler brings element, attribute and entity declarations.
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
            reader.setProperty("http://xml.org/sax/properties/declaration-handler",
                               handler);
            reader.parse(source);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new IOException(e);
        } catch (SAXParseException e) {
            // An IOException that a callback or resolver wrapped is thrown again as itself.
            if (e.getException() instanceof IOException)
                throw (IOException) e.getException();
            String id = e.getSystemId();
            // An error in the main entity, with no system id or the source's own, is reported at
            // the entity's location; one in an external entity keeps that entity's id.
            throw new NotWellFormedException(e.getMessage(),
                (id == null || id.equals(source.getSystemId())) ? entity.getLocation() : id,
                e.getLineNumber(), e.getColumnNumber());
        } catch (SAXException e) {
            if (e.getException() instanceof IOException)
                throw (IOException) e.getException();
            throw new IOException(e.getMessage(), e);
        }
        return handler.doc;
    }

    // ------------------------------------------------------------------------

    /** An entity being read. */
    private static final class Frame
    {
        /**
         * name is as startEntity gives it: parameter entities start with '%' and the external
         * subset is "[dtd]".
         */
        String name;
        EntityRef ref;     // external general entity
        String location;   // its absolute location
        int depth;         // element depth where it starts
        Node before;       // last node before it
    }

    private final class Handler extends DefaultHandler2
    {
        final Document doc = new Document();
        private final OpenEntity entity;
        private Locator locator;

        /**
         * Where the next node is appended: starts at the document, moves down in startElement and
         * back up in endElement.
         */
        private Tree parent = doc;
        private int depth;
        private final StringBuffer text = new StringBuffer();

        /**
         * Set once, at the root element's start tag, from the namespace mode and whether an
         * external subset was read.
         */
        private boolean aware;
        private boolean started;
        /**
         * One map per open element while aware: pushed by startElement, popped by endElement, read
         * innermost first by resolve.
         */
        private ArrayList contexts = new ArrayList(); // HashMap prefix -> Namespace
        private PreferredPrefix prefixMap;

        /**
         * Frames pushed by startEntity and popped by endEntity.
         */
        private final ArrayList frames = new ArrayList();
        /**
         * Holds only the first declaration of each external general entity, ids as {publicId,
         * systemId}; later declarations of the same name are not stored.
         */
        private final HashMap externalEntities = new HashMap(); // name -> String[2]
        private final HashMap entityBases = new HashMap(); // name -> URL of the declaring entity

        private boolean inDTD;
        private boolean hasExternalSubset;
        private String publicId;
        private String systemId;
        private StringBuffer subset;
        private DTD dtd;
        private CharEntities charEntities;
        private InclusionLog log;

        private String lastId;
        private int lastLine, lastColumn;
        private int pending;    // chars ending the entity of single, not passed yet
        private Element single;

        Handler(OpenEntity entity)
        {
            this.entity = entity;
            // The document's own location is its base URL when known, else the entity's location.
            if (has(1) && entity.getLocation() != null)
                doc.putLocationInfo(entity.getBase() != null ?
                                    entity.getBase().toExternalForm() :
                                    entity.getLocation(), false);
            if (has(8192))
                log = new InclusionLog();
            if (has(16384))
                charEntities = new CharEntities();
        }

        /**
         * False for an attribute that only the DTD's default gives: defaults are not stored.
         */
        private boolean specified(Attributes atts, int i)
        {
            // If the parser's attributes do not implement Attributes2, every attribute counts as
            // specified.
            return !(atts instanceof Attributes2) || ((Attributes2) atts).isSpecified(i);
        }

        private boolean has(int property)
        {
            return (addedProperties & property) != 0;
        }

        private void fail(String message) throws SAXException
        {
            // Thrown with the locator's position; load turns it into a NotWellFormedException.
            throw new SAXParseException(message, locator);
        }

        /** The base URL of the entity being read. */
        private URL base()
        {
            // The locator's system id is that of the entity being read; when it is absent or not a
            // URL, the loaded entity's base is used.
            String id = (locator == null) ? null : locator.getSystemId();
            if (id != null) {
                try {
                    return new URL(id);
                } catch (MalformedURLException ignored) {}
            }
            return entity.getBase();
        }

        private Frame topFrame()
        {
            // Null while no entity is open.
            return frames.isEmpty() ? null : (Frame) frames.get(frames.size() - 1);
        }

        private void flushText()
        {
            if (text.length() > 0) {
                // Text directly under the document, such as white space between prolog items, is
                // dropped because parent is the document.
                if (parent != doc)
                    parent.appendChild(new Text(text.toString()));
                text.setLength(0);
            }
        }

        private void append(Node node)
        {
            flushText();
            parent.appendChild(node);
        }

        public void setDocumentLocator(Locator locator)
        {
            this.locator = locator;
        }

        // --------------------------------------------------------------------
        // Entities

        public InputSource resolveEntity(String name, String publicId,
                                         String baseURI, String systemId)
            throws SAXException, IOException
        {
            URL baseURL = null;
            try {
                baseURL = (baseURI == null) ? entity.getBase() : new URL(baseURI);
            } catch (MalformedURLException ignored) {}

            OpenEntity opened = null;
            // The typed loader gets the first chance at the external subset, then the entity
            // manager; returning null lets the parser open the entity itself.
            if ("[dtd]".equals(name) && typedDocumentLoader != null)
                opened = typedDocumentLoader.openExternalDTDSubset(publicId, baseURL,
                                                                   systemId);
            if (opened == null && entityManager != null && systemId != null)
                opened = entityManager.open(systemId, baseURL, null);
            if (opened == null)
                return null;

            InputSource source = new InputSource(opened.getInputStream());
            source.setPublicId(publicId);
            // The opened entity's base becomes the system id, so the locator reports it and
            // relative ids inside it resolve against it.
            source.setSystemId(opened.getBase() != null ?
                               opened.getBase().toExternalForm() : opened.getLocation());
            return source;
        }

        public void startEntity(String name) throws SAXException
        {
            // Marks the position so no text ending an earlier entity is taken as pending.
            mark();
            // A parameter entity reference written in the internal subset itself is kept as
            // "%name;" so the rebuilt subset refers to the entity instead of repeating its
            // declarations, which declaration skips while this frame is open.
            if (inDTD && subset != null && frames.isEmpty() && name.startsWith("%"))
                subset.append(name).append(";\n");
            if ("[dtd]".equals(name))
                hasExternalSubset = true;

            Frame frame = new Frame();
            frame.name = name;
            frame.depth = depth;
            // Only external general entities are in this map; parameter, internal and "[dtd]"
            // entities get a frame without a ref.
            String[] ids = (String[]) externalEntities.get(name);
            if (ids != null) {
                // Text is flushed first so that before is the last node added ahead of the entity.
                flushText();
                frame.before = parent.getLastChild();
                frame.ref = new EntityRef(name, ids[0], ids[1], false);
                URL declaringBase = (URL) entityBases.get(name);
                try {
                    // The system id is resolved against the base of the entity that declared it,
                    // not the one that references it; a malformed result keeps the id as written.
                    frame.location = new URL(declaringBase, ids[1]).toExternalForm();
                } catch (MalformedURLException e) {
                    frame.location = ids[1];
                }
                if (log != null) {
                    log.includingResource("entity", declaringBase, ids[1]);
                    // The log is told whether inclusion marks are being kept, i.e. whether bit 8
                    // is set.
                    log.includedData("entity", has(8));
                }
            }
            frames.add(frame);
        }

        public void endEntity(String name) throws SAXException
        {
            Frame frame = topFrame();
            // Frames without a ref need no handling beyond being popped.
            if (frame.ref != null) {
                flushText();
                Element element;
                // keepSingleInclusion runs only when marks are wanted, and it clears them when the
                // entity held more than one element; pending is measured only while the locator is
                // still in the entity of the last event.
                if (has(8) && (element = keepSingleInclusion(frame)) != null &&
                    locator.getSystemId() != null && locator.getSystemId().equals(lastId)) {
                    // The parser passes the text ending an entity after its end, with the text
                    // that follows: its length is found from where the last event ended.
                    int line = locator.getLineNumber(), column = locator.getColumnNumber();
                    pending = (line == lastLine) ? column - lastColumn : line - lastLine + column - 1;
                    single = element;
                }
            }
            frames.remove(frames.size() - 1);
        }

        /**
         * Where the last event ended; no text of an ended entity is pending after it.
         */
        private void mark()
        {
            pending = 0;
            lastId = locator.getSystemId();
            lastLine = locator.getLineNumber();
            lastColumn = locator.getColumnNumber();
        }

        /**
         * The writer puts a reference in place of the element marked with an entity, so the mark
         * stays only on the element of an entity holding one element and white space; that white
         * space is dropped. Returns that element.
         */
        private Element keepSingleInclusion(Frame frame)
        {
            // Scans the nodes added to parent since the entity started: from the first child when
            // nothing preceded it, else from the node after before.
            ArrayList marked = new ArrayList();
            ArrayList space = new ArrayList();
            boolean other = false;
            for (Node node = (frame.before == null) ? parent.getFirstChild() :
                     frame.before.getNextSibling(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element &&
                    ((Element) node).getProperty("INCLUSION_MARK") == frame.ref)
                    marked.add(node);
                else if (node instanceof Text && XMLUtil.isXMLSpace(((Text) node).getText()))
                    space.add(node);
                else
                    other = true;
            }
            // Exactly one marked element and nothing but white-space text: that text is removed
            // and the element keeps its mark. Any other content, or several marked elements,
            // removes the mark from each.
            if (marked.size() == 1 && !other) {
                for (int i = 0; i < space.size(); ++i)
                    parent.removeChild((Node) space.get(i));
                return (Element) marked.get(0);
            }
            for (int i = 0; i < marked.size(); ++i)
                ((Element) marked.get(i)).removeProperty("INCLUSION_MARK");
            return null;
        }

        // --------------------------------------------------------------------
        // Document type declaration

        public void startDTD(String name, String publicId, String systemId)
        {
            flushText();
            inDTD = true;
            this.publicId = publicId;
            this.systemId = systemId;
            // A fresh buffer for the internal subset; declaration appends to it only while no
            // entity is open.
            subset = new StringBuffer();
            if (has(32)) {
                dtd = new DTD();
                if (systemId != null)
                    dtd.declareEntity((byte) 1, "#DOCTYPE",
                                      new Entity(publicId, systemId, base(), null, null));
            }
        }

        public void endDTD()
        {
            inDTD = false;
            // A subset that is empty after trimming becomes null in the declaration.
            String internalSubset = subset.toString().trim();
            // The declaration is appended when the DTD ends, after any comment or processing
            // instruction before it.
            append(new DocumentTypeDeclaration(publicId, systemId,
                       internalSubset.length() == 0 ? null : internalSubset));
            subset = null;
            if (dtd != null)
                doc.putProperty("DTD", dtd);
        }

        /** Tells whether a declaration is read from the internal subset itself. */
        private boolean inInternalSubset()
        {
            // No open frame means the parser is in the document entity, so declarations from the
            // external subset or parameter entities are left out.
            return inDTD && frames.isEmpty();
        }

        private void declaration(String s)
        {
            if (inInternalSubset())
                subset.append(s).append('\n');
        }

        private String quote(String s)
        {
            // Double quotes unless the value contains '"', then single quotes.
            return (s.indexOf('"') < 0) ? '"' + s + '"' : '\'' + s + '\'';
        }

        /**
         * A value in quotes, its characters matching chars as character references, so that it
         * reads back the same in any encoding.
         */
        private String literal(String value, Pattern chars)
        {
            // Each match becomes a decimal character reference of its first code point, e.g. a '"'
            // in the value becomes "&#34;"; for entity values an '&' that starts a reference such
            // as "&amp;" is left as is.
            return '"' + chars.matcher(value).replaceAll(
                m -> "&#" + m.group().codePointAt(0) + ";") + '"';
        }

        private String externalId(String publicId, String systemId)
        {
            // No public id gives the SYSTEM form; otherwise both ids follow PUBLIC.
            return (publicId == null) ? "SYSTEM " + quote(systemId) :
                "PUBLIC " + quote(publicId) + " " + quote(systemId);
        }

        public void elementDecl(String name, String model)
        {
            declaration("<!ELEMENT " + name + " " + model + ">");
            if (dtd != null)
                dtd.declareElement(name, model);
        }

        public void attributeDecl(String elementName, String name, String type,
                                  String mode, String value)
        {
            StringBuffer decl = new StringBuffer("<!ATTLIST ");
            decl.append(elementName).append(' ').append(name).append(' ').append(type);
            if (mode != null)
                decl.append(' ').append(mode);
            if (value != null)
                decl.append(' ').append(literal(value, ATT_VALUE_CHARS));
            declaration(decl.append('>').toString());
            if (dtd != null)
                dtd.declareAttribute(elementName, name, type, mode, value);
        }

        public void internalEntityDecl(String name, String value)
        {
            // Parameter entity names arrive with a leading '%', written back as "% name".
            declaration("<!ENTITY " + (name.startsWith("%") ? "% " + name.substring(1) : name) +
                        " " + literal(value, ENTITY_VALUE_CHARS) + ">");
            // CHAR_ENTITIES collects general entities whose value is one char; a name already
            // known (getChar not negative) keeps its first value.
            if (!name.startsWith("%") && charEntities != null && value.length() == 1 &&
                charEntities.getChar(name) < 0)
                charEntities.add(name, value.charAt(0));
            declareEntity(name, new Entity(null, null, base(), value, null));
        }

        public void externalEntityDecl(String name, String publicId, String systemId)
        {
            declaration("<!ENTITY " + (name.startsWith("%") ? "% " + name.substring(1) : name) +
                        " " + externalId(publicId, systemId) + ">");
            // Parameter entities are left out, and only the first declaration of a name is kept.
            if (!name.startsWith("%") && !externalEntities.containsKey(name)) {
                externalEntities.put(name, new String[] { publicId, systemId });
                entityBases.put(name, base());
            }
            declareEntity(name, new Entity(publicId, systemId, base(), null, null));
        }

        public void unparsedEntityDecl(String name, String publicId, String systemId,
                                       String notationName)
        {
            declaration("<!ENTITY " + name + " " + externalId(publicId, systemId) +
                        " NDATA " + notationName + ">");
            declareEntity(name, new Entity(publicId, systemId, base(), null, notationName));
        }

        public void notationDecl(String name, String publicId, String systemId)
        {
            // A notation with only a public id is written with PUBLIC and no system id.
            declaration("<!NOTATION " + name + " " +
                        (systemId == null ? "PUBLIC " + quote(publicId) :
                         externalId(publicId, systemId)) + ">");
            if (dtd != null)
                dtd.declareEntity((byte) 2, name,
                                  new Entity(publicId, systemId, base(), null, null));
        }

        private void declareEntity(String name, Entity e)
        {
            if (dtd != null) {
                boolean parameter = name.startsWith("%");
                // Parameter entities are stored without their '%'.
                dtd.declareEntity((byte) (parameter ? 1 : 0),
                                  parameter ? name.substring(1) : name, e);
            }
        }

        // --------------------------------------------------------------------
        // Content

        public void startElement(String uri, String localName, String qName,
                                 Attributes atts)
            throws SAXException
        {
            flushText();
            mark();

            // The first start tag is the root element: the DTD has been read by now, so the
            // choices that depend on it are made here once.
            if (!started) {
                started = true;
                if (typedDocumentLoader != null) {
                    Frame frame = topFrame();
                    boolean wrapped = frame != null && frame.name.equals(
                        typedDocumentLoader.getDocumentElementEntityName());
                    try {
                        typedDocumentLoader.startRootElement(
                            doc, wrapped, new StartElementEvent(qName, atts));
                    } catch (IOException e) {
                        // Wrapped so load can find the IOException inside the SAXException and
                        // throw it again.
                        throw new SAXException(e);
                    }
                }
                // Mode 2 is namespace-aware only when no "[dtd]" entity was started, i.e. no
                // external subset was read.
                aware = namespaceMode == 1 || (namespaceMode == 2 && !hasExternalSubset);
                if (aware && has(16))
                    prefixMap = new PreferredPrefix();
                if (charEntities != null && charEntities.size() > 0)
                    doc.putProperty("CHAR_ENTITIES", charEntities);
            }

            Element element;
            if (aware) {
                HashMap context = new HashMap();
                ArrayList declared = new ArrayList();
                for (int i = 0; i < atts.getLength(); ++i) {
                    String name = atts.getQName(i);
                    if (name.equals("xmlns") || name.startsWith("xmlns:")) {
                        // "xmlns" (length 5) declares the default namespace with prefix "";
                        // "xmlns:a" declares prefix "a".
                        String prefix = (name.length() == 5) ? "" : name.substring(6);
                        String value = atts.getValue(i);
                        // Only the default namespace may be given an empty URI.
                        if (prefix.length() > 0 && value.length() == 0)
                            fail("empty namespace URI for prefix \"" + prefix + "\"");
                        Namespace ns = Namespace.get(value);
                        context.put(prefix, ns);
                        declared.add(new PrefixEntry(prefix, ns));
                        if (prefixMap != null) {
                            if (prefix.length() > 0)
                                prefixMap.add(ns, prefix);
                            else if (ns != Namespace.NONE) {
                                // Every namespace needs a prefix when written out qualified.
                                prefixMap.add(ns, "ns");
                                if (prefixMap.getDefaultNamespace() == null)
                                    prefixMap.setDefaultNamespace(ns);
                            }
                        }
                    }
                }
                // Pushed before the element name is resolved, so the element's own declarations
                // apply to it and its attributes.
                contexts.add(context);

                element = new Element(resolve(qName, false));
                for (int i = 0; i < atts.getLength(); ++i) {
                    String name = atts.getQName(i);
                    if (!name.equals("xmlns") && !name.startsWith("xmlns:") &&
                        specified(atts, i)) {
                        Name attName = resolve(name, true);
                        // Checked after resolution, so two prefixes bound to the same URI with the
                        // same local part count as a repeat.
                        if (element.hasAttribute(attName))
                            fail("attribute \"" + name + "\" is repeated");
                        element.putAttribute(attName, atts.getValue(i));
                    }
                }
                if (has(4) && declared.size() > 0)
                    element.putProperty("DECLARED_PREFIXES",
                        declared.toArray(new PrefixEntry[declared.size()]));
            } else {
                // Without namespace processing the name stays as written, with any colon in it.
                element = new Element(Name.get(qName));
                for (int i = 0; i < atts.getLength(); ++i) {
                    String name = atts.getQName(i);
                    if (!specified(atts, i))
                        continue;
                    // Only the "xml:" prefix is resolved, into the XML namespace.
                    element.putAttribute(name.startsWith("xml:") ?
                                         Name.get(Namespace.XML, name.substring(4)) :
                                         Name.get(name),
                                         atts.getValue(i));
                }
            }

            Frame frame = topFrame();
            // The element sits at the depth where the external entity began, so it is one of the
            // entity's top-level elements.
            if (frame != null && frame.ref != null && frame.depth == depth) {
                if (has(8))
                    element.putProperty("INCLUSION_MARK", frame.ref);
                if (has(1))
                    element.putLocationInfo(frame.location, false);
            }
            if (has(2))
                element.putProperty("LINE_COLUMN", new int[] {
                    locator.getLineNumber(), locator.getColumnNumber() });

            // Text was flushed at the top of this method, so the element goes straight in.
            parent.appendChild(element);
            parent = element;
            ++depth;
        }

        private Name resolve(String qName, boolean attribute) throws SAXException
        {
            // Example: "a:b" gives prefix "a" and local part "b"; ":b", "a:" and "a:b:c" fail.
            int colon = qName.indexOf(':');
            String prefix = (colon < 0) ? "" : qName.substring(0, colon);
            String localPart = qName.substring(colon + 1);
            if (colon == 0 || localPart.length() == 0 || localPart.indexOf(':') >= 0)
                fail("\"" + qName + "\" is not a qualified name");
            // Unprefixed attributes have no namespace; the default namespace applies only to
            // elements.
            if (attribute && colon < 0)
                return Name.get(localPart);
            if (prefix.equals("xml"))
                return Name.get(Namespace.XML, localPart);

            // Searched from the innermost element outward, so the nearest declaration of a prefix
            // wins.
            for (int i = contexts.size() - 1; i >= 0; --i) {
                Namespace ns = (Namespace) ((HashMap) contexts.get(i)).get(prefix);
                if (ns != null)
                    return Name.get(ns, localPart);
            }
            if (colon >= 0)
                fail("prefix \"" + prefix + "\" is not declared");
            // An unprefixed element with no default namespace in scope has no namespace.
            return Name.get(localPart);
        }

        public void endElement(String uri, String localName, String qName)
        {
            flushText();
            parent = parent.getParent();
            --depth;
            // Popped only when aware, matching the push in startElement.
            if (aware)
                contexts.remove(contexts.size() - 1);
            mark();
        }

        public void characters(char[] ch, int start, int length)
        {
            if (pending > 0) {
                // The first pending chars end the entity of single: if they are white space they
                // are dropped, else the mark is removed. Example: pending 3 and "\n  x" drops "\n
                // " and keeps "x".
                int n = Math.min(pending, length);
                if (XMLUtil.isXMLSpace(new String(ch, start, n))) {
                    start += n;
                    length -= n;
                } else {
                    single.removeProperty("INCLUSION_MARK");
                }
            }
            text.append(ch, start, length);
            // mark resets pending, so only the first chunk after the entity is checked.
            mark();
        }

        public void ignorableWhitespace(char[] ch, int start, int length)
        {
            // Treated as ordinary character data.
            characters(ch, start, length);
        }

        public void processingInstruction(String target, String data)
        {
            if (inDTD)
                declaration("<?" + target + " " + data + "?>");
            else
                append(new ProcessingInstruction(target, data));
            mark();
        }

        public void comment(char[] ch, int start, int length)
        {
            if (inDTD)
                declaration("<!--" + new String(ch, start, length) + "-->");
            else
                append(new Comment(ch, start, length));
            mark();
        }

        public void endDocument()
        {
            // Added at the end, since both are filled over the whole parse; an empty log is not
            // stored.
            if (prefixMap != null)
                doc.putProperty("NAMESPACE_PREFIX_MAP", prefixMap);
            if (log != null && !log.isEmpty())
                doc.putProperty("INCLUSION_LOG", log);
        }

        // --------------------------------------------------------------------
        // Errors

        public void fatalError(SAXParseException e) throws SAXException
        {
            // Rethrown so parsing stops at the first fatal error.
            throw e;
        }
    }
}
