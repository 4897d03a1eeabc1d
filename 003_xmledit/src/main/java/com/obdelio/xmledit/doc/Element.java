package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.NamespacePrefixMap;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixEntry;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;

/**
 * An element is the fundamental XML construct.
 */
public final class Element extends Tree implements NamespacePrefixMap {

    /** XML namespace-qualifed name. */
    private Name name;
    /** Attribute (name,value) pairs. name instance of Name, value instance of String. */
    private LinearHashtable attributes;

    private Document document;

    // Constructors

    /**
     * Creates an instance of this class with the specified namespace-qualified name.
     *
     * @param name a namespace-qualified name.
     */
    public Element(Name name) {
	this.name = name;
    }

    // Node abstract methods

    public Node copy() {
	// The copy is detached: its document field stays null, so it belongs to no document and edits
	// to it raise no notifications from this class.
	Element copy = new Element(name);

	if (properties != null)
	    copy.properties = (LinearHashtable)properties.clone();
	copy.readOnly = this.readOnly;

	if (attributes != null)
	    copy.attributes = (LinearHashtable)attributes.clone();

	// Each child is copied through its own copy() and appended in sibling order.
	for (Node child=getFirstChild();
	     child != null; child=child.getNextSibling()) {
	    copy.appendChild(child.copy());
	}

	return copy;
    }

    // Element methods

    /**
     * Gets this node's name.
     *
     * @return this node's name.
     */
    public Name getName() {
	return this.name;
    }

    public Namespace getNamespace() {
	return this.name.getNamespace();
    }

    public String getLocalName() {
	return this.name.getLocalPart();
    }

    /**
     * Sets this node's name.
     * May not be called if this node is part of a Document.
     *
     * @exception IllegalStateException if this node is part of a Document.
     * @param name a new name for this node.
     */
    public void setName(Name name) throws IllegalStateException {
	// A rename is refused once the element belongs to a document. Detach it, rename it, then
	// attach it again.
	if (this.document != null)
	    throw new IllegalStateException();

	this.name = name;
    }

    /**
     * Tells what is this node's nature.
     *
     * @return 4 for an element.
     */
    public int getNodeType() {
	return 4;
    }

    public Document getDocument() {
	return this.document;
    }

    public void insertChild(Node newChild, Node refChild) {
	super.insertChild(newChild, refChild);

	// Listeners hear of the insertion only after the tree has changed, and only while this element
	// is attached.
	if (document != null) {
	    // Child inserted.
	    document.elementStructureNotification(this,
		10, newChild, null, refChild);
	}
    }

    public void replaceChild(Node oldChild, Node newChild) {
	// This is read before the replacement, while oldChild is still linked in the list. The
	// notification reports the position by the node that follows it. A null newChild means a plain
	// deletion.
	Node refChild = oldChild.getNextSibling();

	super.replaceChild(oldChild, newChild);

	if (document == null)
	    return;

	if (newChild == null) {
	    // Child deleted.
	    document.elementStructureNotification(this,
		12, refChild, oldChild, null);
	} else {
	    // Child replaced.
	    document.elementStructureNotification(this,
		11, refChild, oldChild, newChild);
	}
    }

    void setDocument(Document document, int readOnlyMask) {
	super.setDocument(document, readOnlyMask);

	this.document = document;
    }

    /**
     * Sets an attribute.
     *
     * @param name an attribute name.
     * @param value an attribute value.
     * @return old value.
     */
    public String putAttribute(Name name, String value) {
	// The table is created on first use and dropped again in removeAttribute when it empties, so a
	// null table means no attributes.
	if (attributes == null)
	    attributes = new LinearHashtable();

	String oldValue = (String)attributes.put(name, value);

	// Code 20 reports a new attribute and 21 a changed value. Setting the same value again sends
	// no notification.
	if (oldValue == null) {
	    if (document != null)
		document.elementAttributeNotification(this,
		     20, name, null, value);
	} else {
	    if (!value.equals(oldValue) && (document != null))
		document.elementAttributeNotification(this,
		     21, name, oldValue, value);
	}

	return oldValue;
    }

    /**
     * Removes an attribute.
     *
     * @param name an attribute name.
     * @return old value.
     */
    public String removeAttribute(Name name) {
	if (attributes == null)
	    return null;

	String value = (String)attributes.remove(name);

	// An element with no attributes holds no table. Notification 22 is sent only when something
	// was actually removed.
	if (attributes.size() == 0)
	    attributes = null;

	if (value != null && document != null)
	    document.elementAttributeNotification(this,
	    	22, name, value, null);

	return value;
    }

    /**
     * Removes all attributes of this element.
     */
    public void removeAllAttributes() {
        if (attributes == null)
            return;

        // Keys are copied out first because each removeAttribute call shrinks the table and nulls
        // it after the last key, so iterating the live table would break. Each removal sends its
        // own notification.
        Name[] array = new Name[attributes.size()];
        attributes.copyKeysInto(array);

        for (int i=0; i < array.length; ++i) {
            removeAttribute(array[i]);
        }
    }

    /**
     * Queries if an attribute has been set.
     *
     * @param name an attribute name.
     * @return true if attribute has been set.
     */
    public boolean hasAttribute(Name name) {
	return (attributes == null) ? false : (attributes.get(name) != null);
    }

    /**
     * Gets an attribute's value.
     *
     * @param name an attribute name.
     * @return an attribute value or null for unset attributes.
     */
    public String getAttribute(Name name) {
	return (attributes == null) ? null : (String)attributes.get(name);
    }

    /**
     * Gets the number of attributes of this element.
     * Returns the number of attributes that have actually been set.
     *
     * @return number of attributes.
     */
    public int getAttributeCount() {
	return (attributes == null) ? 0 : attributes.size();
    }

    /**
     * Gets all attributes of this element.
     * Returns an array that contains all the attributes that have actually
     * been set.
     *
     * @return an array of attributes.
     *
     * @see #getAttributes
     */
    public Attribute[] getAllAttributes() {
    	// With no attributes, a shared empty array is returned rather than a new one.
    	if (attributes == null)
	    return NO_ATTRIBUTES;

        Attribute[] array = new Attribute[attributes.size()];
        int i = 0;

        for (Enumeration e=attributes.entries();
             e.hasMoreElements(); ) {
            Object[] a = (Object[])e.nextElement();

            array[i++] = new Attribute(this, (Name)a[0], (String)a[1]);
        }

        return array;
    }

    /**
     * Returns an enumeration of this element's attributes.
     * This enumeration produces instances of Attribute.
     * These are not newly created instances: the same instance is reused
     * for each attribute and should never be changed.
     *
     * @return a read-only enumeration of this element's attributes.
     *
     * @see Attribute
     */
    public Enumeration getAttributes() {
	return getAttributes(false);
    }

    /**
     * Returns an enumeration of this element's attributes.
     * If "copyAttributes" is false then this enumeration produces instances
     * of Attribute which should never be changed. These are not newly
     * created instances.
     * Otherwise, it produces newly created instances of
     * com.obdelio.xmledit.doc.Attribute. These are real copies. Value of these
     * attributes may be changed.
     *
     * @param copyAttributes true for copied attributes.
     * @return an enumeration of this element's attributes.
     *
     * @see Attribute
     */
    public Enumeration getAttributes(boolean copyAttributes) {
    	// A shared empty table stands in for a missing one, so the enumeration needs no null
    	// check.
    	if (attributes == null)
	    return new AttributeEnumeration(this, NO_ATTRIBUTE_SET, false);

	return new AttributeEnumeration(this, attributes, copyAttributes);
    }

    // Others

    public void removeProperties(final int which) {
	Traversal.traverse(this, new Traversal.HandlerBase() {
	    public Object enterElement(Element element) {
		// Bits of "which" select the properties: 1 LOCATION_INFO, 2 LINE_COLUMN, 4
		// DECLARED_PREFIXES, 8 INCLUSION_MARK. For example, which = 5 removes LOCATION_INFO and
		// DECLARED_PREFIXES. The removal applies to every element the traversal enters, not only
		// this one.
		if ((which & 1) != 0)
		    element.removeProperty("LOCATION_INFO");
		if ((which & 2) != 0)
		    element.removeProperty("LINE_COLUMN");
		if ((which & 4) != 0)
		    element.removeProperty("DECLARED_PREFIXES");
		if ((which & 8) != 0)
		    element.removeProperty("INCLUSION_MARK");

		return null;
	    }
	});
    }

    // NamespacePrefixMap

    public Namespace prefixToNamespace(String prefix) {
	// A prefix map stored on the document overrides the per-element declarations entirely.
	NamespacePrefixMap map;
	if (document != null &&
	    (map = (NamespacePrefixMap)document.getProperty("NAMESPACE_PREFIX_MAP")) != null)
	    return map.prefixToNamespace(prefix);

	// Scan the declared prefixes up to the root.

	for (Tree tree=this; tree != null; tree=tree.getParent()) {
	    // The first match wins while walking up from this element, so the nearest declaration of a
	    // prefix shadows outer ones.
	    PrefixEntry[] entries = (PrefixEntry[])
		tree.getProperty("DECLARED_PREFIXES");

	    if (entries != null) {
		for (int i=0; i < entries.length; ++i) {
		    if (prefix.equals(entries[i].prefix))
			return entries[i].namespace;
		}
	    }
	}

	// The xml prefix resolves even when never declared. Any other undeclared prefix gives null.
	return "xml".equals(prefix) ? Namespace.XML : null;
    }

    public String[] namespaceToPrefixes(Namespace namespace) {
	NamespacePrefixMap map;
	if (document != null &&
	    (map = (NamespacePrefixMap)document.getProperty("NAMESPACE_PREFIX_MAP")) != null)
	    return map.namespaceToPrefixes(namespace);

	// Scan the declared prefixes up to the root. A prefix declared
	// closer to this element shadows the same prefix declared above.

	LinearHashtable shadowedPrefixes = null;
	String[] newPrefixes = null;

	for (Tree tree=this; tree != null; tree=tree.getParent()) {
	    PrefixEntry[] entries = (PrefixEntry[])
		tree.getProperty("DECLARED_PREFIXES");

	    if (entries != null) {
		if (shadowedPrefixes == null)
		    shadowedPrefixes = new LinearHashtable();

		for (int i=0; i < entries.length; ++i) {
		    PrefixEntry prefixEntry = entries[i];

		    Namespace entryNamespace = prefixEntry.namespace;
		    String entryPrefix = prefixEntry.prefix;

		    // Namespaces are compared by identity, not by equals. A prefix is checked against the
		    // shadow set before being added, so outer levels only contribute prefixes not declared
		    // nearer. Example: the child maps p to A and the parent maps p to B. Asking for B
		    // returns null because p is shadowed.
		    if ((namespace == entryNamespace) &&
		        !shadowedPrefixes.containsKey(entryPrefix)) {
		        if (newPrefixes == null) {
		            newPrefixes = new String[] { entryPrefix };
		        } else {
		            newPrefixes =
		                StringUtil.append(newPrefixes, entryPrefix);
		        }
		    }

		    shadowedPrefixes.put(entryPrefix, entryPrefix);
		}
	    }
	}

	if (newPrefixes == null && namespace == Namespace.XML) {
	    newPrefixes = NamespaceToPrefixes.XML_PREFIXES;
	}

	// Prefixes come nearest first. The result is null when none is in scope.
	return newPrefixes;
    }

    /**
     * Tells if this element has no content.
     * Embedded comments and processing instructions are ignored.
     *
     * @return true if this element is empty.
     */
    public boolean hasNoContent() {
	// Types 1 and 2 are comments and processing instructions. Any other child, text included,
	// counts as content.
	for (Node child=first; child != null; child = child.getNextSibling()) {
	    switch (child.getNodeType()) {
	    case Node.COMMENT:
	    case Node.PROCESSING_INSTRUCTION:
		// Comment or processing instruction.
		break;
	    default:
		return false;
	    }
	}

    	return true;
    }

    /**
     * Returns the number of children which contribute to form this element's
     * content. Embedded comments and processing instructions are not counted.
     *
     * @return number of children which contribute to form this element's content.
     */
    public int getContentChildCount() {
	int nchildren = 0;

        for (Node child = this.first;
             child != null; child = child.getNextSibling()) {
            switch (child.getNodeType()) {
            case Node.COMMENT:
            case Node.PROCESSING_INSTRUCTION:
                break;
	    default:
                ++nchildren;
                break;
            }
        }

        return nchildren;
    }

    /**
     * Gets the first child which contributes to form this element's content.
     * Embedded comments and processing instructions are ignored.
     *
     * @return the first content child.
     */
    public Node getFirstContentChild() {
	for (Node child=first; child != null; child = child.getNextSibling()) {
	    switch (child.getNodeType()) {
	    case Node.COMMENT:
	    case Node.PROCESSING_INSTRUCTION:
		break;
	    default:
		return child;
	    }
	}

	return null;
    }

    /**
     * Gets the last child which contributes to form this element's content.
     * Embedded comments and processing instructions are ignored.
     *
     * @return the last content child.
     */
    public Node getLastContentChild() {
	for (Node child=getLastChild(); child != null; child = child.getPreviousSibling()) {
	    switch (child.getNodeType()) {
	    case Node.COMMENT:
	    case Node.PROCESSING_INSTRUCTION:
		break;
	    default:
		return child;
	    }
	}

	return null;
    }

    /**
     * Tells if this element has any child element.
     * @return true if this element has any child element.
     */
    public boolean hasChildElements() {
	// Text (type 0) is skipped here too, so every other type besides comments and processing
	// instructions is treated as an element.
	for (Node child=first; child != null; child = child.getNextSibling()) {
	    switch (child.getNodeType()) {
	    case Node.TEXT:
	    case Node.COMMENT:
	    case Node.PROCESSING_INSTRUCTION:
		// Text, comment or processing instruction.
		break;
	    default:
		return true;
	    }
	}

	return false;
    }

    /**
     * Gets the number of child elements.
     * @return the number of child elements.
     */
    public int getChildElementCount() {
	int nelements = 0;
	for (Node child=first; child != null; child = child.getNextSibling()) {
	    switch (child.getNodeType()) {
	    case Node.TEXT:
	    case Node.COMMENT:
	    case Node.PROCESSING_INSTRUCTION:
		break;
	    default:
		++nelements;
		break;
	    }
	}

	return nelements;
    }

    /**
     * Gets a child element.
     * Embedded comments and processing instructions are ignored.
     * @return a child element.
     */
    public Element getChildElement(int index) {
	int nelements = 0;
	for (Node child=first; child != null; child = child.getNextSibling()) {
	    switch (child.getNodeType()) {
	    case Node.TEXT:
	    case Node.COMMENT:
	    case Node.PROCESSING_INSTRUCTION:
		break;
	    default:
		// The index counts only child elements. A negative or too large index gives null.
		if (nelements == index)
		    return (Element)child;
		++nelements;
		break;
	    }
	}

	return null;
    }

    /**
     * Returns the index at which a given child element appears.
     * Embedded comments and processing instructions are ignored.
     * @return the index at which a given child element appears.
     */
    public int indexOfChildElement(Element child) {
	int nelements = 0;
	for (Node c=first; c != null; c = c.getNextSibling()) {
	    switch (c.getNodeType()) {
	    case Node.TEXT:
	    case Node.COMMENT:
	    case Node.PROCESSING_INSTRUCTION:
		break;
	    default:
		if (c == child)
		    return nelements;
		++nelements;
		break;
	    }
	}

	// -1 when the argument is not a child element of this one.
	return -1;
    }

    /**
     * Gets all child elements.
     * Returns an array that contains all the child elements. Embedded comments
     * and processing instructions are ignored.
     *
     * @return an array of elements.
     */
    public Element[] getChildElements() {
        // The count is taken first to size the array. The second pass must skip exactly the same
        // node types, or it will not fill the array to the end.
        int nelem = getChildElementCount();

        if (nelem == 0)
            return NO_ELEMENTS;

	Element[] array = new Element[nelem];
	int i = 0;

	for (Node child = first;
	     child != null; child = child.getNextSibling()) {
            switch (child.getNodeType()) {
            case Node.TEXT:
            case Node.COMMENT:
            case Node.PROCESSING_INSTRUCTION:
                break;
	    default:
		array[i++] = (Element)child;
                break;
            }
        }

        return array;
    }

    /**
     * Gets the first child element.
     * Embedded comments and processing instructions are ignored.
     *
     * @return the first child element.
     */
    public Element getFirstChildElement() {
	for (Node child = first;
	     child != null; child = child.getNextSibling()) {
	    if (child instanceof Element)
		return (Element)child;
	}

        return null;
    }

    /**
     * Gets the last child element.
     * Embedded comments and processing instructions are ignored.
     *
     * @return the last child element.
     */
    public Element getLastChildElement() {
	for (Node child = getLastChild();
	     child != null; child = child.getPreviousSibling()) {
	    if (child instanceof Element)
		return (Element)child;
	}

	return null;
    }

    /**
     * Gets this element's text value.
     * If this element contains Text instances (and only those) then all Text
     * instances are concatenated together and this concatenated value is returned.
     * Otherwise, this element does contain element(s) or other node(s) and this
     * method returns null.
     *
     * @return this element's text value.
     *
     * @see #setText
     */
    public String getText() {
	StringBuffer buf = new StringBuffer();

	// Text is joined across comments and processing instructions. With no text child the result is
	// an empty string, not null. Null means a child of any other type was found.
	for (Node child=first; child != null; child = child.getNextSibling()) {
	    switch (child.getNodeType()) {
	    case Node.TEXT:
		buf.append(((Text)child).getTextChars());
		break;
	    case Node.COMMENT:
	    case Node.PROCESSING_INSTRUCTION:
		break;
	    default:
		// This element does contain element(s) or other node(s).
		return null;
	    }
	}

	return buf.toString();
    }

    /**
     * Sets this element's text value.
     * If this element contains any element then this method returns false.
     * Otherwise, the first Text child is given "value" and all other
     * instances of Text are removed.
     *
     * @param value a text value.
     * @return false if this element contains elements or has no Text child.
     *
     * @see #getText
     */
    public boolean setText(String value) {
	// This first pass rejects any element child before anything is changed.
	for (Node child=first; child != null; child = child.getNextSibling()) {
	    if (child instanceof Element)
		return false;
	}

	boolean done = false;
	for (Node child=first; child != null; child = child.getNextSibling()) {
	    if (child instanceof Text) {
		Text text = (Text)child;

		if (! done) {
		    done = true;
		    // Batch editing starts only at the first text child, so endBatchEditing below runs
		    // exactly when it was begun. With no text child nothing changes, no text is created,
		    // and false is returned.
		    if (document != null)
			document.beginBatchEditing();
		    text.setText(value);
		} else
		    removeChild(text);
	    }
	}

	if (done) {
	    if (document != null)
		document.endBatchEditing();
	}

	return done;
    }

    /**
     * Gets the XML-defined xml:space attribute.
     *
     * @return the value of xml:space, possibly a default value,
     *         or null if none.
     */
    public String getSpaceAttribute() {
	return getAttribute(Name.XML_SPACE, PreserveSpaceDefaultValue.INSTANCE);
    }

    /**
     * Gets an attribute's value.
     *
     * @param name an attribute name.
     * @param defaultValue default value supplied when name is not specified.
     * @return an attribute value or null for unset attributes.
     */
    public String getAttribute(Name name, AttributeDefaultValue defaultValue) {
	String value = getAttribute(name);
	// The default is consulted only when the attribute is unset. An explicitly empty value is
	// returned as is.
	if (value == null && defaultValue != null)
	    value = defaultValue.getAttributeDefaultValue(this, name);

	return value;
    }

    /**
     * Gets an attribute's value.
     * This attribute is inherited from parents if not specified by this element.
     *
     * @param name an attribute name.
     * @param defaultValue default value supplied when name is not specified.
     * @return an attribute value or null for unset attributes.
     */
    public String lookupAttribute(Name name, AttributeDefaultValue defaultValue) {
	// The walk stops at the first parent that is not an element. The default is tried at every
	// level, so a default that yields a value for this element prevents any lookup in ancestors.
	for (Tree tree=this; tree instanceof Element; tree=tree.parent) {
	    String value = ((Element)tree).getAttribute(name, defaultValue);
	    if (value != null)
		return value;
	}

	return null;
    }

    /**
     * Tells if xml:space="preserve" is set.
     *
     * @return true if xml:space="preserve" is set.
     */
    public boolean hasPreserveSpace() {
	String value = lookupAttribute(Name.XML_SPACE, PreserveSpaceDefaultValue.INSTANCE);

	if (value == null)
	    return false;

	// The value is trimmed and compared case-sensitively: " preserve " counts, "Preserve" does
	// not.
	return value.trim().equals("preserve");
    }

    public int getIntAttribute(Name name, int defaultValue) {
	int val = defaultValue;

	String str = getAttribute(name);
	if (str != null) {
	    try {
		// Surrounding whitespace is ignored. Any unparsable value, including one beyond int range,
		// falls back to the default.
		val = Integer.parseInt(str.trim());
	    } catch (NumberFormatException e) {
		// Use default value.
	    }
	}

	return val;
    }

    public int getIntAttribute(Name name,
	int min, int max, int defaultValue) {

	int val = defaultValue;

	String str = getAttribute(name);
	if (str != null) {
	    try {
		val = Integer.parseInt(str.trim());
		// Out-of-range values are replaced by the default, not clamped. With min 1 and max 10,
		// "12" gives the default.
		if (val < min || val > max)
		    val = defaultValue;
	    } catch (NumberFormatException e) {
		// Use default value.
	    }
	}

	return val;
    }

    public double getDoubleAttribute(Name name, double defaultValue) {
	double val = defaultValue;

	String str = getAttribute(name);
	if (str != null) {
	    try {
		val = Double.parseDouble(str.trim());
	    } catch (NumberFormatException e) {
		// Use default value.
	    }
	}

	return val;
    }

    public double getDoubleAttribute(Name name,
	double min, double max, double defaultValue) {

	double val = defaultValue;

	String str = getAttribute(name);
	if (str != null) {
	    try {
		val = Double.parseDouble(str.trim());
		// "NaN" parses and fails both comparisons, so it passes this range check. "Infinity" is
		// rejected by any finite max.
		if (val < min || val > max)
		    val = defaultValue;
	    } catch (NumberFormatException e) {
		// Use default value.
	    }
	}

	return val;
    }

    public boolean getBooleanAttribute(Name name, boolean defaultValue) {
	boolean val = defaultValue;

	String str = getAttribute(name);
	if (str != null) {
	    str = str.trim();
	    // Only exactly "true" or "false" after trimming count. "TRUE", "1" or "yes" leave the
	    // default.
	    if (str.equals("true"))
		val = true;
	    else if (str.equals("false"))
		val = false;
	}

	return val;
    }

    public String getTokenAttribute(Name name, String defaultValue) {
	String str = getAttribute(name);
	String tok;
	if (str != null)
	    tok = XMLUtil.collapseWhiteSpace(str);
	else
	    tok = defaultValue;

	return tok;
    }

    public String getNmtokenAttribute(Name name, String defaultValue) {
	String str = getAttribute(name);
	String tok;
	if (str != null) {
	    // Whitespace is collapsed before the name-token check. A value that fails the check gives
	    // the default.
	    tok = XMLUtil.collapseWhiteSpace(str);
	    if (!XMLUtil.isNmtoken(tok))
		tok = defaultValue;
	} else
	    tok = defaultValue;

	return tok;
    }

    public String getNormalizedStringAttribute(Name name, String defaultValue) {
	String str = getAttribute(name);
	String tok;
	if (str != null)
	    tok = XMLUtil.replaceWhiteSpace(str);
	else
	    tok = defaultValue;

	return tok;
    }

    public String getEnumAttribute(Name name, String[] values,
	String defaultValue) {

	String tok = getTokenAttribute(name, null);
	String val;
	if (tok != null) {
	    boolean found = false;
	    for (int i=0; i < values.length; ++i) {
		// The comparison is case-sensitive and uses the collapsed token.
		if (tok.equals(values[i])) {
		    found = true;
		    break;
		}
	    }
	    val = found ? tok : defaultValue;
	} else
	    val = defaultValue;

	return val;
    }

    public String[] getListAttribute(Name name, String[] defaultValue) {
	String str = getAttribute(name);
	String[] tokens;
	// The default applies only when the attribute is absent. A present but blank value goes to
	// splitList as is.
	if (str != null)
	    tokens = XMLUtil.splitList(str);
	else
	    tokens = defaultValue;

	return tokens;
    }

    public String getAnyURIAttribute(Name name, String defaultValue) {
	String str = getAttribute(name);
	if (str == null)
	    return defaultValue;

	URI uri = null;

	str = str.trim();

	try {
	    // The URI serves only as a check: the trimmed string is returned, not the URI.
	    // java.net.URI rejects unescaped spaces, so "a b" gives the default.
	    uri = new URI(str);
	} catch (URISyntaxException e) {
	}

	if (uri == null)
	    str = defaultValue;

	return str;
    }

    public Name name() {
	return this.name;
    }

    public NamespacePrefixMap namespacePrefixMap() {
	return this;
    }

    public String attributeValue(Name name) {
	return getAttribute(name);
    }

    public Enumeration attributes() {
	// Copies are handed out here, so callers may keep each returned Attribute.
	return getAttributes(true);
    }

    // Private

    private static final Element[] NO_ELEMENTS = new Element[0];
    private static final Attribute[] NO_ATTRIBUTES = new Attribute[0];
    private static final LinearHashtable NO_ATTRIBUTE_SET = new LinearHashtable();

    /**
     * A single Attribute is refilled on each call. Unless copies were requested, that same object
     * is returned, so a caller holding one sees it overwritten by the next call.
     */
    private static final class AttributeEnumeration implements Enumeration {
	private Element element;
	private Enumeration entries;
	private boolean copyAttributes;
	private Attribute attr;

	public AttributeEnumeration(Element element,
	    LinearHashtable attributes, boolean copyAttributes) {

	    this.attr = new Attribute();
	    this.element = element;
	    this.entries = attributes.entries();
	    this.copyAttributes = copyAttributes;
	}

	public boolean hasMoreElements() {
	    return entries.hasMoreElements();
	}

	public Object nextElement() {
            Object[] a = (Object[])entries.nextElement();

	    attr.element = element;
	    attr.name = (Name)a[0];
	    attr.value = (String)a[1];

	    return copyAttributes ? attr.copy() : attr;
	}
    }
}
