/*
 * Tests the RELAX NG document type built from a compact-syntax book grammar. It covers attribute
 * defaults, element and attribute fields, required attributes, ID and IDREFS data types, content
 * structures, ID and IDREF collection, diagnostics, and how the loader chooses between XML and
 * compact syntax. Each test writes its schema and instance into a per-test temporary folder
 * through write, loads the schema with load and the instance with doc, and then queries the
 * resulting type. RNC, GOOD and BAD are shared fixtures: GOOD should produce no diagnostics, and
 * BAD holds the errors expected in severities.
 */
package com.obdelio.xmledit.rng.doctype;

import static org.junit.Assert.*;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentLoader;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.Diagnostic;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.IdRefItem;
import com.obdelio.xmledit.doctype.Structure;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.datatype.IDREFSType;
import com.obdelio.xmledit.xsd.datatype.IDType;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocumentTypeImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The annotations namespace gives lang the default 'en'. id is an xsd:ID and see an
     * xsd:IDREFS. para mixes text with ref elements whose to attribute is an IDREF, and pages is
     * an optional positive integer.
     */
    static final String RNC =
        "namespace a = 'http://relaxng.org/ns/compatibility/annotations/1.0'\n" +
        "start = element book { [ a:defaultValue = 'en' ] attribute lang { text }?, chapter+ }\n" +
        "chapter = element chapter { attribute id { xsd:ID }, attribute see { xsd:IDREFS }?,\n" +
        "  element title { text }, element para { (text | element ref {\n" +
        "  attribute to { xsd:IDREF } })* }*, element pages { xsd:positiveInteger }? }\n";

    /**
     * Chapter c1 refers to c2 twice, once through see and once through a ref element, so
     * idsAndIdRefs expects two IDREF items.
     */
    static final String GOOD =
        "<book>\n <chapter id='c1' see='c2'>\n  <title>One</title>\n" +
        "  <para>See <ref to='c2'/>.</para>\n </chapter>\n" +
        " <chapter id='c2'><title>Two</title></chapter>\n</book>";

    /**
     * The ref points at c9, which no chapter declares, and pages holds -3, which is not a positive
     * integer. The second chapter reuses id c1 and has no title.
     */
    static final String BAD =
        "<book>\n <chapter id='c1'>\n  <title>One</title>\n  <para><ref to='c9'/></para>\n" +
        "  <pages>-3</pages>\n </chapter>\n <chapter id='c1'><para/></chapter>\n</book>";

    /**
     * Writes text as UTF-8 into the temporary folder, replacing any earlier file of that name, and
     * returns the file.
     */
    File write(String name, String text) throws IOException {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /**
     * A null media type lets the file name decide the syntax, as compactSyntaxSelection checks.
     * The cast expects the loader to build a DocumentTypeImpl for RELAX NG schemas.
     */
    DocumentTypeImpl load(String name, String schema, String mediaType) throws IOException {
        return (DocumentTypeImpl) new DocumentTypeLoaderImpl().loadDocumentType(
            write(name, schema).toURI().toURL(), mediaType, null);
    }

    /**
     * The instance always goes to doc.xml, so each call overwrites the file written by the
     * previous call.
     */
    Document doc(String text) throws IOException {
        DocumentLoader loader = new DocumentLoader();
        loader.setNamespaceMode(1);
        loader.setAddedProperties(19);
        return loader.load(write("doc.xml", text));
    }

    @Test
    public void structureAndAttributeFields() throws IOException {
        DocumentType dt = load("book.rnc", RNC, null);
        Element book = doc(GOOD).getRootElement();
        Element chapter = book.getChildElement(0);

        // The book element in GOOD has no lang attribute, so 'en' can only come from the schema
        // default.
        assertEquals("en", dt.getElementAttribute(book, Name.get("lang"), null));
        ElementType type = dt.getElementType(chapter);
        assertEquals(ElementType.CONTENT_TYPE_ELEMENT_ONLY, type.getElementContentType());
        // A TreeSet sorts the field names, so the assertion does not depend on the order the
        // fields are returned in.
        TreeSet names = new TreeSet();
        for (Field f : type.getChildElementFields())
            names.add(f.getFieldName().toString());
        assertEquals("[pages, para, title]", names.toString());

        Field id = null, see = null;
        // chapter declares exactly two attributes, so any field that is not id is taken as see.
        // The == comparison relies on Name.get returning one instance per name.
        for (Field f : type.getAttributeFields()) {
            if (f.getFieldName() == Name.get("id")) id = f; else see = f;
        }
        assertTrue(type.isRequiredAttribute(id));
        assertFalse(type.isRequiredAttribute(see));
        assertTrue(type.getAttributeType(id, Name.get("id")).getAttributeDataType() instanceof IDType);
        assertTrue(type.getAttributeType(see, Name.get("see")).getAttributeDataType()
                   instanceof IDREFSType);

        // One item per child node, white space included; the title element has the title field.
        Structure s = new Structure();
        assertTrue(type.getStructure(chapter, false, s));
        assertEquals(chapter.getChildCount(), s.childNodeItemCount);
        // The first chapter carries both id and see, giving two attribute fields.
        assertEquals(2, s.attributeFieldCount);
        assertEquals(Name.get("title"),
                     ((Field) s.childNodeItems[chapter.indexOfChild(
                         chapter.getChildElement(0))]).getFieldName());
        // Without its title, the second chapter has only a partial structure.
        chapter = book.getChildElement(1);
        // The second chapter held only a title, so after this removal it has no child elements at
        // all.
        chapter.removeChild(chapter.getChildElement(0));
        assertFalse(type.getStructure(chapter, false, s));
        assertTrue(type.getStructure(chapter, true, s));
    }

    @Test
    public void idsAndIdRefs() throws IOException {
        DocumentType dt = load("book.rnc", RNC, null);
        Element book = doc(GOOD).getRootElement();

        // collectIds fills the map keyed by ID value, so the keys are the two chapter ids.
        HashMap ids = new HashMap();
        dt.collectIds(book, ids);
        assertEquals(new TreeSet(Arrays.asList("c1", "c2")), new TreeSet(ids.keySet()));

        ArrayList refs = new ArrayList();
        // The item for the see attribute comes before the item for the ref element, which is why
        // index 1 is expected to belong to ref. Both items list only c2.
        dt.collectIdRefs(book, refs);
        assertEquals(2, refs.size());
        for (int i = 0; i < 2; ++i)
            assertEquals("[c2]", Arrays.toString(((IdRefItem) refs.get(i)).idRefs));
        assertEquals(Name.get("ref"), ((IdRefItem) refs.get(1)).element.getName());
        // Exactly one element in GOOD carries the id c2.
        assertEquals(1, dt.findElementById(book, "c2", false).length);
    }

    @Test
    public void severities() throws IOException {
        DocumentType dt = load("book.rnc", RNC, null);
        // A valid document yields an empty diagnostic array, not null.
        assertEquals(0, dt.checkDocument(doc(GOOD)).length);

        TreeSet found = new TreeSet();
        // Each diagnostic becomes a key made of severity, element name and duplicate ID. The
        // sorted set makes the result independent of report order, and only the duplicated c1
        // carries a non-null ID.
        for (Diagnostic d : dt.checkDocument(doc(BAD)))
            found.add(d.getDiagnosticSeverity() + " " + d.getDiagnosedElement().getName() +
                      " " + d.getDiagnosedDuplicateID());
        assertEquals("[3 chapter c1, 3 ref null, 4 pages null, 5 para null]", found.toString());
    }

    @Test
    public void compactSyntaxSelection() throws IOException {
        // A minimal schema in XML syntax, the counterpart of RNC.
        String rng = "<element name='book' xmlns='http://relaxng.org/ns/structure/1.0'><empty/></element>";

        // An explicit compact-syntax media type wins over the .txt extension.
        assertNotNull(load("s.txt", RNC, "application/relax-ng-compact-syntax"));
        assertNotNull(load("s.rng", rng, null));

        DocumentTypeLoaderImpl loader = new DocumentTypeLoaderImpl();
        // With no media type, a .txt file is not read as compact syntax. loadDocumentType then
        // returns null and leaves the errors in getDocumentTypeErrors. Likewise, XML syntax in a
        // .rnc file fails.
        assertNull(loader.loadDocumentType(write("t.txt", RNC).toURI().toURL(), null, null));
        assertTrue(loader.getDocumentTypeErrors().length > 0);
        assertNull(loader.loadDocumentType(write("t.rnc", rng).toURI().toURL(), null, null));
    }
}
