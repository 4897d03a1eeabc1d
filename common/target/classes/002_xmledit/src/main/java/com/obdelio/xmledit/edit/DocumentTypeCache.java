package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xsd.validate.Schema;
import com.obdelio.xmledit.xsd.validate.SerializedSchemas;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class DocumentTypeCache
{
    /**
     * The only type codes accepted by Id; any other value makes its constructor throw.
     */
    public static final int ID_TYPE_DTD = 1;
    public static final int ID_TYPE_WXS = 3;
    public static final int ID_TYPE_RNG = 5;

    public static final class Id
    {
	public Id(int type, String id)
	{
	    this(type, new String[]{ id });
	}

	/**
	 * this.ids is the caller's array itself, so the trimmed ids are written back into it.
	 */
	public Id(int type, String[] ids) throws IllegalArgumentException
	{
	    this.type = type;
	    this.ids = ids;

	    switch(type) {
	    case ID_TYPE_DTD:
	    case ID_TYPE_WXS:
	    case ID_TYPE_RNG:
		break;
	    default:
		throw new IllegalArgumentException("invalid type");
	    }

	    if(ids == null || ids.length == 0) {
		throw new IllegalArgumentException("null or empty ids");
	    }

	    for(int i = 0; i < ids.length; ++i) {
		if(ids[i] == null || (this.ids[i] = ids[i].trim()).length() == 0) {
		    throw new IllegalArgumentException("null or empty id");
		}
	    }
	}

	public int getType()
	{
	    return type;
	}

	public String[] getIds()
	{
	    return ids;
	}

	/**
	 * XOR does not depend on order, which matches equals comparing the ids in any order.
	 */
	public int hashCode()
	{
	    int r = type;

	    for(int i = 0; i < ids.length; ++i) {
		r ^= ids[i].hashCode();
	    }

	    return r;
	}

	/**
	 * The order of ids is ignored: {"a.xsd","b.xsd"} equals {"b.xsd","a.xsd"} when the types
	 * match.
	 */
	public boolean equals(Object obj)
	{
	    if(obj == null || !(obj instanceof Id)) {
		return false;
	    }

	    Id id2 = (Id)obj;

	    if(type != id2.type) {
		return false;
	    }

	    if(ids.length != id2.ids.length) {
		return false;
	    }

	    for(int i = 0; i < ids.length; ++i) {
		String id1 = ids[i];

		boolean found = false;
		for(int j = 0; j < id2.ids.length; ++j) {
		    if(id2.ids[j].equals(id1)) {
			found = true;
			break;
		    }
		}

		if(!found) {
		    return false;
		}
	    }

	    return true;
	}

	public String toString()
	{
	    StringBuffer buf = new StringBuffer();

	    switch(type) {
	    case ID_TYPE_DTD:
		buf.append("DTD '");
		break;
	    case ID_TYPE_WXS:
		buf.append("W3C XML Schema '");
		break;
	    case ID_TYPE_RNG:
		buf.append("RELAX NG Schema '");
		break;
	    }

	    for(int i = 0; i < ids.length; ++i) {
		if(i > 0) {
		    buf.append(',');
		}

		buf.append(ids[i]);
	    }

	    buf.append('\'');
	    return buf.toString();
	}

	private int type;
	private String[] ids;
    }

    public static Id dtd(String id)
    {
	return new Id(ID_TYPE_DTD, id);
    }

    public static Id wxs(String id)
    {
	return new Id(ID_TYPE_WXS, id);
    }

    public static Id wxs(String[] ids)
    {
	return new Id(ID_TYPE_WXS, ids);
    }

    public static Id rng(String id)
    {
	return new Id(ID_TYPE_RNG, id);
    }

    //---

    public static final class Entry
    {
	public Id getId()
	{
	    return id;
	}

	public DocumentType getDocumentType()
	{
	    return docType;
	}

	public String getGeneralEntities()
	{
	    return entities;
	}

	public long getCachingDate()
	{
	    return cachingDate;
	}

	public File[] getLocalSources()
	{
	    return localSources;
	}

	public URL[] getRemoteSources()
	{
	    return remoteSources;
	}

	private Entry(Id id, DocumentType docType, String entities,
		      long cachingDate, File[] localSources, URL[] remoteSources)
	{
	    this.id = id;
	    this.docType = docType;
	    this.entities = entities;
	    this.cachingDate = cachingDate;
	    this.localSources = localSources;
	    this.remoteSources = remoteSources;
	}

	private Id id;
	private DocumentType docType;
	private String entities;
	private long cachingDate;
	private File[] localSources;
	private URL[] remoteSources;
    }

    //---

    public static final int CHECK_LOCAL_SOURCES = 1;
    /**
     * Bit flags for setCheckSources; they may be combined, e.g. 3 checks both kinds.
     */
    public static final int CHECK_REMOTE_SOURCES = 2;

    /**
     * A null cacheDir gives a cache held in memory only.
     */
    public DocumentTypeCache(OpenedDocuments openedDocuments, File cacheDir)
	throws IOException
    {
	this(openedDocuments, cacheDir == null ? null : 
	     new SerializedSchemas(cacheDir));
    }

    public DocumentTypeCache(OpenedDocuments openedDocuments,
			     SerializedSchemas serializedSchemas)
    {
	this.openedDocuments = openedDocuments;
	this.serializedSchemas = serializedSchemas;

	// By default only local files are checked for staleness; remote sources are not checked.
	checkLocalSources = true;
	checkRemoteSources = false;

	entries = new HashMap();
    }

    public SerializedSchemas getSerializedSchemas()
    {
	return serializedSchemas;
    }

    public void setCheckSources(int checkSources)
    {
	checkLocalSources = (checkSources & CHECK_LOCAL_SOURCES) != 0;
	checkRemoteSources = (checkSources & CHECK_REMOTE_SOURCES) != 0;

	if(serializedSchemas != null) {
	    serializedSchemas.setCheckSources(checkSources);
	}
    }

    public int getCheckSources()
    {
	int r = 0;
	if(checkLocalSources) {
	    r |= CHECK_LOCAL_SOURCES;
	}
	if(checkRemoteSources) {
	    r |= CHECK_REMOTE_SOURCES;
	}
	return r;
    }

    public Entry put(Id id, DocumentType docType, String entities)
	throws IOException
    {
	return put(id, docType, entities, null);
    }

    /**
     * Only ids of a single DTD or W3C XML Schema are also saved on disk. In that case docType must
     * be a Schema.
     */
    public Entry put(Id id, DocumentType docType, String entities,
		     Console status) throws IOException
    {
	// Delete old one.
	remove(id);

	// Uncache unused DocumentType(s).
	sweep(null);

	trace("caching " + id);
	Entry r = null;

	if(serializedSchemas != null &&
	   id.getType() != ID_TYPE_RNG &&
	   id.getIds().length == 1) {
	    // Cache on disk as well.
	    if(status != null) {
		status.showMessage(Msg.msg("DTC.serializing", id), 0);
	    }

	    SerializedSchemas.Entry entry = serializedSchemas.save(
		id.getIds()[0], (Schema)docType, entities
	    );

	    // The disk copy's serialization date becomes the caching date used by the staleness checks
	    // in get.
	    r = new Entry(
		id, docType, entities, entry.getSerializationDate(),
		entry.getLocalSources(), entry.getRemoteSources()
	    );
	} else {
	    URL[] sources_ = docType.getSourceURLs();
	    File[] localSources;
	    URL[] remoteSources;

	    // Sources are split into local files and remote URLs, then each array is trimmed: 3
	    // sources of which 2 are files give 2 local and 1 remote.
	    if(sources_ == null || sources_.length == 0) {
		localSources = new File[0];
		remoteSources = new URL[0];
	    } else {
		localSources = new File[sources_.length];
		int nLocalSources = 0;
		remoteSources = new URL[sources_.length];
		int nRemoteSources = 0;

		for(int i = 0; i < sources_.length; ++i) {
		    URL source = sources_[i];

		    File file = FileUtil.urlToFile(source);
		    if(file != null) {
			localSources[nLocalSources++] = file;
		    } else {
			remoteSources[nRemoteSources++] = source;
		    }
		}

		if(nLocalSources != localSources.length) {
		    File[] tmp = new File[nLocalSources];
		    System.arraycopy(localSources, 0, tmp, 0, nLocalSources);
		    localSources = tmp;
		}

		if(nRemoteSources != remoteSources.length) {
		    URL[] tmp = new URL[nRemoteSources];
		    System.arraycopy(remoteSources, 0,  tmp, 0, nRemoteSources);
		    remoteSources = tmp;
		}
	    }

	    r = new Entry(
		id, docType, entities, System.currentTimeMillis(),
		localSources, remoteSources
	    );
	}
	
	if(status != null) {
	    status.showMessage(Msg.msg("DTC.caching", id), 0);
	}

	entries.put(id, r);
	return r;
    }

    /**
     * Drops every in-memory entry whose DocumentType is neither currentDocType nor the
     * DOCUMENT_TYPE of an opened document, compared by identity. Disk copies are kept. With no
     * OpenedDocuments, only currentDocType survives.
     */
    private void sweep(DocumentType currentDocType)
    {
	Document[] docs = NO_DOCUMENTS;
	if(openedDocuments != null) {
	    docs = openedDocuments.getOpenedDocuments();
	}

	Iterator i = entries.entrySet().iterator();

	while(i.hasNext()) {
	    Entry entry = (Entry)((Map.Entry)i.next()).getValue();

	    if(entry.docType != currentDocType &&
	       !findDocType(docs, entry.docType)) {
		trace("uncaching " + entry.id);
		i.remove();
	    }
	}
    }

    private final static boolean findDocType(Document[] docs, DocumentType docType)
    {
	for(int i = 0; i < docs.length; ++i) {
	    if(docType == 
	       (DocumentType)docs[i].getProperty("DOCUMENT_TYPE")) {
		return true;
	    }
	}

	return false;
    }

    /**
     * The disk copy is deleted only when an in-memory entry existed for id.
     */
    public Entry remove(Id id) throws IOException
    {
	Entry r = (Entry)entries.remove(id);

	if(r != null && serializedSchemas != null &&
	   id.getType() != ID_TYPE_RNG &&
	   id.getIds().length == 1) {
	    // Also remove serialized schema from disk.
	    serializedSchemas.delete(id.getIds()[0]);
	}

	return r;
    }

    public void clear() throws IOException
    {
	entries.clear();

	if(serializedSchemas != null) {
	    // Also remove serialized schemas from disk.
	    serializedSchemas.deleteAll();
	}
    }

    public Entry get(Id id) throws IOException, ClassNotFoundException
    {
	return get(id, null);
    }

    public Entry get(Id id, Console status) throws IOException,
	ClassNotFoundException
    {
	Entry r = (Entry)entries.get(id);

	if(r == null) {
	    // On a memory miss, a single-id DTD or schema is reloaded from disk and cached again in
	    // memory.
	    if(serializedSchemas != null &&
	       id.getType() != ID_TYPE_RNG &&
	       id.getIds().length == 1) {
		SerializedSchemas.Entry entry = 
		    serializedSchemas.get(id.getIds()[0]);

		if(entry != null) {
		    if(status != null) {
			status.showMessage(
			    Msg.msg("DTC.deserializing", id), 0
			);
		    }

		    Schema schema = entry.loadSchema();

		    String entities = null;
		    File genEntFile = entry.getGeneralEntitiesFile();
		    if(genEntFile != null) {
			entities = FileUtil.loadString(genEntFile, "UTF-8");
		    }

		    r = new Entry(
			id, schema, entities, entry.getSerializationDate(),
			entry.getLocalSources(), entry.getRemoteSources()
		    );
		    entries.put(id, r);

		    trace("caching deserialized " + id);
		}
	    }
	} else {
	    // Check if cached entry is still up to date.

	    boolean uptodate = true;

	    if(checkLocalSources) {
		long cachingDate = r.cachingDate;
		File[] localSources = r.localSources;

		for(int i = 0; i < localSources.length; ++i) {
		    File source = localSources[i];

		    // A local source that is missing, or was modified at or after the caching date, makes
		    // the entry obsolete; an equal timestamp counts as modified.
		    if(!source.isFile() ||
		       source.lastModified() >= cachingDate) {
			uptodate = false;
			break;
		    }
		}
	    }

	    if(uptodate && checkRemoteSources) {
		long cachingDate = r.cachingDate;
		URL[] remoteSources = r.remoteSources;

		for(int i = 0; i < remoteSources.length; ++i) {
		    URL source = remoteSources[i];

		    // A remote source with an unknown date counts as modified, so the entry is always
		    // treated as obsolete.
		    if(lastModified(source) >= cachingDate) {
			uptodate = false;
			break;
		    }
		}
	    }

	    if(!uptodate) {
		trace(id + " is obsolete, removing it");

		r = null;

		// A failure to delete the disk copy is ignored; the caller still gets null.
		try {
		    remove(id);
		} catch(IOException ignored) {
		}
	    } else {
		trace(id + " is up to date");
	    }
	}

	if(r != null) {
	    // The entry just found is kept by the sweep even when no opened document uses it yet.
	    sweep(r.docType);

	    trace("found " + id);
	    if(status != null) {
		status.showMessage(Msg.msg("DTC.fetching", id), 0);
	    }
	} else {
	    trace(id + " not found");
	}

	return r;
    }

    /**
       Interface through which a DocumentTypeCache can access the list
       of opened Document-s.
    */
    public interface OpenedDocuments
    {
	/**
	   Gets the opened Document-s.

	   @return the opened Document-s.
	*/
	public Document[] getOpenedDocuments();
    }

    // A source whose date is unknown is considered to be always modified.
    private final static long lastModified(URL url)
    {
	long r = URLUtil.lastModified(url);

	// A result of zero or less is taken to mean the date is unknown.
	return (r <= 0) ? Long.MAX_VALUE : r;
    }

    private SerializedSchemas serializedSchemas;
    private boolean checkLocalSources;
    private boolean checkRemoteSources;
    private OpenedDocuments openedDocuments;
    private HashMap/*<Id, Entry>*/ entries;

    private static final Document[] NO_DOCUMENTS = new Document[0];
    private static final boolean trace = false;

    private static final void trace(String message)
    {
    }
}
