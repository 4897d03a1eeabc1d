/*
 * Serializes an in-memory document tree to XML text, with a configurable encoding, namespace
 * prefixes, entity references and CDATA sections. A write starts in writeDocument or
 * writeDocumentElement, which call init, walk the tree through writeDocumentChildren, writeElement
 * and doWriteElement, and then call cleanUp even when writing fails. Each element pushes a frame
 * on two stacks that track the default namespace and the prefix declarations made on that element.
 * toQName resolves names against these stacks, and writeTopFrame turns the frame into xmlns
 * attributes. Text and attribute values go through escapeXML, which consults the CharSet chosen by
 * setEncoding. Per-write state lives in instance fields, so one write must finish before another
 * starts on the same writer.
 */
package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PrefixEntry;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Writes a document as XML.
 */

public class DocumentWriter
{
    /**
     * Names that setEncoding recognizes without falling back to a CharsetEncoder; isKnownEncoding
     * compares against them ignoring case. ENCODING_FLAGS is indexed by position in this array, so
     * both arrays must keep the same order and length.
     */
    public static final String[] KNOWN_ENCODINGS =
    {
    "ISO-8859-1",
    "ISO-8859-13",
    "ISO-8859-15",
    "ISO-8859-2",
    "ISO-8859-3",
    "ISO-8859-4",
    "ISO-8859-5",
    "ISO-8859-7",
    "ISO-8859-9",
    "KOI8-R",
    "MacRoman",
    "US-ASCII",
    "UTF-16",
    "UTF-8",
    "Windows-1250",
    "Windows-1251",
    "Windows-1252",
    "Windows-1253",
    "Windows-1257",
    };

    /**
     * Flag bits for ENCODING_FLAGS. SINGLE_BYTE makes setEncoding build a table by decoding all
     * 256 byte values, and ASCII_SUPERSET adds a shortcut that accepts chars up to 0x7f without
     * searching that table.
     */
    private static final byte SINGLE_BYTE = 1;
    private static final byte ASCII_SUPERSET = 2;

    /**
     * One entry for each KNOWN_ENCODINGS entry, at the same index. The UTF entries are 0, but
     * normalized names starting with "utf" are handled before this table is consulted.
     */
    private static final byte[] ENCODING_FLAGS =
    {
    SINGLE_BYTE | ASCII_SUPERSET, // ISO-8859-1
    SINGLE_BYTE | ASCII_SUPERSET, // ISO-8859-13
    SINGLE_BYTE | ASCII_SUPERSET, // ISO-8859-15
    SINGLE_BYTE | ASCII_SUPERSET, // ISO-8859-2
    SINGLE_BYTE | ASCII_SUPERSET, // ISO-8859-3
    SINGLE_BYTE | ASCII_SUPERSET, // ISO-8859-4
    SINGLE_BYTE | ASCII_SUPERSET, // ISO-8859-5
    SINGLE_BYTE | ASCII_SUPERSET, // ISO-8859-7
    SINGLE_BYTE | ASCII_SUPERSET, // ISO-8859-9
    SINGLE_BYTE | ASCII_SUPERSET, // KOI8-R
    SINGLE_BYTE | ASCII_SUPERSET, // MacRoman
    SINGLE_BYTE | ASCII_SUPERSET, // US-ASCII
    0, // UTF-16
    0, // UTF-8
    SINGLE_BYTE | ASCII_SUPERSET, // Windows-1250
    SINGLE_BYTE | ASCII_SUPERSET, // Windows-1251
    SINGLE_BYTE | ASCII_SUPERSET, // Windows-1252
    SINGLE_BYTE | ASCII_SUPERSET, // Windows-1253
    SINGLE_BYTE | ASCII_SUPERSET, // Windows-1257
    };

    /**
     * Used both as the charset of the OutputStreamWriter and as the encoding attribute of the XML
     * declaration in writeDocument(Document, OutputStream).
     */
    protected String xmlEncoding = "UTF-8";
    /**
     * Decides which chars escapeXML writes as they are; chars it rejects become character
     * references. The default accepts every char, matching the UTF-8 default above.
     */
    protected CharSet charSet = new UnicodeCharSet();
    /**
     * Named references need both this flag and a CHAR_ENTITIES table on the document;
     * charsSavedAsEntityRefs, kept sorted or null, limits which encodable chars use them.
     */
    protected boolean saveCharsAsEntityRefs = false;
    protected CharRange[] charsSavedAsEntityRefs = null;

    /**
     * Filtered, sorted preferred prefixes, or null; they are declared on the outermost element of
     * each write.
     */
    protected PrefixEntry[] preferredPrefixes = null;
    /**
     * When true, runs of sibling elements carrying the same INCLUSION_MARK are written as an
     * entity reference or as the mark's saved nodes instead of as elements.
     */
    protected boolean preserveInclusions = false;
    protected ElementMatcher cdataSections = null;

    /**
     * Answers whether the current encoding can represent a char; escapeXML writes chars that fail
     * this test as references.
     */
    protected static interface CharSet
    {
        public boolean contains(char c);
    }

    /**
     * Used for UTF encodings: it accepts every char, so nothing is escaped for lack of
     * encodability.
     */
    protected static final class UnicodeCharSet implements CharSet
    {
        public boolean contains(char c)
        {
            return true;
        }
    }

    protected static final class ASCIICharSet implements CharSet
    {
        public boolean contains(char c)
        {
            return (c <= 0x007f);
        }
    }

    protected static final class Latin1CharSet implements CharSet
    {
        public boolean contains(char c)
        {
            return (c <= 0x00ff);
        }
    }

    /**
     * Table for a single-byte encoding: decoding the 256 byte values yields the chars the encoding
     * can write, sorted once so that contains can binary-search them.
     */
    protected static class SingleByteCharSet implements CharSet
    {
        protected char[] chars;

        public SingleByteCharSet(String encoding)
            throws UnsupportedEncodingException
        {
            // Byte i holds the value i, so for a single-byte encoding the decoded string has one
            // char per byte value.
            byte[] bytes = new byte[256];
            for (int i = 0; i < 256; ++i) {
                bytes[i] = (byte) i;
            }

            chars = new String(bytes, encoding).toCharArray();
            // binarySearch in contains requires ascending order; without the sort its results
            // would be undefined.
            Arrays.sort(chars);
        }

        public boolean contains(char c)
        {
            return (Arrays.binarySearch(chars, c) >= 0);
        }
    }

    /**
     * For encodings that map bytes 0 to 0x7f to the same ASCII chars, so a plain comparison
     * settles those chars before any table search.
     */
    protected static final class ASCIISuperset extends SingleByteCharSet
    {
        public ASCIISuperset(String encoding)
            throws UnsupportedEncodingException
        {
            super(encoding);
        }

        public boolean contains(char c)
        {
            return ((c <= 0x007f) ||
                    (Arrays.binarySearch(chars, c) >= 0));
        }
    }

    /**
     * Used for encodings not in KNOWN_ENCODINGS; it asks a CharsetEncoder about each char. The
     * constructor throws for unknown or unsupported names, and setEncoding catches that.
     */
    protected static final class CharSetImpl implements CharSet
    {
        private CharsetEncoder encoder;

        public CharSetImpl(String encoding)
            throws IllegalCharsetNameException,
                   UnsupportedCharsetException,
                   UnsupportedOperationException
        {
            encoder = Charset.forName(encoding).newEncoder();
        }

        public boolean contains(char c)
        {
            return encoder.canEncode(c);
        }
    }

    /**
     * Case-insensitive membership test in KNOWN_ENCODINGS; a null argument matches nothing and
     * gives false.
     */
    public static final boolean isKnownEncoding(String encoding)
    {
        for (int i = 0; i < KNOWN_ENCODINGS.length; ++i) {
            if (KNOWN_ENCODINGS[i].equalsIgnoreCase(encoding)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stores the encoding name and picks the CharSet for it. UTF encodings, ISO-8859-1 and
     * US-ASCII get fixed ranges, listed single-byte encodings a decoded table, and other names a
     * CharsetEncoder. If no CharSet can be built, every char is treated as encodable.
     */
    public void setEncoding(String encoding)
    {
        // Charset.forName maps aliases to the canonical name, e.g. "cp1252" becomes
        // "windows-1252", which then matches "Windows-1252" in the list ignoring case. A name Java
        // doesn't know throws, and the name is kept as given.
        try {
            // Normalize encoding.
            encoding = Charset.forName(encoding).name();
        } catch (Exception e) {
        }

        xmlEncoding = encoding;

        // Cleared so that a failed construction below leaves null and the fallback at the end
        // applies.
        charSet = null;

        // Any UTF encoding can represent every char, so no table is needed.
        if (xmlEncoding.toLowerCase().startsWith("utf")) {
            charSet = new UnicodeCharSet();
        } else if ("iso-8859-1".equalsIgnoreCase(xmlEncoding)) {
            charSet = new Latin1CharSet();
        } else if ("us-ascii".equalsIgnoreCase(xmlEncoding)) {
            charSet = new ASCIICharSet();
        } else {
            int knownEncoding = -1;

            for (int i = 0; i < KNOWN_ENCODINGS.length; ++i) {
                if (KNOWN_ENCODINGS[i].equalsIgnoreCase(xmlEncoding)) {
                    knownEncoding = i;
                    break;
                }
            }

            // Exceptions from either construction are swallowed, and charSet stays null.
            try {
                if (knownEncoding < 0) {
                    charSet = new CharSetImpl(xmlEncoding);
                } else if ((ENCODING_FLAGS[knownEncoding] & SINGLE_BYTE) != 0) {
                    if ((ENCODING_FLAGS[knownEncoding] & ASCII_SUPERSET) != 0) {
                        charSet = new ASCIISuperset(xmlEncoding);
                    } else {
                        charSet = new SingleByteCharSet(xmlEncoding);
                    }
                }
            } catch (Exception e) {
            }
        }

        // Fallback for names for which no table or encoder could be made. writeDocument still
        // fails when the OutputStreamWriter is created with an unsupported name.
        if (charSet == null) {
            charSet = new UnicodeCharSet();
        }
    }

    public String getEncoding()
    {
        return xmlEncoding;
    }

    /**
     * Keeps only usable entries: namespaces other than NONE and XML, with a prefix that is either
     * empty or an NCName not starting with "xml" in any case. An empty prefix sets defaultNS
     * instead of being stored, and the last such entry wins. The remaining entries are stored once
     * per equal key in LinearHashtable and sorted by PrefixEntry's ordering. With a null argument,
     * both preferredPrefixes and the default namespace are cleared.
     */
    public void setPreferredPrefixes(PrefixEntry[] prefixes)
    {
        // Reset first so that only an empty-prefix entry in this call can set it; a null left here
        // becomes NONE below.
        defaultNS = null;

        if (prefixes != null) {
            LinearHashtable filtered = new LinearHashtable();

            for (int i = 0; i < prefixes.length; ++i) {
                PrefixEntry pe = prefixes[i];

                if ((pe.namespace != Namespace.NONE) &&
                    (pe.namespace != Namespace.XML) &&
                    ((pe.prefix.length() <= 0) ||
                     (XMLUtil.isNCName(pe.prefix) &&
                      !pe.prefix.regionMatches(true, 0, "xml", 0, 3)))) {

                    if (pe.prefix.length() == 0) {
                        defaultNS = pe.namespace;
                    } else {
                        filtered.put(pe, pe);
                    }
                }
            }

            prefixes = new PrefixEntry[filtered.size()];
            filtered.copyElementsInto(prefixes);

            if (prefixes.length > 1) {
                Arrays.sort(prefixes);
            }
        }

        if (defaultNS == null) {
            defaultNS = Namespace.NONE;
        }

        this.preferredPrefixes = prefixes;
    }

    public PrefixEntry[] getPreferredPrefixes()
    {
        return preferredPrefixes;
    }

    public void setPreserveInclusions(boolean preserveInclusions)
    {
        this.preserveInclusions = preserveInclusions;
    }

    public boolean getPreserveInclusions()
    {
        return preserveInclusions;
    }

    /**
     * A null or empty array disables CDATA output; otherwise an ElementMatcher decides for each
     * element in doWriteElement.
     */
    public void setCdataSectionElements(XPath[] xpaths)
    {
        if ((xpaths != null) && (xpaths.length > 0)) {
            cdataSections = new ElementMatcher(xpaths);
        } else {
            cdataSections = null;
        }
    }

    public XPath[] getCdataSectionElements()
    {
        return (cdataSections == null) ? null : cdataSections.getXPaths();
    }

    public void setSaveCharsAsEntityRefs(boolean save)
    {
        saveCharsAsEntityRefs = save;
    }

    public boolean getSaveCharsAsEntityRefs()
    {
        return saveCharsAsEntityRefs;
    }

    /**
     * An empty array is stored as null. The caller's array is sorted in place and kept by
     * reference, not copied.
     */
    public void setCharsSavedAsEntityRefs(CharRange[] ranges)
    {
        if (ranges != null) {
            if (ranges.length == 0) {
                ranges = null;
            } else if (ranges.length > 1) {
                Arrays.sort(ranges);
            }
        }

        charsSavedAsEntityRefs = ranges;
    }

    public CharRange[] getCharsSavedAsEntityRefs()
    {
        return charsSavedAsEntityRefs;
    }


    public DocumentWriter()
    {
    }

    /**
     * Closes the file stream even when writing throws.
     */
    public void writeDocument(Document document, File xmlFileName)
        throws IOException, UnsupportedEncodingException
    {
        OutputStream out = new FileOutputStream(xmlFileName);
        try {
            writeDocument(document, out);
        } finally {
            out.close();
        }
    }

    /**
     * Always writes an XML declaration with the encoding and no standalone attribute, then a
     * newline, then the tree. The flush pushes out what the BufferedWriter and OutputStreamWriter
     * still hold, because the stream is not closed here; closing is left to the caller.
     */
    public void writeDocument(Document document, OutputStream out)
        throws IOException, UnsupportedEncodingException
    {
        BufferedWriter w = new BufferedWriter(
            new OutputStreamWriter(out, xmlEncoding));

        writeXMLDeclaration(xmlEncoding, null, w);
        w.write('\n');

        writeDocument(document, w);
        w.flush(); // just in case
    }

    /**
     * Values are written verbatim without escaping; a null encoding or standalone omits that
     * attribute.
     */
    public void writeXMLDeclaration(String encoding, String standalone,
                                    Writer out)
        throws IOException
    {
        out.write("<?xml version=\"1.0\"");

        if (encoding != null) {
            out.write(" encoding=\""); out.write(encoding); out.write('\"');
        }

        if (standalone != null) {
            out.write(" standalone=\""); out.write(standalone); out.write('\"');
        }

        out.write("?>");
    }

    /**
     * Writes no XML declaration. init before and cleanUp after bracket the write, so per-write
     * state is reset even on failure.
     */
    public void writeDocument(Document document, Writer out)
        throws IOException
    {
        init(document, out);
        try {
            writeDocumentChildren(document);
        } finally {
            cleanUp();
        }
    }

// private

    private CharEntities charEnts;
    /**
     * Caches whether charEnts, the document's CHAR_ENTITIES table, is both wanted and present, so
     * escapeXML needn't test the flag and the table for every char.
     */
    private boolean hasCharEnts;
    /**
     * Maps an entity key to the name chosen for that entity; it exists only during a write with
     * preserveInclusions set.
     */
    private HashMap entityNames;

    /**
     * Target of every write method; init sets it and cleanUp nulls it.
     */
    protected Writer out;

    /**
     * Prepares per-write state. entityNames is created only with preserveInclusions, since only
     * then are inclusion marks consulted.
     */
    private void init(Document document, Writer out)
    {
        if (preserveInclusions) {
            entityNames = new HashMap();
        }

        if (saveCharsAsEntityRefs) {
            charEnts = (CharEntities) document.getProperty("CHAR_ENTITIES");
            hasCharEnts = (charEnts != null);
        } else {
            hasCharEnts = false;
        }

        // Namespace "xml" is predefined.
        {
            // The entry goes into inScopeSet but not onto inScopeStack. toQName therefore finds
            // prefix xml without declaring it, and popFrame never removes it.
            NamespaceEntry ne = new NamespaceEntry(Namespace.XML, "xml");
            inScopeSet.put(ne, ne);
        }

        this.out = out;
    }

    /**
     * Resets state for the next write. If a deep tree grew either stack past 10 entries, it is
     * replaced by a fresh array of 10. Configuration fields such as defaultNS stay.
     */
    private void cleanUp()
    {
        out = null;

        namespacePrefixes.clear();
        prefixesInUse.clear();

        emptyPrefixNSStackSize = 0;
        if (emptyPrefixNSStack.length > 10) {
            emptyPrefixNSStack = new Namespace[10];
        }

        inScopeStackSize = 0;
        if (inScopeStack.length > 10) {
            inScopeStack = new NamespaceEntry[10];
        }

        inScopeSet.clear();

        charEnts = null;
        hasCharEnts = false;

        entityNames = null;
    }

    /**
     * Registers an entity the first time its public/system id pair is seen and returns true only
     * then, so writeDocumentChildren emits one declaration per pair. Later references with the
     * same ids reuse the first name through entityName. DTD modules are never registered.
     */
    private boolean addEntityName(EntityRef entityRef)
    {
        if (entityRef.isDTDModule()) {
            return false;
        }

        String key = entityKey(entityRef);

        String entityName = (String) entityNames.get(key);

        if (entityName != null) {
            return false;
        } else {
            entityNames.put(key, entityRef.getName());
            return true;
        }
    }

    /**
     * The key is publicId, a newline, then systemId, with null parts left empty. The separator
     * keeps, e.g., ids ("a", "b") and ("ab", null) apart as "a\nb" and "ab\n".
     */
    private static final String entityKey(EntityRef entityRef)
    {
        StringBuffer sb = new StringBuffer();

        String publicId = entityRef.getPublicId();
        if (publicId != null) {
            sb.append(publicId);
        }

        sb.append('\n');

        String systemId = entityRef.getSystemId();
        if (systemId != null) {
            sb.append(systemId);
        }

        return sb.toString();
    }

    /**
     * DTD modules are referenced by their own name; other entities by the name registered for
     * their key during the pre-pass in writeDocumentChildren.
     */
    protected String entityName(EntityRef entityRef)
    {
        if (entityRef.isDTDModule()) {
            return entityRef.getName();
        } else {
            return (String) entityNames.get(entityKey(entityRef));
        }
    }

    public void writeDocumentElement(Document document, Writer out)
        throws IOException
    {
        writeDocumentElement(document.getRootElement(), out);
    }

    /**
     * Writes only this element's subtree, with no XML declaration, no document type declaration
     * and no entity declaration pre-pass; the element's document supplies the CHAR_ENTITIES table.
     */
    public void writeDocumentElement(Element element, Writer out)
        throws IOException
    {
        init(element.getDocument(), out);
        try {
            writeElement(element);
        } finally {
            cleanUp();
        }
    }

    /**
     * Writes the top-level nodes. With preserveInclusions, a pre-pass first collects entity
     * declarations for inclusion marks and merges them into a new document type declaration. That
     * declaration is written where the document has one or, if it had none, just before the root
     * element.
     */
    protected void writeDocumentChildren(Document document)
        throws IOException
    {
        DocumentTypeDeclaration dtd = document.getDocumentTypeDeclaration();
        // The DOCTYPE name uses only the root's local part.
        String rootName = document.getRootElement().getName().getLocalPart();

        if (preserveInclusions) {
            // If necessary, add entity declarations which can be generated to
            // the document type declaration.

            final StringBuffer entityDecls = new StringBuffer();

            Traversal.traverse(
                document.getRootElement(),
                new Traversal.HandlerBase() {
                    public Object enterElement(Element element)
                    {
                        InclusionMark im = (InclusionMark)
                            element.getProperty("INCLUSION_MARK");

                        // Only EntityRef marks produce declarations, and only on the first sight
                        // of their key; other marks add nothing to entityDecls.
                        if (im != null) {
                            if ((im instanceof EntityRef) &&
                                addEntityName((EntityRef) im)) {

                                // DTD modules are skipped by addEntityName().

                                ((EntityRef) im).toEntityDeclaration(entityDecls);
                                entityDecls.append('\n');
                            }

                            return Traversal.LEAVE_ELEMENT;
                        } else {
                            return null;
                        }
                    }

                });

            if (entityDecls.length() > 0) {
                // At least one entity declaration must be added to the
                // document type declaration.

                if (dtd == null) {
                    // Without an existing DTD, one is built with no public or system id, holding
                    // only the new declarations.
                    dtd = new DocumentTypeDeclaration(null, null,
                                                      entityDecls.toString());
                } else {
                    // The old internal subset is kept ahead of the new declarations, separated by
                    // a newline. The ids are copied, and the document's own declaration object is
                    // left unchanged.
                    String internalSubset = dtd.getInternalSubset();
                    if (internalSubset != null) {
                        entityDecls.insert(0, '\n');
                        entityDecls.insert(0, internalSubset);
                    }

                    dtd = new DocumentTypeDeclaration(
                        dtd.getPublicId(), dtd.getSystemId(),
                        entityDecls.toString());
                }
            }
        }

        Node firstChild = document.getFirstChild();

        // Children are separated by a newline. The DTD is written once, either at its own node or,
        // when only the pre-pass created it, before the first element; dtd is cleared after either
        // so it isn't repeated.
        for (Node child = firstChild; child != null; child = child.getNextSibling()) {
            if (child != firstChild) {
                // \n inserted as separator. It looks nicer.
                out.write('\n');
            }

            int type = child.getNodeType();

            if (type == Node.DOCUMENT_TYPE_DECLARATION) {
                writeDocumentTypeDeclaration(dtd, rootName);
                dtd = null; // forget about it

            } else if (type == Node.COMMENT) {
                writeComment((Comment) child);

            } else if (type == Node.PROCESSING_INSTRUCTION) {
                writeProcessingInstruction((ProcessingInstruction) child);

            } else if (type == Node.ELEMENT) {
                if (dtd != null) {
                    writeDocumentTypeDeclaration(dtd, rootName);
                    out.write('\n');
                    dtd = null; // forget about it
                }

                // writeElement returns the last sibling that an inclusion consumed, so the loop
                // resumes after the whole run.
                child = writeElement((Element) child);

            } else {
                // Other node types, text included, are not accepted at document level.
                throw new RuntimeException(
                    "internal error: unexpected node type: " + type);
            }
        }
    }

    /**
     * Nothing is written when there is neither a system id nor a non-blank internal subset, so a
     * public id alone is dropped. Example: public id p, system id s and a subset give <!DOCTYPE
     * root PUBLIC "p", a newline, "s", " [", a newline, the trimmed subset, a newline and "]>".
     */
    protected void writeDocumentTypeDeclaration(DocumentTypeDeclaration dtd,
                                                String rootName)
        throws IOException
    {
        String systemId = dtd.getSystemId();
        String internalSubset = dtd.getInternalSubset();
        if (internalSubset != null) {
            internalSubset = internalSubset.trim();
            if (internalSubset.length() == 0) {
                internalSubset = null;
            }
        }

        if ((systemId == null) && (internalSubset == null)) {
            return;
        }

        out.write("<!DOCTYPE ");
        out.write(rootName);

        if (systemId != null) {
            String publicId = dtd.getPublicId();
            if (publicId == null) {
                out.write(" SYSTEM ");
            } else {
                out.write(" PUBLIC \"");
                out.write(publicId);
                out.write("\"\n");
            }

            // The system literal takes double quotes unless it contains one, e.g. a"b is written
            // as 'a"b'.
            char quote = (systemId.indexOf('\"') < 0) ? '\"' : '\'';
            out.write(quote);
            out.write(systemId);
            out.write(quote);
        }

        if (internalSubset != null) {
            out.write(" [\n");
            out.write(internalSubset);
            out.write("\n]");
        }

        out.write('>');
    }

    /**
     * The text is written verbatim, not escaped, once it has passed validation.
     */
    protected void writeComment(Comment comment)
        throws IOException
    {
        // Exception thrown if comment's text contains "--" or ends
        // with "-".
        checkComment(comment);

        out.write("<!--");
        out.write(comment.getText());
        out.write("-->");
    }

    /**
     * XML forbids "--" in comments, and a trailing "-" would run into the closing "-->". The
     * message carries the shortened text.
     */
    protected static final void checkComment(Comment comment)
        throws IOException
    {
        String text = comment.getText();

        if ((text.indexOf("--") >= 0) || text.endsWith("-")) {
            throw new IOException(Msg.msg("badCommentChars",
                                          shorten(text)));
        }
    }

    /**
     * Text over 70 chars is cut to exactly 70 (33 + 5 + 32), so a 100-char text becomes 70. CR and
     * LF become spaces so the message stays on one line.
     */
    private final static String shorten(String text)
    {
        int length = text.length();
        if (length > 70) {
            // Keep the first 33 and the last 32 characters.
            text = text.substring(0, 33) + " ... " + text.substring(length - 32);
        }

        if (text.indexOf('\r') >= 0) {
            text = text.replace('\r', ' ');
        }
        if (text.indexOf('\n') >= 0) {
            text = text.replace('\n', ' ');
        }

        return text;
    }

    /**
     * Target and text are separated by one space, which is written even when the text is empty,
     * e.g. "<?t ?>". The text is not escaped.
     */
    protected void writeProcessingInstruction(ProcessingInstruction pi)
        throws IOException
    {
        // Exception thrown if PI's target is not a valid name or PI's text
        // contains "?>".
        checkProcessingInstruction(pi);

        out.write("<?");
        out.write(pi.getTarget());
        out.write(' ');
        out.write(pi.getText());
        out.write("?>");
    }

    /**
     * The target must be an XML Name, and the text may not contain "?>", which would end the
     * instruction early.
     */
    protected static final void checkProcessingInstruction(
        ProcessingInstruction pi)
        throws IOException
    {
        String target = pi.getTarget();

        if (!XMLUtil.isName(target)) {
            throw new IOException(Msg.msg("badPITarget", target));
        }

        String content = pi.getText();

        if (content.indexOf("?>") >= 0) {
            throw new IOException(Msg.msg("badPIChars",
                                          shorten(content)));
        }
    }

    // Returns the last node written (always an ELEMENT).
    protected Node writeElement(Element element)
        throws IOException
    {
        // An inclusion is the marked element plus the following sibling elements carrying the same
        // mark object; it ends at the first non-element or different mark. Example: siblings A(m),
        // B(m), a text node and C(m) give the run A..B, so B is returned and C starts a new run.
        // If the mark is not an EntityRef and has no saved nodes, only this element is written
        // normally, and the next sibling rechecks its own mark.
        if (preserveInclusions) {
            InclusionMark im = (InclusionMark)
                element.getProperty("INCLUSION_MARK");

            if (im != null) {
                // element is actually (defines) the beginning of an inclusion.

                // Search for last element of the inclusion.
                Node last = element;
                for (Node node = element.getNextSibling();
                     node != null; node = node.getNextSibling()) {

                    if (!(node instanceof Element) ||
                        (((InclusionMark) ((Element) node)
                          .getProperty("INCLUSION_MARK")) != im)) {
                        break;
                    }

                    last = node;
                }

                if (im instanceof EntityRef) {
                    writeEntityRef((EntityRef) im);
                    return last;
                }

                // The cast holds because last is always an element.
                Node[] savedNodes = im.getSavedNodes(element, (Element) last);
                if ((savedNodes != null) && (savedNodes.length > 0)) {
                    writeInclusionNodes(element, (Element) last, savedNodes);
                    return last;
                }
            }
        }

        doWriteElement(element);
        return element;
    }

    /**
     * Writes "&name;" with the name from entityName; non-module entities must have been registered
     * by the pre-pass.
     */
    protected void writeEntityRef(EntityRef entityRef)
        throws IOException
    {
        out.write('&');
        out.write(entityName(entityRef));
        out.write(';');
    }

    /**
     * Saved nodes go to doWriteElement directly, so marks on saved elements are not examined
     * again. Node types other than element, text, comment and processing instruction are rejected.
     */
    protected void writeInclusionNodes(Element first, Element last,
                                       Node[] nodes)
        throws IOException
    {
        for (int i = 0; i < nodes.length; ++i) {
            Node node = nodes[i];

            int nodeType = node.getNodeType();

            if (nodeType == Node.ELEMENT) {
                doWriteElement((Element) node);
            } else if (nodeType == Node.TEXT) {
                writeText((Text) node);
            } else if (nodeType == Node.COMMENT) {
                writeComment((Comment) node);
            } else if (nodeType == Node.PROCESSING_INSTRUCTION) {
                writeProcessingInstruction((ProcessingInstruction) node);
            } else {
                throw new RuntimeException(
                    "internal error: unexpected node type: " + nodeType);
            }
        }
    }

    /**
     * Order matters. The frame is pushed first so toQName can record default-namespace changes and
     * new prefixes in it. The element and attribute names are resolved before writeTopFrame,
     * because resolving may add declarations that must appear on this start tag. popFrame after
     * the end tag takes those declarations out of scope.
     */
    protected void doWriteElement(Element element)
        throws IOException
    {
        pushFrame();
        // Size 1 right after pushFrame means only this frame's null marker is on the stack, i.e.
        // the outermost element of this write, which in writeDocumentElement need not be the root.
        // Preferred prefixes declared here stay in scope for all descendants.
        if (inScopeStackSize == 1) { // document element ?
            if (preferredPrefixes != null) {
                pushPreferredPrefixes();
                setEmptyPrefixNS(defaultNS);
            }
        }

        String qName = toQName(element.getName(), false);

        writeElementStartTag(element, qName);

        // A single attribute skips the array copy and sort; several are sorted by Name, so output
        // order doesn't depend on storage order.
        switch (element.getAttributeCount()) {
        case 0:
            break;

        case 1:
            {
                Attribute attr = (Attribute) element.getAttributes().nextElement();
                String qAttrName = toQName(attr.name, true);
                writeElementAttribute(element, qAttrName, attr.name, attr.value);
            }
            break;

        default:
            {
                Attribute[] attrs = element.getAllAttributes();
                Arrays.sort(attrs, attributeComparator);

                for (int i = 0; i < attrs.length; ++i) {
                    Attribute attr = attrs[i];
                    String qAttrName = toQName(attr.name, true);
                    writeElementAttribute(element, qAttrName, attr.name, attr.value);
                }
            }
            break;
        }

        writeTopFrame(element);

        boolean writeChildren = true;

        // A CDATA section is used only for exactly one non-empty Text child without "]]>" whose
        // characters the encoding holds; otherwise the children are escaped as usual.
        if ((cdataSections != null) && cdataSections.match(element)) {
            String cdata = null;

            if (element.getChildCount() == 1) {
                Node child = element.getFirstChild();
                if (child instanceof Text) {
                    cdata = ((Text) child).getText();
                }
            }

            // A CDATA section can hold no character references, hence the canEncode check; empty
            // text is written the usual way.
            if ((cdata != null) && (cdata.length() > 0) &&
                (cdata.indexOf("]]>") < 0) && canEncode(cdata)) {

                writeChildren = false;
                writeCdataSection(cdata);
            }
        }

        if (writeChildren) {
            writeElementChildren(element);
        }

        writeElementEndTag(element, qName);
        popFrame();
    }

    /**
     * Checks every char, scanning from the end; an empty string gives true.
     */
    private boolean canEncode(String s)
    {
        for (int i = s.length() - 1; i >= 0; --i) {
            if (!charSet.contains(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Leaves the tag open. Attributes and xmlns declarations follow, and writeElementChildren or
     * writeCdataSection writes the closing ">".
     */
    protected void writeElementStartTag(Element element, String qName)
        throws IOException
    {
        out.write('<'); out.write(qName);
    }

    /**
     * Each attribute starts on a new line inside the tag, where whitespace is not content.
     * attrName is null for the xmlns declarations from writeTopFrame. The value is escaped in
     * attribute mode, so '"' becomes &quot; and the double-quote delimiter stays intact.
     */
    protected void writeElementAttribute(Element element, String qAttrName,
                                         Name attrName, String attrValue)
        throws IOException
    {
        out.write('\n'); // look nicer

        out.write(qAttrName); out.write("=\"");

        char[] chars = attrValue.toCharArray();

        // We cannot avoid using a StringBuffer in escapeXML().
        StringBuffer sb = new StringBuffer();

        escapeXML(true, chars, 0, chars.length, sb);
        out.write(sb.toString());

        out.write('\"');
    }

    /**
     * Always closes the start tag with "\n>", so an element without children is written as
     * <a\n></a\n> rather than as an empty-element tag. Element children step past whatever
     * inclusion run writeElement consumed.
     */
    protected void writeElementChildren(Element element)
        throws IOException
    {
        out.write("\n>"); // looks nicer.

        for (Node child = element.getFirstChild();
             child != null; child = child.getNextSibling()) {

            int nodeType = child.getNodeType();

            if (nodeType == Node.ELEMENT) {
                child = writeElement((Element) child);
            } else if (nodeType == Node.TEXT) {
                writeText((Text) child);
            } else if (nodeType == Node.COMMENT) {
                writeComment((Comment) child);
            } else if (nodeType == Node.PROCESSING_INSTRUCTION) {
                writeProcessingInstruction((ProcessingInstruction) child);
            } else {
                throw new RuntimeException(
                    "internal error: unexpected node type: " + nodeType);
            }
        }
    }

    /**
     * Also closes the open start tag, as writeElementChildren would.
     */
    protected void writeCdataSection(String cdata)
        throws IOException
    {
        out.write("\n><![CDATA[");
        out.write(cdata);
        out.write("]]>");
    }

    /**
     * The newline sits inside the end tag, so it adds no whitespace to text content.
     */
    protected void writeElementEndTag(Element element, String qName)
        throws IOException
    {
        out.write("</"); out.write(qName); out.write("\n>");
    }

    /**
     * Escaped in text mode, so '"' is kept as it is.
     */
    protected void writeText(Text text)
        throws IOException
    {
        // We cannot avoid using a StringBuffer in escapeXML().
        StringBuffer sb = new StringBuffer();

        escapeXML(false,
                  text.getTextChars(), 0, text.getTextLength(),
                  sb);

        out.write(sb.toString());
    }

    /**
     * Equality and hash use the namespace by identity only and ignore the prefix. Maps keyed by
     * entries therefore answer which entry a namespace has, looked up through probe.
     */
    private static final class NamespaceEntry
    {
        public Namespace namespace;
        public String prefix;

        public NamespaceEntry(Namespace namespace, String prefix)
        {
            this.namespace = namespace;
            this.prefix = prefix;
        }

        public boolean equals(Object other)
        {
            if ((other != null) && (other instanceof NamespaceEntry)) {
                return (this.namespace == ((NamespaceEntry) other).namespace);
            } else {
                return false;
            }
        }

        public int hashCode()
        {
            return System.identityHashCode(namespace);
        }
    }

    /**
     * Orders attributes by their Name's compareTo for the sort in doWriteElement.
     */
    private static final class AttributeComparator implements Comparator
    {
        public int compare(Object a,  Object b)
        {
            Name aName = ((Attribute) a).name;
            Name bName = ((Attribute) b).name;
            return aName.compareTo(bName);
        }
    }

    private static final AttributeComparator attributeComparator =
        new AttributeComparator();

    /**
     * Namespace written unprefixed as the default namespace, taken from an empty preferred prefix.
     * Otherwise it is NONE, and then every namespaced element gets a prefix.
     */
    private Namespace defaultNS = Namespace.NONE;
    /**
     * Maps a namespace to the entry with the prefix assigned to it for the whole write, so a
     * namespace that leaves and re-enters scope is declared again with the same prefix.
     */
    private HashMap namespacePrefixes = new HashMap();
    /**
     * Maps every assigned prefix to its namespace, so that generated prefixes don't clash with
     * ones already taken.
     */
    private HashMap prefixesInUse = new HashMap();

    /**
     * For each element frame, the namespace bound to the empty prefix as that element sees it; a
     * new frame inherits its parent's value.
     */
    private Namespace[] emptyPrefixNSStack = new Namespace[10];
    // Stack size (number of *pushed* elements).
    private int emptyPrefixNSStackSize = 0;

    /**
     * Declarations in scope, one run per element frame, each run starting with a null marker
     * pushed by pushFrame.
     */
    private NamespaceEntry[] inScopeStack = new NamespaceEntry[10];
    // idem
    private int inScopeStackSize = 0;

    /**
     * Namespaces currently declared, plus xml, keyed by namespace.
     */
    private HashMap inScopeSet = new HashMap();
    /**
     * Reusable lookup key whose namespace callers overwrite before each get, which avoids an
     * allocation per lookup.
     */
    private NamespaceEntry probe = new NamespaceEntry(null, null);

    /**
     * Opens a frame for one element; it must be paired with popFrame.
     */
    private void pushFrame()
    {
        dupEmptyPrefixNS();
        pushNamespace(null);
    }

    /**
     * Grows by doubling when full, e.g. a full array of 10 becomes 20. The new top repeats the
     * parent's entry, or is NONE for the outermost frame.
     */
    private void dupEmptyPrefixNS()
    {
        if (emptyPrefixNSStackSize >= emptyPrefixNSStack.length) {
            Namespace[] t =
                new Namespace[Math.max(10, 2 * emptyPrefixNSStack.length)];
            System.arraycopy(emptyPrefixNSStack, 0,
                             t, 0, emptyPrefixNSStack.length);
            emptyPrefixNSStack = t;
        }

        Namespace dup;
        if (emptyPrefixNSStackSize > 0) {
            // Visible entry.
            dup = emptyPrefixNSStack[emptyPrefixNSStackSize - 1];
        } else {
            // Top entry.
            dup = Namespace.NONE;
        }

        emptyPrefixNSStack[emptyPrefixNSStackSize++] = dup;
    }

    /**
     * Uses the same growth rule as dupEmptyPrefixNS. Null is the frame marker and never enters
     * inScopeSet.
     */
    private void pushNamespace(NamespaceEntry ne)
    {
        if (inScopeStackSize >= inScopeStack.length) {
            NamespaceEntry[] t =
                new NamespaceEntry[Math.max(10, 2 * inScopeStack.length)];
            System.arraycopy(inScopeStack, 0,
                             t, 0, inScopeStack.length);
            inScopeStack = t;
        }

        inScopeStack[inScopeStackSize++] = ne;

        if (ne != null) {
            inScopeSet.put(ne, ne);
        }
    }

    /**
     * Registers every preferred prefix in both maps and in the current frame. All of them are thus
     * declared on the outermost element even if unused, and declarePrefix reuses them rather than
     * generating new ones.
     */
    private void pushPreferredPrefixes()
    {
        for (int i = 0; i < preferredPrefixes.length; ++i) {
            PrefixEntry pe = preferredPrefixes[i];

            // Assert: !prefixesInUse.containsKey(pe.prefix);
            prefixesInUse.put(pe.prefix, pe.namespace);

            NamespaceEntry ne = new NamespaceEntry(pe.namespace, pe.prefix);
            // Assert: !namespacePrefixes.containsKey(ne);
            namespacePrefixes.put(ne, ne);

            pushNamespace(ne);
        }
    }

    /**
     * Attributes in no namespace stay unprefixed; namespaced attributes always get a prefix, since
     * the default namespace does not apply to attribute names. An element in no namespace sets the
     * frame's default to NONE, so writeTopFrame emits an xmlns attribute with NONE's URI when the
     * parent had a default. An element in defaultNS is written unprefixed and sets that default.
     * Otherwise the prefix in scope is used, or one is declared and pushed into this frame.
     */
    private String toQName(Name name, boolean attribute)
        throws IOException
    {
        Namespace namespace = name.getNamespace();
        String localPart = name.getLocalPart();

        if (attribute) {
            if (namespace == Namespace.NONE) {
                return localPart;
            } else {
                probe.namespace = namespace;
                NamespaceEntry ne = (NamespaceEntry) inScopeSet.get(probe);
                if (ne == null) {
                    ne = declarePrefix(namespace);
                    pushNamespace(ne);
                }

                return qName(ne.prefix, localPart);
            }

        } else { // element
            if (namespace == Namespace.NONE) {

                // Cancel any currently declared default namespace.
                setEmptyPrefixNS(Namespace.NONE);
                return localPart;

            } else if (namespace == defaultNS) {
                setEmptyPrefixNS(defaultNS);
                return localPart;

            } else {
                probe.namespace = namespace;
                NamespaceEntry ne = (NamespaceEntry) inScopeSet.get(probe);
                if (ne == null) {
                    ne = declarePrefix(namespace);
                    pushNamespace(ne);
                }

                return qName(ne.prefix, localPart);
            }
        }
    }

    /**
     * Reuses the prefix already assigned to the namespace. Otherwise it tries "ns", then "ns2",
     * "ns3" and so on, taking the first one not in use; with "ns" and "ns2" taken it returns
     * "ns3". Assigned prefixes are never released during a write.
     */
    private NamespaceEntry declarePrefix(Namespace namespace)
    {
        NamespaceEntry ne;

        probe.namespace = namespace;
        ne = (NamespaceEntry) namespacePrefixes.get(probe);

        if (ne == null) {
            String prefix;

            // Generate a new prefix.
            prefix = "ns";
            int counter = 2;

            if (prefixesInUse.containsKey(prefix)) {
                // Find something that's not used yet.

                do {
                    prefix = "ns" + (counter++);
                } while (prefixesInUse.containsKey(prefix));
            }

            prefixesInUse.put(prefix, namespace);
            ne = new NamespaceEntry(namespace, prefix);
            namespacePrefixes.put(ne, ne);
        }

        return ne;
    }

    /**
     * Builds "prefix:localName".
     */
    private static final String qName(String prefix, String localName)
    {
        StringBuffer sb = new StringBuffer();

        sb.append(prefix);
        sb.append(':');
        sb.append(localName);

        return sb.toString();
    }

    /**
     * Changes the current frame's value, so a frame must have been pushed.
     */
    private void setEmptyPrefixNS(Namespace namespace)
    {
        emptyPrefixNSStack[emptyPrefixNSStackSize - 1] = namespace;
    }

    private Namespace getEmptyPrefixNS()
    {
        return emptyPrefixNSStack[emptyPrefixNSStackSize - 1];
    }

    /**
     * An xmlns attribute is written only when this frame's default namespace differs by identity
     * from the parent's; NONE stands in for the parent of the outermost element. Then each entry
     * pushed in this frame is written as xmlns:prefix, newest first, stopping at the frame's null
     * marker.
     */
    private void writeTopFrame(Element element)
        throws IOException
    {
        Namespace parent;
        if (emptyPrefixNSStackSize >= 2) {
            parent = emptyPrefixNSStack[emptyPrefixNSStackSize - 2];
        } else {
            parent = Namespace.NONE;
        }

        Namespace temp = emptyPrefixNSStack[emptyPrefixNSStackSize - 1];

        if (temp != parent) {
            // No attribute name is passed for the "xmlns" declaration.
            writeElementAttribute(element, "xmlns", null, temp.getURI());
        }

        NamespaceEntry ne;
        for (int i = inScopeStackSize - 1; (ne = inScopeStack[i]) != null; --i) {
            writeElementAttribute(element, "xmlns:" + ne.prefix, null,
                                  ne.namespace.getURI());
        }
    }

    /**
     * Drops this frame's default-namespace slot and removes its entries from inScopeSet, down to
     * and including the null marker. Example: the stack [null, e1, null, e2, e3] of size 5 shrinks
     * to size 2. Since toQName pushes a namespace only when it is absent from inScopeSet, removal
     * never hides an outer frame's declaration.
     */
    private void popFrame()
    {
        --emptyPrefixNSStackSize;

        // Assert: inScopeStack[0] == null
        int i = inScopeStackSize - 1;

        for (NamespaceEntry ne; (ne = inScopeStack[i]) != null; --i) {
            inScopeSet.remove(ne);
        }

        inScopeStackSize = i;
    }

    /**
     * Escapes the characters using XML entities: &amp;amp;, &amp;lt;,
     * &amp;gt; and, in attribute values, &amp;quot;. Characters not in the
     * character set of the encoding are written as named character
     * entity references when available, otherwise as numeric character
     * references.
     */
    protected final void escapeXML(boolean attributeValue,
                                   char[] chars, int offset, int count,
                                   StringBuffer sb)
    {
        // end is exclusive; sb is appended to, not cleared.
        int end = offset + count;

        for (int i = offset; i < end; ++i) {
            char c = chars[i];

            switch (c) {

            case '<':
                sb.append("&lt;");
                break;

            // '>' is escaped too, which keeps "]]>" out of text content.
            case '>':
                sb.append("&gt;");
                break;

            case '&':
                sb.append("&amp;");
                break;

            // Only attribute values need &quot;, since writeElementAttribute delimits them with
            // '"'; apostrophes are never escaped.
            case '\"':
                if (attributeValue) {
                    sb.append("&quot;");
                } else {
                    sb.append(c);
                }
                break;

            default:
                // An encodable char is written as it is, unless named references are on, the char
                // falls in one of the configured ranges and the table has a name for it.
                if (charSet.contains(c)) {
                    String name;
                    if (hasCharEnts &&
                        (charsSavedAsEntityRefs != null) &&
                        CharRange.contains(charsSavedAsEntityRefs, c) &&
                        ((name = charEnts.getName(c)) != null)) {

                        sb.append('&');
                        sb.append(name);
                        sb.append(';');

                    } else {
                        sb.append(c);
                    }

                } else {
                    // Outside the encoding, a named reference is used whenever one exists,
                    // whatever the ranges. Otherwise a decimal reference is used, e.g. 'é' in
                    // US-ASCII becomes "&#233;".
                    String name;
                    if (hasCharEnts &&
                        ((name = charEnts.getName(c)) != null)) {

                        sb.append('&');
                        sb.append(name);
                        sb.append(';');

                    } else {
                        // Decimal numeric character reference, one for a surrogate pair.
                        int code = c;
                        // A high surrogate followed by a low one is combined, and both chars are
                        // consumed, e.g. U+1F600 given as a pair becomes "&#128512;". A lone
                        // surrogate gets its own value, e.g. 0xD83D becomes "&#55357;".
                        if (Character.isHighSurrogate(c) && i + 1 < end &&
                            Character.isLowSurrogate(chars[i + 1])) {
                            code = Character.toCodePoint(c, chars[++i]);
                        }
                        sb.append("&#");
                        sb.append(Integer.toString(code));
                        sb.append(';');
                    }
                }
                break;
            }
        }
    }
}
