/*
 * Loads XML files from a temporary folder with DocumentLoader, checks the resulting tree, then
 * writes it back with DocumentWriter and loads the output again. The round trip is checked by
 * comparing dump strings of both trees, along with the internal DTD subset. Other tests cover
 * external entities: whether a single-element inclusion is written back as a reference, and how a
 * relative system id resolves from the declaring DTD. The last test covers the position reported
 * for a document that is not well formed.
 */
package com.obdelio.xmledit.doc;

import static org.junit.Assert.*;

import com.jclark.xml.parse.NotWellFormedException;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoadWriteTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The sample holds a comment, an internal subset with nested and external entities and an
     * attribute default, a PI, prefixed attributes, a CDATA section and an &ext; reference.
     */
    static final String DOC =
        "<?xml version='1.0'?>\n<!-- head -->\n" +
        "<!DOCTYPE book [\n<!ENTITY eacute \"&#233;\">\n<!ENTITY co \"(c) &eacute;\">\n" +
        "<!ENTITY ext SYSTEM \"ext.xml\">\n<!ENTITY ref \"&#38;#38;\">\n" +
        "<!ATTLIST title n CDATA \"&lt;&amp;&#x3B1;\">\n]>\n<?style href='a.css'?>\n" +
        "<book xmlns='urn:a' xmlns:x='urn:x' x:id='b1' xml:lang='fr'>\n" +
        " <title>Caf&eacute; &co;</title>\n <x:code><![CDATA[<a> & b]]></x:code>\n" +
        " &ext;\n <!-- c --><?pi data?>\n</book>\n";

    /**
     * Files are written as UTF-8 into the temporary root, so an external entity written under the
     * same folder resolves relative to the document.
     */
    File write(String name, String text) throws IOException {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    static Document load(File f) throws IOException {
        DocumentLoader loader = new DocumentLoader();
        // The INCLUSION_MARK and LINE_COLUMN properties read later are checked on documents loaded
        // with this combination of flags.
        loader.setAddedProperties(1 | 2 | 4 | 8 | 16 | 16384);
        return loader.load(f);
    }

    /** One line per node, in document order. */
    static String dump(Node node) {
        final StringBuilder b = new StringBuilder();
        Traversal.traverse(node, new Traversal.HandlerBase() {
            public Object enterElement(Element e) {
                Attribute[] atts = e.getAllAttributes();
                String[] s = new String[atts.length];
                for (int i = 0; i < atts.length; ++i)
                    s[i] = atts[i].name + "=" + atts[i].value;
                // Attributes are sorted so that attribute order in the written file cannot make
                // two equal trees dump differently.
                Arrays.sort(s);
                b.append('<').append(e.getName()).append(Arrays.toString(s)).append('\n');
                return null;
            }
            public Object processText(Text t) { b.append(t.getText()).append('\n'); return null; }
            public Object processComment(Comment c) { b.append("#c ").append(c.getText()).append('\n'); return null; }
            public Object processPI(ProcessingInstruction p) { b.append("#pi ").append(p.getTarget()).append(p.getText()).append('\n'); return null; }
        });
        return b.toString();
    }

    @Test
    public void loadsAndWritesBack() throws IOException {
        // ext.xml must exist before loading, because &ext; is expanded during load; its chap
        // element declares the default namespace urn:b.
        write("ext.xml", "<chap xmlns='urn:b'>ext <em>text</em></chap>");
        Document doc = load(write("doc.xml", DOC));

        Node first = doc.getFirstChild();
        assertEquals("head", ((Comment) first).getText().trim());
        DocumentTypeDeclaration dtd = (DocumentTypeDeclaration) first.getNextSibling();
        assertTrue(dtd.getInternalSubset().contains("<!ENTITY ext SYSTEM \"ext.xml\">"));
        assertEquals("style", ((ProcessingInstruction) dtd.getNextSibling()).getTarget());
        Element root = doc.getRootElement();
        assertEquals(Name.get("urn:a", "book"), root.getName());
        assertEquals("b1", root.getAttribute(Name.get("urn:x", "id")));
        assertEquals("fr", root.getAttribute(Name.XML_LANG));
        // "&co;" expands to "(c) &eacute;", so both entity levels must be resolved to produce
        // "Café (c) é".
        assertEquals("Café (c) é", root.getChildElement(0).getText());
        assertNull("DTD defaults are not stored", root.getChildElement(0).getAttribute(Name.get("n")));
        assertEquals("<a> & b", root.getChildElement(1).getText());
        Element chap = root.getChildElement(2);
        assertEquals(Namespace.get("urn:b"), chap.getNamespace());
        // The included element records the entity it came from in INCLUSION_MARK, and its location
        // is the entity file rather than doc.xml.
        assertEquals("ext", ((EntityRef) chap.getProperty("INCLUSION_MARK")).getName());
        assertTrue(chap.getLocation().toString().endsWith("ext.xml"));
        assertArrayEquals(new int[] { 11, 61 }, (int[]) root.getProperty("LINE_COLUMN"));

        DocumentWriter writer = new DocumentWriter();
        writer.setPreferredPrefixes(doc.getPreferredPrefixes(true));
        File out = new File(tmp.getRoot(), "out.xml");
        writer.writeDocument(doc, out);
        Document again = load(out);

        assertEquals(dump(doc), dump(again));
        // The internal subset must come back unchanged after writing and reloading.
        assertEquals(dtd.getInternalSubset(),
                     again.getDocumentTypeDeclaration().getInternalSubset());
        String text = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        assertTrue(text.contains("x:id=\"b1\""));
    }

    @Test
    public void keepsReferencesToSingleElementEntities() throws IOException {
        // one.xml has a single element, while two.xml has two top-level elements.
        write("one.xml", "<one/>\n");
        write("two.xml", "<a/><b/>");
        Document doc = load(write("doc.xml", "<!DOCTYPE r [<!ENTITY one SYSTEM 'one.xml'>" +
                                  "<!ENTITY two SYSTEM 'two.xml'>]><r>&one;&two;</r>"));
        DocumentWriter writer = new DocumentWriter();
        writer.setPreserveInclusions(true);
        File out = new File(tmp.getRoot(), "out.xml");
        writer.writeDocument(doc, out);
        String text = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        // With inclusions preserved, the single-element entity is written as &one;, while the
        // two-element entity is written out as its elements, starting with <a.
        assertTrue(text, text.contains(">&one;<a") && !text.contains("&two;"));
        assertEquals(dump(doc), dump(load(out)));
    }

    @Test
    public void locatesEntitiesFromWhereTheyAreDeclared() throws IOException {
        // The DTD lives in sub and declares the entity as ent/ext.xml, so the reference must
        // resolve against the DTD's folder, not the document's.
        new File(tmp.getRoot(), "sub/ent").mkdirs();
        write("sub/d.dtd", "<!ENTITY ext SYSTEM 'ent/ext.xml'>");
        write("sub/ent/ext.xml", "<chap/>");
        Document doc = load(write("doc.xml", "<!DOCTYPE r SYSTEM 'sub/d.dtd'><r>&ext;</r>"));
        Element chap = doc.getRootElement().getChildElement(0);
        assertTrue(chap.getLocation().toString(), chap.getLocation().toString().endsWith("/sub/ent/ext.xml"));
    }

    @Test
    public void reportsWhereDocumentIsNotWellFormed() throws IOException {
        try {
            load(write("bad.xml", "<a>\n  <b>\n</a>\n"));
            fail();
        } catch (NotWellFormedException e) {
            assertEquals(3, e.getLineNumber());
            assertEquals(3, e.getColumnNumber());
            assertTrue(e.getEntityLocation().endsWith("bad.xml"));
        }
    }
}
