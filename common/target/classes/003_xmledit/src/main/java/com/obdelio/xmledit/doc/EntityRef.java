package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.util.URIUtil;
import com.obdelio.xmledit.util.URLPathUtil;
import com.obdelio.xmledit.xmlutil.XMLUtil;

/**
 * EntityRef.
 * <p>Inclusion mark recording a reference to an entity:
 * entity name, public and system identifiers.
 */
public final class EntityRef extends StandardInclusionMark {
	/** Entity's name. */
	private String name;
	/** Entity's public id. Maybe null. */
	private String publicId;
	/** Entity's system id. */
	private String systemId;
	/** False for an actual entity, true for a DTD module. */
	private boolean isDTDModule;

	/**
	 * If publicId is non-null then declaration uses PUBLIC whereas if
	 * publicId is null then declaration uses SYSTEM.
	 */
	public EntityRef(String name, String publicId, String systemId, boolean isDTDModule) {
		this.name = name;
		this.publicId = publicId;
		this.systemId = systemId;
		this.isDTDModule = isDTDModule;
	}

	public String getName() {
		return name;
	}

	/**
	* @return null for a system declaration.
	*/
	public String getPublicId() {
	    return publicId;
	}

	public String getSystemId() {
	    return systemId;
	}

	public boolean isDTDModule() {
	    return isDTDModule;
	}

	/**
	 * Appends only &lt;!ENTITY ...> declaration into specified buffer.
	 */
	public void toEntityDeclaration(StringBuffer bf) {
	    // Name ch with a null publicId and systemId ch.xml gives <!ENTITY ch SYSTEM "ch.xml">.
	    bf.append("<!ENTITY ");
	    bf.append(name);
	    bf.append(' ');
	    if (publicId != null) {
	        bf.append("PUBLIC \"");
	        bf.append(publicId);
	        bf.append('"');
	    } else {
	        bf.append("SYSTEM");
	    }
	    bf.append(' ');
	    // The system id is enclosed in double quotes unless it contains one, then in single
	    // quotes. The public id is always double quoted.
	    int quote = (systemId.indexOf('"') < 0) ? '"' : '\'';
	    bf.append((char)quote);
	    bf.append(systemId);
	    bf.append((char)quote);
	    bf.append(">");
	}

	// InclusionMark

	public String getType() {
	    return "EntityRef";
	}

	public String getLabel() {
	    return toLabel(name);
	}

	/**
	 * Builds &amp;[name];.
	 */
	public static String toLabel(String name) {
	    // toLabel("ch") returns "&ch;".
	    StringBuffer bf = new StringBuffer();
	    bf.append('&');
	    bf.append(name);
	    bf.append(';');

	    return bf.toString();
	}

	public Node[] getSavedNodes(Element refcontent, Element content) {
	    return null;
	}

	public boolean isResource() {
	    return !isDTDModule;
	}

	public String getReferencedDocumentPath() {
	    return systemId;
	}

	public void setReferencedDocumentPath(String path) {
		systemId = path;
	}

	public String getIncludedElementPath() {
	    return null;
	}

	public boolean isXMLBaseAware() {
	    return false;
	}

	public Node[] findOriginalNodes(Document document) {
	    // Every top-level child of the document is returned in order. The array size relies on
	    // getChildCount matching the sibling chain.
	    Node[] nodes = new Node[document.getChildCount()];

	    int i = 0;
	    for (Node child=document.getFirstChild();
	    	child != null; child=child.getNextSibling()) {
	        nodes[i++] = child;
	    }

	    return nodes;
	}

	public Element[] copyOriginalElements(Element[] elements,
		Element[] locations) {

	    // Only the first element and the first location are used. The copy carries this mark and,
	    // if present, the location info of the reference.
	    Element savedelem = (Element)elements[0].copy();

	    savedelem.putProperty("INCLUSION_MARK", this);

	    LocationInfo refLineColumn = (LocationInfo)
	        locations[0].getProperty("LOCATION_INFO");

	    if (refLineColumn != null)
	        savedelem.putProperty("LOCATION_INFO", refLineColumn);

	    return new Element[] { savedelem };
	}

	// StandardInclusionMark

	// Stores in 'name' a name which is likely to be unique.
	public boolean propertyDeserialized(Object owner, Element deserializedRoot) {
	    if (!super.propertyDeserialized(owner, deserializedRoot))
	        return false;

	    // An empty system id leaves no name to derive, so deserialization is reported as failed.
	    if (systemId.length() == 0)
	        return false;

	    name = pathToEntityName(systemId);
	    return true;
	}

	public static final String pathToEntityName(String path) {
	    StringBuffer bf = new StringBuffer();

	    String basename = URLPathUtil.baseName(path);
	    basename = URLPathUtil.trimExtension(basename);
	    basename = URIUtil.unescape(basename);

	    // The "__" prefix keeps the result starting with a valid name character, even when the
	    // base name starts with a digit or filtering empties it. Characters not allowed in names
	    // are dropped: a base name "my chap" gives "__mychap__" followed by the time.
	    bf.append("__");
	    for (int i=0, imax=basename.length(); i < imax; ++i) {
	        char c = basename.charAt(i);

	        if (XMLUtil.isNCNameStartChar(c) ||
	            (c == ':') ||
	            XMLUtil.isNCNameOtherChar(c)) {
	            bf.append(c);
			}
	    }
	    bf.append("__");
	    // Base-36 milliseconds make clashes unlikely, not impossible. Two calls on the same base
	    // name within one millisecond give the same name.
	    bf.append(Long.toString(System.currentTimeMillis(), 36));

	    return bf.toString();
	}
}
