package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TextLabel;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.xmlutil.Name;

/**
 * A styled view part representing a simple counter, computed from the
 * position of the element associated to the view (and of its ancestors)
 * among its siblings having the same name.
 */
public final class SimpleCounterVP
	extends TextLabel
	implements StyledElementViewPart, CustomViewManager.SimpleCounter {

    // Public constructor(s)
    // -------------------------------------------------------------------------

    /**
     * Creates a SimpleCounterVP.
     * 
     * @param labelStyle the style to be set on the internal TextLabel gadget.
     * @param counterId one character per counter level, this counter being
     * the last one; a '-' character hides the corresponding level.
     * @param style the style for this counter as well as enclosing counters.
     * @param separator the separator for this counter as well as enclosing
     * counters; <code>null</code> means ".".
     *
     * @param view the view to which this view part is attached.
     * @param role another minor characteristic of this view part.
     */
    public SimpleCounterVP(Style labelStyle, String counterId, int style,
	String separator, StyledElementView view, int role) 
    {
	super(labelStyle);

	this.view = view;
	// Narrowed to a byte, so roles outside -128..127 wrap around.
	this.role = (byte) role;

	int len = counterId.length();

	counterValues = new int[len];
	nextCounterValues = new int[len];
	counterMasks = new boolean[len];

	// Stored values start at -1 and computed ones are always at least 1, so the first
	// counterChanged always finds a change and sets the label.
	for (int i = len-1; i >= 0; --i) {
	    counterMasks[i] = (counterId.charAt(i) != '-');
	    counterValues[i] = -1;
	    nextCounterValues[i] = 0;
	}

	counterStyle = style;

	if (separator == null) {
	    separator = ".";
	}
	counterSeparator = separator;
    }

    // Public methods
    // -------------------------------------------------------------------------

    /**
     * @see CustomViewManager.SimpleCounter
     */
    public boolean isHierarchical() {
	// Counts hidden levels too, so a counterId like "-x" is hierarchical even though only one
	// level is shown.
	return (counterValues.length > 1);
    }

    /**
     * @see StyledElementViewPart
     */
    public NodeView getView() {
	return view;
    }

    /**
     * @see StyledElementViewPart
     */
    public ElementView getElementView() {
	return view;
    }

    /**
     * @see StyledElementViewPart
     */
    public StyledElementView getStyledElementView() {
	return view;
    }

    /**
     * Returns a code for this particular view part.
     * 
     * @return the role passed to the constructor.
     */
    public int getRole() {
	return role;
    }

    /**
     * Notification of the fact that this view part is no more attached to
     * a model; unregisters it from the custom view manager.
     * 
     * @param model the document whose sub-document is represented by view.
     * @param documentId code identifying the document listener of model
     * which is the document view.
     */
    public void detachingViewFromModel(Document model, int documentId) {
	// Both casts assume the listener is a DocumentView whose view factory is a StyledViewFactory;
	// anything else throws ClassCastException.
	DocumentView docView = (DocumentView)
	    model.getDocumentListener(documentId, true);

	CustomViewManager cvm = ((StyledViewFactory) 
	    (docView.getViewFactory())).getCustomViewManager();

	cvm.remove(this, view.getElement());
    }

    public String toString() {
	return "SimpleCounterVP_" + view.getElement();
    }

    /**
     * @see CustomViewManager.SimpleCounter
     */
    public void customViewAdded() {
	counterChanged();
    }

    /**
     * @see CustomViewManager.SimpleCounter
     */
    public void customViewRemoved() {
    }

    /**
     * @see CustomViewManager.SimpleCounter
     */
    public void counterChanged() {
	getCounters(view.getElement(), nextCounterValues);

	boolean change = false;

	// Only a real change relabels and refreshes the gadget.
	for (int i = counterValues.length-1; i >= 0; --i) {
	    if (nextCounterValues[i] != counterValues[i]) {
		change = true;
		break;
	    }
	}

	if (! change) {
	    return;
	}

	// Swap counterValues and nextCounterValues.
	int[] tmp = counterValues;
	// Swapping reuses both arrays; the stale values are overwritten by the next getCounters call.
	counterValues = nextCounterValues;
	nextCounterValues = tmp;

	setText(getLabel());
	refresh();
    }

    // Private methods
    // -------------------------------------------------------------------------

    // The parent StyledElementView.
    private StyledElementView view;

    // Role of this view part.
    private byte role;

    // Counter values.
    private int[] counterValues;
    private int[] nextCounterValues;

    // [true, false] if counter level is shown, hidden respectively. A
    // hidden counter does not contribute to the actual label.
    private boolean[] counterMasks;

    // Counter style code.
    private int counterStyle;

    // The counters-separator.
    private String counterSeparator;

    // Return counter values in the scope of element.
    private static final void getCounters(Element element, int[] values) {
	// Fills values from the innermost level outward. For example, with two levels, an element that
	// is second among its same-named siblings, inside a parent that is first, gives [1, 2] and the
	// label "1.2". Levels above the root element get 1.
	int i = values.length-1;
	Element ancestor = element.getParentElement();

	for (; i >= 0; --i) {
	    if (ancestor == null) {
		values[i] = 1;
	    } else {
		values[i] = indexOfElement(element, ancestor);

		element = ancestor;
		ancestor = element.getParentElement();
	    }
	}
    }

    // Return the index of element child among its parent's children; only
    // elements having the same name as child element are counted; the
    // first such element has index 1.
    private static final int indexOfElement(Element element, Element parent) {
	int index = 1;
	Name name = element.getName();

	// Only same-named elements before element are counted, and names are compared by identity. If
	// element is not a child of parent, the result is one more than the count of same-named
	// children.
	for (Node child = parent.getFirstChild(); child != null;
	     child = child.getNextSibling()) 
	{
	    if (child instanceof Element) {
		if (child == element) {
		    return index;
		}

		if (((Element) child).getName() == name) {
		    ++index;
		}
	    }
	}

	return index;
    }

    // Create the text which will be displayed in this label.
    private String getLabel() {
	StringBuffer sb = new StringBuffer();

	for (int i = 0; i < counterValues.length; ++i) {
	    // Hidden or non-positive levels add neither a value nor a separator, so separators only
	    // join shown levels.
	    if (! counterMasks[i]) {
		continue;
	    }

	    int value = counterValues[i];
	    if (value <= 0) {
		continue;
	    }

	    if (sb.length() > 0) {
		sb.append(counterSeparator);
	    }

	    // Style codes other than the four listed fall back to decimal digits.
	    switch (counterStyle) {
	    default:
		sb.append(Integer.toString(value));
		break;
	    case 71:
		StyledViewFactoryUtil.numberToAlpha(value, true, sb);
		break;
	    case 72:
		StyledViewFactoryUtil.numberToAlpha(value, false, sb);
		break;
	    case 73:
		StyledViewFactoryUtil.numberToRoman(value, true, sb);
		break;
	    case 74:
		StyledViewFactoryUtil.numberToRoman(value, false, sb);
		break;
	    }
	}

	return sb.toString();
    }
}
