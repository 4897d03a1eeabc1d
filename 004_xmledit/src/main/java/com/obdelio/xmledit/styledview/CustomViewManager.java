/*
 * Routes edits of an XML document to pluggable custom views: counters, element and attribute
 * editors, element observers and XPath labels. Each view is registered with add() and wrapped in
 * an Info record kept in a per-kind array. The manager listens to the document and picks which
 * views hear about each structure, attribute, text, processing-instruction or custom event, using
 * the model element or the element name. During a batch edit, notifications, counter updates and
 * registrations are queued and played back in batchEditingCompleted. Removals are done in two
 * steps: mark the Info removed, then sweep the arrays once per batch or call.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.BatchEditingEvent;
import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentEvent;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ElementAttributeEvent;
import com.obdelio.xmledit.doc.ElementStructureEvent;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.ProcessingInstructionEvent;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextEvent;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Tree;
import com.obdelio.xmledit.edit.ContextChangeEvent;
import com.obdelio.xmledit.edit.SimpleExprContext;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xpath.ExprContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Acts both as the document listener and as the traversal handler that elementRemoved uses to walk
 * a deleted subtree.
 */
public final class CustomViewManager
    implements com.obdelio.xmledit.doc.DocumentListener,
	       com.obdelio.xmledit.doc.Traversal.Handler
{
    /**
     * The factory is kept only so the XPath label manager can reach the document view's mark
     * manager.
     */
    public CustomViewManager(StyledViewFactory styledViewFactory) {
	this.styledViewFactory = styledViewFactory;
    }

    public StyledViewFactory getStyledViewFactory() {
	return styledViewFactory;
    }

    //
    // add()
    //

    public void add(SimpleCounter counter, boolean hierarchical, Element model) {
	// The record is built before the batch check, so the queued path and the immediate path
	// register the same object.
	SimpleCounterInfo info =
	    new SimpleCounterInfo(counter, hierarchical, model);

	// While a batch edit runs, the view is only queued; batchEditingCompleted registers it after
	// the sweep, and customViewAdded is not called until then.
	if (batchEditing) {
	    pendingAdd.add(info);
	} else {
	    simpleCounters = (SimpleCounterInfo[])
		doAdd(simpleCounters, info);

	    hasSimpleCounters = true;
	}
    }

    public void add(Counter counter, String name, Element model) {
	CounterInfo info = new CounterInfo(counter, name, model);

	if (batchEditing) {
	    pendingAdd.add(info);
	} else {
	    // The counter fills in the shared element-to-actions map before it is registered, so later
	    // updates can find its actions.
	    counter.initElementToCounterActions(counterActionMap.map);

	    counters = (CounterInfo[]) doAdd(counters, info);

	    hasCounters = true;
	}
    }

    public void add(BasicElementEditor editor, Element model) {
	BasicElementEditorInfo info =
	    new BasicElementEditorInfo(editor, model);

	if (batchEditing) {
	    pendingAdd.add(info);
	} else {
	    basicElementEditors = (BasicElementEditorInfo[])
		doAdd(basicElementEditors, info);

	    hasBasicElementEditors = true;
	}
    }

    public void add(SimpleElementEditor editor, Element model) {
	SimpleElementEditorInfo info =
	    new SimpleElementEditorInfo(editor, model);

	if (batchEditing) {
	    pendingAdd.add(info);
	} else {
	    simpleElementEditors = (SimpleElementEditorInfo[])
		doAdd(simpleElementEditors, info);

	    hasSimpleElementEditors = true;
	    // Simple element editors also react to text changes, so textChanged must stop returning
	    // early.
	    noTextListeners = false;
	}
    }

    public void add(ElementEditor editor, Element model) {
	ElementEditorInfo info = new ElementEditorInfo(editor, model);

	if (batchEditing) {
	    pendingAdd.add(info);
	} else {
	    elementEditors = (ElementEditorInfo[])
		doAdd(elementEditors, info);

	    hasElementEditors = true;
	    noTextListeners = false;
	}
    }

    public void add(BasicElementObserver observer, NamePattern namePattern) {
        // A single pattern is wrapped in a one-element array so both overloads share the same
        // matching code.
        add(observer, new NamePattern[] {namePattern});
    }

    public void add(BasicElementObserver observer, NamePattern[] namePatterns) {
	BasicElementObserverInfo info =
	    new BasicElementObserverInfo(observer, namePatterns);

	if (batchEditing) {
	    pendingAdd.add(info);
	} else {
	    basicElementObservers = (BasicElementObserverInfo[])
		doAdd(basicElementObservers, info);

	    hasBasicElementObservers = true;
	}
    }

    public void add(SimpleElementObserver observer, NamePattern namePattern) {
        add(observer, new NamePattern[] {namePattern});
    }

    public void add(SimpleElementObserver observer, NamePattern[] namePatterns) {
	SimpleElementObserverInfo info =
	    new SimpleElementObserverInfo(observer, namePatterns);

	if (batchEditing) {
	    pendingAdd.add(info);
	} else {
	    simpleElementObservers = (SimpleElementObserverInfo[])
		doAdd(simpleElementObservers, info);

	    hasSimpleElementObservers = true;
	    noTextListeners = false;
	}
    }

    public void add(AttributeValueEditor editor,
		    Element elementModel, Name attributeName) {
	AttributeValueEditorInfo info =
	    new AttributeValueEditorInfo(editor, elementModel, attributeName);

	if (batchEditing) {
	    pendingAdd.add(info);
	} else {
	    attributeValueEditors = (AttributeValueEditorInfo[])
		doAdd(attributeValueEditors, info);

	    hasAttributeValueEditors = true;
	}
    }

    public void add(ElementValueEditor editor, Element elementModel) {
	ElementValueEditorInfo info =
	    new ElementValueEditorInfo(editor, elementModel);

	if (batchEditing) {
	    pendingAdd.add(info);
	} else {
	    elementValueEditors = (ElementValueEditorInfo[])
		doAdd(elementValueEditors, info);

	    hasElementValueEditors = true;
	    noTextListeners = false;
	}
    }

    public void add(XPathLabel xpathLabel, Element elementModel) {
	XPathLabelInfo info =
	    new XPathLabelInfo(xpathLabel, elementModel);

	if (batchEditing) {
	    pendingAdd.add(info);
	} else {
	    xpathLabels = (XPathLabelInfo[])
		doAdd(xpathLabels, info);

	    // The label manager is created with the first label; it also listens to text changes, so
	    // noTextListeners is cleared here.
	    if (xpathLabelManager == null) {
		xpathLabelManager = new XPathLabelManager();
		noTextListeners = false;
	    }

	    // A new label is evaluated at once against a freshly reset context, so it shows a value
	    // before any edit happens.
	    xpathLabelManager.xpathLabelAdded(xpathLabel);
	}
    }

    /**
     * Returns a new array one longer than infos with info at the end, e.g. a length-2 array gives
     * a length-3 array with info at index 2. Also indexes info under its model element, calls
     * customViewAdded and attaches this listener on first use.
     */
    private Info[] doAdd(Info[] infos, Info info) {
	int len = infos.length;
	// The copy is created with the runtime component type of infos, so the caller's cast to, say,
	// SimpleCounterInfo[] succeeds; a plain Info[] would fail that cast.
	Info[] infos2 = (Info[])
	    java.lang.reflect.Array.newInstance(infos.getClass().
                    getComponentType(), len + 1);

	System.arraycopy(infos, 0, infos2, 0, len);
	infos2[len] = info;

	Element model = info.getModel();

	// Observers have no model element and are not indexed, so removing an element never drops
	// them; remove(CustomView) finds them instead.
	if (model != null) {
	    Info[] dependencies = (Info[]) elementDependents.get(model);

	    // The per-element list grows by copying, like the kind arrays; one element can carry
	    // several views of different kinds.
	    if (dependencies == null) {
		dependencies = new Info[] {info};
	    } else {
		Info[] dependencies2 = new Info[dependencies.length + 1];
		System.arraycopy(dependencies, 0, dependencies2,
				 0, dependencies.length);
		dependencies2[dependencies.length] = info;
		dependencies = dependencies2;
	    }

	    elementDependents.put(model, dependencies);
	}

	info.getCustomView().customViewAdded();

	// The listener is attached only when a document is set; with no document, setDocument attaches
	// it later if observers exist.
	if (! isDocListener && doc != null) {
	    doc.addDocumentListener(this, false);
	    isDocListener = true;
	}

	return infos2;
    }

    //
    // remove()
    //

    public void remove(CustomView customView, Element elementModel) {
	// Removes the views of customView that depend on elementModel. During a batch edit, a view
	// still waiting in pendingAdd is simply dropped from that queue; otherwise its records are
	// marked and the sweep waits until the batch ends.
	if (batchEditing) {
	    if (cancelAdd(customView)) {
		return;
	    }
	} else {
	    initRemove();
	}

	Info[] dependencies = (Info[]) elementDependents.get(elementModel);

	// The dependents list is rebuilt without customView's records, and the map entry is dropped
	// when nothing is left, so enterElement finds no stale records.
	if (dependencies != null) {	
	    ArrayList arraylist = new ArrayList();

	    for (int i = 0; i < dependencies.length; ++i) {
		Info info = dependencies[i];

		if (info.getCustomView() == customView) {
		    info.removed = true;
		    // Only a mark is set here; the record leaves its kind array in finishRemove, which
		    // also calls customViewRemoved.
		    mustSweep[info.type] = true;
		} else {
		    arraylist.add(info);
		}
	    }

	    if (arraylist.size() > 0) {
		// Passing NO_INFO makes toArray return an Info[], which the map values are cast to
		// elsewhere.
		dependencies = (Info[]) arraylist.toArray(NO_INFO);
		elementDependents.put(elementModel, dependencies);
	    } else {
		elementDependents.remove(elementModel);
	    }
	}

	if (! batchEditing) {
	    finishRemove();
	}
    }

    /**
     * Only the two observer arrays are scanned, because observers have no model element and cannot
     * be found through elementDependents.
     */
    public void remove(CustomView customView) {
	if (batchEditing) {
	    if (cancelAdd(customView)) {
		return;
	    }
	} else {
	    initRemove();
	}

	if (hasBasicElementObservers) {
	    for (int i = 0; i < basicElementObservers.length; ++i) {
		BasicElementObserverInfo info = basicElementObservers[i];

		if (info.observer == customView) {
		    info.removed = true;
		    mustSweep[info.type] = true;
		}
	    }
	}

	if (hasSimpleElementObservers) {
	    for (int i = 0; i < simpleElementObservers.length; ++i) {
		SimpleElementObserverInfo info = simpleElementObservers[i];

		if (info.observer == customView) {
		    info.removed = true;
		    mustSweep[info.type] = true;
		}
	    }
	}

	if (! batchEditing) {
	    finishRemove();
	}
    }

    /**
     * Drops the first queued registration whose view is customView and returns true; returns false
     * when nothing queued matches, including on an empty queue.
     */
    private boolean cancelAdd(CustomView customView) {
	int n = pendingAdd.size();

	if (n > 0) {
	    for (int i = 0; i < n; ++i) {
		Info info = (Info) pendingAdd.get(i);

		if (info.getCustomView() == customView) {
		    pendingAdd.remove(i);
		    return true;
		}
	    }

	    return false;
	} else {
	    return false;
	}
    }

    /**
     * Clears every per-kind sweep flag so a new removal round starts with no kinds pending.
     */
    private void initRemove() {
	for (int i = 0; i < TYPE_COUNT; ++i) {
	    mustSweep[i] = false;
	}
    }

    /**
     * Rebuilds only the kind arrays whose flag is set, clears that flag and recomputes the
     * matching has-flag from the new length.
     */
    private void finishRemove() {
	if (mustSweep[SIMPLE_COUNTER]) {
	    mustSweep[SIMPLE_COUNTER] = false;

	    simpleCounters = (SimpleCounterInfo[]) sweep(simpleCounters);
	    hasSimpleCounters = (simpleCounters.length > 0);
	}

	if (mustSweep[COUNTER]) {
	    mustSweep[COUNTER] = false;

	    counters = (CounterInfo[]) sweep(counters);
	    hasCounters = (counters.length > 0);
	}

	if (mustSweep[BASIC_ELEMENT_EDITOR]) {
	    mustSweep[BASIC_ELEMENT_EDITOR] = false;

	    basicElementEditors = (BasicElementEditorInfo[])
		sweep(basicElementEditors);

	    hasBasicElementEditors = (basicElementEditors.length > 0);
	}

	if (mustSweep[SIMPLE_ELEMENT_EDITOR]) {
	    mustSweep[SIMPLE_ELEMENT_EDITOR] = false;

	    simpleElementEditors = (SimpleElementEditorInfo[])
		sweep(simpleElementEditors);

	    hasSimpleElementEditors = (simpleElementEditors.length > 0);
	}

	if (mustSweep[ELEMENT_EDITOR]) {
	    mustSweep[ELEMENT_EDITOR] = false;

	    elementEditors = (ElementEditorInfo[])
		sweep(elementEditors);

	    hasElementEditors = (elementEditors.length > 0);
	}

	if (mustSweep[BASIC_ELEMENT_OBSERVER]) {
	    mustSweep[BASIC_ELEMENT_OBSERVER] = false;

	    basicElementObservers = (BasicElementObserverInfo[])
		sweep(basicElementObservers);

	    hasBasicElementObservers = (basicElementObservers.length > 0);
	}

	if (mustSweep[SIMPLE_ELEMENT_OBSERVER]) {
	    mustSweep[SIMPLE_ELEMENT_OBSERVER] = false;

	    simpleElementObservers = (SimpleElementObserverInfo[])
		sweep(simpleElementObservers);

	    hasSimpleElementObservers = (simpleElementObservers.length > 0);
	}

	if (mustSweep[ATTRIBUTE_VALUE_EDITOR]) {
	    mustSweep[ATTRIBUTE_VALUE_EDITOR] = false;

	    attributeValueEditors = (AttributeValueEditorInfo[])
		sweep(attributeValueEditors);

	    hasAttributeValueEditors = (attributeValueEditors.length > 0);
	}

	if (mustSweep[ELEMENT_VALUE_EDITOR]) {
	    mustSweep[ELEMENT_VALUE_EDITOR] = false;

	    elementValueEditors = (ElementValueEditorInfo[])
		sweep(elementValueEditors);

	    hasElementValueEditors = (elementValueEditors.length > 0);
	}

	if (mustSweep[XPATH_LABEL]) {
	    mustSweep[XPATH_LABEL] = false;

	    xpathLabels = (XPathLabelInfo[]) sweep(xpathLabels);

	    // When the last label is gone, the manager stops listening for context changes and is
	    // dropped, which may let textChanged return early again.
	    if (xpathLabels.length == 0) {
		xpathLabelManager.dispose();
		xpathLabelManager = null;
	    }
	}

	// Text events only matter to simple element editors, element editors, element value editors,
	// simple observers and XPath labels; when none exist, textChanged returns at once.
	noTextListeners = !hasSimpleElementEditors &&
	    !hasElementEditors && !hasElementValueEditors &&
	    !hasSimpleElementObservers && xpathLabelManager == null;
    }

    /**
     * Keeps the records not marked removed, in order, and calls customViewRemoved on each marked
     * one. Example: [a, b removed, c] counts n = 2, returns [a, c] and notifies b.
     */
    private static final Info[] sweep(Info[] infos) {
	int n = 0;

	for (int i = 0; i < infos.length; ++i) {
	    if (infos[i].removed == false) {
		n++;
	    }
	}

	// The result keeps the runtime component type of infos for the same cast reason as in doAdd.
	Info[] infos2 = (Info[])
	    java.lang.reflect.Array.newInstance(infos.getClass().
                    getComponentType(), n);

	int j = 0;

	for (int i = 0; i < infos.length; ++i) {
	    Info info = infos[i];

	    if (info.removed) {
		info.getCustomView().customViewRemoved();
	    } else {
		infos2[j++] = info;
	    }
	}

	return infos2;
    }

    //
    //
    //

    public void reset() {
	// Passing the current document re-runs setDocument, which drops every registered view and then
	// reattaches that same document.
	setDocument(this.doc);
    }

    /**
     * Detaching drops every view of every kind, calling customViewRemoved on each, and clears all
     * batch state; the new document is then kept. Passing null only detaches.
     */
    public void setDocument(Document doc) {
	// The counter-action map and the element index are cleared first, since they refer to elements
	// of the old document.
	if (this.doc != null) {
	    counterActionMap.clear();
	    elementDependents.clear();

	    if (hasSimpleCounters) {
		for (int i = 0; i < simpleCounters.length; ++i) {
		    Info info = simpleCounters[i];
		    info.getCustomView().customViewRemoved();
		}

		simpleCounters = new SimpleCounterInfo[0];
		hasSimpleCounters = false;
	    }

	    if (hasCounters) {
		for (int i = 0; i < counters.length; ++i) {
		    Info info = counters[i];
		    info.getCustomView().customViewRemoved();
		}

		counters = new CounterInfo[0];
		hasCounters = false;
	    }

	    if (hasBasicElementEditors) {
		for (int i = 0; i < basicElementEditors.length; ++i) {
		    Info info = basicElementEditors[i];
		    info.getCustomView().customViewRemoved();
		}

		basicElementEditors = new BasicElementEditorInfo[0];
		hasBasicElementEditors = false;
	    }

	    if (hasSimpleElementEditors) {
		for (int i = 0; i < simpleElementEditors.length; ++i) {
		    Info info = simpleElementEditors[i];
		    info.getCustomView().customViewRemoved();
		}

		simpleElementEditors = new SimpleElementEditorInfo[0];
		hasSimpleElementEditors = false;
	    }

	    if (hasElementEditors) {
		for (int i = 0; i < elementEditors.length; ++i) {
		    Info info = elementEditors[i];
		    info.getCustomView().customViewRemoved();
		}

		elementEditors = new ElementEditorInfo[0];
		hasElementEditors = false;
	    }

	    if (hasBasicElementObservers) {
		for (int i = 0; i < basicElementObservers.length; ++i) {
		    Info info = basicElementObservers[i];
		    info.getCustomView().customViewRemoved();
		}

		basicElementObservers = new BasicElementObserverInfo[0];
		hasBasicElementObservers = false;
	    }

	    if (hasSimpleElementObservers) {
		for (int i = 0; i < simpleElementObservers.length; ++i) {
		    Info info = simpleElementObservers[i];
		    info.getCustomView().customViewRemoved();
		}

		simpleElementObservers = new SimpleElementObserverInfo[0];
		hasSimpleElementObservers = false;
	    }

	    if (hasAttributeValueEditors) {
		for (int i = 0; i < attributeValueEditors.length; ++i) {
		    Info info = attributeValueEditors[i];
		    info.getCustomView().customViewRemoved();
		}

		attributeValueEditors = new AttributeValueEditorInfo[0];
		hasAttributeValueEditors = false;
	    }

	    if (hasElementValueEditors) {
		for (int i = 0; i < elementValueEditors.length; ++i) {
		    Info info = elementValueEditors[i];
		    info.getCustomView().customViewRemoved();
		}

		elementValueEditors = new ElementValueEditorInfo[0];
		hasElementValueEditors = false;
	    }

	    if (xpathLabelManager != null) {
		for (int i = 0; i < xpathLabels.length; ++i) {
		    Info info = xpathLabels[i];
		    info.getCustomView().customViewRemoved();
		}

		xpathLabels = new XPathLabelInfo[0];
		xpathLabelManager.dispose();
		xpathLabelManager = null;
	    }

	    // With every kind now empty, text events can be ignored and any batch in progress is
	    // abandoned.
	    noTextListeners = true;
	    batchEditing = false;

	    pendingAdd.clear();
	    pendingNotify.clear();

	    initRemove();

	    this.doc.removeDocumentListener(this);
	    this.doc = null;
	    isDocListener = false;
	}

	// Observers added while no document was set did not attach a listener in doAdd, so the
	// listener is attached here if any exist; after the teardown above, all arrays are empty.
	if (doc != null) {
	    this.doc = doc;

	    if (hasBasicElementObservers || hasSimpleElementObservers) {
		this.doc.addDocumentListener(this, false);
		isDocListener = true;
	    }
	}
    }

    public Document getDocument() {
	return doc;
    }

    //
    // Change listener.
    //

    public void batchEditingStarted(BatchEditingEvent e, int cascadeLevel) {
	// Starts a fresh batch: queued adds, queued notifications, the pending counter update and the
	// sweep flags from any earlier batch are all cleared.
	batchEditing = true;

	pendingAdd.clear();
	pendingNotify.clear();

	counterActionMap.pendingUpdateCounters = false;

	initRemove();

	// Element editors get batch boundaries forwarded directly, since they receive their events
	// directly instead of through the queue.
	if (hasElementEditors) {
	    for (int i = 0; i < elementEditors.length; ++i) {
		ElementEditorInfo info = elementEditors[i];
		info.editor.batchEditingStarted(e, cascadeLevel);
	    }
	}
    }

    /**
     * Plays a batch back in a fixed order: queued notifications, counter updates, element editors'
     * batch end, XPath labels, the removal sweep, then queued registrations. Registrations come
     * last, so views added during the batch get no notifications for edits made during it.
     */
    public void batchEditingCompleted(BatchEditingEvent e, int cascadeLevel) {
	batchEditing = false;

	if (pendingNotify.size() > 0) {
	    // pendingNotify holds at most one entry per record, so each view is called once, however
	    // many events it collected.
	    Set set = pendingNotify.entrySet();
	    java.util.Iterator iter = set.iterator();

	    while (iter.hasNext()) {
		Map.Entry entry = (Map.Entry) iter.next();
		Info key = (Info) entry.getKey();

		// Views removed during the batch still sit in the arrays until finishRemove below, so
		// their entries are skipped here.
		if (key.removed) {
		    // Ignore.
		} else {
		    switch (key.type) {
		    // For simple counters and element value editors, the map value is the record itself,
		    // serving only as a flag; no event list is kept.
		    case SIMPLE_COUNTER:
			((SimpleCounterInfo) key).counter.counterChanged();
			break;

		    case BASIC_ELEMENT_EDITOR:
		    // A SimpleElementEditorInfo is a subclass of BasicElementEditorInfo, so both kinds
		    // share this cast and the editor call.
		    case SIMPLE_ELEMENT_EDITOR: {
			ArrayList aList = (ArrayList) entry.getValue();
			((BasicElementEditorInfo) key).editor.
			    elementChanged(
				(DocumentEvent[]) aList.toArray(NO_EVENTS));
			break;
		    }

		    case ATTRIBUTE_VALUE_EDITOR: {
			ArrayList aList = (ArrayList) entry.getValue();
			((AttributeValueEditorInfo) key).editor.
			    attributeValueChanged(
				(DocumentEvent[]) aList.toArray(NO_EVENTS));
			break;
		    }

		    case ELEMENT_VALUE_EDITOR:
			((ElementValueEditorInfo) key).editor.
			    elementValueChanged();
			break;

		    case BASIC_ELEMENT_OBSERVER:
		    case SIMPLE_ELEMENT_OBSERVER: {
			ArrayList aList = (ArrayList) entry.getValue();
			((BasicElementObserverInfo) key).observer.
			    elementChanged(
				(DocumentEvent[]) aList.toArray(NO_EVENTS));
			break;
		    }
		    }
		}
	    }

	    pendingNotify.clear();
	}

	// All counter updates collected during the batch are run once here, instead of once per event.
	if (counterActionMap.pendingUpdateCounters) {
	    counterActionMap.updateCounters();
	    counterActionMap.pendingUpdateCounters = false;
	}

	if (hasElementEditors) {
	    for (int i = 0; i < elementEditors.length; ++i) {
		ElementEditorInfo info = elementEditors[i];
		info.editor.batchEditingCompleted(e, cascadeLevel);
	    }
	}

	if (xpathLabelManager != null) {
	    xpathLabelManager.checkMustNotify();
	}

	// Sweeping runs after notification, so records marked during the batch were already skipped
	// above and now leave their arrays.
	finishRemove();

	// Queued registrations are applied in the order they were queued, each through doAdd, which
	// also calls customViewAdded.
	int n = pendingAdd.size();

	if (n > 0) {
	    for (int i = 0; i < n; ++i) {
		Info info = (Info) pendingAdd.get(i);

		switch (info.type) {
		case SIMPLE_COUNTER:
		    simpleCounters = (SimpleCounterInfo[])
			doAdd(simpleCounters, info);
		    hasSimpleCounters = true;
		    break;

		case COUNTER: {
		    CounterInfo info2 = (CounterInfo) info;
		    info2.counter.initElementToCounterActions(counterActionMap.map);

		    counters = (CounterInfo[]) doAdd(counters, info);
		    hasCounters = true;
		    break;
		}

		case BASIC_ELEMENT_EDITOR:
		    basicElementEditors = (BasicElementEditorInfo[])
			doAdd(basicElementEditors, info);
		    hasBasicElementEditors = true;
		    break;

		case SIMPLE_ELEMENT_EDITOR:
		    simpleElementEditors = (SimpleElementEditorInfo[])
			doAdd(simpleElementEditors, info);
		    hasSimpleElementEditors = true;
		    break;

		case ELEMENT_EDITOR:
		    elementEditors = (ElementEditorInfo[])
			doAdd(elementEditors, info);
		    hasElementEditors = true;
		    break;

		case BASIC_ELEMENT_OBSERVER:
		    basicElementObservers = (BasicElementObserverInfo[])
			doAdd(basicElementObservers, info);
		    hasBasicElementObservers = true;
		    break;

		case SIMPLE_ELEMENT_OBSERVER:
		    simpleElementObservers = (SimpleElementObserverInfo[])
			doAdd(simpleElementObservers, info);
		    hasSimpleElementObservers = true;
		    break;

		case ATTRIBUTE_VALUE_EDITOR:
		    attributeValueEditors = (AttributeValueEditorInfo[])
			doAdd(attributeValueEditors, info);
		    hasAttributeValueEditors = true;
		    break;

		case ELEMENT_VALUE_EDITOR:
		    elementValueEditors = (ElementValueEditorInfo[])
			doAdd(elementValueEditors, info);
		    hasElementValueEditors = true;
		    break;

		case XPATH_LABEL:
		    xpathLabels = (XPathLabelInfo[])
			doAdd(xpathLabels, info);

		    if (xpathLabelManager == null) {
			xpathLabelManager = new XPathLabelManager();
		    }

		    xpathLabelManager.xpathLabelAdded(
			((XPathLabelInfo) info).xpathLabel);
		    break;
		}
	    }

	    pendingAdd.clear();

	    // Recomputed once after all queued adds; it is left unchanged when nothing was queued.
	    noTextListeners = !hasSimpleElementEditors &&
		!hasElementEditors && !hasElementValueEditors &&
		!hasSimpleElementObservers && xpathLabelManager == null;
	}
    }

    /**
     * Handles a child being added, removed or replaced under elementSource. A removed element is
     * processed first, so views that depend on it are marked removed before any view is notified.
     */
    public void elementStructureChanged(ElementStructureEvent e, int cascadeLevel) {
	Node oldChild = e.getOldChild();
	// -1 stands for no node, so a missing old or new child never counts as an element or text
	// change.
	int type0 = (oldChild == null ? -1 : oldChild.getNodeType());

	if (type0 == Node.ELEMENT) {
	    elementRemoved((Element) oldChild);
	}

	Element elementSource = e.getElementSource();

	Node newChild = e.getNewChild();
	int type1 = (newChild == null ? -1 : newChild.getNodeType());

	// An event counts as an element event if either side of the change is an element, and as a
	// text event if either side is a Text node.
	boolean isElementEvent = (type0 == Node.ELEMENT || type1 == Node.ELEMENT);
	boolean isTextEvent = (type0 == Node.TEXT || type1 == Node.TEXT);

	// ElementValueEditor.

	if (hasElementValueEditors && (isElementEvent || isTextEvent)) {
	    for (int i = 0; i < elementValueEditors.length; ++i) {
		ElementValueEditorInfo info = elementValueEditors[i];

		// Element value editors match only when elementSource is their model element itself.
		if (info.getModel() == elementSource) {
		    if (batchEditing) {
			pendingNotify.put(info, info);
		    } else {
			info.editor.elementValueChanged();
		    }
		}
	    }
	}

	// SimpleCounter.

	if (hasSimpleCounters && isElementEvent) {
	    for (int i = 0; i < simpleCounters.length; ++i) {
		SimpleCounterInfo info = simpleCounters[i];

		// A simple counter is notified when the changed element is its model's parent, e.g. a
		// sibling was inserted; hierarchical counters also react when the change is anywhere above
		// that parent.
		Tree parent = info.getModel().getParent();

		if (elementSource == parent ||
		    info.hierarchical && elementSource.isAncestorOf(parent)) {
                    if (batchEditing) {
                        pendingNotify.put(info, info);
                    } else {
                        info.counter.counterChanged();
                    }
		}
	    }
	}

	// Counter.

	if (hasCounters && isElementEvent) {
	    // Which counters must update is decided by the names in the counter-action map, not by the
	    // event, so one update call serves every counter.
	    if (batchEditing) {
		counterActionMap.pendingUpdateCounters = true;
	    } else {
		counterActionMap.updateCounters();
	    }
	}

	// BasicElementEditor.

	if (hasBasicElementEditors && isElementEvent) {
	    for (int i = 0; i < basicElementEditors.length; ++i) {
		BasicElementEditorInfo info = basicElementEditors[i];

		if (info.getModel().isAncestorOf(elementSource)) {
		    if (batchEditing) {
			pendingNotifyAdd(info, e);
		    } else {
			// In immediate mode a single shared one-element array carries the event, so a view
			// must not keep that array after the call returns.
			eventBuffer[0] = e;
			info.editor.elementChanged(eventBuffer);
		    }
		}
	    }
	}

	// SimpleElementEditor.

	if (hasSimpleElementEditors && (isElementEvent || isTextEvent)) {
	    for (int i = 0; i < simpleElementEditors.length; ++i) {
		SimpleElementEditorInfo info = simpleElementEditors[i];

		if (info.getModel().isAncestorOf(elementSource)) {
		    if (batchEditing) {
			pendingNotifyAdd(info, e);
		    } else {
			eventBuffer[0] = e;
			info.editor.elementChanged(eventBuffer);
		    }
		}
	    }
	}

	// ElementEditor.

	if (hasElementEditors) {
	    for (int i = 0; i < elementEditors.length; ++i) {
		ElementEditorInfo info = elementEditors[i];

		// Element editors are never queued: they receive the original event and cascade level
		// right away, even during a batch edit.
		if (info.getModel().isAncestorOf(elementSource)) {
		    info.editor.elementStructureChanged(e, cascadeLevel);
		}
	    }
	}

	// BasicElementObserver.

	if (hasBasicElementObservers && isElementEvent) {
	    // Observers are chosen by the name of the parent element whose children changed, not by
	    // the name of the child.
	    Name name = elementSource.getName();
	    Namespace namespace = name.getNamespace();
	    String localName = name.getLocalPart();

	    for (int i = 0; i < basicElementObservers.length; ++i) {
	        BasicElementObserverInfo info = basicElementObservers[i];

		if (match(namespace, localName, info.namePatterns)) {
		    if (batchEditing) {
			pendingNotifyAdd(info, e);
		    } else {
			eventBuffer[0] = e;
			info.observer.elementChanged(eventBuffer);
		    }
		}
	    }
	}

	// SimpleElementObserver.

	if (hasSimpleElementObservers && (isElementEvent || isTextEvent)) {
	    Name name = elementSource.getName();
	    Namespace namespace = name.getNamespace();
	    String localName = name.getLocalPart();

	    for (int i = 0; i < simpleElementObservers.length; ++i) {
	        SimpleElementObserverInfo info = simpleElementObservers[i];

		if (match(namespace, localName, info.namePatterns)) {
		    if (batchEditing) {
			pendingNotifyAdd(info, e);
		    } else {
			eventBuffer[0] = e;
			info.observer.elementChanged(eventBuffer);
		    }
		}
	    }
	}

	// XPathLabel.

	if (xpathLabelManager != null) {
	    // Notified at once, or at the end of the batch edit.

	    xpathLabelManager.setMustNotify();
	}
    }

    /**
     * Walks the removed subtree, calling enterElement for each element. Outside a batch the arrays
     * are swept at once; inside a batch the sweep waits for batchEditingCompleted.
     */
    private void elementRemoved(Element element) {
	if (! batchEditing) {
	    initRemove();
	}

	com.obdelio.xmledit.doc.Traversal.traverse(element, this);

	if (! batchEditing) {
	    finishRemove();
	}
    }

    //
    // Handler.
    //

    public Object enterElement(Element element) {
	// The isEmpty check skips the map lookup when no counter actions exist; removing actions also
	// queues their counter names for an update.
	if (! counterActionMap.isEmpty) {
	    counterActionMap.remove(element);
	}

	// Removing the entry ensures a later remove() for this element finds nothing, while each of
	// its views is marked for the sweep.
	Info[] infos = (Info[]) elementDependents.remove(element);

	if (infos != null) {
	    for (int i = 0; i < infos.length; ++i) {
		Info info = infos[i];

		info.removed = true;
		mustSweep[info.type] = true;
	    }
	    
	    return null;
	} else {
	    return null;
	}
    }

    /**
     * Only elements carry views or counter actions, so leaving elements and visiting text,
     * processing instructions and comments do nothing.
     */
    public Object leaveElement(Element element) {
	return null;
    }

    public Object processText(Text text) {
	return null;
    }

    public Object processPI(ProcessingInstruction pi) {
	return null;
    }

    public Object processComment(Comment comment) {
	return null;
    }

    //
    //
    //

    private void pendingNotifyAdd(Info info, DocumentEvent e) {
	// Appends the event to the list collected for this record during the batch, creating the list
	// on first use.
	ArrayList aList = (ArrayList) pendingNotify.get(info);

	if (aList == null) {
	    aList = new ArrayList();
	}

	// The list stores what e.copy() returns, not e itself.
	aList.add(e.copy());
	pendingNotify.put(info, aList);
    }

    /**
     * Returns true if any pattern matches; a null namespace or null local part in a pattern
     * matches anything, and an empty array matches nothing.
     */
    private final static boolean match(Namespace namespace, String localName,
				       NamePattern[] namePatterns) {
	for (int i = 0; i < namePatterns.length; ++i) {
	    NamePattern pattern = namePatterns[i];

	    // Namespaces are compared by identity, local names by equals. Example: pattern (null,
	    // "title") matches title in every namespace, and (null, null) matches every element.
	    if ((pattern.namespace == null ||
		 pattern.namespace == namespace) &&
		(pattern.localPart == null ||
		 pattern.localPart.equals(localName))) {
		return true;
	    }
	}

	return false;
    }

    //
    //
    //

    public void elementAttributeChanged(ElementAttributeEvent e, int cascadeLevel) {
	// Handles a change to one attribute of elementSource, notifying counters, attribute editors,
	// element editors and observers.
	Element elementSource = e.getElementSource();

	// Counter.

	if (hasCounters) {
	    // Any attribute change may alter counter actions, so counters are updated without checking
	    // which attribute changed.
	    if (batchEditing) {
		counterActionMap.pendingUpdateCounters = true;
	    } else {
		counterActionMap.updateCounters();
	    }
	}

	// AttributeValueEditor.

	if (hasAttributeValueEditors) {
	    Name name = e.getName();

	    for (int i = 0; i < attributeValueEditors.length; ++i) {
		AttributeValueEditorInfo info = attributeValueEditors[i];

		// An attribute editor matches its own element only, and either any attribute (null name)
		// or the same Name object, compared by identity.
		if (info.getModel() == elementSource &&
		    (info.attributeName == null ||
		     info.attributeName == name)) {
		    if (batchEditing) {
			pendingNotifyAdd(info, e);
		    } else {
			eventBuffer[0] = e;
			info.editor.attributeValueChanged(eventBuffer);
		    }
		}
	    }
	}

	// BasicElementEditor.

	if (hasBasicElementEditors) {
	    for (int i = 0; i < basicElementEditors.length; ++i) {
		BasicElementEditorInfo info = basicElementEditors[i];

		if (info.getModel().isAncestorOf(elementSource)) {
		    if (batchEditing) {
			pendingNotifyAdd(info, e);
		    } else {
			eventBuffer[0] = e;
			info.editor.elementChanged(eventBuffer);
		    }
		}
	    }
	}

	// SimpleElementEditor.

	if (hasSimpleElementEditors) {
	    for (int i = 0; i < simpleElementEditors.length; ++i) {
		SimpleElementEditorInfo info = simpleElementEditors[i];

		if (info.getModel().isAncestorOf(elementSource)) {
		    if (batchEditing) {
			pendingNotifyAdd(info, e);
		    } else {
			eventBuffer[0] = e;
			info.editor.elementChanged(eventBuffer);
		    }
		}
	    }
	}

	// ElementEditor.

	if (hasElementEditors) {
	    for (int i = 0; i < elementEditors.length; ++i) {
		ElementEditorInfo info = elementEditors[i];

		if (info.getModel().isAncestorOf(elementSource)) {
		    info.editor.elementAttributeChanged(e, cascadeLevel);
		}
	    }
	}

	// BasicElementObserver.

	if (hasBasicElementObservers) {
	    Name name = elementSource.getName();
	    Namespace namespace = name.getNamespace();
	    String localName = name.getLocalPart();

	    for (int i = 0; i < basicElementObservers.length; ++i) {
	        BasicElementObserverInfo info = basicElementObservers[i];

		if (match(namespace, localName, info.namePatterns)) {
		    if (batchEditing) {
			pendingNotifyAdd(info, e);
		    } else {
			eventBuffer[0] = e;
			info.observer.elementChanged(eventBuffer);
		    }
		}
	    }
	}

	// SimpleElementObserver.

	if (hasSimpleElementObservers) {
	    Name name = elementSource.getName();
	    Namespace namespace = name.getNamespace();
	    String localName = name.getLocalPart();

	    for (int i = 0; i < simpleElementObservers.length; ++i) {
	        SimpleElementObserverInfo info = simpleElementObservers[i];

		if (match(namespace, localName, info.namePatterns)) {
		    if (batchEditing) {
			pendingNotifyAdd(info, e);
		    } else {
			eventBuffer[0] = e;
			info.observer.elementChanged(eventBuffer);
		    }
		}
	    }
	}

	// XPathLabel

	if (xpathLabelManager != null) {
	    // Notified at once, or at the end of the batch edit.
	    
	    xpathLabelManager.setMustNotify();
	}
    }

    /**
     * Handles a change inside a text node. Element value editors, simple element editors and
     * simple observers react only when the source is a Text, while element editors get every text
     * event.
     */
    public void textChanged(TextEvent e, int cascadeLevel) {
	// When no kind listens to text, the event is ignored without looking at its source.
	if (noTextListeners) {
	    return;
	}

	// XPathLabel.

	if (xpathLabelManager != null) {
	    // Deferred until the next context change or the end of the
	    // batch edit.

	    xpathLabelManager.mustNotify = true;
	}

	// ElementValueEditor.

	if (hasElementValueEditors) {
	    TextNode textSource = e.getTextSource();
	    Element elementSource = textSource.getParentElement();

	    // Other TextNode kinds do not change an element's value, so only Text sources are reported
	    // to value editors.
	    if (textSource instanceof Text) {
		for (int i = 0; i < elementValueEditors.length; ++i) {
		    ElementValueEditorInfo info = elementValueEditors[i];

		    if (info.getModel() == elementSource) {
			if (batchEditing) {
			    pendingNotify.put(info, info);
			} else {
			    info.editor.elementValueChanged();
			}
		    }
		}
	    }
	}

	// SimpleElementEditor.

	if (hasSimpleElementEditors) {
	    TextNode textSource = e.getTextSource();
	    Element elementSource = textSource.getParentElement();

	    if (textSource instanceof Text) {
		for (int i = 0; i < simpleElementEditors.length; ++i) {
		    SimpleElementEditorInfo info = simpleElementEditors[i];

		    if (info.getModel().isAncestorOf(elementSource)) {
			if (batchEditing) {
			    pendingNotifyAdd(info, e);
			} else {
			    eventBuffer[0] = e;
			    info.editor.elementChanged(eventBuffer);
			}
		    }
		}
	    }
	}

	// ElementEditor.

	if (hasElementEditors) {
	    // Element editors are matched through the parent element of the text node and receive the
	    // event whatever kind of TextNode it is.
	    Element elementSource = e.getTextSource().getParentElement();

	    for (int i = 0; i < elementEditors.length; ++i) {
		ElementEditorInfo info = elementEditors[i];

		if (info.getModel().isAncestorOf(elementSource)) {
		    info.editor.textChanged(e, cascadeLevel);
		}
	    }
	}

	// SimpleElementObserver.

	if (hasSimpleElementObservers) {
	    TextNode textSource = e.getTextSource();
	    Element elementSource = textSource.getParentElement();

	    if (textSource instanceof Text) {
		Name name = elementSource.getName();
		Namespace namespace = name.getNamespace();
		String localName = name.getLocalPart();

		for (int i = 0; i < simpleElementObservers.length; ++i) {
		    SimpleElementObserverInfo info = simpleElementObservers[i];

		    if (match(namespace, localName, info.namePatterns)) {
			if (batchEditing) {
			    pendingNotifyAdd(info, e);
			} else {
			    eventBuffer[0] = e;
			    info.observer.elementChanged(eventBuffer);
			}
		    }
		}
	    }
	}
    }

    /**
     * Processing instructions only concern element editors that contain the instruction's parent,
     * plus XPath labels, whose results may depend on them.
     */
    public void processingInstructionChanged(ProcessingInstructionEvent e, int cascadeLevel) {
	// ElementEditor.

	if (hasElementEditors) {
	    ProcessingInstruction piSource = e.getProcessingInstructionSource();
	    Element elementSource = piSource.getParentElement();

	    for (int i = 0; i < elementEditors.length; ++i) {
		ElementEditorInfo info = elementEditors[i];

		if (info.getModel().isAncestorOf(elementSource)) {
		    info.editor.processingInstructionChanged(e, cascadeLevel);
		}
	    }
	}

	// XPathLabel.

	if (xpathLabelManager != null) {
	    // Notified at once, or at the end of the batch edit.

	    xpathLabelManager.setMustNotify();
	}
    }

    public void customEventHappened(DocumentEvent e, int cascadeLevel) {
	// Event 201: editors commit their pending changes.
	if (e.getId() == 201) {
	    if (hasAttributeValueEditors) {
		for (int i = 0; i < attributeValueEditors.length; ++i) {
		    attributeValueEditors[i].editor.commitChanges();
		}
	    }

	    if (hasElementValueEditors) {
		for (int i = 0; i < elementValueEditors.length; ++i) {
		    elementValueEditors[i].editor.commitChanges();
		}
	    }

	    if (hasBasicElementEditors) {
		for (int i = 0; i < basicElementEditors.length; ++i) {
		    basicElementEditors[i].editor.commitChanges();
		}
	    }

	    if (hasSimpleElementEditors) {
		for (int i = 0; i < simpleElementEditors.length; ++i) {
		    simpleElementEditors[i].editor.commitChanges();
		}
	    }

	    // XPathLabel.

	    if (xpathLabelManager != null) {
		// Notified at once, or at the end of the batch edit.

		xpathLabelManager.setMustNotify();
	    }
	}

	// Element editors receive every custom event, including 201, after the other editors have
	// committed.
	if (hasElementEditors) {
	    for (int i = 0; i < elementEditors.length; ++i) {
		ElementEditorInfo info = elementEditors[i];
		info.editor.customEventHappened(e, cascadeLevel);
	    }
	}
    }

    //
    //
    //

    private final class XPathLabelManager
	implements com.obdelio.xmledit.edit.ContextChangeListener
    {
	/**
	 * One context object is shared by all labels and reset before each round of evaluation.
	 */
	private SimpleExprContext exprContext;
	private com.obdelio.xmledit.edit.MarkManager markManager;

	/**
	 * Public because textChanged sets it directly, deferring label updates instead of running them
	 * at once.
	 */
	public boolean mustNotify = false;

	public XPathLabelManager() {
	    exprContext = new SimpleExprContext();
	}

	/**
	 * Only the context-change listener needs releasing; the manager keeps no other external
	 * registration.
	 */
	public void dispose() {
	    if (markManager != null) {
		markManager.removeContextChangeListener(this);
	    }
	}

	/**
	 * The mark manager is looked up on the first label; if the view has none yet, the lookup is
	 * retried when the next label is added.
	 */
	public void xpathLabelAdded(XPathLabel xpathLabel) {
	    if (markManager == null) {
		markManager = styledViewFactory.getDocumentView().getMarkManager();

		if (markManager != null) {
		    markManager.addContextChangeListener(this);
		}
	    }

	    exprContext.reset();
	    xpathLabel.documentChanged(exprContext);
	}

	/**
	 * Runs one round of label updates only if a change was recorded since the last one, then
	 * clears the flag.
	 */
	public void checkMustNotify() {
	    if (mustNotify) {
		notifyXPathLabels();
		mustNotify = false;
	    }
	}

	private void notifyXPathLabels() {
	    exprContext.reset();

	    // A local copy of the array reference is used, so the loop keeps going over the same array
	    // even if a label's callback reassigns xpathLabels.
	    XPathLabelInfo[] xpathLabels2 = xpathLabels;

	    for (int i = 0; i < xpathLabels2.length; ++i) {
		XPathLabelInfo info = xpathLabels2[i];

		// During a batch, removed labels stay in the array until the sweep, so they are skipped
		// here.
		if (! info.removed) {
		    info.xpathLabel.documentChanged(exprContext);
		}
	    }
	}

	/**
	 * Outside a batch the labels are updated immediately; inside one the flag waits for
	 * checkMustNotify in batchEditingCompleted.
	 */
	public void setMustNotify() {
	    mustNotify = true;

	    if (! batchEditing) {
		notifyXPathLabels();
		mustNotify = false;
	    }
	}

	//
	// ContextChangeListener.
	//

	public void contextChanged(ContextChangeEvent e) {
	    // A context change outside a batch flushes label updates that textChanged deferred.
	    if (! batchEditing) {
		// Update labels if a change is pending.

		checkMustNotify();
	    }
	}
    }

    //
    // Counters.
    //

    public CounterAction[] getCounterActions(Element elementModel) {
	// Returns the stored array itself, or null when the element has no actions.
	return counterActionMap.get(elementModel);
    }

    /**
     * Each action is merged in through CounterActionMap.put, so values equal to Integer.MIN_VALUE
     * leave an existing setting unchanged.
     */
    public void putCounterActions(Element elementModel, CounterAction[] actions) {
	for (int i = 0; i < actions.length; ++i) {
	    CounterAction action = actions[i];
	    counterActionMap.put(elementModel, action.counterName,
				 action.resetValue, action.incrementValue);
	}
    }

    public void putCounterAction(Element elementModel, String counterName,
				 int resetValue, int incrementValue) {
	counterActionMap.put(elementModel, counterName,
			     resetValue, incrementValue);
    }

    /**
     * Drops the element's actions and queues their counter names for the next updateCounters.
     */
    public void removeCounterActions(Element elementModel) {
	if (! counterActionMap.isEmpty) {
	    counterActionMap.remove(elementModel);
	}
    }

    /**
     * Maps each element, by identity, to its counter actions and records which counter names
     * changed since the last update.
     */
    private final class CounterActionMap {
	/**
	 * This same map object is handed to each Counter in initElementToCounterActions; clear()
	 * replaces it with a new one.
	 */
	public IdentityHashMap map;
	/**
	 * Kept so enterElement and removeCounterActions can skip the map lookup while no actions
	 * exist.
	 */
	public boolean isEmpty;
	public boolean pendingUpdateCounters;
	/**
	 * Used as a set of counter names: each key maps to itself.
	 */
	private HashMap updateSet;

	public CounterActionMap() {
	    clear();
	}

	/**
	 * Creates new map objects instead of emptying the old ones and forgets any pending counter
	 * update.
	 */
	public void clear() {
	    map = new IdentityHashMap();
	    pendingUpdateCounters = false;
	    isEmpty = true;

	    updateSet = new HashMap();
	}

	//
	//
	//

	public CounterAction[] get(Element elementModel) {
	    return (CounterAction[]) map.get(elementModel);
	}

	// Integer.MIN_VALUE means "not specified".
	public void put(Element elementModel, String counterName,
			int resetValue, int incrementValue) {
	    // Nothing is stored and no counter is queued when both values are unspecified.
	    if (resetValue == Integer.MIN_VALUE &&
		incrementValue == Integer.MIN_VALUE) {
		return;
	    }

	    CounterAction[] actions = (CounterAction[]) map.get(elementModel);

	    if (actions != null) {
		boolean added = false;

		for (int i = 0; i < actions.length; ++i) {
		    CounterAction action = actions[i];

		    // Merges into an existing action of the same name. Example: an action reset 0,
		    // increment 1 followed by put(e, name, MIN_VALUE, 2) keeps reset 0 and becomes
		    // increment 2.
		    if (action.counterName.equals(counterName)) {
			if (resetValue != Integer.MIN_VALUE) {
			    action.resetValue = resetValue;
			}

			if (incrementValue != Integer.MIN_VALUE) {
			    action.incrementValue = incrementValue;
			}

			added = true;
			break;
		    }
		}

		// A new name is appended by copying the array and storing the copy, so callers holding the
		// old array do not see the new action.
		if (! added) {
		    CounterAction action =
			new CounterAction(counterName, resetValue, incrementValue);

		    CounterAction[] actions2 = new CounterAction[actions.length + 1];
		    System.arraycopy(actions, 0,
				     actions2, 0, actions.length);
		    actions2[actions.length] = action;

		    map.put(elementModel, actions2);
		}
	    } else {
		// A first action for the element may keep Integer.MIN_VALUE for one of its two values.
		CounterAction action =
		    new CounterAction(counterName, resetValue, incrementValue);

		actions = new CounterAction[] {action};
		map.put(elementModel, actions);
	    }

	    // Every stored change queues its counter name, so updateCounters reaches the counters that
	    // use it.
	    updateSet.put(counterName, counterName);
	    isEmpty = false;
	}

	public void remove(Element elementModel) {
	    CounterAction[] actions = (CounterAction[]) map.remove(elementModel);

	    if (actions != null) {
		for (int i = 0; i < actions.length; ++i) {
		    String counterName = actions[i].counterName;
		    updateSet.put(counterName, counterName);
		}

		// isEmpty is recomputed only when something was actually removed.
		isEmpty = map.isEmpty();
	    }
	}

	//

	public void updateCounters() {
	    // Calls updateCounter once on each live counter whose name was touched, then forgets the
	    // names; with nothing touched, no counter is called.
	    if (! updateSet.isEmpty()) {
		for (int i = 0; i < counters.length; ++i) {
		    CounterInfo info = counters[i];

		    // The removed check skips counters marked during a batch that are not yet swept.
		    if (! info.removed && updateSet.containsKey(info.counterName)) {
			info.counter.updateCounter();
		    }
		}

		updateSet.clear();
	    }
	}
    }

    //
    // State.
    //

    private Document doc = null;
    /**
     * Tracks whether this manager is attached as a document listener, so doAdd attaches it at most
     * once per document.
     */
    private boolean isDocListener = false;

    private SimpleCounterInfo[] simpleCounters = new SimpleCounterInfo[0];
    /**
     * Each has-flag mirrors whether its array is non-empty, letting event handlers skip whole
     * kinds without looping.
     */
    private boolean hasSimpleCounters = false;

    private CounterInfo[] counters = new CounterInfo[0];
    private boolean hasCounters = false;

    private BasicElementEditorInfo[] basicElementEditors =
	new BasicElementEditorInfo[0];
    private boolean hasBasicElementEditors = false;

    private SimpleElementEditorInfo[] simpleElementEditors =
	new SimpleElementEditorInfo[0];
    private boolean hasSimpleElementEditors = false;

    private ElementEditorInfo[] elementEditors = new ElementEditorInfo[0];
    private boolean hasElementEditors = false;

    private BasicElementObserverInfo[] basicElementObservers =
	new BasicElementObserverInfo[0];
    private boolean hasBasicElementObservers = false;

    private SimpleElementObserverInfo[] simpleElementObservers =
	new SimpleElementObserverInfo[0];
    private boolean hasSimpleElementObservers = false;

    private AttributeValueEditorInfo[] attributeValueEditors =
	new AttributeValueEditorInfo[0];
    private boolean hasAttributeValueEditors = false;

    private ElementValueEditorInfo[] elementValueEditors =
	new ElementValueEditorInfo[0];
    private boolean hasElementValueEditors = false;

    private XPathLabelInfo[] xpathLabels = new XPathLabelInfo[0];
    private XPathLabelManager xpathLabelManager = null;

    /**
     * True when no registered kind reacts to text; kept in step by add, finishRemove,
     * batchEditingCompleted and setDocument.
     */
    private boolean noTextListeners = true;

    private CounterActionMap counterActionMap = new CounterActionMap();

    /**
     * Maps each model element, by identity, to the records of every view tied to it; used to find
     * views when their element is removed.
     */
    private IdentityHashMap elementDependents = new IdentityHashMap();

    private boolean batchEditing = false;
    /**
     * One flag per kind, indexed by Info.type; set when a record of that kind is marked removed
     * and cleared when that kind is swept.
     */
    private boolean[] mustSweep = new boolean[TYPE_COUNT];
    /**
     * Records queued during a batch edit, kept in order and applied after the batch ends.
     */
    private ArrayList pendingAdd = new ArrayList();
    /**
     * Per record, either a list of event copies or the record itself as a flag; keyed by identity,
     * so each view appears once.
     */
    private IdentityHashMap pendingNotify = new IdentityHashMap();

    private static final Info[] NO_INFO = new Info[0];
    private static final DocumentEvent [] NO_EVENTS = new DocumentEvent[0];
    /**
     * Reused for every immediate notification, so no array is allocated per event.
     */
    private DocumentEvent[] eventBuffer = new DocumentEvent[1];

    //
    // Data.
    //

    private StyledViewFactory styledViewFactory;

    //
    //
    //

    private final static int SIMPLE_COUNTER = 0;
    private final static int COUNTER = 1;
    private final static int BASIC_ELEMENT_EDITOR = 2;
    private final static int SIMPLE_ELEMENT_EDITOR = 3;
    private final static int ELEMENT_EDITOR = 4;
    private final static int BASIC_ELEMENT_OBSERVER = 5;
    private final static int SIMPLE_ELEMENT_OBSERVER = 6;
    private final static int ATTRIBUTE_VALUE_EDITOR = 7;
    private final static int ELEMENT_VALUE_EDITOR = 8;
    private final static int XPATH_LABEL = 9;
    /**
     * The kind codes 0 to 9 index mustSweep and select switch cases; TYPE_COUNT is the size of
     * mustSweep and must exceed the largest code.
     */
    private final static int TYPE_COUNT = 10;

    /**
     * A registration of one view with what it is bound to; subclasses fix the kind code and expose
     * the view and its model element.
     */
    private static abstract class Info {
	/**
	 * Stored as a byte; the kind codes all fit within that range.
	 */
	public final byte type;
	/**
	 * Set when the view is taken out logically; the record stays in its array until sweep drops
	 * it.
	 */
	public boolean removed = false;

	protected Info(int type) {
	    this.type = (byte) type;
	}

	public abstract CustomView getCustomView();

	/**
	 * Returns null for observers, which are bound to name patterns instead of an element.
	 */
	public abstract Element getModel();
    }

    private final static class SimpleCounterInfo extends Info {
	public final SimpleCounter counter;
	/**
	 * When true, the counter also reacts to structure changes anywhere above its model's parent,
	 * not only in the parent.
	 */
	public final boolean hierarchical;
	public final Element element;

	public SimpleCounterInfo(SimpleCounter counter, boolean hierarchical,
				 Element element) {
	    super(SIMPLE_COUNTER);
	    this.counter = counter;
	    this.hierarchical = hierarchical;
	    this.element = element;
	}

	public CustomView getCustomView() { return counter; }

	public Element getModel() { return element; }
    }

    private final static class CounterInfo extends Info {
	public final Counter counter;
	/**
	 * Compared against the names queued in the counter-action map to decide whether this counter
	 * must update.
	 */
	public final String counterName;
	public final Element element;

	public CounterInfo(Counter counter, String counterName,
                           Element element) {
	    super(COUNTER);
	    this.counter = counter;
	    this.counterName = counterName;
	    this.element = element;
	}

	public CustomView getCustomView() { return counter; }

	public Element getModel() { return element; }
    }

    /**
     * Not final, so simple element editors can reuse it with their own kind code through the
     * protected constructor.
     */
    private static class BasicElementEditorInfo extends Info {
	public final BasicElementEditor editor;
	public final Element element;

	public BasicElementEditorInfo(BasicElementEditor editor,
				      Element element) {
	    this(BASIC_ELEMENT_EDITOR, editor, element);
	}

	protected BasicElementEditorInfo(int type, BasicElementEditor editor,
					 Element element) {
	    super(type);
	    this.editor = editor;
	    this.element = element;
	}

	public CustomView getCustomView() { return editor; }

	public Element getModel() { return element; }
    }

    private final static class SimpleElementEditorInfo extends BasicElementEditorInfo {
	public SimpleElementEditorInfo(SimpleElementEditor editor,
				       Element element) {
	    super(SIMPLE_ELEMENT_EDITOR, editor, element);
	}
    }

    private final static class ElementEditorInfo extends Info {
	public final ElementEditor editor;
	public final Element element;

	public ElementEditorInfo(ElementEditor editor, Element element) {
	    super(ELEMENT_EDITOR);
	    this.editor = editor;
	    this.element = element;
	}

	public CustomView getCustomView() { return editor; }

	public Element getModel() { return element; }
    }

    /**
     * Observers carry name patterns instead of a model; simple observers reuse this class with
     * their own kind code.
     */
    private static class BasicElementObserverInfo extends Info {
	public final BasicElementObserver observer;
	public final NamePattern[] namePatterns;

	public BasicElementObserverInfo(BasicElementObserver observer,
					NamePattern[] namePatterns) {
	    this(BASIC_ELEMENT_OBSERVER, observer, namePatterns);
	}

	protected BasicElementObserverInfo(int type, BasicElementObserver observer,
                                NamePattern[] namePatterns) {
	    super(type);
	    this.observer = observer;
	    this.namePatterns = namePatterns;
	}

	public CustomView getCustomView() { return observer; }

	public Element getModel() { return null; }
    }

    private static class SimpleElementObserverInfo extends BasicElementObserverInfo {
	public SimpleElementObserverInfo(SimpleElementObserver observer,
					 NamePattern[] namePatterns) {
	    super(SIMPLE_ELEMENT_OBSERVER, observer, namePatterns);
	}
    }

    private static class AttributeValueEditorInfo extends Info {
	public final AttributeValueEditor editor;
	public final Element element;
	/**
	 * Null means any attribute of the element; otherwise it is matched by identity against the
	 * event's attribute name.
	 */
	public final Name attributeName;

	public AttributeValueEditorInfo(AttributeValueEditor editor,
					Element element, Name attributeName) {
	    super(ATTRIBUTE_VALUE_EDITOR);
	    this.editor = editor;
	    this.element = element;
	    this.attributeName = attributeName;
	}

	public CustomView getCustomView() { return editor; }

	public Element getModel() { return element; }
    }

    private static class ElementValueEditorInfo extends Info {
	public final ElementValueEditor editor;
	public final Element element;

	public ElementValueEditorInfo(ElementValueEditor editor, Element element) {
	    super(ELEMENT_VALUE_EDITOR);
	    this.editor = editor;
	    this.element = element;
	}

	public CustomView getCustomView() { return editor; }

	public Element getModel() { return element; }
    }

    private static class XPathLabelInfo extends Info {
	public final XPathLabel xpathLabel;
	public final Element element;

	public XPathLabelInfo(XPathLabel xpathLabel, Element element) {
	    super(XPATH_LABEL);
	    this.xpathLabel = xpathLabel;
	    this.element = element;
	}

	public CustomView getCustomView() { return xpathLabel; }

	public Element getModel() { return element; }
    }

    //
    //
    //

    public static final class NamePattern {
	/**
	 * Null matches any namespace; a non-null value must be the same Namespace object as the
	 * element's.
	 */
	private Namespace namespace;
	/**
	 * Null matches any local name; otherwise compared with equals.
	 */
	private String localPart;

	public NamePattern(Namespace namespace, String localPart) {
	    this.namespace = namespace;
	    this.localPart = localPart;
	}

	public Namespace getNamespace() { return namespace; }
	public String getLocalPart() { return localPart; }
    }

    //
    //
    //

    public static interface CustomView {
	/**
	 * Called when the view actually joins its array, which during a batch edit is at the batch's
	 * end.
	 */
	public void customViewAdded();
        /**
         * Called when a marked view is swept, and for every view when the document is detached.
         */
        public void customViewRemoved();
    }

    public static interface CustomEditor
	extends CustomView
    {
	/**
	 * Called for attribute value, element value, basic and simple element editors when custom
	 * event 201 arrives.
	 */
	public void commitChanges();
    }

    public static interface SimpleCounter
	extends CustomView
    {
	/**
	 * Called with no event when the parent structure it depends on changes, and at most once per
	 * batch.
	 */
	public void counterChanged();
    }

    public static interface Counter
	extends CustomView
    {
        /**
         * Receives the manager's identity map from elements to CounterAction arrays before the
         * counter is registered.
         */
        public void initElementToCounterActions(Map map);

	/**
	 * Called when any counter action using this counter's name was added, changed or removed.
	 */
	public void updateCounter();
    }

    public static interface BasicElementEditor
	extends CustomEditor
    {
	/**
	 * Receives the events collected for this editor: one in immediate mode, or all copies
	 * collected during a batch.
	 */
	public void elementChanged(DocumentEvent[] events);
    }

    /**
     * Handled like a BasicElementEditor, but also notified of Text changes inside its model
     * element.
     */
    public static interface SimpleElementEditor
	extends BasicElementEditor
    {
    }

    /**
     * Receives the document's own listener callbacks for changes under its model element, plus
     * every batch boundary and custom event, never queued.
     */
    public static interface ElementEditor
	extends CustomView, com.obdelio.xmledit.doc.DocumentListener
    {
    }

    public static interface BasicElementObserver
	extends CustomView
    {
	/**
	 * Receives events for elements whose name matches one of its patterns; structure and attribute
	 * events only.
	 */
	public void elementChanged(DocumentEvent[] events);
    }

    /**
     * Handled like a BasicElementObserver, but also notified of Text changes inside a matching
     * element.
     */
    public static interface SimpleElementObserver
	extends BasicElementObserver
    {
    }

    public static interface AttributeValueEditor
	extends CustomEditor
    {
	/**
	 * Receives the events for its attribute, one at a time or collected over a batch.
	 */
	public void attributeValueChanged(DocumentEvent[] events);
    }

    public static interface ElementValueEditor
	extends CustomEditor
    {
	/**
	 * Called with no event when its element's children or text content change, at most once per
	 * batch.
	 */
	public void elementValueChanged();
    }

    //
    //
    //

    public static interface XPathLabel
	extends CustomView
    {
	/**
	 * Receives the shared context, reset just before the call, whenever the labels are
	 * re-evaluated.
	 */
	public void documentChanged(ExprContext context);
    }
}
