/*
 * Covers the whitespace helpers in XMLUtil and whitespace trimming with DocumentTrimmer. Also
 * covers writing characters back as entity references when the target encoding is US-ASCII.
 */
package com.obdelio.xmledit.doc;

import static org.junit.Assert.*;

import com.jclark.xml.parse.OpenEntity;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import org.junit.Test;

public class WhitespaceTest {
    static Document load(String xml, int properties) throws IOException {
        DocumentLoader loader = new DocumentLoader();
        loader.setAddedProperties(properties);
        return loader.load(new OpenEntity(
            new ByteArrayInputStream(xml.getBytes("UTF-8")), "test.xml", null));
    }

    @Test
    public void normalizesWhiteSpace() {
        // Each run of whitespace, including the leading and trailing ones, becomes a single space.
        assertEquals(" a b ", XMLUtil.compressWhiteSpace("\n a \t\r\nb  "));
        assertArrayEquals(new String[] { "a", "b" }, XMLUtil.splitList(" a\n b "));
    }

    @Test
    public void trimsOnlyElementContent() throws IOException {
        // After trimming, a keeps only b and c. b keeps " x ", i and " " because it has mixed
        // content, and c keeps " ", d and " " because of xml:space='preserve'.
        Document doc = load("<a>\n <b> x <i>y</i> </b>\n <c xml:space='preserve'> <d/> </c>\n</a>", 0);
        new DocumentTrimmer().trim(doc);
        Element a = doc.getRootElement();
        assertEquals(2, a.getChildCount());
        assertEquals(3, a.getChildElement(0).getChildCount());
        assertEquals(3, a.getChildElement(1).getChildCount());
    }

    @Test
    public void writesCharacterEntitiesBack() throws IOException {
        // Loaded with 16384, the document carries a CHAR_ENTITIES property that maps eacute back
        // to its character.
        Document doc = load("<!DOCTYPE a [<!ENTITY eacute '&#233;'>]><a>caf&eacute; &#x3B1;&#x1F600;</a>", 16384);
        assertEquals('\u00e9', ((CharEntities) doc.getProperty("CHAR_ENTITIES")).getChar("eacute"));

        DocumentWriter writer = new DocumentWriter();
        writer.setEncoding("US-ASCII");
        writer.setSaveCharsAsEntityRefs(true);
        writer.setCdataSectionElements(new XPath[] { XPath.fromString("a", doc.getRootElement()) });
        StringWriter out = new StringWriter();
        writer.writeDocumentElement(doc, out);
        // é is written as its declared &eacute; entity; 0x3B1 becomes &#945;, and U+1F600 becomes
        // a single reference, &#128512;, rather than two surrogate references.
        assertTrue(out.toString(), out.toString().contains(">caf&eacute; &#945;&#128512;</a"));
    }
}
