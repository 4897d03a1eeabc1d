/*
 * Runs the RELAX NG Validate command in a child JVM whose working directory is the temporary
 * folder, and checks its exit codes and output. run builds the command from the current java.home
 * and class path and merges stderr into stdout. It stores all the text in out and returns the exit
 * status, so each assertion on out refers to the run just before it.
 */
package com.obdelio.xmledit.rng.doctype;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the command in a child JVM, since it ends with System.exit.
 */
public class ValidateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Merged stdout and stderr of the most recent run.
     */
    String out;

    File write(String name, String text) throws IOException {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    int run(String... args) throws Exception {
        ArrayList command = new ArrayList(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), Validate.class.getName()));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).directory(tmp.getRoot())
            .redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        return p.waitFor();
    }

    @Test
    public void validateAndGenerateDocumentation() throws Exception {
        // The same grammar in XML syntax (s.rng) and in compact syntax (s.rnc).
        write("s.rng", "<element name='a' xmlns='http://relaxng.org/ns/structure/1.0'>" +
              "<element name='b'><data type='int' datatypeLibrary=" +
              "'http://www.w3.org/2001/XMLSchema-datatypes'/></element></element>");
        write("s.rnc", "start = element a { element b { xsd:int } }");
        write("ok.xml", "<a><b>1</b></a>");
        write("bad.xml", "<a>\n<b>x</b></a>");
        new File(tmp.getRoot(), "doc").mkdir();

        assertEquals(0, run("s.rng", "ok.xml"));
        assertEquals("", out);
        // Exit code 5 marks an invalid document. With several documents, each name is printed
        // above a row of dashes of equal length: 6 for ok.xml, 7 for bad.xml. Errors then follow
        // as file:E:line:column.
        assertEquals(5, run("s.rng", "ok.xml", "bad.xml"));
        assertTrue(out, out.startsWith("ok.xml\n------\nbad.xml\n-------\n"));
        assertTrue(out, out.contains("bad.xml:E:2:4: "));

        // -c selects compact syntax and -e the encoding. -gendoc writes HTML pages, among them
        // index.html and b.html, into the existing doc directory.
        assertEquals(0, run("-c", "-e", "UTF-8", "s.rnc", "-gendoc", "doc", "-xxe"));
        assertTrue(new File(tmp.getRoot(), "doc/index.html").exists());
        assertTrue(new File(tmp.getRoot(), "doc/b.html").exists());
    }

    @Test
    public void errors() throws Exception {
        write("s.rnc", "start = element a { empty }");
        write("ref.rnc", "start = element a { b }");
        write("inc.rnc", "include 'missing.rnc'");

        // Exit code 1 covers usage problems: no arguments, an unknown option, -gendoc without a
        // directory, and a missing instance file.
        assertEquals(1, run());
        assertEquals(1, run("-x", "s.rnc"));
        assertEquals(1, run("s.rnc", "-gendoc"));
        assertEquals(1, run("s.rnc", "missing.xml"));
        // The test expects exit code 2 when an include cannot be resolved, 3 when the schema
        // references the undefined pattern b, and 4 for an unknown output charset.
        assertEquals(2, run("inc.rnc"));
        assertTrue(out, out.startsWith("cannot load RELAX NG schema 'inc.rnc'"));
        assertEquals(3, run("ref.rnc"));
        assertTrue(out, out.contains("ref.rnc:E:1:"));
        new File(tmp.getRoot(), "doc").mkdir();
        assertEquals(4, run("s.rnc", "-gendoc", "doc", "-charset", "no-such-charset"));
    }
}
