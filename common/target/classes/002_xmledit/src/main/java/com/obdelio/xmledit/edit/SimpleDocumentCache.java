package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xpath.DocumentManager;
import com.obdelio.xmledit.xpath.EvalException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Simple cache of XML documents. Implements the DocumentManager
 * interface for use by XPath evaluator.
 */
    
public class SimpleDocumentCache implements DocumentManager {
    protected static final class Entry {
        public URL location;
        public Document document;
        public File localFile; // cached for speed.
        public long loadDate;
    }

    protected int capacity;
    protected LoaderBase loader;
    protected boolean checkRemoteFiles;
    /**
     * Entries are ordered most recently used first, so the tail is evicted first.
     */
    protected LinkedList entries;
    
    public SimpleDocumentCache(int capacity) {
        this(capacity, null);
    }

    public SimpleDocumentCache(int capacity, LoaderBase loader) {
        // A capacity of zero or less is raised to 1.
        if (capacity <= 0) {
            capacity = 1;
        }
        this.capacity = capacity;

        if (loader == null) {
            loader = new Loader();
            ((Loader) loader).setAddedProperties(8);
        }
        this.loader = loader;

        checkRemoteFiles = true;
        entries = new LinkedList();
    }
    
    /**
     * Specifies whether "remote" documents (i.e. non-local files)
     * should be tested for freshness or not.
     * Local files are always tested for freshness.
     * If set to <b>false</b>, <em>some remote files may not be
     * reloaded when they change</em>.
     * 
     * @see #get(URL)
     */
    public void setCheckRemoteFiles(boolean checkRemoteFiles) {
        this.checkRemoteFiles = checkRemoteFiles;
    }

    public boolean getCheckRemoteFiles() {
        return checkRemoteFiles;
    }

    public int getCapacity() {
        return capacity;
    }

    public LoaderBase getLoader() {
        return loader;
    }

    /**
     * Returns the document found at <code>location</code>, loading it
     * if it is not cached or if the cached copy is obsolete.
     * <p>
     * Local files are always checked for freshness.
     * Remote files, i.e. non-file URL's, are checked for freshness
     * only when this cache's <code>checkRemoteFiles</code> attribute
     * is true (the default).
     */
    public Document get(URL location) throws IOException {
        // If needed, (re)load the document.
        Document doc = fetch(location);
        // Load failures propagate and nothing is cached.
        if (doc == null) {
            doc = load(location);
            add(location, doc);
        }
        return doc;
    }

    /**
     * Performs actual loading. Override this method if your application
     * needs to customize the underlying document loading process.
     */
    protected Document load(URL location) throws IOException {
        Document doc = loader.load(location);
        return doc;
    }

    /**
     * Returns a document from cache.
     */
    public Document fetch(URL location) {
        // Search in the cache.
        Entry entry = null;
        // i tracks the entry's position for the removal by index below.
        int i = 0;
        for (Iterator iter = entries.iterator(); iter.hasNext(); i++) {
            Entry ent = (Entry) iter.next();
            if (ent.location.equals(location)) {
                entry = ent;
                break;
            }
        }
        if (entry == null) { // not in cache
            trace("document '" + location + "' not cached");
            return null;
        }

        // Cached
        boolean fresh = true;

        // localFile is derived in add. When it is non-null, freshness is checked through the file
        // system.
        if (entry.localFile != null) {
            // a local document.

            // Check whether the file has been modified.
            long lastModified = entry.localFile.lastModified();
            // Stale when the time is unknown (0 or less) or not strictly older than the load time.
            // For example, a document loaded at 1000 ms with a modification time of 1000 is
            // reloaded.
            if (lastModified <= 0 || lastModified >= entry.loadDate)
                fresh = false;
        } else {
            // a remote document.
            if (checkRemoteFiles) {
                long lastModified = URLUtil.lastModified(entry.location);
                if (lastModified <= 0 || lastModified >= entry.loadDate) {
                    fresh = false;
                }
            }
        }

        if (!fresh) {
            trace("cached document '" + location + "' is obsolete: removing it");
            entries.remove(i);
            return null;
        }

        // Fresh
        if (i > 0) {
            // Move it to the head of the list and return it.
            entries.remove(i);
            entries.addFirst(entry);
        }

        trace("fetched document '" + location + "' from cache");

        return entry.document;
    }
    
    /**
     * Stores the specified document in the cache.
     */
    protected void add(URL location, Document doc) {
        // Remove surplus document to ensure capacity.
        if (entries.size() >= capacity) {
            Entry ent = (Entry) entries.removeLast();
            trace("reached cache capacity " + capacity + ":"
                    + " discarding document '" + ent.location + "'");
        }

        // Add document to the cache.
        Entry entry = new Entry();
        entry.location = location;
        entry.document = doc;
        entry.localFile = FileUtil.urlToFile(location); // cached for speed.
        entry.loadDate = System.currentTimeMillis();

        trace("caching document '" + location + "'");
        entries.addFirst(entry);
    }

    public Document remove(URL location) {
        for (Iterator iter = entries.iterator(); iter.hasNext();) {
            Entry entry = (Entry) iter.next();
            if (entry.location.equals(location)) {
                iter.remove();
                trace("removed document '" + entry.location + "'");
                return entry.document;
            }
        }
        trace("cannot remove document '" + location + "': not cached");
        return null;
    }
    
    public void clear() {
        entries.clear();
        trace("document cache cleared");
    }

    /**
     * A no-op, so the trace calls do nothing.
     */
    protected static final void trace(String message) {
    }
    
    // Implements DocumentManager
    public Document getDocument(URL locationUri) throws EvalException {
        try {
            return this.get(locationUri);
        } catch (IOException e) {
            // The IOException is reported as an EvalException carrying its reason.
            String message = "cannot load document '" + locationUri + "': "
                    + MiscUtil.reason(e);
            throw new EvalException(message);
        }
    }

}
