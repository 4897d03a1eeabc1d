/*
 * Owns the root element and optional document type of one edited tree, a name-keyed property
 * table, and two listener lists. Listeners with data get their array index in every callback, and
 * each tree node tracks how many there are; listeners without data get -1. Tree elements call the
 * package-private notification methods, which refill one reused event object per kind and hand it
 * to notifyDocumentListeners, which routes it by id range. initializeDocument must run once before
 * any listener is added.
 */
package com.obdelio.xmledit.modelimpl;

import com.obdelio.xmledit.model.BatchEditingEvent;
import com.obdelio.xmledit.model.DocumentEvent;
import com.obdelio.xmledit.model.DocumentListener;
import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.DocumentTypeModel;
import com.obdelio.xmledit.model.ElementAttributeEvent;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.ElementStructureEvent;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.model.TextEvent;
import com.obdelio.xmledit.model.TextModel;
import com.obdelio.xmledit.modeltool.Traversal;

import com.obdelio.xmledit.util.LinearHashtable;

import java.util.Enumeration;

public class Document
    implements DocumentModel
{
    private ElementModel root;
    private DocumentTypeModel docType;

    private LinearHashtable properties = 
	new LinearHashtable();

    /**
     * Both arrays are replaced, never changed in place, on each add or remove. A listener's
     * position in listeners is the index it receives in callbacks and the slot that nodes keep for
     * it.
     */
    private DocumentListener[] listenersNoData = new DocumentListener[0];
    private DocumentListener[] listeners = new DocumentListener[0];

    /**
     * One event object per kind is reinitialized and reused for every notification, so its
     * contents change on the next event; a listener must copy whatever it needs to keep.
     */
    private TextEvent textEvent = new TextEvent();
    private ElementStructureEvent elementStructureEvent =
	new ElementStructureEvent();
    private ElementAttributeEvent elementAttributeEvent =
	new ElementAttributeEvent();
    private BatchEditingEvent batchEditingEvent = new BatchEditingEvent();

    /**
     * Depth of nested begin/end calls; only the outermost pair sends the start and completed
     * events.
     */
    private int batchEditingNesting = 0;

    public Document()
    {
    }

    /**
     * New nodes are given the current number of data listeners, matching the count that attached
     * nodes already track.
     */
    public ElementModel createElementModel(String type)
    {
	return new Element(type, listeners.length);
    }

    public TextModel createTextModel(String text)
    {
	return new Text(text, listeners.length);
    }

    /**
     * Allowed only once. The root must be an Element of this package, because it is cast in order
     * to attach this document to it and, through setDocument, to every descendant element; that
     * link is what makes later edits send notifications. A null docType is accepted.
     */
    public void initializeDocument(ElementModel root, DocumentTypeModel docType)
    {
	if (this.root != null) {
	    throw new RuntimeException("already initialized");
	}
	
	if (root == null) {
	    throw new IllegalArgumentException("null root");
	}

	this.root = root;
	((Element) this.root).setDocument(this);

	this.docType = docType;
    }

    public ElementModel getRootElement()
    {
	return root;
    }

    public DocumentTypeModel getDocumentType()
    {
	return docType;
    }
    
    public Object putDocumentProperty(String name, Object obj)
    {
	return properties.put(name, obj);
    }

    public Object removeDocumentProperty(String name)
    {
	return properties.remove(name);
    }

    public Object getDocumentProperty(String name)
    {
	return properties.get(name);
    }
    
    public int getDocumentPropertyCount()
    {
	return properties.size();
    }

    public Enumeration getDocumentProperties()
    {
	return new PropertyEnumeration(properties);
    }

    // An enumeration over all elements of a hashtable containing 
    // String property names and user objects. Enumeration elements
    // are an instance of Object[2]. Object[0] holds the name, and
    // object[1] the value of a property. The same array is reused
    // for every element.
    private static class PropertyEnumeration
	implements Enumeration
    {
	private LinearHashtable properties;
	private Enumeration keys;
	private Object[] nameValuePair = new Object[2];

	public PropertyEnumeration(LinearHashtable properties)
	{
	    this.properties = properties;
	    keys = properties.keys();
	}
    
	public boolean hasMoreElements()
	{
	    return keys.hasMoreElements();
	}
    
	public Object nextElement()
	{
	    String key = (String) keys.nextElement();
	    nameValuePair[0] = key;
	    nameValuePair[1] = properties.get(key);
	    return nameValuePair;
	}
    }

    /**
     * Example: begin, begin, end, end sends event 30 on the first begin and event 31 only on the
     * last end; an end with no open batch does nothing.
     */
    public void beginBatchEditing()
    {
	if (batchEditingNesting == 0) {
	    // 30: batch editing started
	    batchEditingNotification(this, 30);
	}
	
	batchEditingNesting++;
    }

    public void endBatchEditing()
    {
	if (batchEditingNesting > 0) {
	    batchEditingNesting--;
	
	    if (batchEditingNesting == 0) {
		// 31: batch editing completed
		batchEditingNotification(this, 31);
	    }
	}
    }
    
    /**
     * Adding is only possible after initializeDocument, because a data listener requires walking
     * the tree from the root. A listener already in either list is ignored, so it stays in the
     * list it first joined even if hasData differs.
     */
    public void addDocumentListener(DocumentListener listener, boolean hasData)
    {
	if (root == null) {
	    throw new RuntimeException("not initialized");
	}

	if (documentListenerIndex(listener) >= 0) {
	    return;
	}

	if (findListenerNoData(listener) >= 0) {
	    return;
	}

	// Appending leaves existing indices unchanged; the new listener's index is the old array
	// length.
	if (hasData) {
	    DocumentListener[] newListeners = 
		new DocumentListener[listeners.length+1];
	    if (listeners.length > 0) {
		System.arraycopy(listeners, 0, newListeners, 
				 0, listeners.length);
	    }
	    newListeners[listeners.length] = listener;
	    listeners = newListeners;

	    // Let every node of the tree make room for the new listener.
	    Traversal.Handler handler = new Traversal.HandlerBase() {
		    public Object processText(TextModel text) {
			((Text) text).listenerAdded();
			return null;
		    }
		    public Object enterElement(ElementModel element) {
			((Element) element).listenerAdded();
			return null;
		    }
		};
	    Traversal.traverse(root, handler);
	} else {
	    DocumentListener[] newListenersNoData = 
		new DocumentListener[listenersNoData.length+1];
	    if (listenersNoData.length > 0) {
		System.arraycopy(listenersNoData, 0, newListenersNoData, 
				 0, listenersNoData.length);
	    }
	    newListenersNoData[listenersNoData.length] = listener;
	    listenersNoData = newListenersNoData;
	}
    }
    
    /**
     * The data list is searched first; a listener in neither list leaves both unchanged.
     */
    public void removeDocumentListener(DocumentListener listener)
    {
	int listenerIndex = documentListenerIndex(listener);
	
	if (listenerIndex >= 0) {
	    // Example: removing index 1 from [A, B, C] copies A, then copies C into position 1, so C's
	    // index drops from 2 to 1.
	    DocumentListener[] newListeners = 
		new DocumentListener[listeners.length-1];
	    if (listenerIndex > 0) {
		System.arraycopy(listeners, 0, newListeners, 
				 0, listenerIndex);
	    }
	    int first = listenerIndex + 1;
	    int tail = listeners.length - first;
	    if (tail>0) {
		System.arraycopy(listeners, first, newListeners, 
				 listenerIndex, tail);
	    }
	    listeners = newListeners;
	    
	    // Each node gets the removed index so it can drop its entry at that position and keep the
	    // rest aligned with the shifted listener indices.
	    Traversal.Handler handler = new Traversal.HandlerBase() {
		    public Object processText(TextModel text) {
			((Text) text).listenerRemoved(listenerIndex);
			return null;
		    }
		    public Object enterElement(ElementModel element) {
			((Element) element).listenerRemoved(listenerIndex);
			return null;
		    }
		};
	    Traversal.traverse(root, handler);
	} else {
	    int index = findListenerNoData(listener);
	    if (index >= 0) {
		DocumentListener[] newListenersNoData = 
		new DocumentListener[listenersNoData.length-1];
		if (index > 0) {
		    System.arraycopy(listenersNoData, 0, newListenersNoData, 
				     0, index);
		}
		int first = index + 1;
		int tail = listenersNoData.length - first;
		if (tail>0) {
		    System.arraycopy(listenersNoData, first, newListenersNoData, 
				     index, tail);
		}
		listenersNoData = newListenersNoData;
	    }
	}
    }

    /**
     * Matches by identity, not by equals.
     */
    public int documentListenerIndex(DocumentListener listener)
    {
	for (int i = 0; i < listeners.length; ++i) {
	    if (listeners[i] == listener) {
		return i;
	    }
	}
	return -1;
    }

    /**
     * The index refers to the chosen list; an index out of range throws
     * ArrayIndexOutOfBoundsException.
     */
    public DocumentListener getDocumentListener(int index, boolean hasData)
    {
	return hasData ? listeners[index] : listenersNoData[index];
    }

    private int findListenerNoData(DocumentListener listener)
    {
	for (int i = 0; i < listenersNoData.length; ++i) {
	    if (listenersNoData[i] == listener) {
		return i;
	    }
	}
	return -1;
    }

    /**
     * Data listeners are called first, each with its array index, then listeners without data with
     * -1. An id in a range must come with the matching event class, or the cast throws
     * ClassCastException. Ids from 32 up go to documentEventHappened.
     */
    public void notifyDocumentListeners(DocumentEvent event)
    {
	int id = event.getId();

	// Event ids: up to 9 text, up to 19 element structure,
	// up to 29 element attribute, 30/31 batch editing.
	if (id <= 9) {
	    for (int i = 0; i < listeners.length; ++i) {
		listeners[i].textChanged((TextEvent) event, i);
	    }
	    for (int i = 0; i < listenersNoData.length; ++i) {
		listenersNoData[i].textChanged((TextEvent) event, -1);
	    }
	} else if (id <= 19) {
	    for (int i = 0; i < listeners.length; ++i) {
		listeners[i].elementStructureChanged(
			    (ElementStructureEvent) event, i);
	    }
	    for (int i = 0; i < listenersNoData.length; ++i) {
		listenersNoData[i].elementStructureChanged(
			    (ElementStructureEvent) event, -1);
	    }
	} else if (id <= 29) {
	    for (int i = 0; i < listeners.length; ++i) {
		listeners[i].elementAttributeChanged(
			    (ElementAttributeEvent) event, i);
	    }
	    for (int i = 0; i < listenersNoData.length; ++i) {
		listenersNoData[i].elementAttributeChanged(
			    (ElementAttributeEvent) event, -1);
	    }
	} else {
	    switch(id) {
	    case 30:
		for (int i = 0; i < listeners.length; ++i) {
		    listeners[i].batchEditingStarted((BatchEditingEvent) event, i);
		}
		for (int i = 0; i < listenersNoData.length; ++i) {
		    listenersNoData[i].batchEditingStarted((BatchEditingEvent) event, -1);
		}
		break;
	    case 31:
		for (int i = 0; i < listeners.length; ++i) {
		    listeners[i].batchEditingCompleted((BatchEditingEvent) event, i);
		}
		for (int i = 0; i < listenersNoData.length; ++i) {
		    listenersNoData[i].batchEditingCompleted((BatchEditingEvent) event, -1);
		}
		break;
	    default:
		for (int i = 0; i < listeners.length; ++i) {
		    listeners[i].documentEventHappened(event, i);
		}
		for (int i = 0; i < listenersNoData.length; ++i) {
		    listenersNoData[i].documentEventHappened(event, -1);
		}
		break;
	    }
	}
    }

    /**
     * Package-private entry points for tree nodes; each overwrites the shared event of its kind
     * before dispatch.
     */
    void textNotification(Object source, int id, 
			  int offset, String oldString, String newString)
    {
	textEvent.initialize(source, id, offset, oldString, newString);
	notifyDocumentListeners(textEvent);
    }

    void elementStructureNotification(Object source, int id, 
				      SubelementModel refChild,
				      SubelementModel oldChild, 
				      SubelementModel newChild)
    {
	elementStructureEvent.initialize(source, id, refChild, oldChild, newChild);
	notifyDocumentListeners(elementStructureEvent);
    }

    void elementAttributeNotification(Object source, int id, 
				      String name, String oldValue, String newValue)
    {
	elementAttributeEvent.initialize(source, id, name, oldValue, newValue);
	notifyDocumentListeners(elementAttributeEvent);
    } 

    void batchEditingNotification(Object source, int id)
    {
	batchEditingEvent.initialize(source, id);
	notifyDocumentListeners(batchEditingEvent);
    }
}
