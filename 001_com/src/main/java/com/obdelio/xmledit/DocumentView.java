package com.obdelio.xmledit;

import com.obdelio.awtutil.Clipboard;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.model.BatchEditingEvent;
import com.obdelio.xmledit.model.DocumentEvent;
import com.obdelio.xmledit.model.DocumentListener;
import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.ElementAttributeEvent;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.ElementStructureEvent;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.model.TextEvent;
import com.obdelio.xmledit.model.TextModel;
import com.obdelio.xmledit.modeltool.DefaultElemStructEditor;
import com.obdelio.xmledit.modeltool.ElementStructureEditor;
import com.obdelio.xmledit.modeltool.TextLocation;
import com.obdelio.xmledit.modeltool.TextOffset;
import com.obdelio.xmledit.modeltool.TextRange;
import com.obdelio.xmledit.modeltool.TextRangeList;
import com.obdelio.xmledit.modeltool.Traversal;
import com.obdelio.xmledit.view.GadgetListImpl;
import com.obdelio.xmledit.view.RectangleList;
import com.obdelio.xmledit.view.RectangleListImpl;

import com.obdelio.xmledit.util.StringUtil;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Stack;

/**
 * A {@link com.obdelio.xmledit.gadget.RootGadget RootGadget} representation of a 
 * {@link DocumentModel DocumentModel}.
 *
 * <p>A {@link com.obdelio.xmledit.ViewFactory ViewFactory} is used to map 
 * each {@link ElementModel ElementModel} of a {@link DocumentModel DocumentModel} 
 * to a tree of {@link com.obdelio.xmledit.gadget.Gadget Gadget}'s.
 *
 * <p>Exactly one instance of {@link Caret Caret} and one instance of 
 * {@link SubelementSelection SubelementSelection} is associated with a 
 * DocumentView. A default implementation is automatically created for both.
 * Methods {@link createCaret createCaret} and
 * {@link createSubelementSelection createSubelementSelection} may be overridden
 * to use other implementations.
 *
 * <p>A DocumentView is a {@link DocumentListener DocumentListener}, i.e. it 
 * installs itself as a DocumentListener on its {@link DocumentModel 
 * DocumentModel}, to receive all changes applied to the corresponding document.
 * This is how it is able to correctly update the on-screen representation of a 
 * DocumentModel, as the latter is being edited.
 *
 * <p>Updates of a DocumentModel represented by a DocumentView may be batched by 
 * calls to {@link DocumentModel#beginBatchEditing 
 * DocumentModel#beginBatchEditing} and 
 * {@link DocumentModel#endBatchEditing DocumentModel#endBatchEditing}. When the
 * batch editing session finishes, the gadgets changed during this session
 * are refreshed at once.
 */
public class DocumentView extends RootGadget 
    implements DocumentListener, RectangleList
{
    /**
     * A "direction" indicating the previous character in the model.
     */
    public static final int PREVIOUS_CHAR = 0;

    /**
     * A "direction" indicating the next character in the model.
     */
    public static final int NEXT_CHAR = 1;

    /**
     * A "direction" indicating the previous word in the model.
     */
    public static final int PREVIOUS_WORD = 2;

    /**
     * A "direction" indicating the next word in the model.
     */
    public static final int NEXT_WORD = 3;

    /**
     * A "direction" indicating the previous text-node in the model.
     */
    public static final int PREVIOUS_TEXT = 4;

    /**
     * A "direction" indicating the next text-node in the model.
     */
    public static final int NEXT_TEXT = 5;

    /**
     * A "direction" indicating the previous element in the model.
     */
    public static final int PREVIOUS_ELEMENT = 6;

    /**
     * A "direction" indicating the next element in the model.
     */
    public static final int NEXT_ELEMENT = 7;

    /**
     * A "direction" indicating the beginning of the current text-node 
     * in the model.
     */
    public static final int TEXT_BEGIN = 8;

    /**
     * A "direction" indicating the end of the current text-node 
     * in the model.
     */
    public static final int TEXT_END = 9;

    /**
     * A "direction" indicating the beginning of the current element 
     * in the model.
     */
    public static final int ELEMENT_BEGIN = 10;

    /**
     * A "direction" indicating the end of the current element 
     * in the model.
     */
    public static final int ELEMENT_END = 11;

    /**
     * A "direction" indicating the beginning of the document
     * in the model.
     */
    public static final int DOCUMENT_BEGIN = 12;

    /**
     * A "direction" indicating the end of the document
     * in the model.
     */
    public static final int DOCUMENT_END = 13;

    /**
     * A "direction" indicating the previous line
     * in the model.
     */
    public static final int PREVIOUS_LINE = 14;

    /**
     * A "direction" indicating the next line 
     * in the model.
     */
    public static final int NEXT_LINE = 15;

    /**
     * A "direction" indicating the text-node containing the point
     * of the caret.
     */
    public static final int TEXT_PARENT = 0;

    /**
     * A "direction" indicating the parent of the selected subelement,
     * or the text-node containing the point of the caret if no 
     * subelement is selected.
     */
    public static final int PARENT_OR_TEXT = 1;

    /**
     * A "direction" indicating the parent of the selected
     * subelement.
     */
    public static final int PARENT = 2;

    /**
     * A "direction" indicating the first child of the selected
     * subelement.
     */
    public static final int CHILD = 3;

    /**
     * A "direction" indicating the first child of the selected 
     * subelement, or none (the subelement selection is cancelled)
     * if no such child exists.
     */
    public static final int CHILD_OR_NONE = 4;

    /**
     * A "direction" indicating the previous sibling of the selected 
     * subelement.
     */
    public static final int PREVIOUS_SIBLING = 5;

    /**
     * A "direction" indicating the next sibling of the selected 
     * subelement.
     */
    public static final int NEXT_SIBLING = 6;

    /**
     * A "way" indicating that the clipboard content should be inserted 
     * before the selected subelement, if possible.
     */
    public static final int PASTE_BEFORE = 0;

    /**
     * A "way" indicating that the clipboard content should be inserted 
     * at the point text-location, if possible.
     */
    public static final int PASTE_INTO = 1;

    /**
     * A "way" indicating that the clipboard content should be inserted 
     * after the selected subelement, if possible.
     */
    public static final int PASTE_AFTER = 2;

    /**
     * A DocumentView delegates the job of creating 
     * {@link ElementView ElementView}'s and 
     * {@link TextView TextView}'s to a 
     * {@link ViewFactory ViewFactory}.
     */
    private ViewFactory viewFactory;

    /**
     * Methods {@link insert insert}, {@link insertBefore insertBefore}, 
     * {@link insertAfter insertAfter}, {@link replace replace}, 
     * {@link pasteBefore pasteBefore}, {@link pasteAfter pasteAfter},
     * etc.  of a DocumentView delegate the job of modifying a DocumentModel to 
     * an {@link ElementStructureEditor ElementStructureEditor}.
     */
    private ElementStructureEditor structureEditor;

    /**
     * Is this DocumentView explicitly editable ?
     */
    private boolean editable = true;

    /**
     * If the point-location of the caret is set inside some text, do we 
     * execute any command (e.g. {@link replace replace}) on the
     * direct-container (i.e. parent) of the corresponding text-node, 
     * even if no text is actually "highlighted" by the selection.
     */
    private boolean textContainerImplicitlySelected = true;

    /**
     * List of registered {@link ContextChangeListener ContextChangeListener}'s.
     */
    private ContextChangeListener[] contextChangeListeners =
        new ContextChangeListener[0];

    /**
     * A {@link ContextChangeEvent ContextChangeEvent}. Reused for each
     * notification.
     */
    private final ContextChangeEvent contextChangeEvent = 
        new ContextChangeEvent(this);

    /**
     * The DocumentModel represented by this DocumentView.
     */
    private DocumentModel document = null;

    /**
     * {@link Caret Caret} associated with the DocumentModel represented 
     * by this DocumentView.
     */
    private Caret caret = null;

    /**
     * {@link SubelementSelection SubelementSelection} associated with 
     * the DocumentModel represented by this DocumentView.
     */
    private SubelementSelection subelementSelection = null;

    /**
     * Are we currently being edited or not ? 
     * Set from {@link batchEditingStarted batchEditingStarted} and reset
     * from {@link batchEditingCompleted batchEditingCompleted}.
     */
    private boolean batchEditing = false;

    /**
     * If subsequent calls to {@link elementAttributeChanged 
     * elementAttributeChanged}, {@link elementStructureChanged 
     * elementStructureChanged} and/or {@link textChanged textChanged}
     * result in changing/repainting several Gadget's, the latter are 
     * repainted at the same time by a single call to 
     * {@link com.obdelio.xmledit.gadget.Gadget#refresh Gadget.refresh}.
     *
     * <p>A call to {@link refreshGadget refreshGadget} sets refreshRoot to 
     * the newly requested Gadget to refresh or, if refreshRoot is already set, 
     * to the closest common ancestor of the Gadget's "previously requested"
     * to refresh and of the newly requested Gadget to refresh. 
     * If there is no such common ancestor, 
     * refreshRoot is set to <tt>this</tt>.
     * <br>At a "batch editing end", we simply repaint <tt>refreshRoot</tt>.
     */
    private Gadget refreshRoot = null;

    /**
     * Deferral states for notifyListenersState, refreshCaretState and
     * refreshSubelementSelectionState. IMMEDIATE: no action is open, so requests run at once.
     * NO_PENDING: inside an action, nothing requested yet. PENDING: inside an action, a request
     * was held back and endAction must run it.
     */
    private static final int IMMEDIATE  = 0;
    private static final int NO_PENDING = 1;
    private static final int PENDING    = 2;

    /**
     * Used by {@link beginAction beginAction} and
     * {@link endAction endAction} to notify the
     * {@link #contextChangeListeners contextChangeListeners}
     * only once per action.
     */
    private int notifyListenersState = IMMEDIATE;

    /**
     * Used by {@link beginAction beginAction}, 
     * {@link refreshCaret refreshCaret} and 
     * {@link endAction endAction} to execute a single caret refresh 
     * per action.
     */
    private int refreshCaretState = IMMEDIATE;

    /**
     * Used by {@link beginAction beginAction}, 
     * {@link refreshSubelementSelection refreshSubelementSelection} and 
     * {@link endAction endAction} to execute a single subelement 
     * selection refresh per action.
     */
    private int refreshSubelementSelectionState = IMMEDIATE;

    /**
     * Nesting level of the actions started by {@link beginAction beginAction}.
     */
    private int actionNesting = 0;

    /**
     * True between a press on text and its release. It gates extendSelection and chooses the
     * endSelection branch.
     */
    private boolean extendingSelection = false;

    private TextLineParts textLineParts = new TextLineParts();
    /**
     * Horizontal position, in root coordinates, kept across consecutive up/down moves so the point
     * returns to the same column after crossing a shorter line. -1 means none is remembered.
     */
    private int magicX = -1;

    private static final int SPACE_CHAR = 0x0020;
    private static final int FIRST_KEY_CHAR1 = 0x0021;	// after SPACE_CHAR
    private static final int LAST_KEY_CHAR1 = 0x007E;
    private static final int NBSP_CHAR = 0x00A0;
    private static final int FIRST_KEY_CHAR2 = 0x00A0;
    private static final int LAST_KEY_CHAR2 = 0x00FF;

    private char[] chars1;
    /**
     * One-character strings for codes 0 to 255, built once, so typing Latin-1 characters and
     * inserting control characters allocates nothing. An index above 255 throws.
     */
    private static String charStrings[] = new String[256]; 

    static {
	char[] oneChar = new char[1];
	for(int i = 0; i < charStrings.length; ++i) {
	    oneChar[0] = (char) i;
	    charStrings[i] = new String(oneChar, 0, 1);
	}
    }

    {
	chars1 = new char[1];
    }

    /**
     * Clears the listener data of a subelement and all its descendants so their old views become
     * unreachable. Data is cleared in leaveElement, after the children, so an element still has
     * its view while its subtree is processed.
     */
    private class ViewTreeDetacher extends Traversal.HandlerBase {
	private int viewIndex;

	public void run(SubelementModel sub)
	{
	    // The index identifies this view's registration on the current document, so it is read on
	    // every run.
	    viewIndex = document.documentListenerIndex(DocumentView.this);

	    SubelementView view = (SubelementView)
		sub.getDocumentListenerData(viewIndex);
	    // A subelement without a view was never attached or is already detached; there is nothing
	    // to clear.
	    if (view == null) return;

	    Traversal.traverse(sub, this);
	}

	public Object enterElement(ElementModel element) {
	    ElementView view = (ElementView)
		element.getDocumentListenerData(viewIndex);
	    if (view == null) {
		// already traversed
		return Traversal.LEAVE_ELEMENT;  // skip to the next sibling
	    }
	    return null;
	}

	public Object processText(TextModel text) {
	    text.setDocumentListenerData(viewIndex, null);
	    return null;
	}

	public Object leaveElement(ElementModel element) {
	    element.setDocumentListenerData(viewIndex, null);
	    return null;
	}
    }

    private ViewTreeDetacher detachViewTree = new ViewTreeDetacher();

    //----------------------------------------------------------------------
    // Building view trees
    //----------------------------------------------------------------------

    private class ViewTreeAttacher extends Traversal.HandlerBase {
	// Populated with ElementView's.
	private Stack stack = new Stack();
	private int viewIndex;
	// The resulting Gadget.
	private Gadget refreshed;

	/**
	 * Builds views for sub and its descendants and hangs their gadgets under the parent element's
	 * view. The stack is seeded with that parent view so the first element or text sees it as its
	 * parent. Returns the gadget to refresh. Returns null when the parent has no view, which means
	 * the subtree is not displayed.
	 */
	public Gadget run(SubelementModel sub)
	{
	    viewIndex = document.documentListenerIndex(DocumentView.this);

	    ElementModel parent = sub.getParentElement();
	    if (parent != null) {
		ElementView parentView = (ElementView)
		    parent.getDocumentListenerData(viewIndex);
		if (parentView == null) {
		    // already traversed
		    return null;
		}

		stack.push(parentView); 
	    }

	    refreshed = null;
	    try {
		// stack is reused across runs. Any entry left behind by a failed traversal would become
		// the parent view of the next run's first element.
		Traversal.traverse(sub, this);
	    } catch(Throwable x) {
		// Clean the stack prior rethrowing 'x'.
		while(! stack.empty()) { stack.pop(); }
		throw x;
	    }
	    while(! stack.empty()) { stack.pop(); }

	    Gadget gadget = refreshed;
	    refreshed = null;

	    return gadget;
	}

	public Object enterElement(ElementModel element) {
	    ElementView parentView = stack.empty()? null: (ElementView) stack.peek();
	    ElementView view = viewFactory.createElementView(element, parentView);
	    // A null view from the factory skips the element and its subtree: nothing is pushed and no
	    // listener data is stored for them.
	    if (view == null) return Traversal.LEAVE_ELEMENT;

	    stack.push(view);
	    return null;
	}

	public Object processText(TextModel text) {
	    ElementView parentView = stack.empty()? null: (ElementView) stack.peek();
	    TextView view = viewFactory.createTextView(text, parentView);
	    if (view != null) { 
		text.setDocumentListenerData(viewIndex, view);
		refreshed = parentView.addChildViewGadgets(view, viewIndex);
	    }
	    return null;
	}

	public Object leaveElement(ElementModel element) {
	    ElementView view = (ElementView) stack.peek();
	    stack.pop();

	    ElementView parentView = stack.empty()? null: (ElementView) stack.peek();

	    // Listener data is set after all children are processed (post-order). ViewTreeDetacher
	    // likewise clears it in leaveElement.
	    element.setDocumentListenerData(viewIndex, view);

	    // No parent view means this is the document's root element. Its last gadget replaces this
	    // root gadget's single child, and the whole view is what must be refreshed.
	    if (parentView == null) {
		GadgetListImpl list = gadgetList;
		list.removeAll();
		view.getGadgets(list, viewIndex);

		if (getChildCount() > 0) {
		    removeChild(0);
		}
		if (list.size > 0) {
		    addChild(list.list[list.size - 1]);
		}

		refreshed = DocumentView.this;
	    } else {
		// refreshed is overwritten on every leave. Since sub is left last, the final value is the
		// gadget covering sub's placement in its parent.
		refreshed = parentView.addChildViewGadgets(view, viewIndex);
	    }

	    return null;
	}
    }

    private ViewTreeAttacher attachViewTree = new ViewTreeAttacher();

    /**
     * Creates an empty DocumentView, i.e. a DocumentView not attached to 
     * a DocumentModel.
     */
    public DocumentView(Container panel)
    {
	// These factory methods run from the constructor, before any subclass field initializer, so
	// overrides must not rely on subclass fields.
	super(panel);
	viewFactory = createViewFactory();
	structureEditor = createElementStructureEditor();
    }

    /**
     * Creates a default ViewFactory.
     *
     * <p>The default implementation creates a
     * {@link DefaultViewFactory DefaultViewFactory}.
     * Can be overridden to create other implementations.
     */
    protected ViewFactory createViewFactory()
    {
	return new DefaultViewFactory(this);
    }

    /**
     * Creates a default ElementStructureEditor.
     *
     * <p>The default implementation creates a
     * {@link com.obdelio.xmledit.modeltool.DefaultElemStructEditor DefaultElemStructEditor}.
     * Can be overridden to create other implementations.
     */
    protected ElementStructureEditor createElementStructureEditor()
    {
	return new DefaultElemStructEditor();
    }

    /**
     * Creates a default Caret.
     *
     * <p>The default implementation creates a
     * {@link DefaultCaret DefaultCaret}.
     * Can be overridden to create other implementations.
     *
     * @return Newly created and non <tt>null</tt> Caret.
     */
    protected Caret createCaret()
    {
	return new DefaultCaret(this);
    }

    /**
     * Creates a default SubelementSelection.
     *
     * <p>The default implementation creates a
     * {@link DefaultSubelementSelection DefaultSubelementSelection}.
     * Can be overridden to create other implementations.
     *
     * @return Newly created and non <tt>null</tt> SubelementSelection.
     */
    protected SubelementSelection createSubelementSelection()
    {
	return new DefaultSubelementSelection(this);
    }

    /**
     * Attaches this DocumentView to the specified DocumentModel.
     * If another DocumentModel is already attached to this DocumentView, 
     * it is detached automatically.
     * Attaching a document to a DocumentView implies that the latter creates
     * the necessary ElementView's and TextView's by calling
     * {@link ViewFactory#createElementView 
     * ViewFactory.createElementView} and
     * {@link ViewFactory#createTextView ViewFactory.createTextView}.
     *
     * <p>On termination, this method guarantees that:
     * <br>for all subelements of the given DocumentModel, the subelement's
     * DocumentListener data is the subelement's SubelementView (if any).
     *
     * @param doc Document to attach. Can be <tt>null</tt>. If <tt>null</tt>
     * no new document is attached.
     */
    public void setDocument(DocumentModel doc)
    {
	// The old document is torn down before the new one is attached. All action nesting and
	// deferral state is reset, so an action left open on the old document cannot hold back
	// refreshes on the new one.
	if (document != null) {
	    if (getChildCount() > 0) {
		removeChild(0);
	    }

	    caret.setDocument(null); // reset and release a few resources
	    caret = null;

	    subelementSelection.setDocument(null);
	    subelementSelection = null;

	    viewFactory.setDocument(null);
	    structureEditor.setDocument(null);

	    document.removeDocumentListener(this);
	    document = null;

	    batchEditing = false;
	    refreshRoot = null;
	    actionNesting = 0;
	    notifyListenersState = IMMEDIATE;
	    refreshCaretState = IMMEDIATE;
	    refreshSubelementSelectionState = IMMEDIATE;
	    // -1 means no remembered column for line moves.
	    magicX = -1;
	}

	if (doc != null) {
	    document = doc;
	    // Registered first, because every view built below is stored under
	    // documentListenerIndex(this).
	    document.addDocumentListener(this, true);

	    structureEditor.setDocument(document);
	    viewFactory.setDocument(document);

	    // A new selection and a new caret are created for every attached document; the old ones
	    // were released above.
	    subelementSelection = createSubelementSelection();
	    subelementSelection.setDocument(document);

	    caret = createCaret();
	    caret.setDocument(document);

	    ElementModel element = document.getRootElement();

	    attachViewTree.run(element);

	    // Add the root viewGadget.

	    int viewIndex = document.documentListenerIndex(this);
	    ElementView view = (ElementView)
		element.getDocumentListenerData(viewIndex);
	    gadgetList.removeAll();
	    view.getGadgets(gadgetList, viewIndex);
	    if (gadgetList.size > 0) {
		addChild(gadgetList.list[gadgetList.size - 1]);
	    }
	}

	// Runs for attach and detach alike. It fires at once unless notifications are currently
	// deferred.
	notifyContextChangeListeners();
    }

    /**
     * Gets the DocumentModel represented by this DocumentView.
     *
     * @return Document currently attached to this DocumentView. Can be
     * <tt>null</tt> if no document is attached.
     */
    public DocumentModel getDocument()
    {
	return document;
    }

    public ViewFactory getViewFactory()
    {
	return viewFactory;
    }

    public ElementStructureEditor getElementStructureEditor()
    {
	return structureEditor;
    }

    /**
     * Gets the Caret associated with the DocumentModel represented
     * by this DocumentView.
     *
     * <p>Returns <tt>null</tt> if no document is attached to this
     * DocumentView.
     */
    public Caret getCaret()
    {
	return caret;
    }

    /**
     * Gets the SubelementSelection associated with the DocumentModel 
     * represented by this DocumentView.
     *
     * <p>Returns <tt>null</tt> if no document is attached to this
     * DocumentView.
     */
    public SubelementSelection getSubelementSelection()
    {
	return subelementSelection;
    }

    //----------------------------------------------------------------------
    // Mapping
    //----------------------------------------------------------------------

    // Model[tree] to view

    /**
     * Ensures that the specified text location is visible in this
     * DocumentView.
     *
     * <p>Updates the {@link #gadgetList gadgetList} instance variable.
     *
     * @param location Text-location.
     */
    public void makeLocationVisible(TextLocation location)
    {
	TextModel text = location.getText();
	if (text != null) {
	    makeLocationVisible(text, location.getOffset());
	}
    }

    public void makeLocationVisible(TextModel text, int offset)
    {
	Rectangle rect = this.rect;
	modelToView(text, offset, rect);

	if (rect.height > 0) {
	    // A zero-width rectangle, as at a caret position, is widened to 1 so there is something to
	    // scroll to.
	    makeRectangleVisible(rect.x, rect.y, 
		rect.width <= 0? 1: rect.width, rect.height);
	}
    }

    // Optimized model[tree]-to-view.

    /**
     * Gets the SubelementView associated with specified subelement.
     *
     * @return SubelementView associated with the specified subelement. 
     * Can be null.
     */
    public SubelementView getSubelementView(SubelementModel sub)
    {
	// Requires an attached document, since the view is stored under this view's listener index.
	int viewIndex = document.documentListenerIndex(this);
	return (SubelementView) sub.getDocumentListenerData(viewIndex);
    }

    /**
     * Gets the Gadget which contains all the Gadget's associated with the 
     * specified SubelementView.
     *
     * <p>The returned Gadget is: either the only Gadget directly associated
     * with the specified SubelementView, or the common ancestor of all 
     * Gadget's directly associated with the specified SubelementView.
     *
     * <p>Updates the {@link #gadgetList gadgetList} instance variable.
     *
     * @param view SubelementView to get the Gadget for. Non <tt>null</tt>.
     * @return Computed Gadget, or <tt>null</tt> if there is none.
     */
    public Gadget getGadgetContainingView(SubelementView view)
    {
	gadgetList.removeAll();

	int viewIndex = document.documentListenerIndex(this);
	view.getGadgets(gadgetList, viewIndex);
	// Null when the view has no gadgets, or when two of them share no ancestor.
	if (gadgetList.size == 0) return null;

	Gadget gadget = gadgetList.list[0];
	for(int i = 1; i < gadgetList.size; ++i) {
	    Gadget gadget2 = gadgetList.list[i];
	    gadget = findCommonAncestor(gadget, gadget2);
	    if (gadget == null) return null;
	}

	return gadget;
    }

    /**
     * Computes the bounds, relative to this root gadget, of all the 
     * visible Gadget's associated with the view of the specified 
     * subelement.
     *
     * <p>Updates the {@link #gadgetList gadgetList} instance variable.
     */
    public void modelToView(SubelementModel sub, RectangleListImpl rectList)
    {
	rectList.removeAll();

	int viewIndex = document.documentListenerIndex(this);
	SubelementView view = (SubelementView)
	    sub.getDocumentListenerData(viewIndex);
	if (view == null) return;

	gadgetList.removeAll();
	view.getGadgets(gadgetList, viewIndex);

	for(int i = 0; i < gadgetList.size; ++i) {
	    Gadget gadget = gadgetList.list[i];

	    Point point = this.point;
	    point.x = point.y = 0;
	    gadget.gadgetToRoot(point);

	    // Tests for overlap with the root bounds; a gadget partly outside still contributes its
	    // whole rectangle.
	    if (point.x < this.width && point.y < this.height &&
		    point.x + gadget.width > 0 && point.y + gadget.height > 0) {
		// rect needs to be inside root gadget.

		rectList.appendRectangle(point.x, point.y, 
		    gadget.width, gadget.height);
	    }
	}
    }

    /**
     * Convenient method. Same as 
     * {@link #modelToView(TextModel, int, Rectangle)} but takes a 
     * TextLocation argument.
     *
     * <p>Updates the {@link #gadgetList gadgetList} instance variable.
     */
    public void modelToView(TextLocation location, Rectangle r)
    {
	TextModel text = location.getText();
	if (text == null) {
	    r.y = r.x = r.height = r.width = 0;
	} else {
	    modelToView(text, location.getOffset(), r);
	}
    }

    /**
     * Computes the rectangle, relative to this root gadget, in which the 
     * specified text location is represented.
     *
     * <p>If this text location is not visible inside this root gadget,
     * <tt>r</tt> is left empty (<tt>r.height</tt> is 0).
     *
     * <p>Updates the {@link #gadgetList gadgetList} instance variable.
     *
     * @param r Computed rectangle.
     */
    public void modelToView(TextModel text, int offset, Rectangle r)
    {
	// appendRect is pointed at r so that appendRectangle, called back by modelToGadget through
	// this RectangleList, writes straight into the caller's rectangle.
	r.y = r.x = r.height = r.width = 0;
	this.appendRect = r;

	int viewIndex = document.documentListenerIndex(this);
	TextView view = (TextView) text.getDocumentListenerData(viewIndex);
	if (view == null) return;

	gadgetList.removeAll();
	view.getGadgets(gadgetList, viewIndex);

	for(int i = 0; i < gadgetList.size; ++i) {
	    Gadget gadget = gadgetList.list[i];
	    if (! (gadget instanceof TextViewPart)) continue;

	    Point point = this.point;
	    point.x = point.y = 0;
	    gadget.gadgetToRoot(point);

	    // Only parts overlapping the root bounds (0, 0, width, height) are tried. The first part
	    // that reports a rectangle wins, and that rectangle is shifted from part to root
	    // coordinates.
	    if (point.x < this.width && point.y < this.height &&
		    point.x + gadget.width > 0 && 
		    point.y + gadget.height > 0) {
		int rect_count = ((TextViewPart)
		    gadget).modelToGadget(offset, 0, this);

		if (rect_count > 0) {
		    r.x += point.x;
		    r.y += point.y;
		    return;
		}
	    }
	}
    }

    public void appendRectangle(int x, int y, int width, int height)
    {
	Rectangle appendRect = this.appendRect;
	appendRect.x = x;
	appendRect.y = y;
	appendRect.width = width;
	appendRect.height = height;
    }

    /**
     * Target of appendRectangle, set by each single-location modelToView call.
     */
    private Rectangle appendRect = null;

    /**
     * Convenient method. Same as {@link #modelToView(TextModel, int, 
     * TextModel, int, RectangleListImpl)} but takes two
     * TextLocation argument's.
     *
     * <p>Updates the {@link #gadgetList gadgetList} instance variable.
     */
    public void modelToView(TextLocation location1, TextLocation location2, RectangleListImpl rectList)
    {
	TextModel text1 = location1.getText();
	TextModel text2 = location2.getText();

	if (text1 == null || text2 == null) {
	    rectList.removeAll();
	} else {
	    modelToView(text1, location1.getOffset(), 
		text2, location2.getOffset(), rectList);
	}
    }

    /**
     * Computes the rectangles, relative to this root gadget, in which the
     * text delimited by the specified text locations is represented.
     *
     * @param text1 First text-node.
     * @param offset1 Starting offset in text1.
     * @param text2 Last text-node.
     * @param offset2 Ending offset in text2.
     * @param rectList List of computed rectangles.
     *
     * <p>Rectangles which are not visible inside this root gadget are
     * not included in <tt>rectList</tt>.
     *
     * <p>Updates the {@link #gadgetList gadgetList} instance variable.
     */
    public void modelToView(TextModel text1, int offset1, 
	TextModel text2, int offset2, RectangleListImpl rectList)
    {
	rectList.removeAll(); 

	int viewIndex = document.documentListenerIndex(this);

	TextRangeList rangeList = this.rangeList;
	// The span is split into per-text-node ranges, each with its own offset and count.
	structureEditor.get(text1, offset1, text2, offset2, rangeList);
	TextRange[] ranges = rangeList.list;
	int rangeCount = rangeList.size;

	for(int i = 0; i < rangeCount; ++i) {
	    TextRange range = ranges[i];

	    TextView view = (TextView) 
		range.text.getDocumentListenerData(viewIndex);
	    if (view == null) continue;

	    gadgetList.removeAll();
	    view.getGadgets(gadgetList, viewIndex);

	    for(int j = 0; j < gadgetList.size; ++j) {
		Gadget gadget = gadgetList.list[j];
		if (! (gadget instanceof TextViewPart)) continue;

		Point point = this.point;
		point.x = point.y = 0;
		gadget.gadgetToRoot(point);

		if (point.x < this.width && point.y < this.height &&
			point.x + gadget.width > 0 && 
			point.y + gadget.height > 0) {
		    // rect needs to be inside root gadget.

		    int appendRectCount = ((TextViewPart) gadget).modelToGadget(
			range.offset, range.count, rectList);

		    // modelToGadget appends to rectList, so only the rectangles it just added are moved to
		    // root coordinates. E.g. 3 entries before and 2 appended: rectCount is 5, and k runs
		    // over 3 and 4.
		    if (appendRectCount > 0) {
			Rectangle[] rectangles = rectList.list;
			int rectCount = rectList.size;

			for(int k = rectCount-appendRectCount; k<rectCount; ++k){
			    Rectangle rect = rectangles[k];
			    rect.x += point.x;
			    rect.y += point.y;
			}
		    }
		}
	    }
	}
    }

    /**
     * Maps the specified (<tt>x</tt>, <tt>y</tt>) point onto a 
     * text-location.
     * <br> Inverse of {@link #modelToView modelToView}.
     *
     * @param model Returned text-location. If no text is found at the
     * specified point, <tt>model.text</tt> is set to <tt>null</tt>.
     */
    public void viewToModel(int x, int y, TextOffset model)
    {
	Point point = this.point;
	point.x = x;
	point.y = y;

	Gadget target = findGadgetAt(point);

	// Unlike pickText, only an exact hit on a text part yields a location.
	if (target != null && target instanceof TextViewPart) {
	    TextViewPart part = (TextViewPart) target;

	    model.text = part.getTextView().getText();
	    model.offset = part.gadgetToModel(point.x, point.y);
	} else {
	    model.text = null;
	    model.offset = 0;
	}
    }

	private Rectangle rect = new Rectangle(); 
	private TextOffset textOffset = new TextOffset();
	private Point point = new Point();
	private TextRangeList rangeList = new TextRangeList();
	private GadgetListImpl gadgetList = new GadgetListImpl();
	private Gadget[] gadgetListGadgets = null;

    public void paint(Graphics g)
    {
	// Paint order: gadgets first, then subelement selection and text selection, then text over
	// them, then the caret last. caret is null only without a document, and then
	// subelementSelection is null too.
	super.paint(g);

	if (caret != null) {
	    subelementSelection.paint(g);
	    caret.paintSelection(g);
	}

	paintText(this, g);

	if (caret != null) {
	    caret.paintCaret(g);
	}
    }

    /**
     * Paints the text of all the TextViewPart's found in the specified 
     * container, recursively.
     */
    private static void paintText(GadgetContainer container, Graphics g)
    {
	Rectangle clip = g.getClipBounds();

	Gadget[] children = container.getChildren();
	int childCount = children.length;

	int containerWidth = container.width;

	for(int i = 0; i < childCount; ++i) {
	    Gadget child = children[i];

	    if (child instanceof TextViewPart) {
		if (clip != null) {
		    // Children outside the clip are skipped. Child coordinates are in the container's
		    // space, which is also the space of g.
		    if (! (child.x < clip.x + clip.width && 
			child.y < clip.y + clip.height &&
			child.x + child.width > clip.x && 
			child.y + child.height > clip.y)) {
			continue;
		    }
		}

		// The text clip runs to the container's right edge rather than the part's width, so text
		// may paint past the part's own bounds.
		Graphics g2 = g.create(
		    child.x, child.y, containerWidth - child.x, child.height);
		try {
		    TextViewPart part = (TextViewPart) child;
		    part.paintText(g2);
		} finally {
		    g2.dispose();
		}
	    } else if (child instanceof GadgetContainer) {
		if (clip != null) {
		    if (! (child.x < clip.x + clip.width && 
			child.y < clip.y + clip.height &&
			child.x + child.width > clip.x && 
			child.y + child.height > clip.y)) {
			continue;
		    }
		}

		Graphics g2 = g.create(child.x, child.y, child.width, child.height);
		try {
		    paintText((GadgetContainer) child, g2);
		} finally {
		    g2.dispose();
		}
	    }
	}
    }

    public void print(Graphics g)
    {
	// Printing draws gadgets and text only, without selection or caret.
	super.print(g);
	paintText(this, g);
    }

    //----------------------------------------------------------------------
    // Controlling editability.
    //----------------------------------------------------------------------

    /**
     * Changes the editability of this DocumentView.
     * A DocumentView is originally editable.
     *
     * <p>The caret, if any, blinks only when this DocumentView is editable.
     *
     * @param editable New editability.
     */
    public void setEditable(boolean editable)
    {
	this.editable = editable;
	if (caret != null) caret.setBlinking(editable);
    }

    /**
     * Gets the editability of this DocumentView.
     */
    public boolean isEditable()
    {
	return editable;
    }

    //----------------------------------------------------------------------
    // Controlling selection, caret, etc.
    //----------------------------------------------------------------------

    /**
     * Starts a compound action.
     * Actions can be nested.
     * A nested action does not redraw the selection, notify
     * ContextChangeListener's etc. Only the outermost action 
     * does that when it ends in {@link endAction endAction}.
     */
    public void beginAction()
    {
	if (actionNesting == 0) {
	    notifyListenersState = NO_PENDING;
	    refreshCaretState = NO_PENDING;
	    refreshSubelementSelectionState = NO_PENDING;
	}
	actionNesting++;
    }

    /**
     * Ends a compound action.
     * Calls {@link notifyContextChangeListeners notifyContextChangeListeners}
     * when outermost action completes, if needed.
     */
    public void endAction()
    {
	--actionNesting;

	// Only the outermost endAction flushes deferred work. Order is fixed: the subelement selection
	// is refreshed first, then the caret, then the listeners, so listeners always see the final
	// selection and caret. Each state is set back to IMMEDIATE before its call, otherwise the call
	// would just mark itself PENDING again and do nothing.
	if (actionNesting <= 0) {
	    // Clamps an unbalanced call back to zero. endSelection always calls endAction, even when
	    // beginSelection returned early without opening an action, and setDocument forces the
	    // nesting to 0.
	    actionNesting = 0;  // just in case

	    if (refreshSubelementSelectionState == NO_PENDING) {
		refreshSubelementSelectionState = IMMEDIATE;
	    } else {
		refreshSubelementSelectionState = IMMEDIATE;
		refreshSubelementSelection();
	    }

	    if (refreshCaretState == NO_PENDING) {
		refreshCaretState = IMMEDIATE;
	    } else {
		refreshCaretState = IMMEDIATE;
		refreshCaret();
	    }

	    if (notifyListenersState == NO_PENDING) {
		notifyListenersState = IMMEDIATE;
	    } else {
		notifyListenersState = IMMEDIATE;
		notifyContextChangeListeners();
	    }
	}
    }

    /**
     * Selects the whole contents of the document represented by 
     * this DocumentView.
     */
    public void selectAll()
    {
	if (caret == null) return;

	// A null mark means the caret refuses a selection. Returning before beginAction keeps the
	// nesting balanced.
	TextLocation mark = caret.mark();

	if (mark == null) {
	    return;
	}

	beginAction();

	subelementSelection.setSubelement(null);

	TextLocation point = caret.getPoint();
	mark.moveToDocumentBegin();
	point.moveToDocumentEnd();

	endAction();
    }

    /**
     * Selects some text within the document represented by this 
     * DocumentView.
     *
     * @param textRange Specifies an existing range of characters
     * located within a text-node of the document represented by 
     * this DocumentView and which will be selected in the latter.
     */
    public void selectText(TextRange textRange)
    {
	selectText(
	    textRange.text, textRange.offset, 
	    textRange.text, textRange.offset + textRange.count);
    }

    /**
     * Selects some text within the document represented by this 
     * DocumentView.
     *
     * @param markLocation Location of the mark.
     * @param pointLocation Location of the point.
     */
    public void selectText(TextOffset markLocation, TextOffset pointLocation)
    {
	selectText(
	    markLocation.text, markLocation.offset, 
	    pointLocation.text, pointLocation.offset);
    }

    /**
     * Selects some text within the document represented by this 
     * DocumentView.
     *
     * @param markText Text containing the mark.
     * @param markOffset Character position of the mark.
     * @param pointText Text containing the point.
     * @param pointOffset Character position of the point.
     */
    public void selectText(TextModel markText, int markOffset, 
	TextModel pointText, int pointOffset)
    {
	if (caret == null) return;

	if (markText.getDocument() == null ||
		pointText.getDocument() == null) return;

	beginAction();

	caret.unmark();

	subelementSelection.setSubelement(null);

	TextLocation point = caret.getPoint();
	// Equal locations leave the caret unmarked, so no empty selection is created.
	if (markText != pointText || markOffset != pointOffset) {
	    TextLocation mark = caret.mark();
	    mark.moveTo(markText, markOffset);
	}
	point.moveTo(pointText, pointOffset);

	endAction();
    }

    /**
     * Selects a subelement in the document represented 
     * by this DocumentView.
     *
     * <p>The text selection is cancelled and the point location of the 
     * caret is moved inside the selected subelement if possible.
     *
     * @param sub Subelement to select. <tt>null</tt> cancels the
     * subelement selection.
     */
    public void selectSubelement(SubelementModel sub)
    {
	if (caret == null) return;

	// A subelement no longer in a document is ignored.
	if (sub != null && sub.getDocument() == null) return;

	beginAction();

	caret.unmark();

	subelementSelection.setSubelement(sub);

	if (sub != null) {
	    ensurePointIsInside(sub);
	}

	endAction();
    }

    /**
     * Ensures that the point location of the caret is inside the specified 
     * subelement (which must already exist in the document represented by 
     * this DocumentView).
     *
     * <p>If the point location of the caret is already inside the specified 
     * subelement, do nothing. Otherwise, move the point location of the 
     * caret inside the specified subelement.
     *
     * @param sub Subelement to check. This subelement must already exist in 
     * the document represented by this DocumentView.
     * @return <tt>true</tt> if the point location of the caret was already 
     * inside or successfully moved inside the specified subelement. 
     * If <tt>false</tt> is returned, the point of the caret was not moved.
     */
    public boolean ensurePointIsInside(SubelementModel sub)
    {
	if (caret == null) return false;

	if (sub.getDocument() == null) {
	    return false;
	}

	TextModel pointText = caret.getPoint().getText();
	// Walks from the point's text node up through its ancestors. A null point text ends the walk
	// at once.
	for(SubelementModel _sub = pointText; ; _sub = _sub.getParentElement()) {
	    if (_sub == null) break;

	    if (_sub == sub) {
		return true;
	    }
	}

	// Not there. Try to move the caret inside the subelement.

	return movePointInto(sub, false);
    }

    /**
     * Moves the point location of the caret inside the specified 
     * subelement.
     *
     * @param sub Subelement to check. This subelement must already exist in 
     * the document represented by this DocumentView.
     * @param selectIfNoText If <tt>true</tt> and if the specified subelement 
     * contains no text (i.e. has no text descendant) then select the latter 
     * instead of the point location of the caret. If <tt>false</tt>, the 
     * point location of the caret is not moved. 
     * @return <tt>true</tt> if the point location of the caret was 
     * successfully moved inside the specified subelement or if the
     * subelement was selected. If <tt>false</tt> 
     * is returned the point of the caret was not moved.
     */
    public boolean movePointInto(SubelementModel sub, boolean selectIfNoText)
    {
	if (caret == null) return false;

	if (sub.getDocument() == null) {
	    return false;
	}

	// The first text found by the traversal, or null when sub contains no text.
	TextModel firstText = (TextModel) 
	    Traversal.traverse(sub, Traversal.textFinder);

	if (firstText == null && ! selectIfNoText) {
	    return false;
	}

	beginAction();

	caret.unmark();

	if (firstText == null) {
	    subelementSelection.setSubelement(sub);
	} else {
	    caret.getPoint().moveTo(firstText, 0);
	}

	endAction();

	return true;
    }

    /**
     * Ensures that at least one pixel of the point location of the
     * caret is visible in this DocumentView.
     *
     * <p>If the on-screen rectangle representing the point location of the 
     * caret is partially or totally visible in this DocumentView, this 
     * method does nothing. Otherwise it tries to move the point location
     * of the caret to some text found in the visible rectangle.
     *
     * @return <tt>true</tt> if the point location of the caret is visible
     * or has been moved to a visible text location.
     */
    public boolean ensurePointIsVisible()
    {
	if (caret == null) return false;

	Rectangle r1 = caret.getBounds();
	if (r1.height <= 0) return false;

	Rectangle r2 = getVisibleRectangle();
	if (r2.height <= 0) return false;

	// A caret rectangle that overlaps the visible area by even one pixel counts as visible.
	intersection(r1, r2, rect);
	if (rect.height > 0) {
	    return true;
	}

	// Probes a vertical line through the middle of the visible area. The step is a tenth of the
	// visible height, and a second pass is offset by half a step. E.g. y 0, height 200: step 20,
	// half step 10; the first pass tries y = 0, 20, … 180, the second 10, 30, … 190.
	int viewX = r2.x + r2.width/2;

	int endViewY = r2.y + r2.height;
	int stepSize = r2.height/10;
	// Heights below 10, or below 2 for the half step, would give a step of 0 by integer division,
	// and the loop would never advance.
	if (stepSize == 0) stepSize = 1;

	int subStepCount = 2;
	int subStepSize = stepSize/subStepCount;
	if (subStepSize == 0) subStepSize = 1;

	for(int i = 0; i < subStepCount; ++i) {
	    for(int viewY = r2.y + i*subStepSize; 
		    viewY < endViewY; viewY += stepSize) {
		pickText(viewX, viewY, textOffset);
		if (textOffset.text != null) {
		    caret.getPoint().moveTo(textOffset.text, textOffset.offset);
		    return true;
		}
	    }
	}

	return false;
    }

    /**
     * Rebuilds the view of the selected element, or of the element 
     * containing the point location of the caret, then refreshes 
     * the selection and the caret.
     *
     * @return The element whose view has been rebuilt or <tt>null</tt>.
     */
    public ElementModel refreshSelected()
    {
	if (caret == null) {
	    return null;
	}

	ContextCommandInfo info = new ContextCommandInfo();
	doGetContextCommandInfo(false, null, info);

	ElementModel refreshed = null;
	switch(info.context) {
	    case 2: // selected subelement
		refreshed = rebuildSubelementView(info.subelement);
		refreshSubelementSelection();
		refreshCaret();
		break;

	    case 4: // implicitly selected text container
		// Rebuilding from the point's text covers its parent element. No subelement is selected
		// here, so only the caret is refreshed.
		refreshed = rebuildSubelementView(info.pointText);
		refreshCaret();
		break;

	    default:
		break;
	}

	return refreshed;
    }

    /**
     * Helper method for {@link refreshSelected refreshSelected}.
     *
     * @param sub A SubelementModel which is an element or whose parent
     * element is rebuilt.
     *
     * @return The rebuilt ElementModel or <tt>null</tt>.
     */
    private ElementModel rebuildSubelementView(SubelementModel sub)
    {
	if (document == null) return null;

	if (sub.getDocument() == null) return null;

	ElementModel element;
	// A text node is rebuilt through its parent element.
	if (sub.getSubelementType() == 1) { // element
	    element = (ElementModel) sub;
	} else {
	    element = sub.getParentElement();
	}

	rebuildElementView(element, document.documentListenerIndex(this));

	return element;
    }

    /**
     * Handles the mouse events concerning button 1.
     */
    public boolean handleMouseEvent(MouseEvent e)
    {
	int m = e.getModifiers();

	// Every button-1 event is consumed (returns true), even when it triggers nothing; other
	// buttons are left to the caller. Modifier tests use ==, so an extra modifier such as Alt
	// disables the action.
	if ((m & MouseEvent.BUTTON1_MASK) == 0) {
	    return false;  // not handled by this DocumentView
	}

	int clickCount = e.getClickCount();

	switch(e.getID()) {
	    case MouseEvent.MOUSE_CLICKED:
		if (clickCount == 1) {
		    if (m == (MouseEvent.BUTTON1_MASK | MouseEvent.SHIFT_MASK)) {
			selectTo(e.getX(), e.getY());
		    } else if (m == (MouseEvent.BUTTON1_MASK | MouseEvent.CTRL_MASK)) {
			selectSubelement(e.getX(), e.getY());
		    }
		}
		return true;

	    case MouseEvent.MOUSE_PRESSED:
		switch(clickCount) {
		    case 1:
			// Focus is requested on every single press, whatever the modifiers.
			requestFocus();
			if (m == (MouseEvent.BUTTON1_MASK)) {
			    beginSelection(e.getX(), e.getY());
			}
			break;
		    case 2:
			if (m == (MouseEvent.BUTTON1_MASK)) {
			    selectWord();
			}
			break;
		    case 3:
			if (m == (MouseEvent.BUTTON1_MASK)) {
			    selectText();
			}
			break;
		    default:
			break;
		}
		return true;

	    case MouseEvent.MOUSE_DRAGGED:
		if (m == (MouseEvent.BUTTON1_MASK)) {
		    extendSelection(e.getX(), e.getY());
		}
		return true;

	    case MouseEvent.MOUSE_RELEASED:
		// Releases after double or triple clicks are skipped. Only a single press opens an action,
		// in beginSelection, and endSelection closes it.
		if (clickCount <= 1) {
		    if (m == (MouseEvent.BUTTON1_MASK)) {
			endSelection(e.getX(), e.getY());
		    }
		}
		return true;

	    default:
		return true;
	}
    }

    /**
     * Starts a mouse selection at the point specified by the arguments.
     * The action started here is ended by {@link endSelection endSelection}.
     */
    public void beginSelection(int pointX, int pointY)
    {
	if (caret == null) return;

	// Opens an action that stays open for the whole drag; endSelection closes it.
	// extendingSelection records whether the press landed on text.
	beginAction();

	pickText(pointX, pointY, textOffset);
	if (textOffset.text != null) {
	    extendingSelection = true;

	    caret.unmark();
	    subelementSelection.setSubelement(null);

	    caret.getPoint().moveTo(textOffset.text, textOffset.offset);
	}
    }

    /**
     * Forgiving form of viewToModel. A hit on a container searches for the nearest text part in
     * the same row, and x is clamped into that part, so a drag past a line end still lands on
     * text.
     */
    private void pickText(int x, int y, TextOffset model)
    {
	TextViewPart part = null;

	Point point = this.point;
	point.x = x;
	point.y = y;
	Gadget target = findGadgetAt(point);

	if (target != null) {
	    if (target instanceof TextViewPart) {
		part = (TextViewPart) target;
	    } else if (target instanceof GadgetContainer) {
		// Search for a "close" TextViewPart (handy for dragged 
		// mouse) which is "in the same row".

		x = point.x;
		// Each step descends into the child whose vertical span contains y and that is
		// horizontally nearest, shifting x and y into that child's coordinates. A distance of 0
		// means x is inside the child. On equal distances the first child is kept.
		y = point.y;
		GadgetContainer container = (GadgetContainer) target;

		for(;;) {
		    Gadget[] children = container.getChildren();

		    Gadget closestChild = null;
		    int smallestDistance = Integer.MAX_VALUE;

		    for(int i = 0; i < children.length; ++i) {
			Gadget child = children[i];

			if (y >= child.y && y < child.y + child.height) {
			    // Child is "in the same row".

			    if (child instanceof TextViewPart || 
				   child instanceof GadgetContainer) {
				int distance = 0;
				if (x < child.x) {
				    distance = child.x - x;
				} else if (x >= child.x + child.width) {
				    distance = x - (child.x + child.width);
				}

				if (closestChild == null || distance < smallestDistance) {
				    closestChild = child;
				    smallestDistance = distance;
				}
			    }
			}
		    }

		    if (closestChild == null) break;

		    // The (x,y) point must be relative to the
		    // closestChild.

		    x -= closestChild.x;
		    y -= closestChild.y;

		    if (closestChild instanceof TextViewPart) {
			point.x = x;
			point.y = y;
			part = (TextViewPart) closestChild;
			break;
		    } else {
			container = (GadgetContainer) closestChild;
		    }
		}
	    }
	}

	if (part == null) {
	    model.text = null;
	    model.offset = 0;
	} else {
	    Gadget gadget = (Gadget) part;

	    x = point.x;

	    // Points left or right of the part map to its first or last column.
	    if (x < 0) {
		x = 0;
	    } else if (x >= gadget.width) {
		x = gadget.width - 1;
	    }

	    model.text = part.getTextView().getText();
	    model.offset = part.gadgetToModel(x, point.y);
	}
    }

    /**
     * Extends the selection between the mark location and point location
     * of the caret. This method is useful when executed during a mouse 
     * drag so that the user has immediate feedback over the selected area.
     */
    public void extendSelection(int pointX, int pointY)
    {
	if (extendingSelection) {
	    selectTo(pointX, pointY);

	    // We need to refresh the caret immediately otherwise
	    // caret will lag behind and be partially erased by selection.

	    if (refreshCaretState == PENDING) {
		// Forces one caret refresh in the middle of the open drag action. Switching to IMMEDIATE
		// lets refreshCaret run now. Going back to NO_PENDING stops endAction from refreshing the
		// caret again unless a later request arrives.
		refreshCaretState = IMMEDIATE;
		refreshCaret();
		refreshCaretState = NO_PENDING;
	    }
	}
    }

    /**
     * Ends the selection started by {@link beginSelection beginSelection}.
     * If no text selection was started, selects the subelement found at
     * the point specified by the arguments.
     */
    public void endSelection(int pointX, int pointY)
    {
	if (extendingSelection) {
	    extendingSelection = false;

	    // No empty selection.

	    TextLocation mark = caret.getMark();
	    if (mark != null) {
		TextLocation point = caret.getPoint();
		if (mark.getText() == point.getText() && 
			mark.getOffset() == point.getOffset()) {
		    caret.unmark();
		}
	    }

	    endAction();
	} else {
	    // The press was not on text, so the action is closed first and the click is then treated
	    // as a subelement selection.
	    endAction();
	    selectSubelement(pointX, pointY);
	}
    }

    /**
     * Selects the text between the caret's mark position and the position
     * given by the specified pair of coordinates (relative to the component).
     */
    public void selectTo(int pointX, int pointY)
    {
	if (caret == null) return;

	pickText(pointX, pointY, textOffset);
	if (textOffset.text != null) {
	    beginAction();

	    // During a drag the subelement selection was already cleared in beginSelection.
	    if (! extendingSelection) {
		subelementSelection.setSubelement(null);
	    }

	    caret.mark();
	    caret.getPoint().moveTo(textOffset.text, textOffset.offset);

	    endAction();
	}
    }

    /**
     * Selects the word under the caret's point position.
     * The <q>mark</q> will be moved to the beginning of the word and the 
     * <q>point</q> to the end.
     */
    public void selectWord()
    {
	if (caret == null) return;

	beginAction();

	caret.unmark();

	TextLocation mark = caret.mark();
	if (mark != null) {
	    subelementSelection.setSubelement(null);

	    mark.moveToWordBegin();
	    caret.getPoint().moveToWordEnd();
	}

	endAction();
    }

    /**
     * Selects all the text of the text-node containing the caret's
     * <q>point</q> position.
     * The <q>mark</q> will be moved to the beginning of the text and the <q>point</q>
     * to the end.
     */
    public void selectText()
    {
	if (caret == null) return;

	beginAction();

	caret.unmark();

	TextLocation mark = caret.mark();
	if (mark != null) {
	    subelementSelection.setSubelement(null);

	    TextLocation point = caret.getPoint();
	    TextModel pointText = point.getText();

	    mark.moveTo(pointText, 0);
	    point.moveTo(pointText, pointText.getTextLength());
	}

	endAction();
    }

    /**
     * Selects the subelement whose view part is found at
     * (<tt>x</tt>,<tt>y</tt>), if any.
     */
    public void selectSubelement(int x, int y)
    {
	if (caret == null) return;

	Point point = this.point;
	point.x = x;
	point.y = y;
	Gadget gadget = findGadgetAt(point);

	if (gadget != null && gadget instanceof SubelementViewPart) {
	    beginAction();

	    caret.unmark();

	    SubelementViewPart svp = (SubelementViewPart) gadget;
	    SubelementModel sub = svp.getView().getModel();
	    subelementSelection.setSubelement(sub);

	    ensurePointIsInside(sub);

	    endAction();
	}
    }

    //----------------------------------------------------------------------
    // Handling keyboard events and other "editing" operations.
    //----------------------------------------------------------------------

    public void focusGained()
    {
	if (caret != null) {
	    caret.setBlinking(true);
	}
    }

    public void focusLost()
    {
	if (caret != null) {
	    caret.setBlinking(false);
	}
    }

    public boolean handleKeyEvent(KeyEvent e)
    {
	boolean handled = false;

	switch(e.getID()) {
	    case KeyEvent.KEY_TYPED: 
		// Insert a character.
		{
		    char c = e.getKeyChar();

		    // Printable ASCII and 0xA0–0xFF use the cached strings. Space (0x20) and control
		    // characters are left out here: space is inserted on VK_SPACE in KEY_PRESSED, and
		    // Enter and Tab are handled there as well.
		    if ((c >= FIRST_KEY_CHAR1 && c <= LAST_KEY_CHAR1) ||
			    (c >= FIRST_KEY_CHAR2 && c <= LAST_KEY_CHAR2)) {
			// Keys from US and western european keyboards.
			insertString(charStrings[c]);
			handled = true;
		    } else if ((c > LAST_KEY_CHAR2 && c <= '\ud7ff') ||
			    (c >= '\ue000' && c <= '\ufffd')) {
			// Other characters, surrogates excluded.

			chars1[0] = c;

			// chars1 can be reused because the String constructor copies the character.
			insertString(new String(chars1, 0, 1));
			handled = true;
		    }
		}
		break;

	    case KeyEvent.KEY_PRESSED: 
		// Execute the command associated with the key modifier 
		// mask and key code.
		{
		    int modifiers = e.getModifiers();

		    switch(e.getKeyCode()) {
			case KeyEvent.VK_DELETE: {
			    // Modifiers are compared exactly, so a key pressed with any additional modifier
			    // stays unhandled.
			    switch(modifiers) {
				case 0: // normal DELETE
				    deleteChar(false);
				    handled = true;
				    break;
			    }
			    break;
			}

			case KeyEvent.VK_BACK_SPACE: {
			    switch(modifiers) {
				case 0: // normal BACK SPACE
				    deleteChar(true);
				    handled = true;
				    break;
			    }
			    break;
			}

			case KeyEvent.VK_ESCAPE: {
			    switch(modifiers) {
				case 0: // normal ESCAPE
				    cancelSelection();
				    handled = true;
				    break;
			    }
			    break;
			}

			case KeyEvent.VK_ENTER: {
			    switch(modifiers) {
				case 0: // normal ENTER
				    if (insertControlChar('\n')) {
					handled = true;
				    }
				    break;
			    }
			    break;
			}

			case KeyEvent.VK_TAB: {
			    switch(modifiers) {
				case 0: // normal TAB
				    // Tab is inserted only where the text view accepts it; elsewhere it moves to
				    // the next text node. Either way the key counts as handled.
				    if (! insertControlChar('\t')) {
					movePointTo(NEXT_TEXT);
				    }
				    handled = true;
				    break;
				case KeyEvent.SHIFT_MASK: // shift TAB
				case KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK: // ctrl-shift TAB
				    movePointTo(PREVIOUS_TEXT);
				    handled = true;
				    break;
				case KeyEvent.CTRL_MASK: // ctrl TAB
				    movePointTo(NEXT_TEXT);
				    handled = true;
				    break;
			    }
			    break;
			}

			case KeyEvent.VK_SPACE: {
			    switch(modifiers) {
				// Ctrl-space inserts a non-breaking space. Any other modifier combination,
				// including shift, inserts a plain space.
				case KeyEvent.CTRL_MASK: // ctrl <space>: non-breaking space
				    insertString(charStrings[NBSP_CHAR]);
				    handled = true;
				    break;
				default: // <space> char
				    insertString(charStrings[SPACE_CHAR]);
				    handled = true;
				    break;
			    }
			    break;
			}

			case KeyEvent.VK_LEFT: {
			    switch(modifiers) {
				case 0: // normal LEFT
				    movePointTo(PREVIOUS_CHAR);
				    handled = true;
				    break;
				case KeyEvent.SHIFT_MASK: // shift LEFT
				    selectTo(PREVIOUS_CHAR);
				    handled = true;
				    break;
				case KeyEvent.CTRL_MASK: // ctrl LEFT
				    movePointTo(PREVIOUS_WORD);
				    handled = true;
				    break;
				case KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK: // ctrl-shift LEFT
				    selectTo(PREVIOUS_WORD);
				    handled = true;
				    break;
			    }
			    break;
			}

			case KeyEvent.VK_UP: {
			    switch(modifiers) {
				case 0: // normal UP
				    movePointTo(PREVIOUS_LINE);
				    handled = true;
				    break;
				case KeyEvent.SHIFT_MASK: // shift UP
				    selectTo(PREVIOUS_LINE);
				    handled = true;
				    break;
				case KeyEvent.CTRL_MASK: // ctrl UP
				    selectSubelement(PARENT_OR_TEXT);
				    handled = true;
				    break;
				case KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK: // ctrl-shift UP
				    selectSubelement(PREVIOUS_SIBLING);
				    handled = true;
				    break;
			    }
			    break;
			}

			case KeyEvent.VK_RIGHT: {
			    switch(modifiers) {
				case 0: // normal RIGHT
				    movePointTo(NEXT_CHAR);
				    handled = true;
				    break;
				case KeyEvent.SHIFT_MASK: // shift RIGHT
				    selectTo(NEXT_CHAR);
				    handled = true;
				    break;
				case KeyEvent.CTRL_MASK: // ctrl RIGHT
				    movePointTo(NEXT_WORD);
				    handled = true;
				    break;
				case KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK: // ctrl-shift RIGHT
				    selectTo(NEXT_WORD);
				    handled = true;
				    break;
			    }
			    break;
			}

			case KeyEvent.VK_DOWN: {
			    switch(modifiers) {
				case 0: // normal DOWN
				    movePointTo(NEXT_LINE);
				    handled = true;
				    break;
				case KeyEvent.SHIFT_MASK: // shift DOWN
				    selectTo(NEXT_LINE);
				    handled = true;
				    break;
				case KeyEvent.CTRL_MASK: // ctrl DOWN
				    selectSubelement(CHILD_OR_NONE);
				    handled = true;
				    break;
				case KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK: // ctrl-shift DOWN
				    selectSubelement(NEXT_SIBLING);
				    handled = true;
				    break;
			    }
			    break;
			}

			case KeyEvent.VK_HOME: {
			    switch(modifiers) {
				case 0: // normal HOME
				    movePointTo(TEXT_BEGIN);
				    handled = true;
				    break;
				case KeyEvent.SHIFT_MASK: // shift HOME
				    selectTo(TEXT_BEGIN);
				    handled = true;
				    break;
			    }
			    break;
			}

			case KeyEvent.VK_END: {
			    switch(modifiers) {
				case 0: // normal END
				    movePointTo(TEXT_END);
				    handled = true;
				    break;
				case KeyEvent.SHIFT_MASK: // shift END
				    selectTo(TEXT_END);
				    handled = true;
				    break;
			    }
			    break;
			}

			default:
			    break;
		    }
		}
		break;

	    default:
		break;
	}

	return handled;

    }

    /**
     * Moves the point location of the caret in the specified direction:
     * <br>
     * * {@link DocumentView#PREVIOUS_CHAR DocumentView.PREVIOUS_CHAR},
     * <br>
     * * {@link DocumentView#NEXT_CHAR DocumentView.NEXT_CHAR},
     * <br>
     * * {@link DocumentView#PREVIOUS_WORD DocumentView.PREVIOUS_WORD},
     * <br>
     * * {@link DocumentView#NEXT_WORD DocumentView.NEXT_WORD},
     * <br>
     * * {@link DocumentView#PREVIOUS_TEXT DocumentView.PREVIOUS_TEXT},
     * <br>
     * * {@link DocumentView#NEXT_TEXT DocumentView.NEXT_TEXT},
     * <br>
     * * {@link DocumentView#PREVIOUS_ELEMENT DocumentView.PREVIOUS_ELEMENT},
     * <br>
     * * {@link DocumentView#NEXT_ELEMENT DocumentView.NEXT_ELEMENT},
     * <br>
     * * {@link DocumentView#TEXT_BEGIN DocumentView.TEXT_BEGIN},
     * <br>
     * * {@link DocumentView#TEXT_END DocumentView.TEXT_END},
     * <br>
     * * {@link DocumentView#ELEMENT_BEGIN DocumentView.ELEMENT_BEGIN},
     * <br>
     * * {@link DocumentView#ELEMENT_END DocumentView.ELEMENT_END},
     * <br>
     * * {@link DocumentView#DOCUMENT_BEGIN DocumentView.DOCUMENT_BEGIN},
     * <br>
     * * {@link DocumentView#DOCUMENT_END DocumentView.DOCUMENT_END},
     * <br>
     * * {@link DocumentView#PREVIOUS_LINE DocumentView.PREVIOUS_LINE},
     * <br>
     * * {@link DocumentView#NEXT_LINE DocumentView.NEXT_LINE}.
     *
     * @param where "Direction" in which the point is moved.
     */
    public void movePointTo(int where)
    {
	if (caret == null) return;

	TextLocation point = caret.getPoint();

	if (point.getText() == null) return;

	beginAction();

	// Plain movement drops the text selection first. selectTo(int) keeps the mark so that the
	// point extends the selection.
	caret.unmark();

	switch(where) {
	    case PREVIOUS_CHAR:
		point.moveToPreviousChar();
		break;
	    case NEXT_CHAR:
		point.moveToNextChar();
		break;
	    case PREVIOUS_WORD:
		point.moveToPreviousWord();
		break;
	    case NEXT_WORD:
		point.moveToNextWord();
		break;
	    case PREVIOUS_TEXT:
		point.moveToPreviousText();
		break;
	    case NEXT_TEXT:
		point.moveToNextText();
		break;
	    case PREVIOUS_ELEMENT:
		point.moveToPreviousElement();
		break;
	    case NEXT_ELEMENT:
		point.moveToNextElement();
		break;
	    case TEXT_BEGIN:
		point.moveToTextBegin();
		break;
	    case TEXT_END:
		point.moveToTextEnd();
		break;
	    case ELEMENT_BEGIN:
		point.moveToElementBegin();
		break;
	    case ELEMENT_END:
		point.moveToElementEnd();
		break;
	    case DOCUMENT_BEGIN:
		point.moveToDocumentBegin();
		break;
	    case DOCUMENT_END:
		point.moveToDocumentEnd();
		break;
	    case PREVIOUS_LINE:
		movePointToLine(point, true);
		break;
	    case NEXT_LINE:
		movePointToLine(point, false);
		break;
	}

	endAction();
    }

    /**
     * Moves the point position of the caret in the specified direction,
     * extending the text selection from the mark position.
     *
     * <p>This method has no effect if the caret cannot be marked. (This 
     * method is used during keyboard cursor selection.)
     *
     * @param where The direction in which the point is moved.
     * The possible values are the same as those of 
     * {@link movePointTo movePointTo}.
     */
    public void selectTo(int where)
    {
	if (caret == null) return;

	// A null mark means the caret cannot be marked, and then nothing moves.
	if (caret.mark() == null) return;

	beginAction();

	subelementSelection.setSubelement(null);

	TextLocation point = caret.getPoint();

	switch(where) {
	    case PREVIOUS_CHAR:
		point.moveToPreviousChar();
		break;
	    case NEXT_CHAR:
		point.moveToNextChar();
		break;
	    case PREVIOUS_WORD:
		point.moveToPreviousWord();
		break;
	    case NEXT_WORD:
		point.moveToNextWord();
		break;
	    case PREVIOUS_TEXT:
		point.moveToPreviousText();
		break;
	    case NEXT_TEXT:
		point.moveToNextText();
		break;
	    case PREVIOUS_ELEMENT:
		point.moveToPreviousElement();
		break;
	    case NEXT_ELEMENT:
		point.moveToNextElement();
		break;
	    case TEXT_BEGIN:
		point.moveToTextBegin();
		break;
	    case TEXT_END:
		point.moveToTextEnd();
		break;
	    case ELEMENT_BEGIN:
		point.moveToElementBegin();
		break;
	    case ELEMENT_END:
		point.moveToElementEnd();
		break;
	    case DOCUMENT_BEGIN:
		point.moveToDocumentBegin();
		break;
	    case DOCUMENT_END:
		point.moveToDocumentEnd();
		break;
	    case PREVIOUS_LINE:
		movePointToLine(point, true);
		break;
	    case NEXT_LINE:
		movePointToLine(point, false);
		break;
	}

	endAction();
    }

    /**
     * @param point Location to move to the previous/next line.
     * @param previous <tt>true</tt>: move to the previous line.
     * <tt>false</tt>: move to the next line.
     */
    private boolean movePointToLine(TextLocation point, boolean previous)
    {
	// The column is taken from the point's current rectangle only when none is remembered.
	if (magicX < 0) {
	    modelToView(point, rect);
	    magicX = rect.x;
	}

	// Collects the text parts of the adjacent line in the requested direction. None means there is
	// no such line, and the point stays where it is.
	int partCount = textLineParts.get(previous, point.getText(), 
	    point.getOffset(), document.documentListenerIndex(this));
	if (partCount == 0) return false;

	TextLineParts.Part[] parts = textLineParts.getParts();

	TextLineParts.Part part = null;
	int smallestDistance = Integer.MAX_VALUE;

	for(int i = 0; i < partCount; ++i) {
	    TextLineParts.Part p = parts[i];
	    int distance = 0;
	    // Horizontal distance from magicX to the part. A distance of 0 means magicX lies inside
	    // the part, which is taken at once. E.g. magicX 120 and a part spanning 100 to 115 gives
	    // 120 − 115 = 5.
	    if (magicX < p.x) {
		distance = p.x - magicX;
	    } else if (magicX >= p.x + p.gadget.width) {
		distance = magicX - (p.x + p.gadget.width);
	    } else {
		distance = 0;
	    }

	    if (distance == 0) {
		part = p;
		break;
	    }

	    if (part == null || distance < smallestDistance) {
		part = p;
		smallestDistance = distance;
	    }
	}

	// Moving the point clears magicX: restore it afterwards.
	int nextMagicX = magicX;

	// Converted to part coordinates and clamped into the part. With magicX 120, part.x 100 and
	// width 15, x = 20 becomes 14, the last column.
	int x = magicX - part.x;
	if (x < 0) {
	    x = 0;
	} else if (x >= part.gadget.width) {
	    x = part.gadget.width - 1;
	}

	TextViewPart vp = (TextViewPart) part.gadget;
	TextModel textModel = vp.getTextView().getText();
	int textOffset = vp.gadgetToModel(x, 0);

	if (! point.moveTo(textModel, textOffset)) {
	    return false;
	}

	magicX = nextMagicX;

	return true;
    }

    /**
     * Cancels the subelement selection (make it null) and the text selection 
     * (null mark position).
     */
    public void cancelSelection()
    {
	if (caret == null) return;

	beginAction();

	caret.unmark();
	subelementSelection.setSubelement(null);

	endAction();
    }

    public boolean insertControlChar(char c)
    {
	if (! editable) return false;

	if (caret == null) return false;

	TextModel text = caret.getPoint().getText();
	if (text == null) return false;

	int viewIndex = document.documentListenerIndex(this);

	TextView view = (TextView) text.getDocumentListenerData(viewIndex);

	// Only a view that accepts the character receives it. c must be below 256 to index
	// charStrings.
	if (view != null && view.acceptsControlChar(c)) {
	    insertString(charStrings[c]);
	    return true;
	}

	return false;
    }

    public void insertString(String s)
    {
	if (! editable) return;

	if (caret == null) return;

	beginAction();

	TextLocation point = caret.getPoint();
	TextLocation mark = caret.getMark();

	// A selection exists only when mark and point differ; a mark sitting at the point counts as
	// none.
	boolean deleteSelection = 
	    (mark != null && (mark.getText() != point.getText() ||
	    mark.getOffset() != point.getOffset()));

	TextModel text;

	// Deleting the selection and inserting share one batch, so the view is refreshed once. The
	// point's text is read again after the delete and may be null.
	if (deleteSelection) {
	    document.beginBatchEditing();

	    structureEditor.delete(mark.getText(), mark.getOffset(), 
		point.getText(), point.getOffset());
	    caret.unmark();

	    text = point.getText();
	    if (text != null) {
		text.insertText(point.getOffset(), s);
	    }

	    document.endBatchEditing();
	} else {
	    text = point.getText();
	    if (text != null) {
		text.insertText(point.getOffset(), s);
	    }
	}

	endAction();
    }

    public void deleteChar(boolean backward)
    {
	if (! editable) return;

	if (caret == null) return;

	beginAction();

	TextLocation point = caret.getPoint();
	TextLocation mark = caret.getMark();

	boolean deleteSelection = 
	    (mark != null && (mark.getText() != point.getText() ||
	    mark.getOffset() != point.getOffset()));

	if (deleteSelection) {
	    structureEditor.delete(mark.getText(), mark.getOffset(), 
		point.getText(), point.getOffset());
	    caret.unmark();
	} else {
	    TextModel text = point.getText();
	    if (text != null) {
		int offset = point.getOffset();
		if (backward) {
		    // At a text boundary nothing is deleted; the point just moves into the neighbouring
		    // text.
		    if (offset == 0) {
			movePointTo(PREVIOUS_CHAR);
		    } else {
			text.deleteText(offset - 1, 1);
		    }
		} else {
		    if (offset == text.getTextLength()) {
			movePointTo(NEXT_CHAR);
		    } else {
			text.deleteText(offset, 1);
			refreshCaret();
		    }
		}
	    }
	}

	endAction();
    }

    /**
     * Selects a subelement in the specified direction. 
     *
     * <p>Can be used after a call to {@link selectText selectText} 
     * (or equivalent) to change the subelement selection from text selection,
     * in certain situation keyboard navigation is more convenient than using 
     * the mouse.
     */
    public void selectSubelement(int which)
    {
	if (caret == null) return;

	beginAction();

	SubelementModel sub;
	TextModel text;

	switch(which) {
	    case PARENT_OR_TEXT:
		if (subelementSelection.getSubelement() != null) {
		    subelementSelection.getMark().moveToParent();
		    break;
		}
		// Nothing selected: select the text containing the point.
	    case TEXT_PARENT:
		text = caret.getPoint().getText();
		if (text != null) {
		    caret.unmark();
		    subelementSelection.setSubelement(text);
		}
		break;

	    case PARENT:
		subelementSelection.getMark().moveToParent();
		break;

	    case CHILD:
		subelementSelection.getMark().moveToChild();
		break;

	    case CHILD_OR_NONE:
		// When the selection cannot descend it is cancelled. If it was a text node, the point
		// moves to that node's start unless it is already there.
		if (! subelementSelection.getMark().moveToChild()) {
		    sub = subelementSelection.getSubelement();

		    subelementSelection.setSubelement(null);
		    if (sub != null) {
			if (sub.getSubelementType() == 0 && // text
				caret.getPoint().getText() != sub) {
			    caret.getPoint().moveTo((TextModel) sub, 0);
			}
		    }
		}
		break;

	    case PREVIOUS_SIBLING:
		sub = subelementSelection.getSubelement();
		if (sub == null) {
		    // Nothing selected: use the text container.
		    if (textContainerImplicitlySelected) {
			sub = caret.getPoint().getText();
			if (sub != null) {
			    sub = sub.getParentElement();
			}
		    }
		}

		// Without a sibling in that direction, the selection is left as it was.
		if (sub != null) {
		    sub = sub.getPreviousSubelement();
		    if (sub != null) {
			subelementSelection.setSubelement(sub);
		    }
		}
		break;

	    case NEXT_SIBLING:
		sub = subelementSelection.getSubelement();
		if (sub == null) {
		    // Nothing selected: use the text container.
		    if (textContainerImplicitlySelected) {
			sub = caret.getPoint().getText();
			if (sub != null) {
			    sub = sub.getParentElement();
			}
		    }
		}

		if (sub != null) {
		    sub = sub.getNextSubelement();
		    if (sub != null) {
			subelementSelection.setSubelement(sub);
		    }
		}
		break;

	    default:
		break;
	}

	// Whatever ended up selected, the point is pulled inside it.
	sub = subelementSelection.getSubelement();
	if (sub != null) {
	    ensurePointIsInside(sub);  
	}

	endAction();
    }

    void refreshCaret()
    {
	if (caret == null) return;

	switch(refreshCaretState) {
	    case NO_PENDING:
		refreshCaretState = PENDING;
		break;
	    case PENDING:
		break;
	    default:
		{
		    Rectangle r = caret.refresh();
		    if (r.height > 0) {
			makeRectangleVisible(r.x, r.y, 
			    r.width <= 0? 1: r.width, r.height);
		    }
		}
		break;
	}
    }

    void refreshSubelementSelection()
    {
	if (subelementSelection == null) return;

	switch(refreshSubelementSelectionState) {
	    case NO_PENDING:
		refreshSubelementSelectionState = PENDING;
		break;
	    case PENDING:
		break;
	    default:
		{
		    Rectangle r = subelementSelection.refresh();
		    if (r.height > 0) {
			makeRectangleVisible(r.x, r.y, 
			    r.width <= 0? 1: r.width, r.height);
		    }
		}
		break;
	}
    }

    void clearMagicPosition()
    {
	magicX = -1;
    }

    void notifyContextChangeListeners()
    {
	switch(notifyListenersState) {
	    case NO_PENDING:
		notifyListenersState = PENDING;
		break;
	    case PENDING:
		break;
	    default:
		// The same event object is passed on every notification, so listeners should not keep it.
		// Listeners are called in registration order.
		for(int i = 0; i < contextChangeListeners.length; ++i) {
		    contextChangeListeners[i].contextChanged(contextChangeEvent);
		}
		break;
	}
    }

    public void setTextContainerImplicitlySelected(boolean select)
    {
	this.textContainerImplicitlySelected = select;
    }

    public boolean isTextContainerImplicitlySelected()
    {
	return textContainerImplicitlySelected;
    }

    public void addContextChangeListener(ContextChangeListener listener)
    {
	// Duplicates, compared by identity, are ignored. The array is replaced, never modified in
	// place.
	if (indexOfContextChangeListener(listener) >= 0) {
	    return;
	}

	ContextChangeListener[] newListeners =
	    new ContextChangeListener[contextChangeListeners.length + 1];

	if (contextChangeListeners.length > 0) {
	    System.arraycopy(contextChangeListeners, 0, 
		newListeners, 0, contextChangeListeners.length);
	}
	newListeners[contextChangeListeners.length] = listener;

	contextChangeListeners = newListeners;
    }

    public void removeContextChangeListener(ContextChangeListener listener)
    {
	final int listenerIndex = indexOfContextChangeListener(listener);
	if (listenerIndex < 0) {
	    return;
	}

	ContextChangeListener[] newListeners = 
	    new ContextChangeListener[contextChangeListeners.length - 1];

	// E.g. removing index 1 of four listeners: entry 0 is copied, then entries 2 and 3 move to 1
	// and 2.
	if (listenerIndex > 0) {
	    System.arraycopy(contextChangeListeners, 0, 
		newListeners, 0, listenerIndex);
	}

	int segmentBegin = listenerIndex + 1;
	int segmentLength = contextChangeListeners.length - segmentBegin;
	if (segmentLength > 0) {
	    System.arraycopy(contextChangeListeners, segmentBegin,
		newListeners, listenerIndex, segmentLength);
	}

	contextChangeListeners = newListeners;
    }

    private int indexOfContextChangeListener(ContextChangeListener listener)
    {
	for(int i = 0; i < contextChangeListeners.length; ++i) {
	    if (contextChangeListeners[i] == listener) {
		return i;
	    }
	}

	return -1;
    }

    //----------------------------------------------------------------------
    // High-level editing operations.
    //----------------------------------------------------------------------

    public void getContext(ContextCommandInfo info)
    {
	doGetContextCommandInfo(false, null, info);

	info.commands = 0;
    }

    public void getContextCommandInfo(ContextCommandInfo info)
    {
	// An empty clipboard string is treated as no content.
	String s = Clipboard.getString(panel);
	if (s != null && s.length() == 0) {
	    s = null;
	} 

	doGetContextCommandInfo(editable, s, info);
    }

    private void doGetContextCommandInfo(boolean editable, String clipboardContent, ContextCommandInfo info)
    {
	info.clear();

	if (caret == null) return;

	TextLocation mark = caret.getMark();
	TextLocation point = caret.getPoint();

	TextModel markText;
	TextModel pointText;
	int markOffset;
	int pointOffset;

	// Context 1 needs a non-empty range whose two ends are still in a document. The assignments
	// inside the condition fill markText and pointText for that branch.
	if (mark != null && ((markText = mark.getText()) != 
		(pointText = point.getText()) || 
		mark.getOffset() != point.getOffset()) &&
		markText.getDocument() != null && 
		pointText.getDocument() != null) {
	    markOffset = mark.getOffset();
	    pointOffset = point.getOffset();

	    if (editable) {
		info.markAfterPoint = structureEditor.getCommandInfo(
		    markText, markOffset, pointText, pointOffset, 
		    clipboardContent, info);
	    } else {
		// A non-editable view gets bit 2 and no editing commands.
		info.commands |= 2;
	    }

	    info.context = 1; // text range
	    info.markText = markText;
	    info.markOffset = markOffset;
	    info.pointText = pointText;
	    info.pointOffset = pointOffset;
	} else {
	    SubelementModel sub;

	    if ((sub = subelementSelection.getSubelement()) != null && 
		    sub.getDocument() != null) {
		if (editable) {
		    structureEditor.getCommandInfo(sub, clipboardContent, info);

		    // A selected element also gets the split bit when canSplit accepts the point.
		    if (sub.getSubelementType() == 1 && // element
			    (pointText = point.getText()) != null && 
			    pointText.getDocument() != null &&
			    structureEditor.canSplit((ElementModel) sub, 
				pointText, point.getOffset())) {
			info.commands |= 0x400;
		    }
		} else {
		    info.commands |= 2;
		}

		info.context = 2; // selected subelement
		info.subelement = sub;	
	    } else if ((pointText = point.getText()) != null && 
		    pointText.getDocument() != null) { 
		pointOffset = point.getOffset();

		if (editable) {
		    structureEditor.getCommandInfo(pointText, pointOffset, 
			clipboardContent, info);

		    // In context 4 the commands are those of the text container. The exceptions are
		    // paste-into (bit 8) and bit 0x40 with its insertArguments, which are taken from the
		    // text position saved just above. The split bit is added when the container can be
		    // split at the point.
		    if (textContainerImplicitlySelected) {
			int commands = info.commands;
			String[] insertArguments = info.insertArguments;

			ElementModel textContainer = pointText.getParentElement();

			// The commands of the text container, except those
			// restored below from the text commands.
			structureEditor.getCommandInfo(textContainer, 
			    clipboardContent, info);

			if ((commands & 8) == 0) {
			    info.commands &= ~8;
			} else {
			    info.commands |= 8;
			}

			if ((commands & 0x40) == 0) {
			    info.commands &= ~0x40;
			    info.insertArguments = null;
			} else {
			    info.commands |= 0x40;
			    info.insertArguments = insertArguments;
			}

			if (structureEditor.canSplit(textContainer, 
				pointText, pointOffset)) { 
			    info.commands |= 0x400;
			}
		    }
		} else {
		    if (textContainerImplicitlySelected) {
			info.commands |= 2;
		    }
		}

		// 4 when commands target the text container, 3 when they target the caret position only.
		info.context = textContainerImplicitlySelected? 4: 3;

		info.pointText = pointText;
		info.pointOffset = pointOffset;
	    }
	}
    }

    public void delete()
    {
	if (! editable) return;

	if (caret == null) return;

	beginAction();

	TextLocation mark = caret.getMark();
	TextLocation point = caret.getPoint();

	if (mark != null && ((mark.getText() != point.getText()) || 
		mark.getOffset() != point.getOffset())) {
	    structureEditor.delete(mark.getText(), mark.getOffset(), 
		point.getText(), point.getOffset());
	    caret.unmark();
	} else {
	    if (subelementSelection.getSubelement() != null) {
		structureEditor.delete(subelementSelection.getSubelement());
	    } else {
		// Nothing selected.
		if (textContainerImplicitlySelected && point.getText() != null) {
		    structureEditor.delete(
			point.getText().getParentElement());
		}
	    }
	}

	endAction();
    }

    public void copy()
    {
	beginAction();

	// The outer action makes doCopy's selection changes and the clipboard change notify listeners
	// only once. Listeners are told because getContextCommandInfo reads the clipboard, so paste
	// availability changes with it.
	String s = doCopy();
	if (s != null && s.length() > 0) {
	    Clipboard.putString(panel, s);
	    notifyContextChangeListeners();
	}

	endAction();
    }

    public String doCopy()
    {
	if (caret == null) return null;

	beginAction();

	String copy = null;

	TextLocation mark = caret.getMark();
	TextLocation point = caret.getPoint();

	if (mark != null && ((mark.getText() != point.getText()) || 
		mark.getOffset() != point.getOffset())) {
	    copy = structureEditor.copy(mark.getText(), mark.getOffset(), 
		point.getText(), point.getOffset());
	    // Copying consumes the text selection; a copied subelement selection is cleared below as
	    // well.
	    caret.unmark();
	} else {
	    if (subelementSelection.getSubelement() != null) {
		copy = structureEditor.copy(
		    subelementSelection.getSubelement());
		subelementSelection.setSubelement(null);
	    } else {
		if (textContainerImplicitlySelected && point.getText() != null) {
		    copy = structureEditor.copy(point.getText().getParentElement());
		}
	    }
	}

	endAction();

	return copy;
    }

    public void cut()
    {
	beginAction();

	String s = doCut();

	if (s != null && s.length() > 0) {
	    Clipboard.putString(panel, s);
	    notifyContextChangeListeners();
	}

	endAction();
    }

    public String doCut()
    {
	if (! editable) return null;

	if (caret == null) return null;

	beginAction();

	String cut = null;

	TextLocation mark = caret.getMark();
	TextLocation point = caret.getPoint();

	if (mark != null && ((mark.getText() != point.getText()) || 
		mark.getOffset() != point.getOffset())) {
	    cut = structureEditor.cut(mark.getText(), mark.getOffset(), 
		point.getText(), point.getOffset());
	    caret.unmark();
	} else {
	    if (subelementSelection.getSubelement() != null) {
		cut = structureEditor.cut(
		    subelementSelection.getSubelement());
	    } else {
		// Nothing selected.
		if (textContainerImplicitlySelected && point.getText() != null) {
		    cut = structureEditor.cut(point.getText().getParentElement());
		}
	    }
	}

	endAction();

	return cut;
    }

    public void paste()
    {
	String s = Clipboard.getString(panel);
	if (s != null && s.length() > 0) {
	    doPaste(s);
	}
    }

    public void doPaste(String clipboardContent)
    {
	if (! editable) return;

	if (caret == null) return;

	beginAction();

	TextLocation mark = caret.getMark();
	TextLocation point = caret.getPoint();

	if (mark != null && ((mark.getText() != point.getText()) || 
		    mark.getOffset() != point.getOffset())) {
	    // Deleting the range and pasting share one batch. The paste goes wherever the point is
	    // after the delete.
	    document.beginBatchEditing();

	    structureEditor.delete(mark.getText(), mark.getOffset(), 
		point.getText(), point.getOffset());
	    caret.unmark();

	    if (point.getText() != null) {
		structureEditor.paste(point.getText(), point.getOffset(), clipboardContent);
	    }

	    document.endBatchEditing();
	} else {
	    if (subelementSelection.getSubelement() != null) {
		structureEditor.paste(subelementSelection.getSubelement(), clipboardContent);
		subelementSelection.setSubelement(null);
	    } else {
		// Nothing selected
		if (point.getText() != null) {
		    structureEditor.paste(point.getText(), point.getOffset(), clipboardContent);
		}
	    }
	}

	endAction();
    }

    public void pasteBefore()
    {
	String s = Clipboard.getString(panel);
	if (s != null && s.length() > 0) {
	    doPasteBefore(s);
	}
    }

    public void doPasteBefore(String clipboardContent)
    {
	if (! editable) return;

	if (caret == null) return;

	beginAction();

	TextLocation point = caret.getPoint();

	if (subelementSelection.getSubelement() != null) {
	    structureEditor.pasteBefore(subelementSelection.getSubelement(), clipboardContent);
	    subelementSelection.setSubelement(null);
	} else {
	    // Nothing selected
	    if (textContainerImplicitlySelected && point.getText() != null) {
		structureEditor.pasteBefore(point.getText().getParentElement(), clipboardContent);
	    }
	}

	endAction();
    }

    public void pasteAfter()
    {
	String s = Clipboard.getString(panel);
	if (s != null && s.length() > 0) {
	    doPasteAfter(s);
	}
    }

    public void doPasteAfter(String clipboardContent)
    {
	if (! editable) return;

	if (caret == null) return;

	beginAction();

	TextLocation point = caret.getPoint();

	if (subelementSelection.getSubelement() != null) {
	    structureEditor.pasteAfter(subelementSelection.getSubelement(), clipboardContent);
	    subelementSelection.setSubelement(null);
	} else {
	    // Nothing selected
	    if (textContainerImplicitlySelected && point.getText() != null) {
		structureEditor.pasteAfter(point.getText().getParentElement(), clipboardContent);
	    }
	}

	endAction();
    }

    public void insert(String elementTypeName)
    {
	if (! editable) return;

	if (caret == null) return;

	beginAction();

	SubelementModel inserted = null;

	if (subelementSelection.getSubelement() != null) {
	    inserted = structureEditor.insert(
		subelementSelection.getSubelement(), elementTypeName);
	    subelementSelection.setSubelement(null);
	} else {
	    TextLocation point = caret.getPoint();
	    if (point.getText() != null) {
		inserted = structureEditor.insert(
		    point.getText(), point.getOffset(), elementTypeName);
	    }
	}

	// With true, movePointInto selects the inserted subelement when it has no text to hold the
	// point.
	if (inserted != null) {
	    // Try to move the caret inside the inserted subelement.
	    movePointInto(inserted, true);
	}

	endAction();
    }

    public void insertBefore(String elementTypeName)
    {
	if (! editable) return;

	if (caret == null) return;

	beginAction();

	SubelementModel inserted = null;

	if (subelementSelection.getSubelement() != null) {
	    inserted = structureEditor.insertBefore(
		subelementSelection.getSubelement(), elementTypeName);
	    subelementSelection.setSubelement(null);
	} else {
	    // Nothing selected
	    if (textContainerImplicitlySelected) {
		TextLocation point = caret.getPoint();
		if (point.getText() != null) {
		    inserted = structureEditor.insertBefore(
			point.getText().getParentElement(), 
			elementTypeName);
		}
	    }
	}

	if (inserted != null) {
	    // Try to move the caret inside the inserted subelement.
	    movePointInto(inserted, true);
	}

	endAction();
    }

    public void insertAfter(String elementTypeName)
    {
	if (! editable) return;

	if (caret == null) return;

	beginAction();

	SubelementModel inserted = null;

	if (subelementSelection.getSubelement() != null) {
	    inserted = structureEditor.insertAfter(
		subelementSelection.getSubelement(), elementTypeName);
	    subelementSelection.setSubelement(null);
	} else {
	    // Nothing selected
	    if (textContainerImplicitlySelected) {
		TextLocation point = caret.getPoint();
		if (point.getText() != null) {
		    inserted = structureEditor.insertAfter(
			point.getText().getParentElement(), 
			elementTypeName);
		}
	    }
	}

	if (inserted != null) {
	    // Try to move the caret inside the inserted subelement.
	    movePointInto(inserted, true);
	}

	endAction();
    }

    public void convert(String elementTypeName)
    {
	if (! editable) return;

	if (caret == null) return;

	beginAction();

	TextLocation mark = caret.getMark();
	TextLocation point = caret.getPoint();

	if (mark != null && ((mark.getText() != point.getText()) || 
		    mark.getOffset() != point.getOffset())) {
	    structureEditor.convert(mark.getText(), mark.getOffset(), 
		point.getText(), point.getOffset(), elementTypeName);
	    caret.unmark();
	} else {
	    if (subelementSelection.getSubelement() != null) {
		structureEditor.convert(subelementSelection.getSubelement(), 
		    elementTypeName);
	    } else {
		// Nothing selected.
		if (textContainerImplicitlySelected && point.getText() != null) {
		    structureEditor.convert(
			point.getText().getParentElement(), elementTypeName);
		}
	    }
	}

	endAction();
    }

    public void split()
    {
	if (! editable) return;

	if (caret == null) return;

	TextLocation point = caret.getPoint();
	TextModel pointText = point.getText();
	if (pointText == null) return;

	beginAction();

	SubelementModel sub = subelementSelection.getSubelement();
	// Only an element can be split; a selected text node falls back to the implicit container.
	if (sub != null && sub.getSubelementType() == 1) { // element
	    structureEditor.split((ElementModel) sub, 
		pointText, point.getOffset());
	    subelementSelection.setSubelement(null);
	} else {
	    // No element selected
	    if (textContainerImplicitlySelected) {
		structureEditor.split(pointText.getParentElement(), 
		    pointText, point.getOffset());
	    }
	}

	endAction();
    }

    public void replace(String elementTypeName)
    {
	if (! editable) return;

	if (caret == null) return;

	beginAction();

	SubelementModel replacement = null;

	if (subelementSelection.getSubelement() != null) {
	    replacement = structureEditor.replace(
		subelementSelection.getSubelement(), elementTypeName);
	    subelementSelection.setSubelement(null);
	} else {
	    // Nothing selected
	    if (textContainerImplicitlySelected) {
		TextLocation point = caret.getPoint();
		if (point.getText() != null) {
		    replacement = structureEditor.replace(
			point.getText().getParentElement(), elementTypeName);
		}
	    }
	}

	if (replacement != null) {
	    // Try to move the caret inside the replacement subelement.
	    movePointInto(replacement, true);
	}

	endAction();
    }

    public void join()
    {
	if (! editable) return;

	if (caret == null) return;

	beginAction();

	SubelementModel sub = subelementSelection.getSubelement();

	// Nothing selected
	if (sub == null && textContainerImplicitlySelected) {
	    TextModel pointText = caret.getPoint().getText();
	    if (pointText != null) {
		sub = pointText.getParentElement();
	    }
	}

	if (sub != null) {
	    structureEditor.join(sub);
	}

	endAction();
    }

    public boolean insertAtSelected(boolean text, boolean before)
    {
	if (! editable) return false;

	if (document == null) return false;

	ContextCommandInfo info = new ContextCommandInfo();
	info.needArguments = before? 2: 4;
	doGetContextCommandInfo(true, null, info);

	// Bit 0x80 allows insertBefore and bit 0x100 allows insertAfter for the current selection.
	if ((before && (info.commands & 0x80) == 0) ||
		(! before && (info.commands & 0x100) == 0)) {
	    return false;
	}

	String elemTypeName = null;
	if (text) {
	    //text node.
	    elemTypeName = "#PCDATA";
	} else {
	    // The inserted sibling has the type of the selected element or of the implicit text
	    // container. A selected text node or context 3 yields no name, and the method returns
	    // false.
	    ElementModel element = null;

	    switch(info.context) {
		case 2: // selected subelement
		    if (info.subelement.getSubelementType() == 1) { // element
			element = (ElementModel) info.subelement;
		    }
		    break;

		case 4: // implicitly selected text container
		    element = info.pointText.getParentElement();
		    break;

		default:
		    break;
	    }

	    if (element != null) {
		elemTypeName = element.getElementTypeName();
	    }
	}

	if (elemTypeName != null) {
	    if (before) {
		// A null argument list accepts any name; otherwise the name must be listed.
		if (info.insertBeforeArguments == null || 
			StringUtil.contains(info.insertBeforeArguments, elemTypeName)) {
		    insertBefore(elemTypeName);
		    return true;
		}
	    } else {
		if (info.insertAfterArguments == null || 
			StringUtil.contains(info.insertAfterArguments, elemTypeName)) {
		    insertAfter(elemTypeName);
		    return true;
		}
	    }
	}

	return false;
    }

    public boolean splitSelected()
    {
	if (! editable) return false;

	if (document == null) return false;

	ContextCommandInfo info = new ContextCommandInfo();
	info.needArguments = 0;
	doGetContextCommandInfo(true, null, info);

	// doGetContextCommandInfo sets bit 0x400 only when canSplit accepts the point.
	if ((info.commands & 0x400) != 0) {
	    split();
	    return true;
	}

	return false;
    }

    public boolean pasteAtSelected(String content, int where)
    {
	if (! editable) return false;

	if (document == null) return false;

	if (content == null || content.length() == 0) {
	    return false;
	}

	ContextCommandInfo info = new ContextCommandInfo();
	info.needArguments = 0;
	doGetContextCommandInfo(true, content, info);

	switch(where) {
	    case PASTE_BEFORE:
		// Each way is checked against its command bit first: 0x10 before, 8 into, 0x20 after. An
		// unknown way returns false.
		if ((info.commands & 0x10) != 0) {
		    doPasteBefore(content);
		    return true;
		}
		break;

	    case PASTE_INTO:
		if ((info.commands & 8) != 0) {
		    doPaste(content);
		    return true;
		}
		break;

	    case PASTE_AFTER:
		if ((info.commands & 0x20) != 0) {
		    doPasteAfter(content);
		    return true;
		}
		break;
	}

	return false;
    }

    //----------------------------------------------------------------------
    // DocumentListener methods and helpers
    //----------------------------------------------------------------------

    public void batchEditingStarted(BatchEditingEvent event, int viewIndex)
    {
	// Opens one action for the whole batch. batchEditingCompleted closes it, so caret, selection
	// and listeners are updated once per batch.
	beginAction();
	batchEditing = true;
    }

    public void batchEditingCompleted(BatchEditingEvent event, int viewIndex)
    {
	// Cleared first so that any refreshGadget call from here on paints immediately rather than
	// feeding refreshRoot.
	batchEditing = false;

	if (refreshRoot != null) {
	    if (refreshRoot.getRoot() == null) {
		// refreshRoot has been detached from the view tree
		// in the meantime.

		refreshRoot = this;
	    }

	    refreshRoot.refresh();

	    refreshRoot = null;
	}

	// Pairs with the beginAction in batchEditingStarted.
	endAction();
    }

    public void elementAttributeChanged(ElementAttributeEvent event,
	int viewIndex)
    {
	ElementModel element = event.getElementSource();
	String attrName = event.getName();

	ElementView parentView;
	ElementModel parent = element.getParentElement();
	if (parent != null) {
	    parentView = (ElementView)
		parent.getDocumentListenerData(viewIndex);
	} else {
	    parentView = null;
	}

	// The view is rebuilt only when the factory reports that it depends on this attribute.
	if (viewFactory.isElementViewAttributeDependant(
		element, attrName, parentView)) {
	    rebuildElementView(element, viewIndex);
	}
    }

    private void rebuildElementView(ElementModel element, int viewIndex)
    {
	Gadget refreshed1;

	ElementModel parent = element.getParentElement();
	if (parent == null) {
	    if (getChildCount() > 0) {
		removeChild(0);
	    }

	    refreshed1 = this;
	} else {
	    // The old gadgets must be removed before detachViewTree clears the listener data that
	    // locates them. Swapping these steps would leave stale gadgets on screen.
	    refreshed1 = removeChildViewGadgets(parent, element, viewIndex);
	}

	detachViewTree.run(element);

	// refreshed1 covers the area the old gadgets occupied and refreshed2 the new gadgets. Both are
	// merged into a single refresh.
	Gadget refreshed2 = attachViewTree.run(element);

	refreshGadget(refreshed1, refreshed2);
    }

    private Gadget removeChildViewGadgets(ElementModel parent, 
	SubelementModel sub, int viewIndex)
    {
	SubelementView view = (SubelementView)
	    sub.getDocumentListenerData(viewIndex);
	// Null means there is nothing to repaint. this, the whole view, is returned when the parent
	// has no view to remove from.
	if (view == null) {
	    // already detached
	    return null;
	}

	ElementView parentView = (ElementView)
	    parent.getDocumentListenerData(viewIndex);
	if (parentView == null) {
	    // already detached
	    return this;
	}

	return parentView.removeChildViewGadgets(view, viewIndex);
    }

    private void refreshGadget(Gadget refreshed1, Gadget refreshed2)
    {
	if (refreshed1 == null) {
	    if (refreshed2 != null) {
		refreshGadget(refreshed2);
	    }
	} else {
	    if (refreshed2 == null) {
		refreshGadget(refreshed1);
	    } else {
		refreshed1 = findCommonAncestor(refreshed1, refreshed2);
		if (refreshed1 == null) {
		    refreshGadget(this);
		} else {
		    refreshGadget(refreshed1);
		}
	    }
	}
    }

    public void elementStructureChanged(ElementStructureEvent event,
	int viewIndex)
    {
	ElementModel element = event.getElementSource();
	Gadget refreshed1;

	switch(event.getId()) {
	    case 10: // child added
		// attachViewTree returns null when the parent element has no view, so a child added under
		// an undisplayed parent builds nothing and refreshes nothing.
		refreshed1 = attachViewTree.run(event.getNewChild());
		if (refreshed1 != null) {
		    refreshGadget(refreshed1);
		}
		break;

	    case 11: // child replaced
		{
		// Same order as in rebuildElementView: first remove the old child's gadgets while its view
		// is still reachable, then detach it, then attach the replacement.
		refreshed1 = removeChildViewGadgets(element, 
		    event.getOldChild(), viewIndex);

		detachViewTree.run(event.getOldChild());

		Gadget refreshed2 = attachViewTree.run(event.getNewChild());

		refreshGadget(refreshed1, refreshed2);
		}
		break;

	    case 12: // child removed
		refreshed1 = removeChildViewGadgets(element, 
		    event.getOldChild(), viewIndex);

		detachViewTree.run(event.getOldChild());

		if (refreshed1 != null) {
		    refreshGadget(refreshed1);
		}
		break;

	    default:
		break;
	}

	// A structure change can alter which commands apply to the selection. Inside an action this
	// only marks the notification PENDING.
	notifyContextChangeListeners();
    }

    public void documentEventHappened(DocumentEvent event, int viewIndex)
    {
	// Ignored
    }

    public void textChanged(TextEvent event, int viewIndex)
    {
	TextModel text = event.getTextSource();
	TextView view = (TextView) text.getDocumentListenerData(viewIndex);

	if (view == null) {
	    // No view attached to this text.
	    return; 
	}

	Gadget refreshed;

	// During a batch no incremental update is tried. The gadget is only folded into refreshRoot,
	// which batchEditingCompleted paints once.
	if (batchEditing) {
	    refreshed = findRefreshedGadget(view, viewIndex);
	    if (refreshed != null) {
		refreshGadget(refreshed);
	    }
	} else {
	    String s;
	    switch(event.getId()) {
		case 0: // insertion
		    s = event.getNewString();
		    // Fast path outside a batch: a single inserted or deleted character is passed to the
		    // view incrementally. A one-character insertString without a selection arrives here.
		    if (s.length() == 1) {
			view.charInserted(s.charAt(0), event.getOffset());
		    } else {
			refreshed = findRefreshedGadget(view, viewIndex);
			if (refreshed != null) {
			    // Outside a batch refreshGadget would do the same, so the gadget is refreshed
			    // directly.
			    refreshed.refresh();
			}
		    }
		    break;

		case 2: // deletion
		    s = event.getOldString();
		    if (s.length() == 1) {
			view.charDeleted(s.charAt(0), event.getOffset());
		    } else {
			refreshed = findRefreshedGadget(view, viewIndex);
			if (refreshed != null) {
			    refreshed.refresh();
			}
		    }
		    break;

		default:
		    refreshed = findRefreshedGadget(view, viewIndex);
		    if (refreshed != null) {
			refreshed.refresh();
		    }
		    break;
	    }
	}
    }

    private Gadget findRefreshedGadget(SubelementView view, int viewIndex)
    {
	gadgetList.removeAll();
	view.getGadgets(gadgetList, viewIndex);

	final int gadgetCount = gadgetList.size;
	final Gadget[] gadgets = gadgetList.list;

	switch(gadgetCount) {
	    case 0:
		// No gadgets.
		return null;

	    case 1:
		return gadgets[0];

	    default:
		break;
	}

	// Fast path: when every gadget has the same parent, that parent is the answer and no ancestor
	// walk is needed. A single gadget returns itself, not its parent. E.g. A, B and C all under P
	// yield P; A alone yields A.
	Gadget commonAncestor = gadgets[0].parent;
	int i;
	for(i = 1; i < gadgetCount && gadgets[i].parent == commonAncestor; 
		++i) {
	}

	if (i < gadgetCount) {
	    commonAncestor = gadgets[0];
	    for (i = 1; i < gadgetCount; ++i) {
		commonAncestor = 
		    findCommonAncestor(commonAncestor, gadgets[i]);
		if (commonAncestor == null) {
		    break;
		}
	    }
	}

	// Gadgets that share no ancestor fall back to refreshing the whole view.
	return commonAncestor == null? this: commonAncestor;
    }

    private void refreshGadget(Gadget gadget)
    {
	// Outside a batch the gadget is repainted at once. Inside a batch refreshRoot only grows to
	// the closest common ancestor of everything requested. Once it is this, nothing more can be
	// added.
	if (! batchEditing) {
	    gadget.refresh();
	} else {
	    if (refreshRoot == null) {
		refreshRoot = gadget;
	    } else if (refreshRoot == gadget || refreshRoot == this) {
		// Nothing
	    } else {
		Gadget commonAncestor;
		commonAncestor = findCommonAncestor(refreshRoot, gadget);
		if (commonAncestor == null) {
		    refreshRoot = this;
		} else {
		    refreshRoot = commonAncestor;
		}
	    }
	}
    }

    /**
     * Returns the closest common ancestor of the two specified gadgets
     * (a gadget being its own ancestor), or <tt>null</tt> if there is none.
     */
    private final static Gadget findCommonAncestor(Gadget g1, Gadget g2)
    {
	// Cheap first pass that allocates nothing: if g1 is g2 or one of g2's ancestors, g1 is the
	// answer.
	for(Gadget ancestor2 = g2; ancestor2 != null; ancestor2 = ancestor2.parent) {
	    if (ancestor2 == g1) return g1;
	}

	Gadget[] ancestors1 = g1.getAncestors();

	// Walks up from g2, so the first match is the ancestor nearest g2 that g1 also has, i.e. the
	// closest common one. Costs up to depth(g1) × depth(g2) comparisons.
	for(Gadget ancestor2 = g2; ancestor2 != null; ancestor2 = ancestor2.parent) {
	    for(int i = ancestors1.length - 1; i >= 0; --i) {
		if (ancestor2 == ancestors1[i]) return ancestor2;
	    }
	}

	return null; // g1 & g2 not in the same tree
    }
}
