/*
 * Runs the Schematron Validate command in a child JVM and compares its exit code and stderr with
 * expected reports. files writes the shared schema and a good and a bad instance before each test.
 * run discards stdout and strips the temporary folder's URL from stderr, so messages show bare
 * file names. It then prefixes the exit code and a newline, and the whole outcome becomes one
 * comparable string.
 */
package com.obdelio.xmledit.schematron;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ValidateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String SCH =
        "<sch:schema xmlns:sch='http://purl.oclc.org/dsdl/schematron' defaultPhase='basic'>\n" +
        " <sch:ns prefix='t' uri='urn:t'/>\n <sch:let name='max' value='10'/>\n" +
        " <sch:phase id='basic'><sch:active pattern='p1'/></sch:phase>\n" +
        " <sch:phase id='refs'><sch:active pattern='p2'/></sch:phase>\n" +
        " <sch:pattern id='p1'>\n" +
        "  <sch:rule context='t:book[@free]'><sch:report test='t:price'>Free <sch:name/> has a price.</sch:report></sch:rule>\n" +
        "  <sch:rule context='t:book'><sch:let name='p' value='number(t:price)'/>\n" +
        "   <sch:assert test='@isbn'>Book <sch:value-of select='t:title'/> has no ISBN.</sch:assert>\n" +
        "   <sch:report test='$p &gt; $max'>Price <sch:value-of select='$p'/> exceeds <sch:value-of select='$max'/>.</sch:report>\n" +
        "  </sch:rule>\n </sch:pattern>\n" +
        " <sch:pattern id='p2'><sch:rule context='t:ref'>\n" +
        "  <sch:assert test=\"key('isbn', @isbn)\">No book <sch:value-of select='@isbn'/>.</sch:assert>\n" +
        " </sch:rule></sch:pattern>\n" +
        " <key xmlns='http://www.w3.org/1999/XSL/Transform' name='isbn' match='t:book' use='@isbn'/>\n" +
        "</sch:schema>\n";

    /**
     * The first book is marked free yet has a price. The second has no isbn and a price of 50,
     * above max. The ref to isbn 9 matches no book, while the ref to isbn 1 does.
     */
    static final String BAD = "<t:lib xmlns:t='urn:t'>\n<t:book free='1' isbn='1'><t:price>0</t:price></t:book>\n" +
        "<t:book><t:title>A</t:title><t:price>50</t:price></t:book>\n<t:ref isbn='9'/><t:ref isbn='1'/>\n</t:lib>";

    /**
     * Paths of the files written by files, passed as command arguments.
     */
    String sch, good, bad;

    @Before
    public void files() throws Exception {
        sch = write("s.sch", SCH);
        good = write("good.xml", "<t:lib xmlns:t='urn:t'><t:book isbn='1'><t:price>5</t:price></t:book></t:lib>");
        bad = write("bad.xml", BAD);
    }

    String write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getPath();
    }

    /** Runs the command in a new JVM; returns the exit code then stderr, with file URLs cut. */
    String run(String... args) throws Exception {
        ArrayList<String> cmd = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            Validate.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Only stderr is read, and it is read to its end before waitFor.
        Process p = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        String err = new String(p.getErrorStream().readAllBytes(), "UTF-8");
        return p.waitFor() + "\n" + err.replace(tmp.getRoot().toURI().toURL().toString(), "");
    }

    @Test
    public void validatesDocumentsByPhase() throws Exception {
        assertEquals("0\n", run(sch, good));
        String basic = run(sch, bad);
        // sch:name expands to the context element's qualified name, and value-of to the selected
        // values, such as the title A and the price 50.
        assertEquals("5\nbad.xml:E:2:27: Free t:book has a price.\n" +
                     "bad.xml:E:3:9: Book A has no ISBN.\nbad.xml:E:3:9: Price 50 exceeds 10.\n", basic);
        // The refs phase runs only p2, so only the ref to isbn 9 is reported.
        assertEquals("5\nbad.xml:E:4:18: No book 9.\n", run(sch, "-phase", "refs", bad));
        // Naming #DEFAULT gives the same report as omitting -phase.
        assertEquals(basic, run(sch, "-phase", "#DEFAULT", bad));
        // #ALL runs both patterns. -var evaluates 25 * 2 as an expression, so max becomes 50 and a
        // price of 50 no longer exceeds it, which drops that report.
        assertEquals("5\nbad.xml:E:2:27: Free t:book has a price.\n" +
                     "bad.xml:E:3:9: Book A has no ISBN.\nbad.xml:E:4:18: No book 9.\n",
                     run(sch, "-phase", "#ALL", "-var", "max", "25 * 2", bad));
        // An unknown phase lists the defined phases with the default marked. The expected exit
        // code is 5 even for the good document.
        assertEquals("5\n'" + sch + "' has no 'x' phase.\nDefined phases are: basic (#DEFAULT), refs.\n",
                     run(sch, "-phase", "x", good));
        String out = new File(tmp.getRoot(), "out.sch").getPath();
        // -write saves the schema to out.sch while validating, and validating with the saved copy
        // gives the same report.
        assertEquals(basic, run(sch, "-write", out, bad));
        assertEquals(basic, run(out, bad));
        // A name path selecting nothing gives no name.
        String noName = write("n.sch", SCH.replace("<sch:name/>", "<sch:name path='t:none'/>"));
        assertEquals(basic.replace("Free t:book", "Free "), run(noName, bad));
    }

    @Test
    public void checksSchemasAndUsage() throws Exception {
        // -iso checks the schema itself. With no instance, a valid schema gives exit code 0.
        assertEquals("0\n", run("-iso", sch));
        // An active reference to the undefined pattern p3 makes the ISO check fail with exit code
        // 2.
        String iso = run("-iso", write("bad.sch", SCH.replace("pattern='p2'", "pattern='p3'")), good);
        assertTrue(iso, iso.startsWith("2\ninvalid ISO schema") && iso.contains("There is no pattern \"p3\"."));
        iso = run("-iso", write("g.sch", SCH.replace("test='@isbn'", "tst='@isbn'")));
        assertTrue(iso, iso.startsWith("2\ninvalid ISO schema") && iso.contains("g.sch:E:9:"));
        assertTrue(run(write("e.sch", SCH.replace("t:book[@free]", "t:book["))).startsWith("3\ne.sch:E:7:"));
        // Each usage problem prints usage text with exit code 1.
        assertTrue(run().startsWith("1\nusage:"));
        assertTrue(run("-x", sch).startsWith("1\nusage:"));
        assertTrue(run(sch, "-phase").startsWith("1\nusage:"));
        assertTrue(run(sch, "nofile.xml").startsWith("1\nusage:"));
    }
}
