/*
 * Caches compiled schemas on disk under a string id hashed into a file name, with optional general
 * entity text beside them. save writes the id, the source URLs and the schema, in that order, to a
 * .ser file. get reads back only the id and sources, compares each source's modification time with
 * the file's, and drops stale entries. Entry.loadSchema reads the three objects again to reach the
 * schema.
 */
package com.obdelio.xmledit.xsd.validate;

import com.obdelio.xmledit.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * A disk cache of schemas, by id. Each schema is saved with the URLs of its sources, so that a
 * schema whose sources changed after it was saved is not returned.
 */
public final class SerializedSchemas
{
    private File dir;
    /** 1: check local sources, 2: check remote sources. */
    private int checkSources = 1;

    public SerializedSchemas(File dir) throws IOException
    {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create directory '" + dir + "'");
        }
        this.dir = dir;
    }

    public void setCheckSources(int checkSources)
    {
        this.checkSources = checkSources;
    }

    private File file(String id, String extension)
    {
        // Ids with the same hash map to the same files; get tells them apart by the id stored
        // first in the file.
        return new File(dir, Integer.toHexString(id.hashCode()) + extension);
    }

    private static long lastModified(URL url) throws IOException
    {
        URLConnection connection = url.openConnection();
        try {
            // URLConnection reports 0 when the modification time is unknown, so such a source
            // never makes an entry stale.
            return connection.getLastModified();
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * @param entities general entity declarations saved with the schema, or null.
     */
    public Entry save(String id, Schema schema, String entities) throws IOException
    {
        // Old files go first, so a save without entities leaves no .ent file from an earlier save.
        delete(id);
        try (ObjectOutputStream out = new ObjectOutputStream(
                 new BufferedOutputStream(new FileOutputStream(file(id, ".ser"))))) {
            out.writeObject(id);
            out.writeObject(schema.getSourceURLs());
            out.writeObject(schema);
        }
        if (entities != null) {
            Files.write(file(id, ".ent").toPath(), entities.getBytes(StandardCharsets.UTF_8));
        }
        // Reads the entry back, which also checks its sources against the time just written.
        return get(id);
    }

    /**
     * Returns the entry of id; null if there is none or if its sources changed.
     */
    public Entry get(String id) throws IOException
    {
        if (!file(id, ".ser").isFile()) {
            return null;
        }
        Entry entry = new Entry(id);
        // The file was written for another id with the same hash.
        if (!id.equals(entry.id)) {
            return null;
        }
        for (URL url : entry.sources) {
            File file = FileUtil.urlToFile(url);
            // A local source is checked only with bit 1 and a remote one only with bit 2; an
            // unchecked source counts as time 0. With the default of 1, remote sources are never
            // fetched and never invalidate.
            long modified = ((checkSources & (file != null ? 1 : 2)) == 0) ? 0 :
                file != null ? file.lastModified() : lastModified(url);
            // A source changed after the .ser file was written deletes both files.
            if (modified > entry.getSerializationDate()) {
                delete(id);
                return null;
            }
        }
        return entry;
    }

    public void delete(String id)
    {
        file(id, ".ser").delete();
        file(id, ".ent").delete();
    }

    public void deleteAll()
    {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; ++i) {
            if (files[i].getName().matches("[0-9a-f]+\\.(ser|ent)")) {
                files[i].delete();
            }
        }
    }

    public final class Entry
    {
        private String id;
        private URL[] sources;
        private File file;

        private Entry(String id) throws IOException
        {
            file = file(id, ".ser");
            try (ObjectInputStream in = open()) {
                this.id = (String) in.readObject();
                sources = (URL[]) in.readObject();
            } catch (ClassNotFoundException | ClassCastException e) {
                // Also raised when the stream holds something other than a string followed by a
                // URL array.
                throw new IOException("invalid cache file '" + file + "'");
            }
            if (sources == null) {
                sources = new URL[0];
            }
        }

        private ObjectInputStream open() throws IOException
        {
            return new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
        }

        public long getSerializationDate()
        {
            return file.lastModified();
        }

        public File[] getLocalSources()
        {
            ArrayList list = new ArrayList();
            for (URL url : sources) {
                if (FileUtil.urlToFile(url) != null) {
                    list.add(FileUtil.urlToFile(url));
                }
            }
            return (File[]) list.toArray(new File[0]);
        }

        public URL[] getRemoteSources()
        {
            ArrayList list = new ArrayList();
            for (URL url : sources) {
                if (FileUtil.urlToFile(url) == null) {
                    list.add(url);
                }
            }
            return (URL[]) list.toArray(new URL[0]);
        }

        public Schema loadSchema() throws IOException, ClassNotFoundException
        {
            try (ObjectInputStream in = open()) {
                // Skips the id and source array written before the schema.
                in.readObject();
                in.readObject();
                return (Schema) in.readObject();
            }
        }

        /**
         * Null if no entities were saved.
         */
        public File getGeneralEntitiesFile()
        {
            // The entity file shares the .ser file's base name.
            File f = new File(dir, file.getName().replace(".ser", ".ent"));
            return f.isFile() ? f : null;
        }
    }
}
