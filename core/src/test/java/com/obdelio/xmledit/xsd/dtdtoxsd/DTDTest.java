/*
 * Loads a DTD both through an instance's DOCTYPE and directly, then checks validation messages,
 * attribute defaults and DTD syntax errors. check writes the shared DTD and an instance whose
 * DOCTYPE points to it, and lets the loader find the document type from the instance. It renders
 * each diagnostic as element name and message on its own line.
 */
package com.obdelio.xmledit.xsd.dtdtoxsd;

import static org.junit.Assert.*;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentLoader;
import com.obdelio.xmledit.doctype.Diagnostic;
import com.obdelio.xmledit.doctype.DocumentTypeError;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.validate.AttributeDeclaration;
import com.obdelio.xmledit.xsd.validate.ComplexType;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DTDTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * doc needs head first, then any mix of p and list. list needs one or more item, and item must
     * be empty with n required. note accepts any content. doc fixes version to 1.0 and gives
     * xmlns:m a default.
     */
    static final String DTD =
        "<!ELEMENT doc (head, (p | list)*)>\n<!ELEMENT head (#PCDATA)>\n" +
        "<!ELEMENT p (#PCDATA | em)*>\n<!ELEMENT em (#PCDATA)>\n<!ELEMENT list (item+, note?)>\n" +
        "<!ELEMENT item EMPTY>\n<!ELEMENT note ANY>\n" +
        "<!ATTLIST doc version CDATA #FIXED '1.0' xmlns:m CDATA 'urn:m'>\n" +
        "<!ATTLIST p id ID #IMPLIED align (left|right) 'left' ref IDREF #IMPLIED>\n" +
        "<!ATTLIST item n NMTOKEN #REQUIRED>\n";

    File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    String check(String doctype, String body) throws Exception {
        write("d.dtd", DTD);
        DocumentLoader loader = new DocumentLoader();
        loader.setNamespaceMode(0);
        loader.setAddedProperties(3);
        // The doctype argument follows the system literal, so a value such as " [...]" adds an
        // internal subset to the external DTD.
        Document doc = loader.load(write("d.xml", "<!DOCTYPE doc SYSTEM 'd.dtd'" + doctype + ">" + body));
        DocumentTypeLoaderImpl dtLoader = new DocumentTypeLoaderImpl();
        DTD dtd = (DTD) dtLoader.loadDocumentTypeForInstance(doc);
        assertTrue(dtd.isDTD() && DocumentTypeUtil.isConstrainedDocumentType(dtd));
        StringBuilder b = new StringBuilder();
        for (Diagnostic d : dtd.checkDocument(doc)) {
            b.append(d.getDiagnosedElement().getName()).append(' ').append(d.getDiagnosticMessage()).append('\n');
        }
        return b.toString();
    }

    @Test
    public void dtdLoadsAndChecksDocuments() throws Exception {
        // A p inside note is valid because ANY admits declared elements, and ref='p1' points at an
        // existing ID.
        assertEquals("", check("", "<doc><head>T</head><p id='p1'>a <em>b</em></p>" +
                               "<list><item n='x'/><note>any<p/></note></list><p ref='p1' align='right'/></doc>"));
        // class on em is declared by the internal subset, so only style is reported. The empty
        // list inside p is reported twice: once as misplaced and once as incomplete. The last p
        // yields both the unknown reference nope and the duplicate id p1.
        assertEquals(
            "doc attribute 'version' must have value '1.0'\n" +
            "p element 'p' is not allowed here in 'doc'\n" +
            "p 'center' is not one of the allowed values\n" +
            "list element 'list' is not allowed here in 'p'\n" +
            "em attribute 'style' is not allowed\n" +
            "list content of element 'list' is incomplete\n" +
            "item missing required attribute 'n'\n" +
            "item element 'item' must be empty\n" +
            "p no element has ID 'nope'\n" +
            "p ID 'p1' is not unique\n",
            check(" [<!ATTLIST em class CDATA #IMPLIED>]",
                  "<doc version='2.0'><p id='p1' align='center'>a <em class='c' style='s'>b</em><list/></p>" +
                  "<head>T</head><list><item>x</item></list><p id='p1' ref='nope'/></doc>"));
    }

    @Test
    public void attributeDefaultsAndDTDErrors() throws Exception {
        DocumentTypeLoaderImpl loader = new DocumentTypeLoaderImpl();
        DTD dtd = (DTD) loader.loadDocumentType(write("d.dtd", DTD).toURI().toURL(), null, null);
        // xmlns:m is declared as an ordinary attribute whose default value is urn:m.
        ComplexType doc = (ComplexType) dtd.getElementDeclaration(Name.get("doc")).getType();
        AttributeDeclaration ns = doc.getAttributeDeclaration(Name.get("xmlns:m"));
        assertEquals("urn:m", ns.getDefaultValue().toString());

        File bad = write("bad.dtd", "<!ELEMENT a EMPTY>\n<!ATTLIST a n NMTOKEN 'x y'>\n<!ELEMENT a ANY>\n<!ELEMENT b (a,>\n");
        assertNull(loader.loadDocumentType(bad.toURI().toURL(), null, null));
        DocumentTypeError[] errors = loader.getDocumentTypeErrors();
        // Loading fails and returns null. Each of the three errors carries the DTD's URL and a
        // line number.
        assertEquals(3, errors.length);
        assertEquals(bad.toURI().toURL(), errors[0].getErrorLocation());
        assertEquals(2, errors[0].getErrorLineNumber());
        assertTrue(errors[1].getErrorMessage().contains("more than once"));
        assertEquals(4, errors[2].getErrorLineNumber());
    }
}
