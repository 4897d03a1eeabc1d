/*
 * Runs AddServiceProviders in a child JVM against a temporary tree and checks how it appends
 * implementation class names to META-INF/services files. run discards the merged output and
 * returns only the exit status. Arguments after the base directory come in pairs of service file
 * name and implementation class.
 */
package com.obdelio.xmledit.version;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AddServiceProvidersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    int run(String... args) throws Exception {
        ArrayList<String> cmd = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            AddServiceProviders.class.getName()));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void addsProviders() throws Exception {
        File top = tmp.getRoot();
        File services = new File(top, "META-INF/services");
        services.mkdirs();
        File api = new File(services, "a.Api");
        // The existing a.Api file has a comment line and no final newline. The expected content
        // shows both lines kept, a newline supplied, and a.New written once although both runs add
        // it.
        Files.write(api.toPath(), "# kept\na.Old".getBytes("UTF-8"));
        assertEquals(0, run(top.getPath(), "a.Api", "a.New", "b.Spi", "b.Impl"));
        assertEquals(0, run("-xxe", top.getPath(), "a.Api", "a.New", "b.Spi", "b.Impl2"));
        assertEquals("# kept\na.Old\na.New\n", read(api));
        // The first run creates b.Spi. With -xxe, the added line also carries a comment naming the
        // version string.
        assertEquals("b.Impl\nb.Impl2 # for XXE " + Version.getVersionString() + "\n",
                     read(new File(services, "b.Spi")));

        // An unpaired trailing argument, or a base directory that does not exist, gives exit code
        // 1.
        assertEquals(1, run("-xxe", top.getPath(), "a.Api", "a.New", "extra"));
        assertEquals(1, run(new File(top, "none").getPath(), "a.Api", "a.New"));
    }
}
