/*
 * Describes a kind of file by any mix of MIME types, file extensions, magic byte strings and XML
 * root element name patterns, and converts it to and from one line of text. The main constructor
 * normalizes and validates each list, turns empty lists into null and rejects a type with no list
 * at all; the other two constructors delegate to it. toString writes five fields separated by ':'
 * with values separated by ','; it escapes those characters in text values and writes magic
 * strings in Base16. fromString reverses this and returns null for anything it cannot rebuild.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xsd.datatype.Base16;
import com.obdelio.xmledit.xsd.datatype.InvalidDataException;

/**
 * Immutable.
 */
public final class FileType
{
    /**
     * Whitespace-collapsed, or null when absent or blank.
     */
    public final String description;
    /**
     * Trimmed, lower-case values that each contain '/', or null; never an empty array.
     */
    public final String[] mimeTypes;
    /**
     * Trimmed, lower-case, without a leading dot and never empty; null instead of an empty array.
     */
    public final String[] extensions;
    /**
     * Non-empty byte arrays, or null.
     */
    public final byte[][] magicStrings;
    /**
     * Pairs {namespace, local name}; "*" may stand in for either part, but not both.
     */
    public final String[][] xmlNamePatterns;

    public FileType(String mimeType, String extension)
    {
	this(null,
	     new String[] {mimeType},
	     new String[] {extension}, 
	     null,
	     null);
    }

    public FileType(String mimeType, String[] extensions)
    {
	this(null,
	     new String[] {mimeType},
	     extensions, 
	     null,
	     null);
    }

    /**
     * Primary constructor.
     *
     * @param description a note about this file type or null.
     * @param mimeTypes list of acceptable MIME-type(s) or null.
     * @param extensions list of acceptable extension(s) (without the leading
     * dot) or null.
     * @param magicStrings list of accepted magic string(s) or null.
     * @param xmlNamePatterns list of acceptable XML root element name(s) or
     * null.
     */
    public FileType(String description,
		    String[] mimeTypes, 
		    String[] extensions, 
		    byte[][] magicStrings,
		    String xmlNamePatterns[][])
	throws IllegalArgumentException
    {
	// A blank description becomes null, so toString writes an empty first field for it.
	if (description != null) {
	    description = XMLUtil.collapseWhiteSpace(description);
	    if (description.length() == 0) {
		description = null;
	    }
	}

	if (mimeTypes != null) {
	    if (mimeTypes.length != 0) {
		// Normalizing a copy leaves the caller's array unchanged.
		mimeTypes = mimeTypes.clone();

		for (int i = 0; i < mimeTypes.length; ++i) {
		    // For example " Text/XML " becomes "text/xml"; a value without '/' is rejected.
		    mimeTypes[i] = mimeTypes[i].trim().toLowerCase();
		    if (mimeTypes[i].indexOf('/') < 0) {
			throw new IllegalArgumentException(
			    "mimeTypes contains an invalid item");
		    }
		}
	    } else {
		mimeTypes = null;
	    }
	}

	if (extensions != null) {
	    if (extensions.length != 0) {
		extensions = extensions.clone();

		for (int i = 0; i < extensions.length; ++i) {
		    extensions[i] = extensions[i].trim().toLowerCase();

		    // ".XML" becomes "xml", while "." alone becomes empty and is rejected.
		    if (extensions[i].startsWith(".")) {
			extensions[i] = extensions[i].substring(1);
		    }

		    if (extensions[i].length() == 0) {
			throw new IllegalArgumentException(
			    "extensions contains an invalid item");
		    }
		}
	    } else {
		extensions = null;
	    }
	}

	if (magicStrings != null) {
	    if (magicStrings.length != 0) {
		for (int i = 0; i < magicStrings.length; ++i) {
		    if (magicStrings[i].length == 0) {
			throw new IllegalArgumentException(
			    "magicStrings contains an invalid item");
		    }
		}
	    } else {
		magicStrings = null;
	    }
	}

	if (xmlNamePatterns != null) {
	    if (xmlNamePatterns.length != 0) {
		xmlNamePatterns = xmlNamePatterns.clone();

		for (int i = 0; i < xmlNamePatterns.length; ++i) {
		    // Each pair is copied before trimming, so the caller's inner arrays keep their values;
		    // only the local name is checked, and the namespace is merely trimmed.
		    String[] pattern =
			xmlNamePatterns[i].clone();

		    String ns = pattern[0].trim();
		    String ln = pattern[1].trim();

		    if (("*".equals(ln) || XMLUtil.isName(ln)) == false) {
			throw new IllegalArgumentException(
			    "xmlNamePatterns contains an invalid item");
		    }

		    if ("*".equals(ns) && "*".equals(ln)) {
			/* any namespace + any local-name is not a pattern */
			throw new IllegalArgumentException(
			    "xmlNamePatterns contains an invalid item");
		    }

		    pattern[0] = ns;
		    pattern[1] = ln;
		    xmlNamePatterns[i] = pattern;
		}
	    } else {
		xmlNamePatterns = null;
	    }
	}

	// At least one list is required; a description alone is not enough.
	if (mimeTypes == null &&
	    extensions == null &&
	    magicStrings == null &&
	    xmlNamePatterns == null) {
	    throw new IllegalArgumentException("required information is missing");
	}

	this.description      = description;
	this.mimeTypes        = mimeTypes;
	this.extensions       = extensions;
	this.magicStrings     = magicStrings;
	this.xmlNamePatterns  = xmlNamePatterns;
    }

    // toString/fromString ------------------------------------------------

    public String toString()
    {
	StringBuffer str = new StringBuffer();
	toString(str);
	return str.toString();
    }
	
    /**
     * Always writes all four field separators, even for null lists, so FileType("text/xml", "xml")
     * gives ":text/xml:xml::".
     */
    public void toString(StringBuffer str) 
    {
	// 1. Description.
	if (description != null) {
	    str.append(escapeField(description));
	}

	str.append(FIELD_SEPARATOR);

	// 2. MIME-type(s)
	if (mimeTypes != null) {
	    for (int i = 0; i < mimeTypes.length; ++i) {
		if (i > 0) {
		    str.append(VALUE_SEPARATOR);
		}
		str.append(escapeField(mimeTypes[i]));
	    }
	}

	str.append(FIELD_SEPARATOR);

	// 3. Extensions.
	if (extensions != null) {
	    for (int i = 0; i < extensions.length; ++i) {
		if (i > 0) {
		    str.append(VALUE_SEPARATOR);
		}
		str.append(escapeField(extensions[i]));
	    }
	}

	str.append(FIELD_SEPARATOR);

	// 4. Magic strings.
	if (magicStrings != null) {
	    for (int i = 0; i < magicStrings.length; ++i) {
		byte[] magicString = magicStrings[i];
		if (i > 0) {
		    str.append(VALUE_SEPARATOR);
		}
		// Magic strings are written in Base16 instead of being escaped.
		str.append(Base16.encode(magicString));
	    }
	}

	str.append(FIELD_SEPARATOR);

	// 5. XML name pattern(s).
	if (xmlNamePatterns != null) {
	    for (int i = 0; i < xmlNamePatterns.length; ++i) {
		// Each pair becomes two consecutive values, so {{"ns", "a"}, {"*", "b"}} is written as
		// "ns,a,*,b". A namespace containing ':' or ',' is escaped so it does not split the field.
		String[] pattern = xmlNamePatterns[i];

		if (i > 0) {
		    str.append(VALUE_SEPARATOR);
		}
			
		str.append(escapeField(pattern[0]));
		str.append(VALUE_SEPARATOR);
		str.append(escapeField(pattern[1]));
	    }
	}
    }

    /**
     * @return The FileType instance created from a String or null if this
     * String cannot be parsed.
     */
    public static FileType fromString(String str) 
    {
	// Exactly five fields are required, the layout toString writes.
	String[] fields = StringUtil.split(str, FIELD_SEPARATOR);
	if (fields.length != 5) {
	    return null;
	}

	String description = null;
	String[] mimeTypes = null;
	String[] extensions = null;
	byte[][] magicStrings = null;
	String[][] xmlNamePatterns = null;

	// 1. Description.

	if (fields[0].length() > 0) {
	    // Values are only unescaped here; trimming, lower-casing and validation happen in the
	    // constructor.
	    description = unescapeField(fields[0]);
	}

	// 2. MIME-type(s).

	if (fields[1].length() > 0) {
	    String[] values = StringUtil.split(fields[1], VALUE_SEPARATOR);

	    for (int i = 0; i < values.length; ++i) {
		values[i] = unescapeField(values[i]);
	    }

	    mimeTypes = values;
	}

	// 3. Extensions.

	if (fields[2].length() > 0) {
	    String[] values = StringUtil.split(fields[2], VALUE_SEPARATOR);

	    for (int i = 0; i < values.length; ++i) {
		values[i] = unescapeField(values[i]);
	    }
	    
	    extensions = values;
	}

	// 4. Magic strings.

	if (fields[3].length() > 0) {
	    String[] values = StringUtil.split(fields[3], VALUE_SEPARATOR);
	    magicStrings = new byte[values.length][];

	    for (int i = 0; i < values.length; ++i) {
		try {
		    // A value that is not valid Base16 makes the whole string unparseable.
		    magicStrings[i] = Base16.decode(values[i]);
		} catch (InvalidDataException e) {
		    return null;
		}
	    }
	}
	
	// 5. XML name patterns.

	if (fields[4].length() > 0) {
	    String[] values = StringUtil.split(fields[4], VALUE_SEPARATOR);
	    // Patterns are stored as flat namespace and local-name pairs, so an odd number of values
	    // cannot be rebuilt.
	    if (values.length % 2 != 0) {
		return null;
	    }

	    xmlNamePatterns = new String[values.length/2][];

	    for (int i = 0, v = 0; v < values.length; v += 2) {
		String namespace = values[v];
		String localName = values[v + 1];
		xmlNamePatterns[i++] = new String[] {
		    unescapeField(namespace),
		    unescapeField(localName)
		};
	    }	    
	}

	// Create result.
	
	FileType result;
	try {
	    result = new FileType(description,
				  mimeTypes,
				  extensions,
				  magicStrings,
				  xmlNamePatterns);
	} catch (IllegalArgumentException e) {
	    // Values that parse but fail validation, such as a MIME type without '/', also yield null.
	    return null;
	}

	return result;
    }

    // --------------------------------------------------------------------

    static String escapeField(String str)
    {
	// Each separator character is replaced by a backslash escape sequence, so values can be split
	// on the separators afterwards.
	if (str.indexOf(FIELD_SEPARATOR) >= 0) {
	    str = StringUtil.replaceAll(str, 
				String.valueOf(FIELD_SEPARATOR), "\\072");
	}

	if (str.indexOf(VALUE_SEPARATOR) >= 0) {
	    str = StringUtil.replaceAll(str, 
				String.valueOf(VALUE_SEPARATOR), "\\054");
	}

	return str;
    }

    /**
     * Turns each escape sequence written by escapeField back into its separator character.
     */
    static String unescapeField(String str)
    {
	if (str.indexOf("\\072") >= 0) {
	    str = StringUtil.replaceAll(str, 
		    "\\072", String.valueOf(FIELD_SEPARATOR));
	}
	
	if (str.indexOf("\\054") >= 0) {
	    str = StringUtil.replaceAll(str, 
		    "\\054", String.valueOf(VALUE_SEPARATOR));
	}

	return str;
    }

    // ----------------------------------------------------------------------

    final static char FIELD_SEPARATOR = ':';
    final static char VALUE_SEPARATOR = ',';
}
