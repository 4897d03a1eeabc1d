/*
 * Shows a Document as a tree of node views inside a root gadget, keeps editing highlights in step
 * with the marks of a MarkManager, and turns mouse, key and application events into editing
 * commands through a Bindings delegate. setDocument attaches in a fixed order: it registers as a
 * document listener, takes the mark manager, undo manager, command history and document type from
 * document properties, builds the view tree with ViewTreeAttacher, and then creates one highlight
 * per mark. Document events then refresh gadgets or rebuild parts of the view tree; while batch
 * editing is on, the refreshes are merged into a single refreshRoot and run when the batch
 * completes. Mark changes create, relay out or dispose highlights and repaint the union of old and
 * new bounds. Several scratch fields (point, rect, gadgetList, rectList) are shared by many
 * methods, so a returned Rectangle stays valid only until the next call that uses it.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.BatchEditingEvent;
import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentEvent;
import com.obdelio.xmledit.doc.DocumentListener;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ElementAttributeEvent;
import com.obdelio.xmledit.doc.ElementStructureEvent;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.ProcessingInstructionEvent;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextEvent;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.MarkChangeEvent;
import com.obdelio.xmledit.edit.MarkChangeListener;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextCollector;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.edit.TextRange;
import com.obdelio.xmledit.edit.TextRangeList;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.gadget.AppEvent;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.Bindings;
import com.obdelio.xmledit.gadget.CollapsibleGadget;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.EventDispatcher;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.guiutil.AWTUtil;
import com.obdelio.xmledit.util.PlatformUtil;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
   DocumentView.
   
   <p>DocumentView associates a hierarchy of ElementView's with the
   document and is derived from RootGadget so that it can display
   this hierarchy.
   
   <p>DocumentView renders the contents of the document and the
   editing highlights (caret, selection, etc.) created by its
   HighlightFactory for the marks of the MarkManager.
*/
public class DocumentView extends RootGadget
    implements DocumentListener, MarkChangeListener, RectangleList
{
    /**
     * Creates the element, text, comment and processing-instruction views while the tree is
     * attached, and decides whether attribute or structure changes need a refresh or a rebuild.
     */
    private ViewFactory viewFactory;
    /**
     * Turns a Mark into a Highlight, or into null when that mark gets no highlight.
     */
    private HighlightFactory highlightFactory;
    /**
     * Replaced as a whole by setBindings; mouse, key and application events go to it first.
     */
    private Bindings bindings;

    /**
     * Read only by handleKeyEvent, to decide whether typed characters are inserted.
     */
    private boolean editable = true;

    // Used in handleKeyEvent().
    private boolean overwriteMode = false;

    // Fired before and after some editing commands are actually
    // executed. handleKeyEvent() too.
    private CommandListener[] commandListeners = null;

    /**
     * Null while no document is attached; most public methods check this before touching
     * markManager.
     */
    private Document document = null;
    /**
     * Taken from the document's "MARK_MANAGER" property, or created when that property is absent;
     * set to null again on detach.
     */
    private MarkManager markManager = null;
    private UndoManager undoManager = null;
    private CommandHistory commandHistory = null;

    /**
     * Shared empty array, also passed to toArray as the element-type token.
     */
    private static final Highlight[] NO_HIGHLIGHTS = new Highlight[0];
    /**
     * Copy-on-write: addHighlight and removeHighlight build a new array instead of editing this
     * one, so an array already taken by paint stays unchanged.
     */
    private Highlight[] highlights = NO_HIGHLIGHTS; // Cached.
    /**
     * Maps a mark id to the array of highlights that use a mark with that id; a highlight with two
     * marks is listed under both ids.
     */
    private HashMap idToHighlights = new HashMap();

    /**
     * True between batchEditingStarted and batchEditingCompleted; while it is true, refreshGadget
     * defers work into refreshRoot.
     */
    private boolean batchEditing = false;
    /**
     * Smallest gadget found so far that covers every refresh deferred during the current batch;
     * widened through findCommonAncestor and, failing that, set to this view.
     */
    private Gadget refreshRoot = null;

    /**
     * -1 means unset; reset on every change to a "DOT" mark and on detach.
     */
    private int magicX = -1;
    /**
     * Set by repaint(..., true); makes the next paint relay out every highlight instead of using
     * cached bounds, and is cleared at the end of paint.
     */
    private boolean newLayout = false;

    /**
     * Gets the document type in setDocument, used by insertString, canInsertString and
     * getSelectedChars.
     */
    private TextEditor textEditor = new TextEditor();
    private ElementEditor elementEditor = new ElementEditor();

    /**
     * Both traversal handlers are reused for every run and keep state in fields, so one run has to
     * end before the next starts.
     */
    private ViewTreeAttacher attachViewTree = new ViewTreeAttacher();
    private ViewTreeDetacher detachViewTree = new ViewTreeDetacher();

    private static final Binding[] NO_BINDINGS = new Binding[0];
    private static final CommandListener[] NO_COMMAND_LISTENERS =
        new CommandListener[0];

    /**
     * Scratch list filled by getGadgets calls in many methods; its contents are valid only until
     * the next such call.
     */
    private GadgetListImpl gadgetList = new GadgetListImpl();
    /**
     * Scratch point for hit tests and gadget-to-root conversion.
     */
    private Point point = new Point();
    /**
     * Target that appendRectangle writes into while the single-offset modelToView passes this view
     * as the RectangleList.
     */
    private Rectangle appendRect = null;
    /**
     * Receives the per-text-node ranges that textCollector splits a text span into.
     */
    private TextRangeList rangeList = new TextRangeList();
    private TextCollector textCollector = new TextCollector();
    /**
     * Scratch rectangle that several public modelToView methods return, so callers all receive
     * this same object.
     */
    private Rectangle rect = new Rectangle();
    private RectangleListImpl rectList = new RectangleListImpl();
    /**
     * Receives the text position that ensureDotIsVisible finds by hit testing.
     */
    private TextOffset textOffset = new TextOffset();
    /**
     * Accumulates the area to repaint in markChanged.
     */
    private Rectangle damaged = new Rectangle();

    /**
     * Single CommandEvent that notifyCommandListeners fills in again for every notification, so a
     * listener that keeps it will see it change.
     */
    private CommandEvent commandEvent = null;
    
    /**
       Create a DocumentView.
       
       <p>Use {@link #setDocument(Document)} to associate a Document
       with this view.
       
       @param container the AWT container which holds this view
    */
    public DocumentView(Container container)
    {
	// The factories are built through overridable methods, so a subclass can supply its own.
	super(container);

	viewFactory = createViewFactory();
	highlightFactory = createHighlightFactory();

	// An empty Bindings has to exist first, because addBindings reads the current bindings through
	// getBindings.
	bindings = new Bindings(this, NO_BINDINGS);
	replaceBindings(DefaultBindingSpecs.ALL);

	// Created once here and reused for every command notification.
	commandEvent = new CommandEvent(this, null, null, -1, -1, 0, null);
    }

    /**
     * Routes this view's events through a DocumentViewEventDispatcher.
     */
    protected EventDispatcher createEventDispatcher()
    {
	return new DocumentViewEventDispatcher(this);
    }

    protected ViewFactory createViewFactory()
    {
	return new TreeViewFactory(this);
    }

    protected HighlightFactory createHighlightFactory()
    {
	return new BasicHighlightFactory(this);
    }

    public void setViewFactory(ViewFactory viewFactory)
    {
	// Only a factory built for this very view is accepted; any other one raises
	// IllegalArgumentException.
	if (viewFactory.getDocumentView() != this) {
	    throw new IllegalArgumentException(
"viewFactory not attached to this DocumentView");
	}

	// Rebuilds the whole view tree.

	Document document = this.document;
	// Changing the factory rebuilds the whole view tree: the document is detached and then
	// attached again, so every view is made by the new factory.
	if (document != null) {
	    setDocument(null);
	}

	this.viewFactory = viewFactory;

	if (document != null) {
	    setDocument(document);
	}
    }
    
    public ViewFactory getViewFactory()
    {
	return viewFactory;
    }

    public void setHighlightFactory(HighlightFactory highlightFactory)
    {
	// Same rule as setViewFactory: a factory bound to another view is refused.
	if (highlightFactory.getDocumentView() != this) {
	    throw new IllegalArgumentException(
"highlightFactory not attached to this DocumentView");
	}

	// Highlights made by the old factory are disposed, and that factory lets go of the document,
	// before the swap.
	removeAllHighlights();
	if (this.document != null) {
	    this.highlightFactory.setDocument(null);
	}

	this.highlightFactory = highlightFactory;

	// markManager is non-null only while a document is attached, so this tests whether there is a
	// document to make highlights for.
	if (markManager != null) {
	    this.highlightFactory.setDocument(this.document);
	    addAllHighlights();
	}
    }

    /**
     * Disposes every cached highlight and empties both the array and the id index.
     */
    private void removeAllHighlights()
    {
	// Called within setDocument() and setHighlightFactory().
	// MUST occur before viewFactory.setDocument(null).

	if (highlights.length > 0) {
	    for (int i = 0; i < highlights.length; ++i) {
		highlights[i].dispose();
	    }

	    highlights = NO_HIGHLIGHTS;
	    idToHighlights.clear();
	}
    }
    
    /**
     * Rebuilds the highlight array and the id index from every mark of the mark manager; marks for
     * which the factory returns null get no highlight.
     */
    private void addAllHighlights()
    {
	// Called within setDocument() and setHighlightFactory().
	// MUST occur after viewFactory.setDocument(document).

	idToHighlights.clear();

	ArrayList list = new ArrayList();
	Mark[] all = markManager.getAll();
	for (int i = 0; i < all.length; ++i) {
	    Mark mark = all[i];

	    Highlight highlight = this.highlightFactory.createHighlight(mark);
	    if (highlight != null) {
		list.add(highlight);

		// Indexed by the id of each of its marks.
		putHighlight(highlight.getMark().getId(), highlight);
		Mark mark2 = highlight.getMark2();
		if (mark2 != null) {
		    putHighlight(mark2.getId(), highlight);
		}
	    }
	}

	// The empty array passed in is too small, so toArray allocates a Highlight[] of the right
	// size.
	highlights = (Highlight[]) list.toArray(NO_HIGHLIGHTS);
    }
    
    public HighlightFactory getHighlightFactory()
    {
	return highlightFactory;
    }

    public void addBindings(BindingSpec[] specs)
    {
	addBindings(specs, false);
    }

    public void replaceBindings(BindingSpec[] specs)
    {
	addBindings(specs, true);
    }

    /**
     * Merges through a HashMap keyed by the Binding itself, so Binding equality decides what
     * counts as a duplicate. With replace true, a new binding equal to an old one takes its place
     * in values(); with replace false the old one is kept. The resulting order follows HashMap
     * iteration and is unspecified.
     */
    private void addBindings(BindingSpec[] specs, boolean replace)
    {
	HashMap map = new HashMap();

	// Existing.
		
	Binding[] bindings = getBindings();
	for (int i = 0; i < bindings.length; ++i) {
	    map.put(bindings[i], bindings[i]);
	}

	// New.

	for (int i = 0; i < specs.length; ++i) {
	    Binding binding = specs[i].toBinding();
	    // A spec naming an unknown command aborts the whole call before setBindings, so the
	    // current bindings stay as they were.
	    if (binding == null) {
		throw new IllegalArgumentException(
		    "command triggered by '" +
		    specs[i].triggerToString() + "' is unknown");
	    }

	    if (replace || !map.containsKey(binding)) {
		map.put(binding, binding);
	    }
	}


	setBindings( (Binding[]) map.values().toArray(NO_BINDINGS) );
    }

    /**
     * Keeps every binding whose trigger matches none of the specs; only the trigger is compared,
     * so a spec removes a trigger whatever command it is bound to.
     */
    public void removeBindings(BindingSpec[] specs)
    {
	ArrayList list = new ArrayList();

	Binding[] bindings = getBindings();
	for (int i = 0; i < bindings.length; ++i) {
	    Binding binding = bindings[i];

	    boolean retain = true;
	    for (int j = 0; j < specs.length; ++j) {
		if (binding.hasSameTrigger(specs[j])) {
		    retain = false;
		    break;
		}
	    }
		
	    if (retain) {
		list.add(bindings[i]);
	    }
	}

	setBindings( (Binding[]) list.toArray(NO_BINDINGS) );
    }

    public void removeAllBindings()
    {
	setBindings(NO_BINDINGS);
    }

    /**
     * Every change builds a new Bindings delegate over the given array.
     */
    public void setBindings(Binding[] bindings)
    {
	this.bindings = new Bindings(this, bindings);
    }
    
    public Binding[] getBindings()
    {
	return this.bindings.getAll();
    }
    
    public Binding findBinding(Command command, String parameter)
    {
	return findBinding(bindings.getAll(), command, parameter);
    }

    /**
     * Returns the first binding whose command is this same Command instance and whose parameter
     * matches, where two nulls also match; for example a binding of the command with parameter
     * null matches a lookup with null but not one with "x".
     */
    public static final Binding findBinding(Binding[] bindings,
	Command command, String parameter)
    {
	for (int i = 0; i < bindings.length; ++i) {
	    Binding binding = bindings[i];

	    if (binding.getCommand() == command) {
		String param = binding.getParameter();

		if ( (param == null && parameter == null) ||
		     (param != null && param.equals(parameter)) ) {
		    return binding;
		}
	    }
	}

	return null;
    }

    public Bindings getBindingsDelegate()
    {
	return this.bindings;
    }

    /**
     * Returns false, without executing, when no command has this name or prepareCommand refuses;
     * true only after executeCommand has run.
     */
    public boolean executeCommand(String name, String parameter,
	int commandEventX, int commandEventY)
    {
	Command command = Commands.getCommand(name);
	if (command != null &&
	    command.prepareCommand(this, parameter,
		commandEventX, commandEventY)) {
	    command.executeCommand(this, parameter, commandEventX, commandEventY);
	    return true;
	}

	return false;
    }

    public void setDocument(Document document)
    {
	// Detaching comes first, so highlights are disposed while the view tree they refer to still
	// exists.
	if (this.document != null) {
	    // Detach from the previous document.
	    removeAllHighlights();
	    // Child 0 is the gadget that holds the whole document's view tree.
	    if (getChildCount() > 0) {
		removeChild(0);
	    }
		
	    viewFactory.setDocument(null);
	    highlightFactory.setDocument(null);
	    textEditor.setDocumentType(null);
	    elementEditor.setEditedElement(null);
	    elementEditor.setDocumentType(null);

	    // The view stops hearing about marks before the references are dropped.
	    markManager.removeMarkChangeListener(this);
	    markManager = null;
	    undoManager = null;
	    commandHistory = null;

	    this.document.removeDocumentListener(this);
	    this.document = null;

	    // Batch and refresh state from the old document must not leak into the next one.
	    batchEditing = false;
	    refreshRoot = null;
	    magicX = -1;
	    gadgetList.removeAll();
	}

	if (document != null) {
	    this.document = document;
	    // The listener index of this view, from indexOfDocumentListener(this, true), names the
	    // slot in every node where its NodeView is stored through setDocumentListenerData.
	    this.document.addDocumentListener(this, true, true);

	    // A mark manager created here is not stored back into the document's properties.
	    markManager = (MarkManager) document.getProperty("MARK_MANAGER");
	    if (markManager == null) {
		markManager = new MarkManager(document);
	    }
	    markManager.addMarkChangeListener(this);

	    undoManager = (UndoManager) document.getProperty("UNDO_MANAGER");
	    commandHistory = (CommandHistory)
		document.getProperty("COMMAND_HISTORY");

	    DocumentType doctype = (DocumentType)
		document.getProperty("DOCUMENT_TYPE");
	    textEditor.setDocumentType(doctype);
	    elementEditor.setDocumentType(doctype);

	    // The factories get the document before the tree is built, because the attacher calls
	    // their create methods.
	    viewFactory.setDocument(this.document);
	    highlightFactory.setDocument(this.document);

	    Element rootElement = this.document.getRootElement();

	    // The root element has no parent, so the attacher starts with an empty stack and its
	    // leaveElement installs the root view's gadget.
	    attachViewTree.run(rootElement);

	    int viewIndex = this.document.indexOfDocumentListener(this, true);
	    // The root element's view is read from this view's listener slot; as in leaveElement, the
	    // last gadget it reports is added as this view's child.
	    ElementView rootView = (ElementView)
		rootElement.getDocumentListenerData(viewIndex);
	    gadgetList.removeAll();
	    rootView.getGadgets(gadgetList, viewIndex);
	    if (gadgetList.size > 0) {
		addChild(gadgetList.list[gadgetList.size-1]);
	    }
	    
	    // Highlights are made only after every node has its view, since their layout depends on
	    // the views.
	    addAllHighlights();
	}
    }
    
    /**
       Get the document associated with this view.
       
       @return the Document associated with this view or null.
    */
    public Document getDocument()
    {
	return this.document;
    }
    
    /**
       Specify whether this document view is editable.
    */
    public void setEditable(boolean editable)
    {
	this.editable = editable;
    }

    public boolean isEditable()
    {
	return this.editable;
    }

    public void setOverwriteMode(boolean overwriteMode)
    {
	// Only a real change of mode does anything; the mode is stored even when no document, dot or
	// caret exists.
	if (overwriteMode != this.overwriteMode) {
	    this.overwriteMode = overwriteMode;

	    if (markManager == null) return;

	    TextLocation dot = markManager.getDot();
	    if (dot == null) return;

	    Highlight caret = findCaret(dot);
	    if (caret == null) return;

	    // Repaint the old and the new caret areas.

	    Rectangle rect = this.rect;
	    // The caret's old bounds and its bounds after relayout are unioned, so one repaint clears
	    // the old caret and draws the new one.
	    rect.x = rect.y = rect.width = rect.height = 0;

	    Rectangle bounds = caret.getBounds();
	    AWTUtil.union(this.rect, bounds);

	    Rectangle newBounds = caret.relayout();
	    AWTUtil.union(this.rect, newBounds);

	    if (this.rect.width > 0 && this.rect.height > 0) {
		repaint(this.rect.x, this.rect.y, this.rect.width,
		    this.rect.height, false);
	    }
	}
    }
    
    /**
     * Among the highlights listed under "DOT", picks the one whose first mark is this dot and
     * which has no second mark; a highlight that also uses a second mark, such as a text
     * selection, is skipped.
     */
    private Highlight findCaret(TextLocation dot)
    {
	Highlight[] ha = (Highlight[]) idToHighlights.get("DOT");
	if (ha == null) return null;

	for (int i = 0; i < ha.length; ++i) {
	    Highlight h = ha[i];

	    Mark m1 = h.getMark();
	    Mark m2 = h.getMark2();
	    
	    if (m1 == dot && m2 == null) {
		return h;
	    }
	}
	
	return null;
    }

    public boolean getOverwriteMode()
    {
	return this.overwriteMode;
    }
    
    /**
       Get the selected node, as determined by the
       &quot;SELECTED&quot; mark.
       
       @return the selected node or null.
    */
    public Node getSelectedNode()
    {
	if (this.markManager != null) {
	    NodeMark selected = this.markManager.getSelected();
	    return (selected == null) ? null : selected.getNode();
	} else {
	    return null;
	}
    }

    /**
       Get the 2nd selected node, as determined by the
       &quot;SELECTED2&quot; mark.
       
       @return the 2nd selected node or null.
    */
    public Node getSelectedNode2()
    {
	if (this.markManager != null) {
	    NodeMark selected2 = this.markManager.getSelected2();
	    return (selected2 == null) ? null : selected2.getNode();
	} else {
	    return null;
	}
    }

    /**
     * Returns "" when no document is attached, when a node is selected, when dot or mark is
     * missing, or when both lie at the same place; otherwise textEditor copies the characters
     * between mark and dot.
     */
    public String getSelectedChars()
    {
	if (this.markManager != null) {
	    NodeMark selected = this.markManager.getSelected();
	    if (selected == null) {
		TextLocation dot = this.markManager.getDot();
		if (dot == null) return "";

		TextLocation mark = this.markManager.getMark();
		if (mark == null) return "";

		TextNode textNode1 = mark.getTextNode();
		int offset1 = mark.getOffset();

		TextNode textNode2 = dot.getTextNode();
		int offset2 = dot.getOffset();

		if (textNode1 == textNode2 && offset1 == offset2) {
		    return "";
		} else {
		    return textEditor.copyChars(textNode1, offset1,
			textNode2, offset2);
		}
	    } else {
		return "";
	    }
	} else {
	    return "";
	}
    }

    /**
     * Folds findCommonAncestor over all gadgets of the view: with gadgets A and B whose nearest
     * shared ancestor is C, the result is C. Returns null when the view has no gadgets or two of
     * them share no ancestor.
     */
    public Gadget getGadgetContainingView(NodeView view)
    {
	gadgetList.removeAll();
	int viewIndex = this.document.indexOfDocumentListener(this, true);
	view.getGadgets(gadgetList, viewIndex);

	if (gadgetList.size == 0) {
	    return null;
	} else {
	    Gadget parent = gadgetList.list[0];

	    for (int i = 1; i < gadgetList.size; ++i) {
		parent = findCommonAncestor(parent, gadgetList.list[i]);
		if (parent == null) {
		    return null;
		}
	    }

	    return parent;
	}
    }

    /**
     * Acts only on nodes of the attached document and reports whether it did.
     */
    public boolean refreshView(Node node)
    {
	if (this.document != null &&
	    node.getDocument() == this.document) {
	    int viewIndex = this.document.indexOfDocumentListener(this, true);
	    refreshNodeView(node, viewIndex);
	    return true;
	} else {
	    return false;
	}
    }

    public boolean rebuildView(Node node)
    {
	if (this.document != null &&
	    node.getDocument() == this.document) {
	    int viewIndex = this.document.indexOfDocumentListener(this, true);
	    rebuildNodeView(node, viewIndex);
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Unions the rectangles of the node's gadgets that overlap the view area; the result is the
     * shared rect field, or null.
     */
    public Rectangle modelToView(Node node)
    {
	modelToView(node, this.rectList);

	return rectListToRect(this.rectList, this.rect);
    }

    /**
     * Skips rectangles of zero height and widens zero-width ones to 1 inside the list itself, for
     * example (10,5,0,12) becomes (10,5,1,12). The list is emptied afterwards, and null is
     * returned when the union is empty.
     */
    private static final Rectangle rectListToRect(RectangleListImpl rectList,
	Rectangle rect)
    {
	int size = rectList.size;
	if (size == 0) {
	    return null;
	}

	Rectangle[] list = rectList.list;

	rect.x = rect.y = rect.width = rect.height = 0;
	for (int i = 0; i < size; ++i) {
	    Rectangle r = list[i];
	    if (r.height <= 0) continue;

	    if (r.width <= 0) {
		// Give zero-width rectangles a visible width.
		r.width = 1;
	    }

	    AWTUtil.union(rect, r);
	}

	rectList.removeAll();

	if (rect.width > 0 && rect.height > 0) {
	    return rect;
	} else {
	    return null;
	}
    }

    /**
     * Like modelToView(Node), but falls back to the nearest ancestor that has visible gadgets.
     */
    public Rectangle modelToVisibleView(Node node)
    {
	modelToVisibleView(node, this.rectList);
	return rectListToRect(this.rectList, this.rect);
    }

    public Rectangle modelToView(TextLocation loc)
    {
	return modelToView(loc.getTextNode(), loc.getOffset());
    }
    
    /**
     * A height of 0 means no visible text gadget placed this offset; a found position is widened
     * to one pixel so the caret area can be painted.
     */
    public Rectangle modelToView(TextNode text, int offset)
    {
	modelToView(text, offset, this.rect);
	if (this.rect.height <= 0) {
	    return null;
	}

	// Enlarge this.rect so that it is indeed visible.

	this.rect.width = 1;
	return this.rect;
    }

    public Rectangle modelToView(TextLocation loc1, TextLocation loc2)
    {
	return modelToView(loc1.getTextNode(), loc1.getOffset(),
	    loc2.getTextNode(), loc2.getOffset());
    }

    /**
     * Two equal locations are an empty range, which is handled as a single caret position.
     */
    public Rectangle modelToView(TextNode text1, int offset1,
	TextNode text2, int offset2)
    {
	// More or less the same as rectListToRect().

	if (text1 == text2 && offset1 == offset2) {
	    return modelToView(text1, offset1);
	}

	modelToView(text1, offset1, text2, offset2, this.rectList);

	int size = this.rectList.size;
	if (size == 0) {
	    return null;
	}

	Rectangle[] list = this.rectList.list;

	Rectangle rect = this.rect;
	rect.x = rect.y = rect.width = rect.height = 0;

	for (int i = 0; i < size; ++i) {
	    Rectangle r = list[i];
	    if (r.height <= 0) continue;
	    
	    if (r.width <= 0) {
		// Give zero-width rectangles a visible width.
		r.width = 1;
	    }
	    
	    AWTUtil.union(rect, r);
	}

	this.rectList.removeAll();

	if (rect.width > 0 && rect.height > 0) {
	    return rect;
	} else {
	    return null;
	}
    }

    /**
     * Returns true when the caret already overlaps the visible area; otherwise moves the dot to
     * the first text found by pickText while probing down the center column of the visible area.
     */
    public boolean ensureDotIsVisible()
    {
	if (this.document == null) return false;

	Rectangle visible = getVisibleRectangle();
	if (visible.height <= 0) {
	    return false;
	}

	TextLocation dot = this.markManager.getDot();
	if (dot == null) {
	    return false;
	}

	Highlight caret = findCaret(dot);
	if (caret == null) {
	    return false;
	}

	Rectangle dr = caret.relayout();

	// intersection writes the overlap of caret and visible area into this.rect; a positive height
	// there means the caret is at least partly on screen.
	intersection(dr, visible, this.rect);
	if (this.rect.height > 0) {
	    // Caret visible.
	    return true;
	}

	// Scan the visible area in search of a text gadget and move
	// the caret there.
	
	// x is set to the horizontal center of the visible area.
	int y1 = visible.y;
	int x = visible.x + (visible.width / 2);
	int y2 = visible.y + visible.height;

	// Scan step: a tenth of the visible height.
	int dy = visible.height / 10;
	// The step is kept at 1 or more so the loop advances even in a view under ten pixels high.
	if (dy == 0) dy = 1;

	// Each further pass starts a fraction of the step lower.
	int m = 2;
	int shift = dy / m;
	if (shift == 0) shift = 1;

	// For a visible height of 300 the step is 30 and the shift 15: the first pass probes y1,
	// y1+30, ... and the second y1+15, y1+45, ..., so the probes fall every 15 pixels.
	for (int n = 0; n < m; ++n) {
	    for (int y = y1 + (n*shift); y < y2; y += dy) {
		if (pickText(x, y, this.textOffset)) {
		    dot.moveTo(this.textOffset.text, this.textOffset.offset);
		    return true;
		}
	    }
	}

	return false;
    }
	
    /**
     * Expands every collapsed gadget above the node's view; false when there is no document, view
     * or containing gadget.
     */
    public boolean ensureViewIsExpanded(Node node)
    {
	if (this.document == null) return false;

	NodeView nodeView = getNodeView(node);
	if (nodeView == null) return false;

	Gadget gadget = getGadgetContainingView(nodeView);
	if (gadget == null) return false;

	ensureGadgetIsExpanded(gadget);

	return true;
    }

    /**
     * Walks from the gadget up to the root and uncollapses each collapsed CollapsibleGadget; only
     * the outermost one expanded is refreshed, because it contains all the others.
     */
    private void ensureGadgetIsExpanded(Gadget gadget)
    {
	Gadget outmost = null;

	while (gadget != null) {
	    if (gadget instanceof CollapsibleGadget) {
		CollapsibleGadget cgadget = (CollapsibleGadget) gadget;
		if (cgadget.isCollapsed()) {
		    cgadget.setCollapsed(false);
		    outmost = gadget;
		}
	    }

	    gadget = gadget.parent;
	}

	if (outmost != null) {
	    outmost.refresh();
	}
    }

    public MarkManager getMarkManager()
    {
	return this.markManager;
    }
    
    /**
     * A node selection yields an element only when it covers one node and that node is an Element.
     * Without a node selection, and only when moveDotIntoText is true, a caret with no text span
     * selected yields the parent element of the dot's text node.
     */
    public Element getSelectedElement(boolean moveDotIntoText)
    {
	if (this.markManager == null) {
	    return null;
	}
	
	NodeMark selected = this.markManager.getSelected();
	if (selected != null) {
	    Node node = selected.getNode();
	    if (!(node instanceof Element)) {
		return null;
	    }

	    NodeMark selected2 = this.markManager.getSelected2();
	    // A SELECTED2 on another node means a range of siblings, which is not a single element.
	    if (selected2 != null && selected2.getNode() != node) {
		return null;
	    }

	    return (Element) node;
	}

	if (!moveDotIntoText) {
	    return null;
	}

	// Possibly a caret reduced to one point.

	TextLocation dot = this.markManager.getDot();
	if (dot == null) {
	    return null;
	}

	TextLocation mark = this.markManager.getMark();
	if (mark != null &&
	    (mark.getTextNode() != dot.getTextNode() ||
	     mark.getOffset() != dot.getOffset())) {
	    return null;
	}

	// Caret or nothing.

	return dot.getTextNode().getParentElement();
    }

    /**
     * Same rules as getSelectedElement, but any node type counts, and the caret case yields the
     * dot's text node itself.
     */
    public Node getSelectedNode(boolean moveDotIntoText)
    {
	if (this.markManager == null) {
	    return null;
	}
	
	NodeMark selected = this.markManager.getSelected();
	if (selected != null) {
	    Node node = selected.getNode();

	    NodeMark selected2 = this.markManager.getSelected2();
	    if (selected2 != null && selected2.getNode() != node) {
		return null;
	    }

	    return node;
	}

	if (!moveDotIntoText) {
	    return null;
	}

	// Possibly a caret reduced to one point.

	TextLocation dot = this.markManager.getDot();
	if (dot == null) {
	    return null;
	}
	
	TextLocation mark = this.markManager.getMark();
	if (mark != null &&
	    (mark.getTextNode() != dot.getTextNode() ||
	     mark.getOffset() != dot.getOffset())) {
	    return null;
	}

	// Caret or nothing.

	return dot.getTextNode(); 
    }
    
    public UndoManager getUndoManager()
    {
	return this.undoManager;
    }
    
    /**
     * Labels only the newest undo action, and only when it has no description yet, so the first
     * description given is kept.
     */
    public void describeUndo(String description)
    {
	if (this.undoManager != null) {
	    UndoManager.Action action = this.undoManager.getTopUndoAction();
	    if (action != null && action.getDescription() == null) {
		action.setDescription(description);
	    }
	}
    }
    
    public CommandHistory getCommandHistory()
    {
	return this.commandHistory;
    }

    /**
     * Does nothing while no command history is attached.
     */
    public void addToCommandHistory(Command command, String parameter,
	String description)
    {
	if (this.commandHistory != null) {
	    this.commandHistory.addCommand(command, parameter, description);
	}
    }
    
    public void notifyContextChangeListeners()
    {
	if (this.markManager != null) {
	    this.markManager.notifyContextChangeListeners();
	}
    }

    public TextEditor getTextEditor()
    {
	return this.textEditor;
    }

    public ElementEditor getElementEditor()
    {
	return this.elementEditor;
    }

    /**
     * Returns the model node of the NodeViewPart gadget under the point, or null for any other
     * gadget or none.
     */
    public Node viewToModel(int x, int y)
    {
	this.point.x = x;
	this.point.y = y;

	Gadget gadget = findGadgetAt(this.point);
	if (gadget != null && gadget instanceof NodeViewPart) {
	    return ((NodeViewPart) gadget).getView().getModel();
	} else {
	    return null;
	}
    }

    /**
     * On a hit, gadgetToModel receives this.point as findGadgetAt left it; on a miss the
     * TextOffset is reset to null and 0.
     */
    public boolean viewToModel(int x, int y, TextOffset textOffset)
    {
	this.point.x = x;
	this.point.y = y;

	Gadget gadget = findGadgetAt(this.point);
	if (gadget != null && gadget instanceof TextNodeViewText) {
	    TextNodeViewText textGadget = (TextNodeViewText) gadget;

	    textOffset.text = textGadget.getTextNodeView().getTextNode();
	    textOffset.offset = textGadget.gadgetToModel(this.point.x, this.point.y);

	    return true;
	} else {
	    textOffset.text = null;
	    textOffset.offset = 0;

	    return false;
	}
    }

    /**
     * Unlike viewToModel, a hit on a container still finds text: from the container it keeps going
     * down to the nearest text gadget on the same line. The final x is then clamped into the text
     * gadget.
     */
    public boolean pickText(int x, int y, TextOffset textOffset)
    {
	// Essentially, the same as viewToModel() with some heuristics.

	TextNodeViewText textGadget = null;

	this.point.x = x;
	this.point.y = y;

	Gadget gadget = findGadgetAt(this.point);
	if (gadget != null) {
	    if (gadget instanceof TextNodeViewText) {
		textGadget = (TextNodeViewText) gadget;
	    } else if (gadget instanceof GadgetContainer) {
		// Descend into the container, each time choosing the
		// horizontally nearest child on the same line.

		x = this.point.x;
		y = this.point.y;
		GadgetContainer container = (GadgetContainer) gadget;

		for (;;) {
		    Gadget bestGadget = null;
		    int bestDistance = Integer.MAX_VALUE;
		    int distance;

		    Gadget[] children = container.getChildren();
		    int nbrChildren = children.length;
		    for (int i = 0; i < nbrChildren; ++i) {
			Gadget child = children[i];

			// Only children whose vertical extent contains y compete, and only text gadgets or
			// containers.
			if (y >= child.y && y < child.y + child.height) {
			    // Same child y extent.

			    if (child instanceof TextNodeViewText ||
				child instanceof GadgetContainer) {
				// Distance is 0 when x lies inside the child; with x=5 and children starting at
				// x=20 and x=60, the distances are 15 and 55 and the first child wins.
				distance = 0;
				if (x < child.x) {
				    distance = child.x - x;
				} else if (x >= child.x + child.width) {
				    distance = x - (child.x + child.width);
				}

				if (bestGadget == null || distance < bestDistance) {
				    bestGadget = child;
				    bestDistance = distance;
				}
			    }
			}
		    }

		    // No child on this line means no text can be picked, and the method returns false.
		    if (bestGadget == null) {
			break;
			
		    } else {
			// The coordinates are made relative to the chosen child before going down a level.
			x -= bestGadget.x;
			y -= bestGadget.y;

			if (bestGadget instanceof TextNodeViewText) {
			    this.point.x = x;
			    this.point.y = y;
			    
			    textGadget = (TextNodeViewText) bestGadget;
			    break;
			} else {
			    container = (GadgetContainer) bestGadget;
			}
		    }
		}
	    }
	}
	
	if (textGadget == null) {
	    textOffset.text = null;
	    textOffset.offset = 0;

	    return false;
	}

	// Cropping as needed.

	x = this.point.x;

	// For a text gadget 80 wide, x=95 is clamped to 79 and x=-4 to 0, so gadgetToModel always gets
	// an x inside the gadget.
	if (x < 0) {
	    x = 0;
	} else if (x >= ((Gadget) textGadget).width) {
	    x = ((Gadget) textGadget).width - 1;
	}

	textOffset.text = textGadget.getTextNodeView().getTextNode();
	textOffset.offset = textGadget.gadgetToModel(x, this.point.y);

	return true;
    }

    /**
     * Selects a range of sibling nodes with first as SELECTED and second as SELECTED2; the same
     * node twice becomes a single selection, and nodes that are not siblings or belong to another
     * document are refused.
     */
    public boolean selectNodeRange(Node first, Node second)
    {
	if (first == second) {
	    return selectNode(first);
	}

	if (this.document != null &&
	    first.getDocument() == this.document &&
	    second.isSiblingOf(first)) {
	    // The changes are bracketed in one batch marking: the text mark is dropped, both ends are
	    // set, and the dot is moved into the second node.
	    this.markManager.beginBatchMarking();
	    this.markManager.remove("MARK");
	    this.markManager.set("SELECTED", first);
	    this.markManager.set("SELECTED2", second);
	    ensureDotIsInside(second);
	    this.markManager.endBatchMarking();

	    return true;
	} else {
	    return false;
	}
    }

    /**
     * A single-node selection removes MARK and SELECTED2, so no text span or node range remains
     * beside it.
     */
    public boolean selectNode(Node node)
    {
	if (this.document != null &&
	    node.getDocument() == this.document) {
	    this.markManager.beginBatchMarking();
	    this.markManager.remove("MARK");
	    this.markManager.remove("SELECTED2");
	    this.markManager.set("SELECTED", node);
	    ensureDotIsInside(node);
	    this.markManager.endBatchMarking();

	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Leaves the dot alone when it already lies in a text node under this node; otherwise moves it
     * in.
     */
    public boolean ensureDotIsInside(Node node)
    {
	if (this.document != null &&
	    node.getDocument() == this.document) {
	    TextLocation dot = this.markManager.getDot();
	    if (dot != null &&
		node.isAncestorOf(dot.getTextNode())) {
		return true;
	    } else {
		return moveDotInto(node, false);
	    }
	} else {
	    return false;
	}
    }

    public boolean moveDotInto(Node node)
    {
	return moveDotInto(node, false);
    }

    /**
     * Puts the dot at offset 0 of the first text node the traversal finds in the node. Without a
     * text node it returns false, unless forceMoveToSelectNode is true, in which case the node is
     * selected instead.
     */
    public boolean moveDotInto(Node node, boolean forceMoveToSelectNode)
    {
	if (this.document != null &&
	    node.getDocument() == this.document) {
	    TextNode text = (TextNode) Traversal.traverse(node,
		Traversal.textNodeFinder);
	    if (text == null) {
		if (!forceMoveToSelectNode) {
		    return false;
		}
	    }
	    
	    this.markManager.beginBatchMarking();
	    this.markManager.remove("MARK");
	    if (text == null) {
		this.markManager.remove("SELECTED2");
		this.markManager.set("SELECTED", node);
	    } else {
		this.markManager.set("DOT", text, 0, true);
	    }
	    this.markManager.endBatchMarking();

	    return true;
	} else {
	    return false;
	}
    }
    
    /**
     * The node is selected first; expanding and scrolling happen only when that succeeded.
     */
    public boolean selectShowNode(Node node)
    {
	boolean success = selectNode(node);
	if (success) {
	    ensureViewIsExpanded(node);

	    Rectangle visible = modelToView(node);
	    if (visible != null) {
		makeRectangleVisible(visible);
	    }
	}
	
	return success;
    }

    /**
     * MARK goes to the first location and DOT to the second, so the dot stays where the span was
     * extended to; any node selection is cleared.
     */
    public boolean selectText(TextNode text1, int offset1,
	TextNode text2, int offset2)
    {
	if (this.document != null &&
	    text1.getDocument() == this.document &&
	    text2.getDocument() == this.document) {
	    this.markManager.beginBatchMarking();
	    this.markManager.remove("SELECTED");
	    this.markManager.remove("SELECTED2");
	    this.markManager.set("MARK", text1, offset1);
	    this.markManager.set("DOT", text2, offset2, true);

	    this.markManager.endBatchMarking();

	    return true;
	} else {
	    return false;
	}
    }
    
    public boolean selectShowText(TextNode text1, int offset1,
	TextNode text2, int offset2)
    {
	boolean success = selectText(text1, offset1, text2, offset2);
	if (success) {
	    ensureViewIsExpanded(text2);
	    // Both ends are expanded, but only the dot end is scrolled into view.
	    if (text1 != text2) {
		ensureViewIsExpanded(text1);
	    }

	    Rectangle visible = modelToView(text2, offset2);
	    if (visible != null) {
		makeRectangleVisible(visible);
	    }
	}
	
	return success;
    }

    public boolean canInsertString()
    {
	return canInsertString(false); // insert
    }

    /**
     * With a text span selected, textEditor.canEdit decides for that span; otherwise the dot's
     * text node has to be editable.
     */
    public boolean canInsertString(boolean overwrite)
    {
	if (this.document == null) {
	    return false;
	}

	TextLocation dot = this.markManager.getDot();
	if (dot == null) {
	    return false;
	}

	TextLocation mark = this.markManager.getMark();
	boolean haveSelectedText = (mark != null) &&
	    (mark.getTextNode() != dot.getTextNode() ||
	     mark.getOffset() != dot.getOffset());

	if (haveSelectedText) {
	    if (!this.textEditor.canEdit(mark, dot)) {
		return false;
	    }
	} else {
	    if (!dot.getTextNode().isEditable()) {
		return false;
	    }
	}

	return true;
    }

    public boolean insertString(String s)
    {
	return insertString(s, false); // insert
    }

    /**
     * With a text span selected, the span is deleted and s inserted at the resulting dot, all
     * inside one batch of marking and editing.
     */
    public boolean insertString(String s, boolean overwrite)
    {
	if (this.document == null) {
	    return false;
	}
	
	TextLocation dot = this.markManager.getDot();
	if (dot == null) {
	    return false;
	}

	TextLocation mark = this.markManager.getMark();
	boolean haveSelectedText = (mark != null) &&
	    ((mark.getTextNode() != dot.getTextNode()) ||
	     (mark.getOffset() != dot.getOffset()));

	if (haveSelectedText) {
	    if (!this.textEditor.canEdit(mark, dot)) {
		return false;
	    }

	    this.markManager.beginBatchMarking();
	    this.document.beginBatchEditing();

	    // The marks are ordered so that mark comes before dot when the span is handed to delete.
	    if (mark.isAfter(dot)) {
		mark.swapWith(dot);
	    }

	    // Delete selection, then insert s at the new dot.

	    this.textEditor.delete(mark, dot);

	    boolean success = false;

	    // The dot is read again after the deletion; the helper is told a batch is already open so
	    // it does not open its own.
	    dot = this.markManager.getDot();
	    if (dot != null) {
		success = insertString(s, overwrite, dot, this.markManager,
		    this.document, true);
	    }
	    
	    this.document.endBatchEditing();
	    this.markManager.endBatchMarking();

	    return success;

	} else {
	    return insertString(s, overwrite, dot, this.markManager,
		this.document, false);
	}
    }

    /**
     * In overwrite mode s replaces the characters after the dot; the part past the end of the text
     * is appended. For "abcdef" with the dot at 4 and s="XYZ": 4+3 > 6, so "ef" becomes "XY", then
     * "Z" is appended, giving "abcdXYZ" with the dot at 7.
     */
    private static final boolean insertString(String s, boolean overwrite,
	TextLocation dot, MarkManager markManager, Document document,
	boolean haveSelectedText)
    {
	TextNode text = dot.getTextNode();
	if (!text.isEditable()) {
	    return false;
	}

	if (overwrite) {
	    // Replace the characters following dot by s; whatever
	    // does not fit before the end of the text is appended.

	    int nameOffset = dot.getOffset();
	    int nameLength = s.length();

	    // True when the caller already opened batch marking and editing, so the helper opens
	    // neither.
	    boolean inBatchEditing = haveSelectedText;
	    if (!inBatchEditing) {
		markManager.beginBatchMarking();
	    }
	    
	    int textLength = text.getTextLength();

	    // At the end of the text nothing is overwritten, which is a plain insertion.
	    if (nameOffset == textLength) {
		text.insertText(nameOffset, s);

	    } else if (nameOffset + nameLength <= textLength) {
		text.replaceText(nameOffset, nameLength, s);

	    } else {
		if (!inBatchEditing) {
		    document.beginBatchEditing();
		}
		
		int deleteLength = textLength - nameOffset;
		text.replaceText(nameOffset, deleteLength,
		    s.substring(0, deleteLength));

		text.insertText(textLength, s.substring(deleteLength));

		if (!inBatchEditing) {
		    document.endBatchEditing();
		}
	    }

	    // Any selection is dropped and the dot is placed explicitly after the new characters.
	    markManager.remove("SELECTED");
	    markManager.remove("SELECTED2");
	    markManager.remove("MARK");
	    dot.moveTo(text, nameOffset+nameLength);

	    if (!inBatchEditing) {
		markManager.endBatchMarking();
	    }

	    return true;

	} else {
	    // In insert mode the selection marks are dropped and s is inserted at the dot; the dot is
	    // not moved here.
	    markManager.remove("SELECTED");
	    markManager.remove("SELECTED2");
	    markManager.remove("MARK");
	    text.insertText(dot.getOffset(), s);

	    return true;
	}
    }

    public Highlight[] getAllHighlights()
    {
	return this.highlights;
    }
    
    /**
     * Each highlight using any of the given marks adds its old bounds and its relaid-out bounds to
     * one area, and that area is repainted in a single call.
     */
    public void repaintHighlights(Mark[] marks)
    {
	Rectangle rect = this.rect;
	rect.x = rect.y = rect.width = rect.height = 0;

	for (int i = 0; i < this.highlights.length; ++i) {
	    Highlight h = this.highlights[i];

	    Mark m1 = h.getMark();
	    Mark m2 = h.getMark2();

	    boolean yes = false;
	    for (int j = 0; j < marks.length; ++j) {
		Mark m = marks[j];
		
		if (m1 == m || m2 == m) {
		    yes = true;
		    break;
		}
	    }

	    if (yes) {
		Rectangle bounds = h.getBounds();
		AWTUtil.union(this.rect, bounds);

		Rectangle newBounds = h.relayout();
		AWTUtil.union(this.rect, newBounds);
	    }
	}

	if (this.rect.width > 0 && this.rect.height > 0) {
	    repaint(this.rect.x, this.rect.y, this.rect.width, this.rect.height,
		false);
	}
    }
    
    public void setMagicX(int magicX)
    {
	this.magicX = magicX;
    }
    
    public int getMagicX()
    {
	return this.magicX;
    }
    
    /**
     * Fills rectList with the root-coordinate rectangles of the node's gadgets that overlap this
     * view's bounds; the list stays empty when the node has no view.
     */
    public void modelToView(Node node, RectangleListImpl rectList)
    {
	rectList.removeAll();

	int viewIndex = this.document.indexOfDocumentListener(this, true);
	NodeView nodeView = (NodeView) node.getDocumentListenerData(viewIndex);
	if (nodeView == null) {
	    return;
	}
	
	this.gadgetList.removeAll();
	nodeView.getGadgets(this.gadgetList, viewIndex);
		
	for (int i = 0; i < this.gadgetList.size; ++i) {
	    Gadget gadget = this.gadgetList.list[i];

	    // gadgetToRoot turns the gadget's origin (0,0) into root coordinates.
	    this.point.x = this.point.y = 0;
	    gadget.gadgetToRoot(this.point);
	    
	    if (this.point.x < this.width && this.point.y < this.height &&
		this.point.x + gadget.width > 0 && this.point.y + gadget.height > 0) {
		// Gadget intersects the view area.
		rectList.appendRectangle(this.point.x, this.point.y,
		    gadget.width, gadget.height);
	    }
	}
    }
  
    /**
     * Walks from the node up through its ancestors and stops at the first one whose gadgets
     * overlap the view; for example, a child without gadgets falls back to its parent element's
     * gadgets.
     */
    public void modelToVisibleView(Node node, RectangleListImpl rectList)
    {
	rectList.removeAll();

	int viewIndex = this.document.indexOfDocumentListener(this, true);

	for (; node != null;
	     node = node.getParentElement()) {
	    NodeView nodeView = (NodeView) node.getDocumentListenerData(viewIndex);
	    if (nodeView == null) {
		continue;
	    }

	    this.gadgetList.removeAll();
	    nodeView.getGadgets(this.gadgetList, viewIndex);
	    
	    for (int i = 0; i < this.gadgetList.size; ++i) {
		Gadget gadget = this.gadgetList.list[i];
		
		this.point.x = this.point.y = 0;
		gadget.gadgetToRoot(this.point);
		
		if (this.point.x < this.width && this.point.y < this.height &&
		    this.point.x + gadget.width > 0 && this.point.y + gadget.height > 0) {
		    // Gadget intersects the view area.
		    rectList.appendRectangle(this.point.x, this.point.y,
			gadget.width, gadget.height);
		}
	    }

	    if (rectList.size > 0) return;
	}
    }

    public NodeView getNodeView(Node node)
    {
	int viewIndex = this.document.indexOfDocumentListener(this, true);
	return (NodeView) node.getDocumentListenerData(viewIndex);
    }
   
    /**
     * Writes into rect the caret rectangle of the offset in root coordinates, taken from the first
     * visible text gadget that reports one; rect stays zero-sized when none does.
     */
    public void modelToView(TextNode text, int offset, Rectangle rect)
    {
	rect.x = rect.y = rect.width = rect.height = 0;
	// This view is passed as the RectangleList, so the rectangle the text gadget reports is
	// written into rect through appendRectangle.
	this.appendRect = rect;

	int viewIndex = this.document.indexOfDocumentListener(this, true);
	
	TextNodeView textView = (TextNodeView) text.getDocumentListenerData(viewIndex);
	if (textView == null) {
	    return;
	}

	this.gadgetList.removeAll();
	textView.getTextGadgets(this.gadgetList, viewIndex);
		
	for (int i = 0; i < this.gadgetList.size; ++i) {
	    Gadget gadget = this.gadgetList.list[i];
	    if (!(gadget instanceof TextNodeViewText)) {
		continue;
	    }
	    
	    this.point.x = this.point.y = 0;
	    gadget.gadgetToRoot(this.point);

	    if (this.point.x < this.width && this.point.y < this.height &&
		this.point.x + gadget.width > 0 && this.point.y + gadget.height > 0) {
		// Gadget intersects the view area.
		
		TextNodeViewText textGadget = (TextNodeViewText) gadget;
		if (textGadget.modelToGadget(offset, 0, this) > 0) {
		    // appendRectangle() has set rect relative to the
		    // gadget; make it relative to the root.

		    rect.x += this.point.x;
		    rect.y += this.point.y;
		    return;
		}
	    }
	}
    }
    
    /**
     * Each call overwrites appendRect, so when a gadget reports several rectangles only the last
     * one is kept.
     */
    public void appendRectangle(int x, int y, int width, int height)
    {
	// Called from TextNodeViewText.modelToGadget(). Replaces the
	// contents of appendRect.
	
	this.appendRect.x = x;
	this.appendRect.y = y;
	this.appendRect.width = width;
	this.appendRect.height = height;
    }

    /**
     * textCollector splits the span into one (text, offset, count) range per text node, and each
     * range is mapped through the text gadgets of its node's view.
     */
    public void modelToView(TextNode text1, int offset1, TextNode text2, int offset2,
	RectangleListImpl rectList)
    {
	rectList.removeAll();

	int viewIndex = this.document.indexOfDocumentListener(this, true);

	TextNodeView textView;

	TextRange[] list;
	int listSize;
	TextRange range;

	this.textCollector.collect(text1, offset1, text2, offset2, this.rangeList);
	list = this.rangeList.list;
	listSize = this.rangeList.size;

	for (int j = 0; j < listSize; ++j) {
	    range = list[j];

	    textView = (TextNodeView) range.text.getDocumentListenerData(viewIndex);
	    if (textView == null) {
		continue;
	    }
	    
	    this.gadgetList.removeAll();
	    textView.getTextGadgets(this.gadgetList, viewIndex);
	    
	    for (int i = 0; i < this.gadgetList.size; ++i) {
		Gadget gadget = this.gadgetList.list[i];
		
		if (!(gadget instanceof TextNodeViewText)) {
		    continue;
		}
		
		this.point.x = this.point.y = 0;
		gadget.gadgetToRoot(this.point);
		
		if (this.point.x < this.width && this.point.y < this.height &&
		    this.point.x + gadget.width > 0 && this.point.y + gadget.height > 0) {
		    // Gadget intersects the view area.
		    
		    TextNodeViewText textGadget = (TextNodeViewText) gadget;
		    int n = textGadget.modelToGadget(range.offset,
			range.count, rectList);
		    // Only the last n entries are shifted: if the list holds 5 rectangles after a gadget
		    // appended n=2, entries 3 and 4 are moved into root coordinates.
		    if (n > 0) {
			// The n rectangles just appended are relative to
			// the gadget; make them relative to the root.
			
			int size = rectList.size;
			Rectangle[] rl = rectList.list;
			for (int k = (size - n); k < size; ++k) {
			    Rectangle r = rl[k];
			
			    r.x += this.point.x;
			    r.y += this.point.y;
			}
		    }
		}
	    }
	}
    }
 
    /**
     * Builds views for a subtree during a traversal, using a stack of open ElementViews. Text,
     * comment and PI views attach to the view on top of the stack; an element's view is stored and
     * attached to its parent when the element is left. refreshed ends up as the gadget the last
     * attachment reported, or this view for a new root.
     */
    private final class ViewTreeAttacher extends Traversal.HandlerBase
    {
	private Stack stack = new Stack();
	private int viewIndex;
     
	private Gadget refreshed;

	public Gadget run(Node root)
	{
	    this.viewIndex = document.indexOfDocumentListener(DocumentView.this, true);

	    // For a subtree, the existing parent view is pushed so the new views attach under it; a
	    // parent without a view means there is nothing to show, and null is returned.
	    Element parent = root.getParentElement();
	    if (parent != null) {
		ElementView parentView = (ElementView)
		    parent.getDocumentListenerData(this.viewIndex);
		if (parentView == null) {
		    return null; // no modif. needed
		} else {
		    this.stack.push(parentView);
		}
	    }

	    this.refreshed = null;

	    // On a failure the stack is emptied so the reused handler starts clean, and the error is
	    // thrown on.
	    try {
		Traversal.traverse(root, this);
	    } catch (Throwable e) {
		while (!this.stack.empty()) {
		    this.stack.pop();
		}
		throw e;
	    }

	    // Pop whatever remains, e.g. the parent view.
	    
	    while (!this.stack.empty()) {
		this.stack.pop();
	    }

	    Gadget result = this.refreshed;
	    this.refreshed = null;
	    
	    return result;
	}

	public Object enterElement(Element element)
	{
	    ElementView parentView = this.stack.empty() ?
		null : (ElementView) this.stack.peek();
	    
	    // An element for which the factory makes no view is not pushed, and
	    // Traversal.LEAVE_ELEMENT is returned for it.
	    ElementView view = viewFactory.createElementView(element, parentView);
	    if (view == null) {
		return Traversal.LEAVE_ELEMENT;
	    }

	    this.stack.push(view);
	    
	    return null;
	}

	public Object processText(Text text)
	{
	    ElementView parentView = this.stack.empty() ?
		null : (ElementView) this.stack.peek();

	    TextNodeView textView = viewFactory.createTextView(text,
		parentView);
	    if (textView != null) {
		// The view is stored in the node's slot before its gadgets join the parent.
		text.setDocumentListenerData(this.viewIndex, textView);
		this.refreshed = parentView.addChildViewGadgets(textView,
		    this.viewIndex);
	    }

	    return null;
	}

	public Object processComment(Comment comment)
	{
	    ElementView parentView = this.stack.empty() ?
		null : (ElementView) this.stack.peek();

	    TextNodeView textView = viewFactory.createCommentView(comment,
		parentView);
	    if (textView != null) {
		comment.setDocumentListenerData(this.viewIndex, textView);
		this.refreshed = parentView.addChildViewGadgets(textView,
		    this.viewIndex);
	    }

	    return null;
	}

	public Object processPI(ProcessingInstruction pi)
	{
	    ElementView parentView = this.stack.empty() ?
		null : (ElementView) this.stack.peek();

	    TextNodeView textView = viewFactory.createProcessingInstructionView(pi,
		parentView);
	    if (textView != null) {
		pi.setDocumentListenerData(this.viewIndex, textView);
		this.refreshed = parentView.addChildViewGadgets(textView,
		    this.viewIndex);
	    }

	    return null;
	}
	
	public Object leaveElement(Element element)
	{
	    ElementView elementView = (ElementView) this.stack.peek();
	    this.stack.pop();
	    ElementView parentView = this.stack.empty() ?
		null : (ElementView) this.stack.peek();

	    // The element gets its view only on leaving, after all its children have been attached to
	    // it.
	    element.setDocumentListenerData(this.viewIndex, elementView);

	    if (parentView == null) {
		// Root view: its last gadget becomes the only child of
		// this DocumentView.

		GadgetListImpl gadgetList = DocumentView.this.gadgetList;
		gadgetList.removeAll();
		
		elementView.getGadgets(gadgetList, this.viewIndex);	
		if (getChildCount() > 0) {
		    removeChild(0);
		}
		if (gadgetList.size > 0) {
		    addChild(gadgetList.list[gadgetList.size-1]);
		}
		
		// The whole content was replaced, so the entire view needs refreshing.
		this.refreshed = DocumentView.this;
	    } else {
		this.refreshed = parentView.addChildViewGadgets(elementView,
		    this.viewIndex);
	    }
	    
	    return null;
	}
    }

    /**
     * Undoes what ViewTreeAttacher built: each view is told detachingFromModel and the node's slot
     * is cleared. run does nothing when the root has no view.
     */
    private final class ViewTreeDetacher extends Traversal.HandlerBase
    {
	private int viewIndex;

	public void run(Node root)
	{
	    this.viewIndex = document.indexOfDocumentListener(DocumentView.this, true);

	    NodeView view = (NodeView) root.getDocumentListenerData(this.viewIndex);
	    if (view == null) {
		return; // no model to view association
	    }

	    Traversal.traverse(root, this);
	}

	public Object enterElement(Element element)
	{
	    ElementView elementView = (ElementView)
		element.getDocumentListenerData(this.viewIndex);
	    if (elementView == null) {
		// An element without a view is skipped with Traversal.LEAVE_ELEMENT.
		return Traversal.LEAVE_ELEMENT;
	    }

	    elementView.detachingFromModel(document, this.viewIndex);
	    
	    return null;
	}

	public Object processText(Text text)
	{
	    NodeView textView = (NodeView)
		text.getDocumentListenerData(this.viewIndex);
	    if (textView != null) {
		textView.detachingFromModel(document, this.viewIndex);
		text.setDocumentListenerData(this.viewIndex, null);
	    }

	    return null;
	}

	public Object processComment(Comment comment)
	{
	    NodeView commentView = (NodeView)
		comment.getDocumentListenerData(this.viewIndex);
	    if (commentView != null) {
		commentView.detachingFromModel(document, this.viewIndex);
		comment.setDocumentListenerData(this.viewIndex, null);
	    }

	    return null;
	}

	public Object processPI(ProcessingInstruction pi)
	{
	    NodeView piView = (NodeView)
		pi.getDocumentListenerData(this.viewIndex);
	    if (piView != null) {
		piView.detachingFromModel(document, this.viewIndex);
		pi.setDocumentListenerData(this.viewIndex, null);
	    }

	    return null;
	}
	
	public Object leaveElement(Element element)
	{
	    // An element's slot is cleared on leaving, after its children are detached.
	    element.setDocumentListenerData(this.viewIndex, null);
	    return null;
	}
    }

    /**
       See DocumentListener.
    */
    public void batchEditingStarted(BatchEditingEvent e, int documentViewIndex)
    {
	batchEditing = true;
    }

    /**
       See DocumentListener.
    */
    public void batchEditingCompleted(BatchEditingEvent e, int documentViewIndex)
    {
	// Runs the refresh deferred during the batch once. A refreshRoot no longer in a gadget tree,
	// with getRoot null, is replaced by this whole view.
	batchEditing = false;

	if (refreshRoot != null) {
	    if (refreshRoot.getRoot() == null) {
		refreshRoot = this; // safe
	    }
	    
	    refreshRoot.refresh();
	    refreshRoot = null;
	}

	// The edited element is reset at the end of each batch; outside a batch, the change handlers
	// reset it themselves.
	elementEditor.setEditedElement(null);
    }

    /**
       See DocumentListener.
    */
    public void processingInstructionChanged(ProcessingInstructionEvent e,
	int documentViewIndex)
    {
	// A change to a processing instruction always rebuilds its view.
	Node source = e.getProcessingInstructionSource();
	rebuildNodeView(source, documentViewIndex);
    }

    /**
       See DocumentListener.
    */
    public void elementAttributeChanged(ElementAttributeEvent e,
	int documentViewIndex)
    {
	// The factory answers 1 for a refresh and 2 for a rebuild; any other answer leaves the view as
	// it is.
	switch (this.viewFactory.elementAttributeChanged(e,
			documentViewIndex)) {
	case 1: // refresh
	    refreshNodeView(e.getElementSource(), documentViewIndex);
	    break;

	case 2: // rebuild
	    rebuildNodeView(e.getElementSource(), documentViewIndex);
	    break;
	}
	
	if (!batchEditing) {
	    elementEditor.setEditedElement(null);
	}
    }

    private void refreshNodeView(Node source, int documentViewIndex)
    {
	NodeView view = (NodeView)
	    source.getDocumentListenerData(documentViewIndex);
	if (view != null) {
	    Gadget gadget = findRefreshedGadget(view, documentViewIndex);
	    if (gadget != null) {
		refreshGadget(gadget);
	    }
	}
    }

    /**
     * Removes the node's gadgets (for the root, this view's single child), detaches the old views,
     * attaches new ones, and refreshes the smallest gadget covering both the removal and the
     * addition.
     */
    private void rebuildNodeView(Node source, int documentViewIndex)
    {
	Element sourceParent = source.getParentElement();

	Gadget remove;
	if (sourceParent == null) { // i.e. source is the root element
	    remove = this;
	    if (getChildCount() > 0) {
		removeChild(0);
	    }
	} else {
	    remove = removeChildViewGadgets(sourceParent, source,
		documentViewIndex);
	}
	
	this.detachViewTree.run(source);
	Gadget add = this.attachViewTree.run(source);

	refreshGadget(remove, add);
    }

    /**
     * Returns the gadget to refresh: null when the child had no view, this view when the parent
     * has none, otherwise what the parent view reports after removing the child's gadgets.
     */
    private Gadget removeChildViewGadgets(Element parent, Node child,
	int documentViewIndex)
    {
	NodeView childView = (NodeView)
	    child.getDocumentListenerData(documentViewIndex);	    
	if (childView == null) {
	    return null;
	}

	ElementView parentView = (ElementView)
	    parent.getDocumentListenerData(documentViewIndex);
	if (parentView == null) {
	    return this;
	} else {
	    return parentView.removeChildViewGadgets(childView,
		documentViewIndex);
	}
    }

    /**
     * Refreshes whichever of the two gadgets exists; when both do, their common ancestor, or this
     * whole view when they share none.
     */
    private void refreshGadget(Gadget remove, Gadget add)
    {
	if (remove == null) {
	    if (add != null) {
		refreshGadget(add);
	    }
	} else if (add == null) {
	    refreshGadget(remove);
	} else {
	    Gadget ancestor = findCommonAncestor(remove, add);
	    if (ancestor == null) {
		refreshGadget(this); // safest
	    } else {
		refreshGadget(ancestor);
	    }
	}
    }

    /**
       See DocumentListener.
    */
    public void elementStructureChanged(ElementStructureEvent e,
	int documentViewIndex)
    {
	// On true the parent element is rebuilt. A removed or replaced old child no longer lies under
	// the parent, so the rebuild cannot reach it, and its gadgets and views are taken down here
	// first.
	if (this.viewFactory.elementStructureChanged(e, documentViewIndex)) {
	    switch (e.getId()) {
	    case 11: // child replaced
	    case 12: { // child removed
		    Node child = e.getOldChild();
		    removeChildViewGadgets(e.getElementSource(), child,
			documentViewIndex);
		    this.detachViewTree.run(child);
		}
		
		break;

	    default:
	    }

	    rebuildNodeView(e.getElementSource(), documentViewIndex);
	} else {
	    // Otherwise only the affected child changes: it is attached, detached or both, and the
	    // gadget covering both is refreshed.
	    Gadget remove = null, add = null;
	    Node child;
	    
	    switch (e.getId()) {
	    case 10: // child inserted
		child = e.getNewChild();
		add = this.attachViewTree.run(child);
		break;

	    case 12: // child removed
		child = e.getOldChild();
		remove = removeChildViewGadgets(e.getElementSource(), child,
		    documentViewIndex);
		this.detachViewTree.run(child);
		break;

	    case 11: // child replaced
		child = e.getOldChild();
		remove = removeChildViewGadgets(e.getElementSource(), child,
		    documentViewIndex);
		this.detachViewTree.run(child);
		add = this.attachViewTree.run(e.getNewChild());
		break;

	    default:
	    }
	    
	    refreshGadget(remove, add);
	}
	
	if (!batchEditing) {
	    elementEditor.setEditedElement(null);
	}
    }

    /**
       Ignored.
    */
    public void customEventHappened(DocumentEvent e, int documentViewIndex)
    {
    }

    /**
       See DocumentListener.
    */
    public void textChanged(TextEvent e, int documentViewIndex)
    {
	// No view in the slot means the text node has no view here, and the event is ignored.
	TextNodeView view = (TextNodeView)
	    e.getTextSource().getDocumentListenerData(
		documentViewIndex);
	if (view == null) {
	    return; // obsolete event
	}

	// During a batch, every change only widens the deferred refresh.
	if (batchEditing) {
	    Gadget gadget = findRefreshedGadget(view, documentViewIndex);
	    if (gadget != null) {
		refreshGadget(gadget);
	    }
	} else {
	    switch (e.getId()) {
	    case 0: { // characters inserted
		String s = e.getNewString();
		// One inserted or deleted character is handed to the view, which updates itself; longer
		// strings refresh the gadget instead.
		if (s.length() == 1) {
		    view.charInserted(s.charAt(0), e.getOffset());
		} else {
		    Gadget gadget = findRefreshedGadget(view, documentViewIndex);
		    if (gadget != null) {
			gadget.refresh();
		    }
		}
	    }
		
	    break;

	    case 2: { // characters deleted
		String s = e.getOldString();
		if (s.length() == 1) {
		    view.charDeleted(s.charAt(0), e.getOffset());
		} else {
		    Gadget gadget = findRefreshedGadget(view, documentViewIndex);
		    if (gadget != null) {
			gadget.refresh();
		    }
		}
	    }
	    
	    break;

	    default: {
		    Gadget gadget = findRefreshedGadget(view, documentViewIndex);
		    if (gadget != null) {
			gadget.refresh();
		    }
		}

		break;
	    }
	}
    }

    /**
     * Returns the one gadget to refresh for a view: null when it has none, the gadget itself when
     * there is one, their shared parent when all have the same parent, otherwise their common
     * ancestor. With parents P, P and Q it folds findCommonAncestor and falls back to this view
     * when none is found.
     */
    private Gadget findRefreshedGadget(NodeView view,
	int documentViewIndex)
    {
	this.gadgetList.removeAll();
	view.getGadgets(this.gadgetList, documentViewIndex);
	
	int size = this.gadgetList.size;
	Gadget[] gadgets = this.gadgetList.list;
	
	Gadget refreshed = null;
	
	switch (size) {
	case 0:
	    refreshed = null;
	    break;
	    
	case 1:
	    refreshed = gadgets[0];
	    break;
	    
	default: {
		refreshed = gadgets[0].parent;
		
		// Do all gadgets share the same parent?
		int i = 1;
		while (i < size && gadgets[i].parent == refreshed) {
		    ++i;
		}
		
		if (i < size) { // Not all gadgets have the same parent.
		    
		    refreshed = gadgets[0];
		    for (int j = 1; j < size; ++j) {
			refreshed = findCommonAncestor(refreshed, gadgets[j]);
			if (refreshed == null) {
			    break;
			}
		    }
		}
	    }
	    
	    if (refreshed == null) {
		refreshed = this;
	    }
	    
	    break;
	}

	return refreshed;
    }
    
    /**
     * Outside a batch the gadget is refreshed at once; inside, refreshRoot becomes the smallest
     * gadget covering every request so far.
     */
    private void refreshGadget(Gadget gadget)
    {
	if (!batchEditing) {
	    gadget.refresh();
	} else if (refreshRoot == null) {
	    // Accumulate until batchEditingCompleted().
	    refreshRoot = gadget;
	} else if (refreshRoot == gadget ||
	    refreshRoot == this) {
	    return; // Already covered.
	} else {
	    Gadget parent = findCommonAncestor(refreshRoot, gadget);
	    if (parent == null) {
		refreshRoot = this; // safest
	    } else {
		refreshRoot = parent;
	    }
	}
    }

    /**
     * Returns g1 when it is g2 or one of its ancestors; otherwise the nearest gadget on g2's
     * parent chain that also appears in g1.getAncestors(); null when the two lie in different
     * trees.
     */
    private static final Gadget findCommonAncestor(Gadget g1, Gadget g2)
    {
	// Check whether g1 is g2 or an ancestor of g2.
	for (Gadget g = g2; g != null; g = g.parent) {
	    if (g == g1) {
		return g1;
	    }
	}
	
	Gadget[] ancestors = g1.getAncestors();
	for (Gadget g = g2; g != null; g = g.parent) {
	    for (int i = ancestors.length-1; i >= 0; --i) {
		if (g == ancestors[i]) {
		    return g;
		}
	    }
	}
	
	return null;
    }
    
    /**
       See MarkChangeListener.
       
       <p>Called to let the view know about the change that occurred
       in the marks.
    */
    public void markChanged(MarkChangeEvent e)
    {
	// Collects into damaged the old and new bounds of every affected highlight, repaints that area
	// once, and then scrolls to the caret or, when there is no dot, to the selected node.
	Rectangle maxBounds = this.damaged;
	maxBounds.x = maxBounds.y = maxBounds.width = maxBounds.height = 0;

	Rectangle dotBounds = null, selectedBounds = null;
	
	MarkChangeEvent.Change[] changes = e.getChanges();
	for (int i = 0; i < changes.length; ++i) {
	    MarkChangeEvent.Change change = changes[i];
	    Mark mark = change.mark;
	    Object markId = mark.getId();

	    // Mark ids are compared by reference with the literals "DOT" and "SELECTED", so this works
	    // only when the ids are those same String instances.
	    if (markId == "DOT") {
		this.magicX = -1;
	    }

	    switch (change.type) {
	    case 0: // added
	    // Types 0 and 3 are both handled as an addition: a highlight is made for the mark, stored
	    // and indexed under each of its mark ids.
	    case 3: {
		    Highlight highlight = this.highlightFactory.createHighlight(mark);
		    if (highlight != null) {
			addHighlight(highlight);		
			putHighlight(highlight.getMark().getId(), highlight);

			Mark mark2 = highlight.getMark2();
			if (mark2 != null) {
			    putHighlight(mark2.getId(), highlight);
			}
			
			// Evaluate future bounds.
			Rectangle newBounds = highlight.relayout();
			AWTUtil.union(this.damaged, newBounds);
			
			if (markId == "DOT") {
			    dotBounds = newBounds;
			} else if (markId == "SELECTED") {
			    selectedBounds = newBounds;
			}
		    }
		}
			
		break;

	    case 1: // changed
	    // Types 1 and 4 relay out every highlight listed under the mark's id.
	    case 4: {
		    Highlight[] ha = (Highlight[]) this.idToHighlights.get(markId);
		    if (ha != null) {
			for (int j = 0; j < ha.length; ++j) {
			    Highlight highlight = ha[j];

			    // Evaluate old bounds.
			    AWTUtil.union(this.damaged, highlight.getBounds());

			    // Evaluate future bounds.
			    Rectangle newBounds = highlight.relayout();
			    
			    AWTUtil.union(this.damaged, newBounds);
			    
			    if (markId == "DOT") {
				dotBounds = newBounds;
			    } else if (markId == "SELECTED") {
				selectedBounds = newBounds;
			    }
			}
		    }
		}

		break;
		
	    case 2: // removed
	    case 5: { 
		    // The entry for this id is dropped up front; unputHighlight then also removes each
		    // highlight from the list of its other mark's id.
		    Highlight[] ha =
			(Highlight[]) this.idToHighlights.remove(markId);
		    if (ha != null) {
			for (int j = 0; j < ha.length; ++j) {
			    Highlight highlight = ha[j];

			    // Evaluate old bounds.
			    AWTUtil.union(this.damaged, highlight.getBounds());
			    
			    unputHighlight(highlight.getMark().getId(), highlight);
			    Mark mark2 = highlight.getMark2();
			    if (mark2 != null) {
				unputHighlight(mark2.getId(), highlight);
			    }
			    
			    removeHighlight(highlight);
			    highlight.dispose();
			}
		    }
		}
		
		break;
	    }
	}
	
	if (this.damaged.width > 0 && this.damaged.height > 0) {
	    repaint(this.damaged.x, this.damaged.y, this.damaged.width,
		this.damaged.height, false);
	}

	// Make the caret, or else the selected node, visible.
	
	if (dotBounds != null) {
	    // A caret change wins over a node selection when deciding what to scroll into view.
	    if (dotBounds.width > 0 && dotBounds.height > 0) {
		makeRectangleVisible(dotBounds.x, dotBounds.y,
		    dotBounds.width, dotBounds.height);
	    }
	} else if (selectedBounds != null) {
	    TextLocation dot = this.markManager.getDot();
	    if (dot == null) {
		if (selectedBounds.width > 0 &&
		    selectedBounds.height > 0) {
		    makeRectangleVisible(selectedBounds.x, selectedBounds.y,
			selectedBounds.width, selectedBounds.height);
		}
	    }
	}
    }
    
    /**
     * Appends into a new array, so an array already handed out is never changed.
     */
    private void addHighlight(Highlight highlight)
    {
	int oldSize = this.highlights.length;

	Highlight[] newHighlights = new Highlight[oldSize+1];
	System.arraycopy(this.highlights, 0, newHighlights, 0, oldSize);
	newHighlights[oldSize] = highlight;

	this.highlights = newHighlights;
    }

    /**
     * Removes by identity into a new, shorter array; a highlight that is not present leaves the
     * array as it is.
     */
    private void removeHighlight(Highlight highlight)
    {
	int index = -1;
	for (int i = 0; i < this.highlights.length; ++i) {
	    Highlight h = this.highlights[i];
	    if (h == highlight) {
		index = i;
		break;
	    }
	}
	
	if (index >= 0) {
	    int oldSize = this.highlights.length;

	    Highlight[] newHighlights = new Highlight[oldSize-1];
	    if (index > 0) {
		System.arraycopy(this.highlights, 0, newHighlights, 0, index);
	    }
	    
	    int start = index+1;
	    int size = oldSize - start;
	    if (size > 0) {
		System.arraycopy(this.highlights, start, newHighlights, index, size);
	    }

	    this.highlights = newHighlights;
	}
    }
    
    /**
     * Adds the highlight to the id's list by copying it into a longer array.
     */
    private void putHighlight(Object markId, Highlight highlight)
    {
	Highlight[] ha = (Highlight[]) this.idToHighlights.get(markId);
	Highlight[] newHa;

	if (ha == null) {
	    newHa = new Highlight[1];
	    newHa[0] = highlight;
	} else {
	    int size = ha.length;
	    newHa = new Highlight[size+1];
	    
	    System.arraycopy(ha, 0, newHa, 0, size);
	    newHa[size] = highlight;
	}

	this.idToHighlights.put(markId, newHa);
    }

    private void unputHighlight(Object markId, Highlight highlight)
    {
	Highlight[] ha = (Highlight[]) this.idToHighlights.get(markId);
	if (ha == null) {
	    return;
	}
	
	int index = -1;
	for (int i = 0; i < ha.length; ++i) {
	    Highlight h = ha[i];
	    if (h == highlight) {
		index = i;
		break;
	    }
	}

	if (index < 0) {
	    return;
	}

	int oldSize = ha.length;
	// Removing the last highlight of an id drops its map entry, so get() never returns an empty
	// array.
	if (oldSize == 1) {
	    this.idToHighlights.remove(markId);
	} else {
	    Highlight[] newHa = new Highlight[oldSize-1];

	    if (index > 0) {
		System.arraycopy(ha, 0, newHa, 0, index);
	    }

	    int start = index+1;
	    int size = oldSize - start;
	    if (size > 0) {
		System.arraycopy(ha, start, newHa, index, size);
	    }

	    this.idToHighlights.put(markId, newHa);
	}
    }

    /**
       Renders this view, gadgets then text, for printing.

       @param g the graphics context to use for rendering
    */
    public void print(Graphics g)
    {
	// Printing draws the gadgets and the text but no highlights.
	super.print(g);
	paintText(this, g);
    }

    public void repaint(int x, int y, int width, int height,
	boolean dummy)
    {
	// Passing true marks that the layout changed, so the next paint relays out all highlights.
	if (dummy) {
	    this.newLayout = true;
	}

	super.repaint(x, y, width, height, dummy);
    }
    
    /**
     * Highlights below the text are painted first, then the text, then highlights above it.
     */
    public void paint(Graphics g)
    {
	super.paint(g);

	Rectangle clip = g.getClipBounds();

	paintHighlights(this.highlights, false, this.newLayout, g, clip);
	paintText(this, g);
	paintHighlights(this.highlights, true, this.newLayout, g, clip);

	this.newLayout = false;
    }

    /**
     * Paints only the highlights of the requested layer whose bounds meet the clip; a null clip
     * paints all of them.
     */
    private static final void paintHighlights(Highlight[] highlights,
	boolean overText, boolean newLayout, Graphics g, Rectangle clip)
    {
	for (int i = 0; i < highlights.length; ++i) {
	    Highlight h = highlights[i];

	    if (h.isAboveText() == overText) {
		Rectangle bounds;

		if (newLayout) {
		    bounds = h.relayout();
		} else {
		    bounds = h.getBounds();
		}
		
		if (clip == null ||
		    (bounds.x < clip.x + clip.width &&
		     bounds.y < clip.y + clip.height &&
		     bounds.x + bounds.width > clip.x &&
		     bounds.y + bounds.height > clip.y)) {
		    h.paint(g);
		}
	    }
	}
    }
    
    /**
     * The clip is tested in the container's coordinates, and each child gets a graphics translated
     * to its origin.
     */
    private static final void paintText(GadgetContainer container,
	Graphics g)
    {
	// Recursively paints the text of the text gadgets which
	// intersect the clip.

	Rectangle clip = g.getClipBounds();

	Gadget[] children = container.getChildren();
	int size = children.length;

	int clipWidth = container.width;

	for (int i = 0; i < size; ++i) {
	    Gadget child = children[i];

	    if (child instanceof TextNodeViewText) {
		if (clip == null ||
		    (child.x < clip.x + clip.width &&
		     child.y < clip.y + clip.height &&
		     child.x + child.width > clip.x &&
		     child.y + child.height > clip.y)) {
		    // A text gadget's graphics reaches to the container's right edge instead of the
		    // gadget's own width.
		    Graphics childG = g.create(child.x, child.y,
			clipWidth-child.x, child.height); // clip
		    
		    try {
			((TextNodeViewText) child).paintText(childG);
		    } finally {
			childG.dispose();
		    }
		}
	    } else if (child instanceof GadgetContainer) {
		if (clip == null ||
		    (child.x < clip.x + clip.width &&
		     child.y < clip.y + clip.height &&
		     child.x + child.width > clip.x &&
		     child.y + child.height > clip.y)) {
		    Graphics childG = g.create(child.x, child.y,
			child.width, child.height); // clip
		    
		    try {
			paintText( (GadgetContainer) child, childG);
		    } finally {
			childG.dispose();
		    }
		}
	    }
	}
    }

    public boolean grabsMouseButton(MouseEvent e)
    {
	return this.bindings.grabsMouseButton(e);
    }

    /**
     * Every mouse event counts as handled, whatever the bindings did.
     */
    public boolean handleMouseEvent(MouseEvent e)
    {
	this.bindings.handleMouseEvent(e);
	return true;
    }

    /**
     * Bindings come first; a typed character that no binding consumed is inserted when the view is
     * editable and the modifiers allow it.
     */
    public boolean handleKeyEvent(KeyEvent e)
    {
	if (this.bindings.handleKeyEvent(e)) {
	    return true;
	}

	// Typed characters not handled by a binding are inserted in
	// the text.

	if (e.getID() == KeyEvent.KEY_TYPED && this.editable) {
	    int modifiers = e.getModifiers();

	    // Off macOS a character is taken when Alt and Ctrl are both up or both down; on macOS only
	    // when Ctrl and Meta are both up.
	    if ((!PlatformUtil.IS_MAC_OS &&
		 (((modifiers & KeyEvent.ALT_MASK) != 0) == ((modifiers & KeyEvent.CTRL_MASK) != 0))) ||
		
		(PlatformUtil.IS_MAC_OS &&
		 ((modifiers & (KeyEvent.CTRL_MASK | KeyEvent.META_MASK)) == 0))) {
		char c = e.getKeyChar();

		// Printable ASCII and 0xA0 to 0xFF use the cached one-character strings. Other characters
		// up to 0xFFFD are built on the fly, skipping the surrogate block 0xD800 to 0xDFFF; the
		// rest are not inserted and the method returns false.
		if ((c >= FIRST_KEY_CHAR1 && c <= LAST_KEY_CHAR1) ||
		    (c >= FIRST_KEY_CHAR2 && c <= LAST_KEY_CHAR2)) {

		    String cmdName = null;

		    // With listeners present, they are told before the insertion and may veto it, which
		    // ends handling with false; after the insertion they are notified again.
		    if (this.commandListeners != null) {
			cmdName = this.overwriteMode ?
			    "overwriteString" :
			    "insertString";
			if (!notifyCommandListeners(cmdName, Character.toString(c),
				-1, -1, 0, null)) {
			    return false;
			}
		    }
		    
		    insertString(charStrings[c], this.overwriteMode);

		    if (this.commandListeners != null) {
			notifyCommandListeners(cmdName, Character.toString(c),
			    -1, -1, 3, null);
		    }
		    
		    return true;

		} else if ((c >= LAST_KEY_CHAR2+1 && c <= 0xD7FF) ||
		    (c >= 0xE000 && c <= 0xFFFD)) {

		    String cmdName = null;
		    if (this.commandListeners != null) {
			cmdName = this.overwriteMode ?
			    "overwriteString" :
			    "insertString";
			if (!notifyCommandListeners(cmdName, Character.toString(c),
				-1, -1, 0, null)) {
			    return false;
			}
		    }
		    
		    // chars1 is reused to build the string for characters past the cache.
		    this.chars1[0] = c;
		    insertString(new String(this.chars1, 0, 1), this.overwriteMode);

		    if (this.commandListeners != null) {
			notifyCommandListeners(cmdName, Character.toString(c),
			    -1, -1, 3, null);
		    }
		    
		    return true;
		}
	    }
	}
	
	return false;
    }
    
    public boolean isAppEventHandler(AppEvent appEvent)
    {
	return this.bindings.isAppEventHandler(appEvent);
    }

    public Object handleAppEvent(AppEvent appEvent)
    {
	return this.bindings.handleAppEvent(appEvent);
    }

    // ----------------------------------------------------------------
    // CommandListener's
    // ----------------------------------------------------------------

    /**
       Add a command listener.

       <p>The listener's <code>executingCommand</code> method is
       notified when an editing command is about to be executed and
       the listener's <code>commandExecuted</code> method is notified
       when the command has been executed or vetoed.

       <p>Does nothing if the listener has already been added.

       @param commandListener the command listener
    */
    public void addCommandListener(CommandListener commandListener)
    {
	// Identical listeners are added only once; the array is replaced rather than grown in place,
	// so an array already handed out by getCommandListeners never changes.
	if (this.commandListeners == null) {
	    // Common case.
	    this.commandListeners = new CommandListener[]{ commandListener };
	} else {
	    if (indexOfCommandListener(commandListener) >= 0) {
		return;
	    }

	    int commandListeners_length = this.commandListeners.length;
	    CommandListener[] newCommandListeners = new CommandListener[commandListeners_length + 1];
	    System.arraycopy(this.commandListeners, 0, newCommandListeners, 0, commandListeners_length);
	    newCommandListeners[commandListeners_length] = commandListener;
	    this.commandListeners = newCommandListeners;
	}
    }

    /**
     * Matches by identity, searching from the end.
     */
    private int indexOfCommandListener(CommandListener commandListener)
    {
	for (int i = this.commandListeners.length-1; i >= 0; --i) {
	    if (this.commandListeners[i] == commandListener) {
		return i;
	    }
	}

	return -1;
    }

    /**
       Remove a command listener.

       <p>Does nothing if given command listener is not already an
       command listener.

       @param commandListener the command listener
    */
    public void removeCommandListener(CommandListener commandListener)
    {
	if (this.commandListeners == null) { // nothing
	} else {
	    int index = indexOfCommandListener(commandListener);
	    if (index >= 0) {
		// Removing the last listener sets the array back to null, so hasCommandListeners becomes
		// false.
		if (this.commandListeners.length == 1) {
		    this.commandListeners = null;
		} else {
		    int commandListeners_length = this.commandListeners.length;
		    CommandListener[] newCommandListeners = new CommandListener[commandListeners_length-1];
		    if (index > 0) {
			System.arraycopy(this.commandListeners, 0, newCommandListeners, 0, index);
		    }
		    int start = index+1;
		    int size = commandListeners_length - start;
		    if (size > 0) {
			System.arraycopy(this.commandListeners, start, newCommandListeners, index, size);
		    }
		    this.commandListeners = newCommandListeners;
		}
	    }
	}
    }

    /**
       Returns an array of all the command listeners added to this
       object.

       @return all of the command listeners added or an empty array if
       no command listeners have been added
    */
    public CommandListener[] getCommandListeners()
    {
	if (this.commandListeners == null) {
	    return NO_COMMAND_LISTENERS;
	} else {
	    // Not a copy.
	    return this.commandListeners;
	}
    }

    /**
       Check whether this object has some command listeners.
    */
    public boolean hasCommandListeners()
    {
	return this.commandListeners != null;
    }

    // ----------------------------------------------------------------
    // Reporting command events.
    // ----------------------------------------------------------------

    /**
       Notify command event listeners that a command is executed.

       @param commandName the Command name 
       @param commandParameter a parameter associated with the Command
    */
    public void notifyCommandListeners(String commandName, String commandParameter,
	int x, int y)
    {
	// Does nothing when there are no listeners or no command has this name.
	if (this.commandListeners == null) {
	    return;
	}
	
	Command command = Commands.getCommand(commandName);
	if (command == null) {
	    return;
	}

	notifyCommandListeners(command, commandParameter, x, y);
    }

    /**
       Notify command event listeners that a command is executed.

       @param command the Command that generated this event
       @param commandParameter a parameter associated with a Command
    */
    public void notifyCommandListeners(Command command, String commandParameter,
	int x, int y)
    {
	// Runs both phases: status 0 first, then status 3 only when no listener vetoed; a veto already
	// gave the listeners commandExecuted with status 1.
	if (notifyCommandListeners(command, commandParameter, x, y,
		0, null)) {
	    notifyCommandListeners(command, commandParameter, x, y,
		3, null);
	}
    }

    /**
       Notify command event listeners about the execution of a command.

       @param commandName the Command name 
       @param commandParameter a parameter associated with the Command
       @param status the status of the CommandEvent
       @param result the result of the Command or null
       @return false if a listener vetoed the command, true otherwise
    */
    public boolean notifyCommandListeners(String commandName, String commandParameter,
	int x, int y, int status, Object result)
    {
	// An unknown name or no listeners counts as not vetoed.
	if (this.commandListeners == null) {
	    return true;
	}
	
	Command command = Commands.getCommand(commandName);
	if (command == null) {
	    return true;
	}

	return notifyCommandListeners(command, commandParameter, x, y,
	    status, result);
    }

    /**
       Notify command event listeners about the execution of a command.

       @param command the Command that generated this event
       @param commandParameter a parameter associated with a Command
       @param status the status of the CommandEvent
       @param result the result of the Command or null
       @return false if a listener vetoed the command, true otherwise
    */
    public boolean notifyCommandListeners(Command command, String commandParameter,
	int x, int y, int status, Object result)
    {
        if (this.commandListeners == null) {
	    return true;
	}

	// The shared event is filled in again for every notification.
	this.commandEvent.command = command;
	this.commandEvent.parameter = commandParameter;
	this.commandEvent.x = x;
	this.commandEvent.y = y;
	this.commandEvent.status = status;
	this.commandEvent.result = result; 

	return notifyCommandListeners(this.commandEvent);
    }

    /**
       Notify command event listeners about the execution of a command.

       <p>While the command is preparing (status 0), every listener may
       veto it; a vetoed command gets status 1. Listeners are told that
       the command has been executed whenever the status is not 0.

       @param commandEvent the CommandEvent to use
       @return false if a listener vetoed the command, true otherwise
    */
    public boolean notifyCommandListeners(CommandEvent commandEvent)
    {
	// Listeners added or removed while this runs do not affect the current round, because those
	// calls replace the array instead of changing it.
	CommandListener[] copy = this.commandListeners;
	if (copy == null) {
	    return true;
	}
	
	boolean execute = true;

	if (commandEvent.status == 0) {
	    // Every listener is asked, even after one has vetoed, from the last added to the first.
	    for (int i = copy.length-1; i >= 0; --i) {
		if (!copy[i].executingCommand(commandEvent)) {
		    execute = false;
		}
	    }

	    if (!execute) {
		// Vetoed.
		commandEvent.status = 1;
	    }
	}

	// With status 0 and no veto, commandExecuted is not called here; it runs for a vetoed command
	// or for any status other than 0 that was passed in.
	if (commandEvent.status != 0) {
	    for (int i = copy.length-1; i >= 0; --i) {
		copy[i].commandExecuted(commandEvent);
	    }
	}

	return execute;
    }
    
    private static final int SPACE_CHAR = 0x20;

    /**
     * These two ranges are the characters whose strings come from charStrings in handleKeyEvent.
     */
    private static final int FIRST_KEY_CHAR1 = 0x20;
    private static final int LAST_KEY_CHAR1 = 0x7E;

    private static final int NBSP_CHAR = 0xA0;
    
    private static final int FIRST_KEY_CHAR2 = NBSP_CHAR;
    private static final int LAST_KEY_CHAR2 = 0xFF;

    private char[] chars1 = new char[1];
    /**
     * Indexed directly by char value 0 to 255 and filled once by the static block below.
     */
    private static String[] charStrings;

    static {
	// Cached one-character strings for chars 0 to 255.
	charStrings = new String[256];
	char[] chars = new char[1];

	for (int i = 0; i < charStrings.length; ++i) {
	    chars[0] = (char) i;
	    charStrings[i] = new String(chars, 0, 1);
	}
    }
}
