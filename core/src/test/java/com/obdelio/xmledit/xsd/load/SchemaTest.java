/*
 * Tests the loading of an XML Schema with DocumentTypeLoaderImpl and the use of the resulting
 * Schema to check instance documents, report located schema errors and answer editor queries about
 * element types, attributes, IDs and allowed structures. writeSchema runs before each test and
 * writes XSD to s.xsd in a fresh temporary folder. Tests that need another schema rewrite that
 * file, or write inc.xsd beside it, before loading. Instances come from load, which wraps the
 * given markup in a lib root in the urn:t namespace and writes it to d.xml in the same folder.
 * check turns every diagnostic into one line, so a whole expected report can be compared as one
 * string.
 */
package com.obdelio.xmledit.xsd.load;

import static org.junit.Assert.*;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentLoader;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.Diagnostic;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeError;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Item;
import com.obdelio.xmledit.doctype.Structure;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.datatype.DateValue;
import com.obdelio.xmledit.xsd.datatype.HexBinaryType;
import com.obdelio.xmledit.xsd.validate.Schema;
import com.obdelio.xmledit.xsd.validate.XMLSchemaForSchemas;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SchemaTest {
    /**
     * A new temporary folder for each test holds s.xsd, d.xml and any other file written, so tests
     * that rewrite s.xsd do not affect one another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The schema under test: lib holds one or more members of the abstract item's substitution
     * group (book or cd) and then ref elements, with a key on the book isbn and a keyref from ref
     * isbn to it. Book extends Item with a choice of price or an empty free, a required int isbn
     * and a hexBinary cover. Item gives lang the default en.
     */
    static final String XSD =
        "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:t='urn:t'\n" +
        " targetNamespace='urn:t' elementFormDefault='qualified'>\n" +
        "<xs:element name='lib'><xs:complexType><xs:sequence>\n" +
        " <xs:element ref='t:item' maxOccurs='unbounded'/>\n" +
        " <xs:element name='ref' minOccurs='0' maxOccurs='unbounded'><xs:complexType>\n" +
        "  <xs:attribute name='to' type='xs:IDREF'/><xs:attribute name='isbn' type='xs:int'/>\n" +
        " </xs:complexType></xs:element></xs:sequence></xs:complexType>\n" +
        " <xs:key name='k'><xs:selector xpath='t:book'/><xs:field xpath='@isbn'/></xs:key>\n" +
        " <xs:keyref name='kr' refer='t:k'><xs:selector xpath='t:ref'/><xs:field xpath='@isbn'/></xs:keyref>\n" +
        "</xs:element>\n" +
        "<xs:element name='item' abstract='true' type='t:Item'/>\n" +
        "<xs:element name='book' substitutionGroup='t:item' type='t:Book'/>\n" +
        "<xs:element name='cd' substitutionGroup='t:item' type='t:Item'/>\n" +
        "<xs:complexType name='Item'><xs:sequence><xs:element name='title' type='xs:string'/>\n" +
        " <xs:element name='date' type='xs:date' minOccurs='0'/></xs:sequence>\n" +
        " <xs:attribute name='id' type='xs:ID'/><xs:attribute name='lang' default='en'/></xs:complexType>\n" +
        "<xs:complexType name='Book'><xs:complexContent><xs:extension base='t:Item'><xs:choice>\n" +
        " <xs:element name='price' type='t:Price'/><xs:element name='free'><xs:complexType/></xs:element>\n" +
        " </xs:choice><xs:attribute name='isbn' type='xs:int' use='required'/>\n" +
        " <xs:attribute name='cover' type='xs:hexBinary'/></xs:extension></xs:complexContent></xs:complexType>\n" +
        "<xs:simpleType name='Price'><xs:restriction base='xs:decimal'><xs:minInclusive value='0'/>\n" +
        " </xs:restriction></xs:simpleType>\n</xs:schema>\n";

    /**
     * Starts as XSD's file for each test; some tests point it at a rewritten s.xsd before calling
     * loadSchema or the loader.
     */
    File xsd;

    @Before
    public void writeSchema() throws Exception {
        xsd = write("s.xsd", XSD);
    }

    /**
     * Overwrites any file of the same name, which lets one test write s.xsd or inc.xsd more than
     * once.
     */
    File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /**
     * Every call writes d.xml again, so a document loaded earlier keeps its content only in
     * memory.
     */
    Document load(String text) throws Exception {
        DocumentLoader loader = new DocumentLoader();
        loader.setNamespaceMode(1);
        loader.setAddedProperties(3);
        return loader.load(write("d.xml", "<lib xmlns='urn:t'>" + text + "</lib>"));
    }

    /**
     * Each line holds the local name of the diagnosed element, its severity number and its
     * message, in the order checkDocument returns them, so an empty string means the document is
     * valid.
     */
    static String check(DocumentType dt, Document doc) {
        StringBuilder b = new StringBuilder();
        for (Diagnostic d : dt.checkDocument(doc)) {
            b.append(d.getDiagnosedElement().getLocalName()).append(' ')
             .append(d.getDiagnosticSeverity()).append(' ').append(d.getDiagnosticMessage()).append('\n');
        }
        return b.toString();
    }

    /**
     * Fails the test if the loader records any error, even when it still returns a schema.
     */
    Schema loadSchema() throws Exception {
        DocumentTypeLoaderImpl loader = new DocumentTypeLoaderImpl();
        Schema s = (Schema) loader.loadDocumentType(xsd.toURI().toURL(), null, null);
        assertEquals(0, loader.getDocumentTypeErrors().length);
        return s;
    }

    /**
     * A valid instance that covers both substitution group members, a book with a date (a 29
     * February in a leap year) and a price, a book with free, and a ref. The ref's isbn '02'
     * matches the key of the book with isbn '2' because both are compared as int values, and its
     * to attribute names the existing ID b1.
     */
    static final String VALID =
        "<book id='b1' isbn='1'><title>A</title><date>2024-02-29</date><price>1.5</price></book>" +
        "<cd><title>B</title></cd><book isbn='2'><title>C</title><free/></book><ref to='b1' isbn='02'/>";

    @Test
    public void schemaLoadsAndChecksDocuments() throws Exception {
        Schema s = loadSchema();
        assertEquals("", check(s, load(VALID)));
        // Each expected line is traced from the invalid instance. The first book lacks isbn, so
        // the key field is missing. Its date has day 30 in February, and its price is below
        // minInclusive 0. The second book puts free before title. The third book's '02' equals the
        // second's 2 as an int, and its free has text. The first cd lacks its title, and both cds
        // use ID x. item is abstract, and ref names neither a key value 3 nor an ID b9.
        assertEquals(
            "item 5 element 'item' is not allowed here in 'lib'\n" +
            "book 5 missing required attribute 'isbn'\n" +
            "date 4 '2024-02-30' is not a valid date\n" +
            "price 4 '-1' is out of range\n" +
            "free 5 element 'free' is not allowed here in 'book'\n" +
            "free 5 element 'free' must be empty\n" +
            "cd 5 content of element 'cd' is incomplete\n" +
            "item 5 element 'item' is abstract\n" +
            "book 5 key 'k' has a missing field\n" +
            "book 3 duplicate key 'k' value [02]\n" +
            "ref 3 keyref 'kr' refers to no 'k' value [3]\n" +
            "ref 3 no element has ID 'b9'\n" +
            "cd 3 ID 'x' is not unique\n",
            check(s, load("<book><title>A</title><date>2024-02-30</date><price>-1</price></book>" +
                          "<book isbn='2'><free/><title>C</title></book>" +
                          "<book isbn='02'><title>C</title><free>x</free></book>" +
                          "<cd id='x'/><cd id='x'><title/></cd><item><title/></item>" +
                          "<ref to='b9' isbn='3'/>")));
    }

    @Test
    public void schemaErrorsAreLocated() throws Exception {
        DocumentTypeLoaderImpl loader = new DocumentTypeLoaderImpl();
        // The first change adds an unknown attribute to xs:restriction. The second gives the lib
        // sequence minOccurs 2 with maxOccurs 1, which fails p-props-correct.2.1.
        File bad = write("bad.xsd", XSD.replace("base='xs:decimal'", "base='xs:decimal' foo='x'")
                                       .replace("<xs:sequence>\n <xs:element ref", "<xs:sequence minOccurs='2' maxOccurs='1'>\n <xs:element ref"));
        assertNull(loader.loadDocumentType(bad.toURI().toURL(), null, null));
        DocumentTypeError[] errors = loader.getDocumentTypeErrors();
        assertTrue(errors.length >= 2);
        // The first error is located at the sequence's line of bad.xsd, and the last one at the
        // xs:restriction line, so errors carry the file's URL and their own lines.
        assertEquals(bad.toURI().toURL(), errors[0].getErrorLocation());
        assertEquals(3, errors[0].getErrorLineNumber());
        assertTrue(errors[0].getErrorMessage(), errors[0].getErrorMessage().endsWith("(p-props-correct.2.1)"));
        assertEquals(21, errors[errors.length - 1].getErrorLineNumber());

        // A bare lib element is no schema, so loadAsDocumentType returns null and records errors.
        Document notSchema = load("");
        assertNull(loader.loadAsDocumentType(notSchema));
        assertTrue(loader.getDocumentTypeErrors().length > 0);

        // The document checked is the one in memory, not the file it was loaded from.
        Document schema = InfoLoader.createDocumentLoader().load(xsd);
        assertNotNull(loader.loadAsDocumentType(schema));
        // The last child element of xs:schema is the Price simpleType; an invalid final value on
        // it makes the same in-memory document fail, and the error points to that element's line
        // of s.xsd.
        Element price = schema.getRootElement().getLastChildElement();
        price.putAttribute(Name.get("final"), "bogus");
        assertNull(loader.loadAsDocumentType(schema));
        assertEquals(21, loader.getDocumentTypeErrors()[0].getErrorLineNumber());
        // Also in a document without a location, such as a new one.
        schema.removeProperties(1);
        // After removeProperties the error still leads back to the Price element through the
        // element field of the validation result.
        assertSame(price, XMLSchemaForSchemas.getInstance().validate(schema)[0].element);

        // As the editor loads a schema: its prefixes are in the document's prefix map only.
        DocumentLoader editorLoader = new DocumentLoader();
        editorLoader.setAddedProperties(16);
        // The document loaded here keeps its namespace prefixes only in its prefix map, and the
        // schema for schemas still finds no diagnostic in it.
        assertEquals(0, XMLSchemaForSchemas.getInstance().checkDocument(editorLoader.load(xsd)).length);
    }

    /**
     * The timeout ends the test after 20 seconds if loading never returns.
     */
    @Test(timeout = 20000)
    public void substitutionGroupCycleAcrossSchemasEndsLoading() throws Exception {
        // The schema for schemas checks each document alone, so it misses this cycle.
        write("inc.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:t='urn:t' targetNamespace='urn:t'>\n" +
              "<xs:element name='c' substitutionGroup='t:b'/></xs:schema>");
        // The main schema adds a substituting b and b substituting c, while inc.xsd makes c
        // substitute b, so the cycle b, c, b only exists once both documents are combined.
        xsd = write("s.xsd", XSD.replace("'qualified'>", "'qualified'><xs:include schemaLocation='inc.xsd'/>")
            .replace("<xs:complexType name='Item'>",
            "<xs:element name='a' substitutionGroup='t:b'/><xs:element name='b' substitutionGroup='t:c'/>\n" +
            "<xs:complexType name='Item'>"));
        DocumentTypeLoaderImpl loader = new DocumentTypeLoaderImpl();
        assertNotNull(loader.loadDocumentType(xsd.toURI().toURL(), null, null));
    }

    @Test
    public void includedSchemasUseTheWholeSchema() throws Exception {
        // The included schema refers to the including one's components; its errors are its own.
        String inc = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:t='urn:t' targetNamespace='urn:t'>\n" +
            "<xs:element name='dvd' substitutionGroup='t:item' type='t:Item'/></xs:schema>";
        File incFile = write("inc.xsd", inc);
        // The included dvd uses the including schema's t:item and t:Item, and the combined schema
        // accepts a dvd as a lib member before the VALID content.
        xsd = write("s.xsd", XSD.replace("'qualified'>", "'qualified'><xs:include schemaLocation='inc.xsd'/>"));
        assertEquals("", check(loadSchema(), load("<dvd><title>D</title></dvd>" + VALID)));

        DocumentTypeLoaderImpl loader = new DocumentTypeLoaderImpl();
        // An invalid block value in inc.xsd makes the whole load fail, with the first error
        // located in inc.xsd at the dvd line rather than in s.xsd.
        write("inc.xsd", inc.replace("type=", "block='bogus' type="));
        assertNull(loader.loadDocumentType(xsd.toURI().toURL(), null, null));
        assertEquals(incFile.toURI().toURL(), loader.getDocumentTypeErrors()[0].getErrorLocation());
        assertEquals(2, loader.getDocumentTypeErrors()[0].getErrorLineNumber());

        // Without the include, a keyref referring to an undeclared key t:kk fails with src-resolve
        // at the keyref's line.
        xsd = write("s.xsd", XSD.replace("refer='t:k'", "refer='t:kk'"));
        assertNull(loader.loadDocumentType(xsd.toURI().toURL(), null, null));
        assertEquals(9, loader.getDocumentTypeErrors()[0].getErrorLineNumber());
        assertTrue(loader.getDocumentTypeErrors()[0].getErrorMessage().endsWith("(src-resolve)"));
    }

    @Test
    public void elementTypesGiveDataTypesAndDefaults() throws Exception {
        Schema s = loadSchema();
        Document doc = load(VALID);
        // The first child of lib in VALID is the book with id b1, whose element children are
        // title, date and price.
        Element book = doc.getRootElement().getFirstChildElement();
        ElementType et = s.getElementType(book);
        assertEquals(ElementType.CONTENT_TYPE_ELEMENT_ONLY, et.getElementContentType());
        ArrayList fields = new ArrayList();
        et.getAttributeFields(Name.get("cover"), fields);
        assertTrue(et.getAttributeType((com.obdelio.xmledit.doctype.Field) fields.get(0), Name.get("cover"))
                   .getAttributeDataType() instanceof HexBinaryType);
        // The book has no lang attribute, so the value comes from the schema's default of en.
        assertEquals("en", s.getElementAttribute(book, Name.get("lang"), null));
        // Child index 1 is date, after title at index 0, so its type has data content parsed as
        // xs:date.
        ElementType date = s.getElementType(book.getChildElement(1));
        assertEquals(ElementType.CONTENT_TYPE_DATA, date.getElementContentType());
        assertEquals(DateValue.parseDate("2024-02-29"),
                     ((com.obdelio.xmledit.xsd.datatype.DataType) date.getElementDataType()).valueOf("2024-02-29", null));
        HashMap ids = new HashMap();
        // Only the first book has an id in VALID, so b1 is the only key collected.
        s.collectIds(doc.getRootElement(), ids);
        assertEquals("[b1]", ids.keySet().toString());
        assertSame(book, s.findElementById(doc.getRootElement(), "b1", true)[0]);
    }

    @Test
    public void elementTypesConstrainStructures() throws Exception {
        Schema s = loadSchema();
        assertTrue(DocumentTypeUtil.isConstrainedDocumentType(s));
        Element book = load(VALID).getRootElement().getFirstChildElement();
        ElementType et = s.getElementType(book);
        Structure st = new Structure();
        // Fills st with the book's attribute fields and child items: title, date and price.
        assertTrue(et.getStructure(book, false, st));
        // As the editor asks: may <free/> or a second <title/> replace <price/>?
        ArrayList fields = new ArrayList();
        et.getChildElementFields(Name.get("urn:t", "free"), fields);
        // The first two child items are kept and price is replaced by the field for free; title,
        // date, free satisfies the choice. Repeating title in place of price does not.
        Item[] items = { st.childNodeItems[0], st.childNodeItems[1], (Item) fields.get(0) };
        assertTrue(et.checkStructure(st.attributeFields, st.attributeFieldCount, items, 3));
        items[2] = items[0];
        assertFalse(et.checkStructure(st.attributeFields, st.attributeFieldCount, items, 3));
        // The same list is reused, and it ends up empty because lib cannot be a child of book.
        et.getChildElementFields(Name.get("urn:t", "lib"), fields);
        assertTrue(fields.isEmpty());
        // A new book: required attribute and children, the first choice; complete only then.
        Element b = et.createInstance(book.getName(), 29);
        assertEquals("???", b.getAttribute(Name.get("isbn")));
        assertEquals("price", b.getLastChildElement().getLocalName());
        b.removeChild(b.getLastChildElement());
        // Without price the content lacks its required choice; getStructure accepts it with true
        // as its second argument and rejects it with false.
        assertTrue(et.getStructure(b, true, st));
        assertFalse(et.getStructure(b, false, st));
    }

    @Test
    public void instancesNameTheirSchema() throws Exception {
        Document doc = load(VALID.replace("<book id", "<book xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' " +
                                          "xsi:type='Book' id"));
        // The schema location pairs urn:t with s.xsd, which writeSchema put beside d.xml;
        // loadDocumentTypeForInstance finds the schema from this attribute alone.
        doc.getRootElement().putAttribute(Name.XSI_SCHEMA_LOCATION, "urn:t s.xsd");
        DocumentTypeLoaderImpl loader = new DocumentTypeLoaderImpl();
        Schema s = (Schema) loader.loadDocumentTypeForInstance(doc);
        // The only diagnostic is for the book carrying xsi:type='Book', so the rest of VALID still
        // checks as valid against the schema found.
        assertEquals("book 5 unknown xsi:type\n", check(s, doc));
    }
}
