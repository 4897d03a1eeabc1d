/*
 * Tree node that keeps its children as a doubly linked list of Subelement nodes starting at first,
 * plus an attribute table created lazily. Inserting, replacing and removing children relink the
 * neighbours, attach or detach the moved nodes, and copy or clear the owning Document across
 * element subtrees. Only while this element belongs to a document are these changes reported, as
 * structure events 10, 11 or 12. Attribute changes are reported the same way, as events 20, 21 or
 * 22.
 */
package com.obdelio.xmledit.modelimpl;

import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.SubelementModel;

import com.obdelio.xmledit.util.LinearHashtable;

import java.util.Enumeration;

public class Element
    extends Subelement
    implements ElementModel
{
    private String typeName;
    
    private LinearHashtable attributes = null;
    
    /**
     * Null until the element is part of an initialized document's tree; while it is null, edits
     * send no notifications.
     */
    private Document document;

    /**
     * Head of the child list. The tail is found by walking the list, so there is no last pointer
     * to keep in step.
     */
    private Subelement first;

    public Element(String typeName, int listenerCount)
    {
	// 1: element subelement type
	super(1, listenerCount);
	this.typeName = typeName;
    }

    /**
     * Recurses only into child elements, since other subelements hold no document reference here.
     */
    void setDocument(Document document)
    {
	this.document = document;
	for (Subelement sub = first; sub != null; sub = sub.getNext()) {
	    if (sub instanceof Element) {
		((Element) sub).setDocument(document);
	    }
	}
    }

    public DocumentModel getDocument()
    {
	return document;
    }

    public String getElementTypeName()
    {
	return typeName;
    }

    public void appendSubelement(SubelementModel sub)
    {
	insertSubelement(null, sub);
    }
    
    /**
     * A null referenceChild appends; otherwise sub goes directly before referenceChild, which must
     * be a child of this element. sub must be detached, so a node is never in two lists.
     */
    public void insertSubelement(SubelementModel referenceChild, 
				    SubelementModel sub)
    {
	Subelement added = (Subelement) sub;
	if (!added.isDetached()) {
	    throw new IllegalArgumentException("sub already attached");
	}

	Subelement next, previous;
	
	if (referenceChild == null) {
	    next = null;
	    // Finding the tail walks the whole list, so appending takes time linear in the number of
	    // children.
	    previous = (Subelement) getLastSubelement();
	} else {
	    if (referenceChild.getParentElement() != this) {
		throw new IllegalArgumentException("referenceChild not a child");
	    }
	    next = (Subelement) referenceChild;
	    previous = next.getPrevious();
	}

	if (previous != null) {
	    previous.setNext(added);
	}
	if (next != null) {
	    next.setPrevious(added);
	}
	added.setAttached(this, previous, next);
	
	// Example: in an empty list, first and next are both null, so added becomes first. Inserting
	// before the current head also makes added first. Appending to a non-empty list leaves first
	// unchanged.
	if (first == next) {
	    first = added;
	}

	// The document is pushed into an inserted element subtree before the event is sent, so
	// listeners see it already attached. The event's refChild is the following sibling, or null
	// when appending.
	if (document != null) {
	    if (added instanceof Element) {
		((Element) added).setDocument(document);
	    }
	    // 10: subelement inserted
	    document.elementStructureNotification(this, 10,
						  next, null, added);
	}
    }

    public void removeSubelement(SubelementModel child)
    {
	replaceSubelement(child, null);
    }

    /**
     * A null sub removes child; otherwise sub takes child's place between the same neighbours. The
     * neighbours are read before any relinking.
     */
    public void replaceSubelement(SubelementModel child, SubelementModel sub)
    {
	if (child.getParentElement() != this) {
	    throw new IllegalArgumentException("child not a child");
	}

	Subelement removed = (Subelement) child;
	Subelement previous = removed.getPrevious();
	Subelement next = removed.getNext();
	
	if (sub == null) { // Pure remove 
	    // The removed element subtree loses its document, so later edits to it send no events to
	    // this document.
	    removed.setDetached();
	    if (removed instanceof Element && 
		((Element) removed).document != null) {
		((Element) removed).setDocument(null);
	    }
	
	    if (previous != null) {
		previous.setNext(next);
	    }
	    if (next != null) {
		next.setPrevious(previous);
	    }
	    
	    if (removed == first) {
		first = next;
	    }
	
	    if (document != null) {
		// 12: subelement removed
		document.elementStructureNotification(this, 12,
					      next, removed, null);
	    }
	} else { // Replace
	    Subelement added = (Subelement) sub;
	    // Checked before anything changes, so a rejected replacement leaves the list intact.
	    if (!added.isDetached()) {
		throw new IllegalArgumentException("sub already attached");
	    }

	    removed.setDetached();
	    if (removed instanceof Element && 
		((Element) removed).document != null) {
		((Element) removed).setDocument(null);
	    }
	
	    if (previous != null) {
		previous.setNext(added);
	    }
	    if (next != null) {
		next.setPrevious(added);
	    }
	    added.setAttached(this, previous, next);
		
	    if (removed == first) {
		first = added;
	    }
		
	    if (document != null) {
		if (added instanceof Element) {
		    ((Element) added).setDocument(document);
		}
		// 11: subelement replaced
		document.elementStructureNotification(this, 11,
					      next, removed, added);
	    }
	}
    }

    public SubelementModel getFirstSubelement()
    {
	return first;
    }

    /**
     * Walks from first to the end on every call; returns null when there are no children.
     */
    public SubelementModel getLastSubelement()
    {
	SubelementModel last = null;
	for (SubelementModel child = first; 
	     child != null; 
	     child = child.getNextSubelement()
	     ) {
	    last = child;
	}
	return last;
    }

    public int getSubelementCount()
    {
	int count = 0;
	for (SubelementModel child = first; 
	     child != null; 
	     child = child.getNextSubelement()
	     ) {
	    ++count;
	}
	return count;
    }
    
    /**
     * Adds the attribute name-value pair to the element's attribute list.
     * If the attribute name is already present in the list, its value
     * changes.
     */
    public String putElementAttribute(String name, String value)
    {
	if (attributes == null) {
	    attributes = new LinearHashtable();
	}

	String oldValue = (String) attributes.put(name, value);

	// Example: putting "a"="1" on a fresh element sends event 20; putting "a"="1" again sends
	// nothing; putting "a"="2" sends event 21 with old value "1".
	if (oldValue == null) {
	    if (document != null) {
		// 20: attribute inserted
		document.elementAttributeNotification(this, 20,
						      name, 
						      null, value);
	    }
	} else {
	    if (!value.equals(oldValue)) {
		if (document != null) {
		    // 21: attribute replaced
		    document.elementAttributeNotification(this, 21,
							  name, 
							  oldValue, value);
		}
	    }
	}

	return oldValue;
    }
    
    /**
     * Removes the attribute name from the element's attribute list.
     * Returns the removed attribute value or <code>null</code> if
     * the attribute name was not found in the list.
     */
    public String removeElementAttribute(String name)
    {
	// Without a table no attribute can exist, so nothing is created and no event is sent.
	if (attributes == null) {
	    return null;
	}

	String oldValue = (String) attributes.remove(name);
	if (oldValue != null) {
	    if (document != null) {
		// 22: attribute removed
		document.elementAttributeNotification(this, 22,
						      name, 
						      oldValue, null);
	    }
	}

	return oldValue;
    }

    /**
     * Returns the value of a specified attribute. 
     */
    public String getElementAttribute(String name)
    {
	return attributes == null ? null : (String) attributes.get(name);
    }
    
    /**
     * Returns the number of attributes in the element's attribute list.
     */
    public int getElementAttributeCount()
    {
	return attributes == null ? 0 : attributes.size();
    }

    /**
     * Returns an enumeration of the element's attribute list.
     */
    public Enumeration getElementAttributes()
    {
	// Creating the empty table here lets the enumeration work without a null case.
	if (attributes == null) {
	    attributes = new LinearHashtable();
	}
	return new AttributeEnumeration(attributes);
    }

    /**
     * Each nextElement returns the same two-slot array holding the name and then the value, so
     * callers must copy it before advancing.
     */
    private static class AttributeEnumeration
	implements Enumeration
    {
	private LinearHashtable attributes;
	private Enumeration keys;
	private String[] nameValuePair = new String[2];

	public AttributeEnumeration(LinearHashtable attributes) {
	    this.attributes = attributes;
	    keys = attributes.keys();
	}
    
	public boolean hasMoreElements() {
	    return keys.hasMoreElements();
	}
    
	public Object nextElement() {
	    String key = (String) keys.nextElement();
	    nameValuePair[0] = key;
	    nameValuePair[1] = (String) attributes.get(key);
	    return nameValuePair;
	}
    }
}
