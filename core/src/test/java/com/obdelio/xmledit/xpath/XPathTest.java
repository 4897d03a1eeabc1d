/*
 * Checks XPathUtil evaluation, pattern matching, and parse and evaluation errors against one small
 * document. load writes DOC to a temporary file before each test, loads it, and keeps the
 * document, its root r and the b element whose n is 3 (b3) as contexts. nodes renders a node set
 * as one string, so each assertion checks both membership and order.
 */
package com.obdelio.xmledit.xpath;

import static org.junit.Assert.*;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentLoader;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.Name;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Objects;
import org.junit.Before;
import org.junit.Test;

public class XPathTest {
    /**
     * Each element except r has an n attribute numbered 1 to 7 in document order, so nodes names
     * each one uniquely, as in b3 or c7. A comment and a processing instruction sit between the
     * two a elements, and xml:lang on r is inherited.
     */
    static final String DOC = "<!DOCTYPE r []><r xmlns:p='urn:p' xml:lang='en-US'>" +
        "<a n='1' x='1'>one<b n='2'/>two<b n='3'><c n='4'/></b></a><!--cm--><?pi data?>" +
        "<a n='5' x='2'><p:b n='6'/><c n='7'>7</c></a></r>";

    Document doc;
    Element r;
    XNode b3;

    @Before
    public void load() throws Exception {
        File f = File.createTempFile("xpath", ".xml");
        f.deleteOnExit();
        Files.write(f.toPath(), DOC.getBytes("UTF-8"));
        DocumentLoader loader = new DocumentLoader();
        loader.setAddedProperties(4);
        doc = loader.load(f);
        r = doc.getRootElement();
        // Only one b has n = 3, so the first item is that element.
        b3 = XPathUtil.evalAsNodeSet("//b[@n = 3]", doc)[0];
    }

    /** The nodes selected from context, in the order returned: elements as name+n. */
    static String nodes(String xpath, XNode context) throws Exception {
        StringBuilder b = new StringBuilder();
        for (XNode n : XPathUtil.evalAsNodeSet(xpath, context)) {
            if (b.length() > 0)
                b.append(',');
            // Elements print as local name plus their n value (empty when absent). The '@' case
            // prints @ and the local name, and every other node prints its type number, a colon
            // and its data, as in 0:one in the expected strings.
            switch (n.type()) {
            case 4: b.append(n.name().getLocalPart());
                b.append(Objects.toString(n.attributeValue(Name.get("n")), "")); break;
            case 6: b.append('@').append(n.name().getLocalPart()); break;
            default: b.append(n.type()).append(':').append(n.data());
            }
        }
        return b.toString();
    }

    String str(String xpath) throws Exception {
        return XPathUtil.evalAsString(xpath, r);
    }

    @Test
    public void evaluatesOnLoadedDocument() throws Exception {
        assertEquals("7", XPathUtil.evalAsString("/r/a[2]/c", doc));
        // a/b gives b2 and b3, and //p:b gives b6, so the count is 3. The prefix p resolves
        // through the declaration on r.
        assertEquals(3, XPathUtil.evalAsNumber("count(a/b | //p:b)", r), 0);
        assertTrue(XPathUtil.evalAsBoolean("a/@x = 2", r));
        assertEquals("b2,b3", nodes("a/b", r));
        // b3 is the second b child of the first a, so the pattern with [2] matches.
        assertTrue(XPathUtil.matches(b3, "r/a/b[2]"));
        HashMap vars = new HashMap();
        vars.put("v", "c");
        // $v is bound to "c", selecting c4 and c7.
        assertEquals(2, XPathUtil.evalAsNodeSet("//*[local-name() = $v]", r, vars).length);
    }

    @Test
    public void axesReturnDocumentOrder() throws Exception {
        // Each pair is an expression evaluated from b3 and the expected result. Results are in
        // document order even for reverse axes such as ancestor. From the attribute n, the
        // following axis includes its element's descendant c4, while the preceding axis excludes
        // the ancestors r and a1.
        String[][] axes = {
            { "child::node()", "c4" }, { "descendant-or-self::*", "b3,c4" },
            { "parent::*", "a1" }, { "ancestor::*", "r,a1" }, { "ancestor-or-self::b", "b3" },
            { "preceding-sibling::node()", "0:one,b2,0:two" }, { "following-sibling::*", "" },
            { "preceding::*", "b2" }, { "following::node()", "1:cm,2:data,a5,b6,c7,0:7" },
            { "attribute::*", "@n" }, { "self::b", "b3" },
            { "@n/following::c", "c4,c7" }, { "@n/preceding::node()", "0:one,b2,0:two" },
        };
        for (String[] axis : axes)
            assertEquals(axis[0], axis[1], nodes(axis[0], b3));
        // Unions come back in document order whatever the order of their operands.
        assertEquals("a1,c4,a5,c7", nodes("//c | /r/a", doc));
        // @x appears in two operands but only once in the result, ordered as in the source.
        assertEquals("@n,@x", nodes("//a[1]/@x | //a[1]/@* | //a[1]/@n", doc));
        assertEquals("r", nodes("/node()", b3)); // the DOCTYPE is no XPath node
    }

    @Test
    public void predicatesUsePositionInAxisOrder() throws Exception {
        // Inside a predicate, position counts along the axis, so on reverse axes [1] is the
        // nearest node: a1 for ancestor, and the text two for preceding-sibling.
        assertEquals("a1", nodes("ancestor::*[1]", b3));
        assertEquals("0:two", nodes("preceding-sibling::node()[1]", b3));
        // //c[1] applies [1] per parent, giving c4 under b3 and c7 under a5. The parenthesized
        // (//c)[1] takes the first node of the whole set.
        assertEquals("c4,c7", nodes("//c[1]", r));
        assertEquals("c4", nodes("(//c)[1]", r));
        assertEquals("b3", nodes("//b[last()]", r));
        // Predicates apply in turn: a[@x] keeps both a elements, and the last of those is a5.
        assertEquals("a5", nodes("a[@x][position() = last()]", r));
        HashMap vars = new HashMap();
        vars.put("i", Integer.valueOf(2));
        // An Integer variable acts as a number, so b[$i] selects by position and picks b3.
        assertEquals("3", XPathUtil.evalAsString("a/b[$i]/@n", r, vars));
    }

    @Test
    public void conversionsAndComparisons() throws Exception {
        // Expected string results. Large numbers print without an exponent, and -0 prints as 0.
        // number('1e3') is NaN, and mod keeps the sign of the dividend. Node-set comparisons hold
        // if any node qualifies, so both = 3 and != 3 are true over n values 2 and 3, while 2 > 2
        // and 2 > 3 both fail. The empty //zz converts to false, and '10' > '9' compares as
        // numbers.
        String[][] cases = {
            { "7 div 2", "3.5" }, { "-1 div 0", "-Infinity" }, { "0 div 0", "NaN" },
            { "1000000", "1000000" }, { "-0", "0" }, { "0.1 + 0.2 > 0.3", "true" },
            { "number('  12 ')", "12" }, { "number('1e3')", "NaN" }, { "-7 mod 2", "-1" },
            { "boolean('0')", "true" }, { "boolean(0)", "false" }, { "true() + 1", "2" },
            { "a", "onetwo" }, { "a/b/@n = 3", "true" }, { "a/b/@n != 3", "true" },
            { "a/@x = a/b/@n", "true" }, { "//zz = false()", "true" }, { "'10' > '9'", "true" },
            { "2 > a/b/@n", "false" }, { "a[1]/@x < a[2]/@x", "true" },
        };
        for (String[] c : cases)
            assertEquals(c[0], c[1], str(c[0]));
    }

    @Test
    public void coreFunctions() throws Exception {
        // count(//node()) is 13: r, a1, one, b2, two, b3, c4, the comment, the processing
        // instruction, a5, b6, c7 and the text 7. The DOCTYPE and attributes are not counted.
        // sum(//@n) is 1+…+7 = 28. The surrogate pair counts as one character, giving 3.
        // round(-2.5) rounds up to -2, and round(-0.5) yields negative zero, which 1 div turns
        // into -Infinity.
        String[][] cases = {
            { "count(//node())", "13" }, { "a[last()]/@n", "5" }, { "//b[position() = 2]/@n", "3" },
            { "local-name(//p:b)", "b" }, { "namespace-uri(//p:b)", "urn:p" },
            { "name(//p:b)", "p:b" }, { "name(@*)", "xml:lang" }, { "name(processing-instruction())", "pi" },
            { "name(comment())", "" }, { "string(comment())", "cm" }, { "string()", "onetwo7" },
            { "concat(starts-with('abc', 'ab'), contains('abc', 'bd'))", "truefalse" },
            { "substring-before('1999/04', '/')", "1999" }, { "substring-after('1999/04', '/')", "04" },
            { "substring-after('ab', 'x')", "" }, { "string-length('a\uD801\uDC00b')", "3" },
            { "normalize-space('  a \n b ')", "a b" }, { "translate('bar', 'abc', 'AB')", "BAr" },
            { "not(lang('en')) or lang('EN-us')", "true" }, { "lang('us')", "false" },
            { "sum(//@n)", "28" }, { "floor(-1.5)", "-2" }, { "ceiling(1.2)", "2" },
            { "round(2.5)", "3" }, { "round(-2.5)", "-2" }, { "1 div round(-0.5)", "-Infinity" },
        };
        for (String[] c : cases)
            assertEquals(c[0], c[1], str(c[0]));
        // lang is inherited from r's en-US. //b selects only unprefixed b elements, so p:b is not
        // among them.
        assertEquals("b2,b3", nodes("//b[lang('en')]", doc));
    }

    @Test
    public void patterns() throws Exception {
        // x is the x attribute of the first a, and text is its first text node, one.
        XNode x = XPathUtil.evalAsNodeSet("@x", r.getChildElement(0))[0];
        XNode text = XPathUtil.evalAsNodeSet("text()", r.getChildElement(0))[0];
        Object[][] cases = {
            { b3, "b", true }, { b3, "a/b", true }, { b3, "/r//b[2]", true }, { b3, "r/b", false },
            { b3, "b[1]", false }, { b3, "c | b[@n = 3]", true }, { b3, "p:*", false },
            { doc, "/", true }, { doc, "node()", false }, { r, "/r", true }, { r, "/*/*", false },
            { x, "@x", true }, { x, "a/@*", true }, { x, "x", false }, { text, "a/text()[1]", true },
        };
        for (Object[] c : cases)
            assertEquals((String) c[1], c[2], XPathUtil.matches((XNode) c[0], (String) c[1]));
        // The first c in document order is c4 under the first a, so the a//c branch matches it.
        assertTrue(XPathUtil.matches(XPathUtil.evalAsNodeSet("//c", r)[0], "p:b | a//c"));
    }

    @Test
    public void errors() throws Exception {
        // Each string is malformed, calls an unknown function or uses the wrong argument count,
        // names an unknown axis, or uses the undeclared prefix q. Every message must start with
        // the quoted expression followed by ': '.
        String[] syntax = {
            "a[", "a[1", "'x", "1 +", "a b", "@", "x::a", "#", "foo()", "count()", "1/a",
            "q:a", "q:*", "$q:v",
        };
        for (String s : syntax) {
            try {
                ExprParser.parseNodeSetExpr(s, r, false);
                fail(s);
            } catch (ParseException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("'" + s + "': "));
            }
        }
        try {
            // A pattern using the ancestor axis is rejected, and the message mentions axes.
            ExprParser.parsePattern("ancestor::a", r, false);
            fail();
        } catch (ParseException e) {
            assertTrue(e.getMessage().contains("axes"));
        }
        // An undeclared prefix, when accepted, is part of an unqualified name.
        assertEquals("", nodes("q:a | q:*", r));
        // An undefined variable, and a path step applied to a string-valued variable, both fail
        // during evaluation with an EvalException.
        for (String s : new String[] { "$undefined", "string($v/a)" }) {
            HashMap vars = new HashMap();
            vars.put("v", "x");
            try {
                XPathUtil.evalAsString(s, r, vars);
                fail(s);
            } catch (EvalException e) {
                assertNotNull(e.getMessage());
            }
        }
    }
}
