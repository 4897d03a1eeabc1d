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
 * Most-recently-used list of loaded documents, at most capacity entries; the tail is evicted
 * first.
 */
public class SimpleDocumentCache implements DocumentManager
{
	protected static final class Entry
	{
		public URL location;
		public Document document;
		public File localFile;
		public long loadDate;
	}

	protected int capacity;
	protected LoaderBase loader;
	protected boolean checkRemoteFiles;

	protected LinkedList entries;

	public SimpleDocumentCache()
	{
		this(10, null);
	}

	public SimpleDocumentCache(int capacity)
	{
		this(capacity, null);
	}

	public SimpleDocumentCache(int capacity, LoaderBase loader)
	{
		// With a capacity of 0, add would call removeLast on an empty list and throw.
		if(capacity <= 0)
			capacity = 1;
		this.capacity = capacity;

		if(loader == null)
		{
			Loader l = new Loader();
			l.setAddedProperties(8);
			loader = l;
		}
		this.loader = loader;

		this.checkRemoteFiles = true;
		this.entries = new LinkedList();
	}

	public void setCheckRemoteFiles(boolean checkRemoteFiles)
	{
		this.checkRemoteFiles = checkRemoteFiles;
	}

	public boolean getCheckRemoteFiles()
	{
		return checkRemoteFiles;
	}

	public int getCapacity()
	{
		return capacity;
	}

	public LoaderBase getLoader()
	{
		return loader;
	}

	/**
	 * On a miss or a stale entry the document is reloaded and cached at the head. If the load
	 * throws, nothing is cached.
	 */
	public Document get(URL location) throws IOException
	{
		Document doc = fetch(location);

		if(doc == null)
		{
			doc = load(location);
			add(location, doc);
		}

		return doc;
	}

	protected Document load(URL location) throws IOException
	{
		return loader.load(location);
	}

	public Document fetch(URL location)
	{
		Entry found = null;
		int index = 0;

		for(Iterator i=entries.iterator(); i.hasNext();)
		{
			Entry entry = (Entry) i.next();
			if(entry.location.equals(location))
			{
				found = entry;
				break;
			}

			index++;
		}

		if(found == null)
		{
			trace("document '"+location+"' not cached");
			return null;
		}

		long time;
		// A local file is stale when lastModified is 0 (missing or unreadable) or not older than
		// loadDate. Equal times count as stale.
		if(found.localFile != null &&
		   ((time = found.localFile.lastModified()) <= 0L || time >= found.loadDate))
		{
			trace("cached document '"+location+"' is obsolete: removing it");
			entries.remove(index);
			return null;
		}

		// Remote documents are checked only when checkRemoteFiles is set. A nonpositive date also
		// counts as stale.
		if(found.localFile == null && checkRemoteFiles &&
		   ((time = URLUtil.lastModified(found.location)) <= 0L || time >= found.loadDate))
		{
			trace("cached document '"+location+"' is obsolete: removing it");
			entries.remove(index);
			return null;
		}

		// Most recently used entries are kept at the head of the list.
		if(index > 0)
		{
			entries.remove(index);
			entries.addFirst(found);
		}

		trace("fetched document '"+location+"' from cache");
		return found.document;
	}

	protected void add(URL location, Document document)
	{
		// The tail is the least recently used entry.
		if(entries.size() >= capacity)
		{
			Entry entry = (Entry) entries.removeLast();
			trace("reached cache capacity "+capacity+":"+
				" discarding document '"+entry.location+"'");
		}

		Entry entry = new Entry();
		entry.location = location;
		entry.document = document;
		// A null localFile makes fetch use the remote check.
		entry.localFile = FileUtil.urlToFile(location);
		entry.loadDate = System.currentTimeMillis();

		trace("caching document '"+location+"'");
		entries.addFirst(entry);
	}

	public Document remove(URL location)
	{
		for(Iterator i=entries.iterator(); i.hasNext();)
		{
			Entry entry = (Entry) i.next();

			if(entry.location.equals(location))
			{
				i.remove();
				trace("removed document '"+entry.location+"'");
				return entry.document;
			}
		}

		trace("cannot remove document '"+location+"': not cached");
		return null;
	}

	public void clear()
	{
		entries.clear();
		trace("document cache cleared");
	}

	/**
	 * Hook for subclasses; does nothing here.
	 */
	protected void trace(String message)
	{}


	/**
	 * Entry point for XPath evaluation: I/O failures are rethrown as EvalException.
	 */
	public Document getDocument(URL location) throws EvalException
	{
		try
		{
			return get(location);
		}
		catch(IOException e)
		{
			throw new EvalException("cannot load document '"+location+"': "+
						MiscUtil.reason(e));
		}
	}
}
