package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.util.URLUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public final class CharEntities
{
	public CharEntities()
	{
		nameToChar = new HashMap();
		charToName = new HashMap();
	}

	public void add(String name, char c)
	{
		Entry entry = new Entry(c, name);
		nameToChar.put(name, entry);
		// Entry equality and hash use only the char. Adding a second name for a char makes getName
		// return the newer name, but the older name still maps to that char.
		charToName.put(entry, entry);
	}

	public String getName(char c)
	{
		// probe's name is ignored because lookup compares only the char.
		probe.c = c;
		Entry entry = (Entry) charToName.get(probe);
		return (entry == null) ? null : entry.name;
	}

	public int getChar(String name)
	{
		Entry entry = (Entry) nameToChar.get(name);
		// -1 cannot be a char value, so it marks an unknown name.
		return (entry == null) ? -1 : (int) entry.c;
	}

	public int size()
	{
		return nameToChar.size();
	}

	public Entry[] getAll()
	{
		// The order follows HashMap iteration and is unspecified.
		Entry[] array = new Entry[nameToChar.size()];
		nameToChar.values().toArray(array);
		return array;
	}

	// docbook_chars.properties

	public static CharEntities getDocBookInstance()
	{
		// The instance is cached even if loading fails, so a failed load leaves it partly filled
		// or empty and is never retried.
		if (docBookInstance == null) {
			docBookInstance = new CharEntities();
			try {
				load(
				((charEntitiesClass == null) ? (charEntitiesClass = classForName("com.obdelio.xmledit.doc.CharEntities")) : charEntitiesClass)
				.getResource("docbook_chars.properties"), docBookInstance);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return docBookInstance;
	}

	// Each property maps a name to the first character of its value.

	public static void load(URL url, CharEntities entities) throws IOException
	{
		InputStream s = new BufferedInputStream(URLUtil.openStream(url));

		Properties properties = new Properties();
		try {
			properties.load(s);
		} finally {
			s.close();
		}

		Iterator i = properties.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry property = (Map.Entry) i.next();

			String name = (String) property.getKey();
			// An empty value throws StringIndexOutOfBoundsException. A value "ab" maps its name to
			// 'a'.
			char c = ((String) property.getValue()).charAt(0);
			entities.add(name, c);
		}
	}

	// Private

	private HashMap/*<String,Entry>*/ nameToChar;
	private HashMap/*<Entry,Entry>*/ charToName;
	private Entry probe = new Entry('\0', null);

	private static CharEntities docBookInstance = null;
	static Class charEntitiesClass;

	static Class classForName(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public static final class Entry
	{
		public Entry(char c, String name)
		{
			this.c = c;
			this.name = name;
		}

		public char getChar()
		{
			return c;
		}

		public String getName()
		{
			return name;
		}

		public int hashCode()
		{
			return (int) c;
		}

		public boolean equals(Object obj)
		{
			if (obj == null || !(obj instanceof Entry)) {
				return false;
			} else {
				return (((Entry) obj).c == c);
			}
		}

		private char c;
		private String name;
	}
}
