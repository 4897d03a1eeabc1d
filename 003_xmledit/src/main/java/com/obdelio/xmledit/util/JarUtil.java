package com.obdelio.xmledit.util;

import java.io.File;
import java.io.IOException;

/**
 * Helpers for the contents of jar files.
 */
public final class JarUtil {
    private JarUtil() {}

    /**
     * Adds service providers to the META-INF/services/ files found in the top
     * directory of a jar.
     *
     * @param triples for each provider: the service interface, the
     * implementation class and a comment (null for none) written after it
     */
    public static void addServiceProviders(File jarTopDir, String[] triples)
        throws IOException {
        File dir = new File(jarTopDir, "META-INF" + File.separator + "services");
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("cannot create directory '" + dir + "'");

        for (int i = 0; i + 2 < triples.length; i += 3) {
            File file = new File(dir, triples[i]);
            String content = file.exists() ? FileUtil.loadString(file, "UTF-8") : "";
            String[] lines = StringUtil.split(content, '\n');
            boolean found = false;
            for (int j = 0; j < lines.length && !found; ++j) {
                String line = lines[j];
                int hash = line.indexOf('#');
                found = (hash < 0 ? line : line.substring(0, hash)).trim().equals(triples[i + 1]);
            }
            if (found)
                continue;

            StringBuffer buffer = new StringBuffer(content);
            if (content.length() > 0 && !content.endsWith("\n"))
                buffer.append('\n');
            buffer.append(triples[i + 1]);
            if (triples[i + 2] != null)
                buffer.append(" # ").append(triples[i + 2]);
            buffer.append('\n');
            FileUtil.saveBytes(buffer.toString().getBytes("UTF-8"), file);
        }
    }
}
