/*
 * Loads small in-memory documents under different namespace modes and checks how prefixes map to
 * Namespace objects. Mode 1 resolves prefixes and rejects undeclared ones, mode 0 keeps names
 * exactly as written, and mode 2 falls back to mode 0 behaviour when a DOCTYPE is present.
 * Preferred-prefix collection is checked through the NAMESPACE_PREFIX_MAP property.
 */
package com.obdelio.xmledit.doc;

import static org.junit.Assert.*;

import com.jclark.xml.parse.NotWellFormedException;
import com.jclark.xml.parse.OpenEntity;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import org.junit.Test;

public class NamespaceTest {
    static final Namespace A = Namespace.get("urn:a"), B = Namespace.get("urn:b");

    static Document load(String xml, int mode, int properties) throws IOException {
        DocumentLoader loader = new DocumentLoader();
        loader.setNamespaceMode(mode);
        loader.setAddedProperties(properties);
        // Every external entity opens as an empty stream, so the empty.dtd reference in the
        // mode-two test loads without touching any file.
        loader.setEntityManager((systemId, base, encoding) -> new OpenEntity(
            new ByteArrayInputStream(new byte[0]), systemId, null));
        return loader.load(new OpenEntity(
            new ByteArrayInputStream(xml.getBytes("UTF-8")), "test.xml", null));
    }

    @Test
    public void resolvesDeclaredPrefixesInnermostFirst() throws IOException {
        // The inner element redeclares p as urn:b, so both b and p:y land in B, while q:x on the
        // outer element is also in B.
        Document doc = load("<p:a xmlns:p='urn:a' xmlns:q='urn:b' q:x='1'>" +
                            "<p:b xmlns:p='urn:b' p:y='2'/></p:a>", 1, 4);
        Element a = doc.getRootElement(), b = a.getFirstChildElement();
        assertEquals(Name.get(A, "a"), a.getName());
        assertEquals(Name.get(B, "b"), b.getName());
        assertEquals("1", a.getAttribute(Name.get(B, "x")));
        assertEquals("2", b.getAttribute(Name.get(B, "y")));
        assertSame(B, b.prefixToNamespace("p"));
        assertSame(Namespace.XML, b.prefixToNamespace("xml"));
        assertNull(b.namespaceToPrefixes(A));   // p is shadowed
        // Inside b, B is reachable through both p and q, hence two prefixes.
        assertEquals(2, b.namespaceToPrefixes(B).length);
        // Formatting with the element as context uses the prefix in scope there, which is p.
        assertEquals("p:b", b.getName().format(true, b));
    }

    @Test
    public void rejectsUndeclaredPrefix() throws IOException {
        try {
            load("<a>\n<p:b/></a>", 1, 0);
            fail();
        } catch (NotWellFormedException e) {
            assertEquals(2, e.getLineNumber());
        }
    }

    @Test
    public void keepsNamesAsWrittenWithoutNamespaces() throws IOException {
        // With mode 0, xmlns:p stays an ordinary attribute and the name keeps its "p:" text.
        Element e = load("<p:a xmlns:p='urn:a' xml:lang='en'/>", 0, 0).getRootElement();
        assertEquals(Name.get("p:a"), e.getName());
        assertEquals("urn:a", e.getAttribute(Name.get("xmlns:p")));
        assertEquals("en", e.getAttribute(Name.XML_LANG));
    }

    @Test
    public void modeTwoIgnoresNamespacesOfDTDDocuments() throws IOException {
        String dtd = "<!DOCTYPE p:a SYSTEM 'empty.dtd'>";
        // The same markup resolves p only when no DOCTYPE is present.
        assertEquals(Name.get("p:a"),
                     load(dtd + "<p:a xmlns:p='urn:a'/>", 2, 0).getRootElement().getName());
        assertEquals(Name.get(A, "a"),
                     load("<p:a xmlns:p='urn:a'/>", 2, 0).getRootElement().getName());
    }

    @Test
    public void collectsPreferredPrefixes() throws IOException {
        // The default namespace A has no prefix, so the map invents "ns" for it; urn:c was also
        // declared as p, which B already holds, so it gets "p1".
        Document doc = load("<a xmlns='urn:a' xmlns:p='urn:b'><p:b xmlns:p='urn:c'/></a>", 1, 16);
        PreferredPrefix map = (PreferredPrefix) doc.getProperty("NAMESPACE_PREFIX_MAP");
        assertSame(A, map.getDefaultNamespace());
        assertEquals("ns", map.get(A));
        assertEquals("p", map.get(B));
        assertEquals("p1", map.get(Namespace.get("urn:c")));
        assertEquals(4, doc.getPreferredPrefixes(true).length);
    }
}
