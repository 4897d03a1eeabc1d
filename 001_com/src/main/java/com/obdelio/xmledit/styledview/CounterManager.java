package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.ElementView;
import com.obdelio.xmledit.SubelementView;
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
import com.obdelio.xmledit.modeltool.Traversal;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TextLabel;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A <code>CounterManager</code> keeps track of the counters of the elements
 * of a document and refreshes the views displaying these counters when
 * their values change.
 *
 * <p>
 * Counters are maintained only while the <code>CounterManager</code> is
 * associated with a <code>DocumentModel</code> (see 
 * {@link #setDocument setDocument} and 
 * {@link #getDocument getDocument} methods).
 */
public class CounterManager
    implements DocumentListener, Traversal.Handler
{
    /**
     * Equality and hashing depend only on the identity of element, so a Counter serves as its own
     * key in elementToCounterMap, and any Counter with the same element, such as probe, finds it.
     */
    private static final class Counter
    {
        // public for access by CounterManager only.

        /**
         * The ElementModel whose counter this is.
         */
        public ElementModel element = null;

        /**
         * The counter.
         */
        public int value;

        /**
         * True if the children of this element are counted.
         */
        public boolean hasChildCounters;

        /**
         * The bound CounterVP.
         */
        public CounterVP view;

        /**
         * Set by counterUpdated() when this view was just refreshed, so refreshDescendantViews()
         * skips it once and then clears the flag.
         */
        private boolean refreshed = false;

        public Counter(ElementModel element)
        {
            this.element = element;
            // -1 marks an uncounted element. Only values above zero are treated as computed
            // counters.
            this.value = -1;
            this.hasChildCounters = false;
            this.view = null;
            this.refreshed = false;
        }

        /**
         * Identity hash, matching the == test in equals(), so the map keys on the element instance
         * whatever ElementModel.equals does.
         */
        public int hashCode()
        {
            return System.identityHashCode(element);
        }

        // True if argument is the Counter of the same ElementModel.

        public boolean equals(Object obj)
        {
            if (obj == null || obj instanceof Counter == false)
                return false;
            
            return (element == ((Counter) obj).element);
        }
    }

    /**
     * The associated DocumentModel, or <code>null</code>. Default is
     * <code>null</code>.
     */
    private DocumentModel doc = null;

    /*
     * Each Counter is used as its own key (Counters are equal when they
     * have the same element).
     */    
    private Hashtable elementToCounterMap = new Hashtable();

    /**
     * True if in a batchEditing.
     */
    private boolean batchEditing = false;
    
    /**
     * Update tracking: counterUpdated() raises these. They are reset at the start of each
     * operation outside batch editing and after refreshDescendantViews(), and they accumulate
     * across a batch.
     */
    private boolean anyUpdatedHasChildren = false;
    private int updatedCount = 0;

    /*
     * Maps an element type name to the last Counter of this type
     * seen by recountChildren().
     */
    private Hashtable typeToCounterMap = new Hashtable();

    /*
     * Helper.
     */
    private Counter probe = new Counter(null);

    /**
     * Constructs a <code>CounterManager</code> which is not 
     * {@link #setDocument associated with a document} yet.
     */
    public CounterManager()
    {
        // No document, so no listener is registered until setDocument() is called.
        this(null);
    }

    /**
     * Constructs a <code>CounterManager</code> associated with the
     * specified document.
     *
     * @param document the DocumentModel to be associated with this 
     * <code>CounterManager</code>. May be <code>null</code>.
     */
    public CounterManager(DocumentModel document)
    {
        setDocument(document);
    }

    /**
     * Associates this <code>CounterManager</code> with a document model so that
     * counters may be computed or maintained.
     * <p>
     * If this <code>CounterManager</code> is already associated with a
     * <code>DocumentModel</code>, it stops listening to this
     * <code>DocumentModel</code> and all counter values computed so far are
     * discarded.
     * <p>
     * If <code>document</code> is not <code>null</code>, this
     * <code>CounterManager</code> registers as its
     * <code>DocumentListener</code>.
     *
     * @param document the DocumentModel to be associated with this 
     * <code>CounterManager</code>. May be <code>null</code>.
     */
    public void setDocument(DocumentModel document)
    {
        // Switching documents, even to the same one, discards all counters and any pending batch
        // state, since the old document's batchEditingCompleted() no longer reaches this listener.
        if (doc != null) {
            doc.removeDocumentListener(this);
            doc = null;
            
            elementToCounterMap.clear();

            batchEditing = false;
            anyUpdatedHasChildren = false;
            updatedCount = 0;
            
            typeToCounterMap.clear();
        }
        
        if (document != null) {
            doc = document;
            doc.addDocumentListener(this, false);
        }
    }

    /**
     * Returns the associated DocumentModel or <code>null</code>.
     *
     * @return the associated DocumentModel, or <code>null</code>.
     */
    public DocumentModel getDocument()
    {
        return doc;
    }

    /**
     * <em>(Advanced)</em>
     * Converts a <code>counter()</code> or <code>counters()</code> content
     * item to a view part displaying the counter of the element of
     * <code>view</code>.
     *
     * @param contentItem a <code>StyleValue</code> of the content property
     *
     * @param vpStyle Style
     *
     * @param view StyledElementView from which this <code>StyledElementViewPart</code> 
     * is created
     *
     * @param role role of the <code>StyledElementViewPart</code>
     *
     * @return a <code>StyledElementViewPart</code> representing this counter
     */
    public StyledElementViewPart counterContentToViewPart(
        StyleValue contentItem, Style vpStyle, 
        StyledElementView view, int role)
    {
        String spec = contentItem.string;

        String separator;
        int style;

        // Type 23 carries only the style in its list and uses "." as separator. The other form
        // carries the separator first, then the style.
        if (contentItem.type == StyleValue.COUNTER) {
            style = contentItem.list[0].type;

            separator = ".";
        } else {
            spec = contentItem.string;
            separator = contentItem.list[0].string;
            style = contentItem.list[1].type;
        }

        CounterVP gadget = new CounterVP(this, vpStyle, spec, 
                                         style, separator, view, role);

        // Bind the CounterVP to the Counter of the element so that it is
        // refreshed whenever the value of this Counter changes.
        probe.element = view.getElement();
        // The Counter is expected here: the CounterVP constructor ran getCounters(), which creates
        // one for the element through addCounter() unless one with a positive value already
        // existed.
        Counter counter = (Counter) elementToCounterMap.get(probe);

        // Note: the CounterVP constructor has computed the Counter of this
        // element.
        counter.view = gadget;

        return gadget;
    }

    /*
     * Fills counters with the counter values of element and its ancestors,
     * the outermost first. Missing levels are set to -1.
     */
    private void getCounters(ElementModel element, int[] counters)
    {
        // Outside batch editing each call tracks only its own updates. During a batch they
        // accumulate until batchEditingCompleted().
        if (!batchEditing) {
            anyUpdatedHasChildren = false;
            updatedCount = 0;
        }
        
        int length = counters.length;
        ElementModel ancestor;
        
        // Walks from element up to the root and fills the array from its end, so the outermost
        // ancestor comes first. E.g. length 3 for a child of the root gives [-1, 1, childValue].
        for (ancestor = element; ancestor != null && length > 0; 
             ancestor = ancestor.getParentElement()) {

            // probe is shared by every lookup, so its element must be set right before each get or
            // remove. It is never put into the map.
            probe.element = ancestor;
            Counter counter = (Counter) elementToCounterMap.get(probe);

            --length;

            // A value of -1 or 0 triggers a recount of this element and its same-type siblings.
            if (counter != null && counter.value > 0) {
                counters[length] = counter.value;
            } else {
                int value = addCounter(ancestor);
                counters[length] = value;
            }
        }

        for (; length > 0; --length) {
            counters[length - 1] = -1;
        }

        if (!batchEditing && updatedCount > 0) {
            // CounterVPs are refreshed only if some counters have changed.
            refreshDescendantViews();
        }
    }

    /**
     * Refreshes the hierarchical CounterVPs which may depend on counters
     * which have changed.
     */
    private void refreshDescendantViews()
    {
        // The CounterVPs of updated Counters have already been refreshed by
        // counterUpdated(). However, when an updated Counter has counted
        // children, the hierarchical CounterVPs of other Counters may be stale
        // too.
        
        boolean pass2 = anyUpdatedHasChildren && 
                        updatedCount < elementToCounterMap.size();

        // The second pass is needed only when an updated Counter had counted children and some
        // Counters were not updated. Only hierarchical views can depend on an ancestor's counter.
        Enumeration iter = elementToCounterMap.elements();

        while (iter.hasMoreElements()) {
            Counter counter = (Counter) iter.nextElement();

            // Clearing the flag on every pass leaves all flags false for the next round.
            if (counter.refreshed) {
                // Useless to refresh again this CounterVP.
                counter.refreshed = false;
            } else if (pass2) {
                if (counter.view != null && 
                    counter.view.isHierarchical()) {
                    counter.view.refreshCounter();
                }
            }
        }

        anyUpdatedHasChildren = false;
        updatedCount = 0;
    }

    /**
     * Counts element and its siblings having the same type and returns
     * the counter value of element.
     */
    private int addCounter(ElementModel element)
    {
        ElementModel parent = element.getParentElement();

        Counter counter;

        // The root is always numbered 1.
        if (parent == null) {
            // Counter of root element. No siblings.
            probe.element = element;
            counter = (Counter) elementToCounterMap.get(probe);

            if (counter == null) {
                counter = new Counter(element);
                elementToCounterMap.put(counter, counter);
            }
            counter.value = 1;

            return 1;
        }

        probe.element = parent;
        counter = (Counter) elementToCounterMap.get(probe);

        if (counter == null) {
            counter = new Counter(parent);
            elementToCounterMap.put(counter, counter);
        }

        // Marks the parent so that elementStructureChanged() keeps its children counted.
        counter.hasChildCounters = true;

        String elementType = element.getElementTypeName();
        Counter prevCounter = null;

        // Numbers every same-type child in document order, 1 to n, creating Counters as needed.
        // E.g. sections A, B, C get 1, 2, 3, whatever their values were before.
        for (SubelementModel sub = parent.getFirstSubelement();
             sub != null; sub = sub.getNextSubelement()) {
            
            if (sub.getSubelementType() != 1) {
                // Skip over subelements which are not elements.
                continue;
            }
            
            ElementModel child = (ElementModel) sub;
            
            String childType = child.getElementTypeName();
            if (childType.equals(elementType)) {
                probe.element = child;
                counter = (Counter) elementToCounterMap.get(probe);

                int prevValue;
                
                if (counter == null) {
                    counter = new Counter(child);
                    elementToCounterMap.put(counter, counter);
                    prevValue = -1;
                } else {
                    prevValue = counter.value;
                }

                if (prevCounter == null) {
                    counter.value = 1;
                } else {
                    counter.value = prevCounter.value + 1;
                }
                prevCounter = counter;

                // Only Counters that already had a value are reported. A freshly created Counter
                // has no view bound yet.
                if (prevValue > 0 && counter.value != prevValue) {
                    counterUpdated(counter);
                }
            }
        }

        // element is one of the same-type children just numbered, so its Counter exists.
        probe.element = element;
        counter = (Counter) elementToCounterMap.get(probe);
        
        return counter.value;
    }

    /**
     * Records that the value of counter has changed and refreshes its view.
     */
    private void counterUpdated(Counter counter)
    {
        ++updatedCount;

        if (counter.hasChildCounters) {
            anyUpdatedHasChildren = true;
        }
        
        // A view no longer attached to a root is unbound rather than refreshed, so later refreshes
        // ignore it.
        if (counter.view != null) {
            if (counter.view.getRoot() != null) {
                counter.view.refreshCounter();
                counter.refreshed = true;
            } else {
                // This counter's view is no longer attached to a root
                // gadget. Unbind it.
                counter.view = null;
            }
        }
    }

    // --------------------------------------------------------------
    // DocumentListener
    // --------------------------------------------------------------
    
    /**
     * DocumentListener callback; ignored.
     */
    public void textChanged(TextEvent event, int listenerIndex)
    {
    }

    /**
     * DocumentListener callback; ignored.
     */
    public void elementAttributeChanged(ElementAttributeEvent event, 
                                        int listenerIndex)
    {
    }

    /**
     * DocumentListener callback; ignored.
     */
    public void documentEventHappened(DocumentEvent event, int listenerIndex)
    {
    }

    /**
     * DocumentListener callback.
     */
    public void batchEditingStarted(BatchEditingEvent event, int listenerIndex)
    {
        // From here on counterUpdated() still refreshes each changed view, but the pass over
        // hierarchical views waits for batchEditingCompleted().
        batchEditing = true;

        anyUpdatedHasChildren = false;
        updatedCount = 0;
    }

    /**
     * DocumentListener callback.
     */
    public void batchEditingCompleted(BatchEditingEvent event, 
                                      int listenerIndex)
    {
        batchEditing = false;

        if (updatedCount > 0) {
            refreshDescendantViews();
        }
    }

    /**
     * DocumentListener callback.
     */
    public void elementStructureChanged(ElementStructureEvent event, 
                                        int listenerIndex)
    {
        // Update the counters of the direct children of
        // event.getElementSource().

        if (!batchEditing) {
            anyUpdatedHasChildren = false;
            updatedCount = 0;
        }
        
        SubelementModel sub;          
        // The whole removed subtree is traversed, so the Counters of its descendants are discarded
        // too.
        sub = event.getOldChild();

        if (sub != null && sub.getSubelementType() == 1) {
            // Forget the counters of the removed subtree.
            Traversal.traverse(sub, this);
        }

        ElementModel element = event.getElementSource();
        probe.element = element;
        Counter counter = (Counter) elementToCounterMap.get(probe);

        // Children are renumbered only when the parent already has counted children. Otherwise
        // this change is ignored.
        if (counter != null && counter.hasChildCounters) {
            sub = event.getNewChild();
            if (sub != null && sub.getSubelementType() == 1) {
                probe.element = (ElementModel) sub;
                counter = (Counter) elementToCounterMap.get(probe);

                // countNewChild() must run before recountChildren(), which renumbers only children
                // that already hold a positive value.
                if (counter == null || counter.value <= 0) {
                    // Give the new child a Counter if its siblings of the
                    // same type are counted.
                    countNewChild(element, (ElementModel) sub);
                }
            }

            recountChildren(element);
        }

        if (!batchEditing && updatedCount > 0) {
            // CounterVPs are refreshed only if some counters have changed.
            refreshDescendantViews();
        }
    }

    // -------------------------------------------------------------------
    // Traversal.Handler used to discard the counters of removed elements
    // -------------------------------------------------------------------

    /**
     * Traversal.Handler callback; ignored.
     */
    public Object processText(TextModel text)
    {
        return null;
    }

    /**
     * Traversal.Handler callback; ignored.
     */
    public Object leaveElement(ElementModel element)
    {
        return null;
    }

    /**
     * Traversal.Handler callback: discards the counter of element.
     */
    public Object enterElement(ElementModel element)
    {
        probe.element = element;
        elementToCounterMap.remove(probe);

        return null;
    }

    // -------------------------------------------------------------------
    // various helpers 
    // -------------------------------------------------------------------

    private void countNewChild(ElementModel element, ElementModel newChild)
    {
        // Gives newChild a Counter only if a sibling of the same type already has a positive
        // value. Otherwise newChild stays uncounted, like its siblings.
        String newChildType = newChild.getElementTypeName();
        boolean addCounter = false;

        for (SubelementModel sub = element.getFirstSubelement();
             sub != null; sub = sub.getNextSubelement()) {

            if (sub.getSubelementType() != 1) {
                continue;
            }

            ElementModel child = (ElementModel) sub;
            String childType = child.getElementTypeName();

            if (childType.equals(newChildType)) {
                probe.element = child;
                Counter counter = (Counter) elementToCounterMap.get(probe);
                if (counter != null && counter.value > 0) {
                    // A sibling of newChild having the same type is counted.
                    // newChild must be counted too.
                    addCounter = true;
                    break;
                }
            }
        }

        // MAX_VALUE is positive, so recountChildren() numbers newChild, and it differs from the
        // recounted value, so counterUpdated() is called for it.
        if (addCounter) {
            probe.element = newChild;
            Counter counter = (Counter) elementToCounterMap.get(probe);

            if (counter == null) {
                counter = new Counter(newChild);
                elementToCounterMap.put(counter, counter);
            }

            // Provisional value; the actual one is computed by
            // recountChildren().
            counter.value = Integer.MAX_VALUE;
        }
    }

    /**
     * Renumbers already counted children per element type in document order. Uncounted children
     * take no number. E.g. counted p, uncounted note, counted p get 1, nothing, 2.
     */
    private void recountChildren(ElementModel element)
    {
        for (SubelementModel sub = element.getFirstSubelement();
             sub != null; sub = sub.getNextSubelement()) {

            if (sub.getSubelementType() != 1) {
                continue;
            }

            ElementModel child = (ElementModel) sub;
            probe.element = child;
            Counter counter = (Counter) elementToCounterMap.get(probe);

            int prevValue;
            if (counter != null && (prevValue = counter.value) > 0) {
                String childType = child.getElementTypeName();

                counter.value = 1;
                // Hashtable.put returns the previous Counter of this type, which belongs to the
                // preceding counted sibling of that type.
                Counter prevCounter = (Counter) typeToCounterMap.put(
                                                    childType, counter);

                if (prevCounter != null) {
                    counter.value = prevCounter.value + 1;
                }

                if (counter.value != prevValue) {
                    counterUpdated(counter);
                }
            }
        }

        // Emptied so that entries from one parent never carry over into the next call.
        typeToCounterMap.clear();

    }

    /**
     * The StyledElementViewPart displaying a counter.
     */
    private static class CounterVP extends TextLabel
        implements StyledElementViewPart
    {
        /**
         * The StyledElementView from which this StyledElementViewPart is 
         * created.
         */
        private StyledElementView view;

        /**
         * The role of this StyledElementViewPart.
         */
        private byte role;

        private int[] counterValues;
        private int[] nextCounterValues;
        private boolean[] counterMasks;

        private int counterStyle;
        private String countersSeparator;

        private final CounterManager manager;

        public CounterVP(CounterManager manager, 
                         Style origStyle, 
                         String counterName, int counterStyle,
                         String countersSeparator,
                         StyledElementView view, int role)
        {
            super(origStyle);

            this.manager = manager;
            this.view = view;
            this.role = (byte) role;

            // One array slot per character of the name. A '-' character hides its level, but that
            // level is still computed.
            int specLength = counterName.length();
            
            counterValues = new int[specLength];
            nextCounterValues = new int[specLength];
            counterMasks = new boolean[specLength];

            for (int i = specLength - 1; i >= 0; --i) {
                counterMasks[i] = (counterName.charAt(i) != '-');
                counterValues[i] = -1;
                // counterValues starts at -1, so the first refreshCounter() call rewrites the text
                // as soon as any level has a value.
                nextCounterValues[i] = 0;
            }

            this.counterStyle = counterStyle;
            if (countersSeparator == null) {
                countersSeparator = ".";
            }
            this.countersSeparator = countersSeparator;

            // Compute the initial text.
            refreshCounter();
        }

        // ------------------------------------------------------------
        // SubelementView
        // ------------------------------------------------------------

        public SubelementView getView()
        {
            return view;
        }

        // ------------------------------------------------------------
        // StyledElementViewPart 
        // ------------------------------------------------------------

        public ElementView getElementView()
        {
            return view;
        }

        public StyledElementView getStyledElementView()
        {
            return view;
        }

        public int getRole()
        {
            return role;
        }

        // ------------------------------------------------------------
        // CounterVP 
        // ------------------------------------------------------------

        public boolean isHierarchical()
        {
            // More than one level means the text also depends on the ancestors' counters.
            return (counterValues.length > 1);
        }

        public void refreshCounter()
        {
            manager.getCounters(view.getElement(), nextCounterValues);

            boolean update = false;

            for (int i = counterValues.length - 1; i >= 0; --i) {
                if (nextCounterValues[i] != counterValues[i]) {
                    update = true;
                    break;
                }
            }

            // Unchanged values leave the text and the layout untouched.
            if (!update) {
                return;
            }
            
            // Swapping avoids an allocation. The old values left in nextCounterValues are
            // overwritten by the next call.
            int[] swap = counterValues;

            counterValues = nextCounterValues;
            nextCounterValues = swap;

            StringBuffer label = new StringBuffer();

            int value;
            // Masked or non-positive levels print nothing. E.g. [1, 2, 3] with "." and the default
            // style gives 1.2.3.
            for (int i = 0; i < counterValues.length; ++i) {

                if (counterMasks[i] && (value = counterValues[i]) > 0) {
                    if (label.length() > 0) {
                        label.append(countersSeparator);
                    }

                    // The case labels select letter or Roman forms in lower or upper case. Any
                    // other style prints decimal.
                    switch (counterStyle) {
                    case 96:
                        toAlpha(value, true, label);
                        break;
                    case 97:
                        toAlpha(value, false, label);
                        break;
                    case 98:
                        toRoman(value, true, label);
                        break;
                    case 99:
                        toRoman(value, false, label);
                        break;
                    default:
                        label.append(Integer.toString(value));
                        break;
                    }
                }
            }

            setText(label.toString());
            refresh();
        }
    }

    /*
     * Writes n in base 27 using letters; a zero digit is written '0'.
     */
    private static void toAlpha(int n, boolean lowerCase, StringBuffer alpha)
    {
        // Each digit is inserted at begin, so the most significant one ends up first. E.g. in
        // lower case 28 gives aa and 27 gives a0. Zero or less appends nothing.
        int begin = alpha.length();

        char zeroLetter = (lowerCase ? '`' : '@');

        while (n > 0) {
            char letter = (char) (zeroLetter + (n % 27));
            
            if (letter == zeroLetter) {
                letter = '0';
            }
            
            alpha.insert(begin, letter);

            n /= 27;
        }
    }

    /**
     * Paired by index with the letter tables below. The table must stay sorted from largest to
     * smallest for the greedy loop in toRoman().
     */
    private static final int[] ROMAN_SPECIAL_NUMBERS = {
        1000, 900, 500, 400,
        100, 90, 50, 40,
        10, 9, 5, 4,
        1
    };

    private static final String[] ROMAN_UPPER_CASE_LETTERS = {
        "M", "CM", "D", "CD",
        "C", "XC", "L", "XL",
        "X", "IX", "V", "IV",
        "I"
    };

    private static final String[] ROMAN_LOWER_CASE_LETTERS = {
        "m", "cm", "d", "cd",
        "c", "xc", "l", "xl",
        "x", "ix", "v", "iv",
        "i"
    };

    /**
     * Greedy, largest value first. E.g. 1994 gives MCMXCIV and 4000 gives MMMM. Zero or less
     * appends nothing.
     */
    private static void toRoman(int n, boolean lowerCase, StringBuffer roman)
    {
        String[] letters = (lowerCase ? ROMAN_LOWER_CASE_LETTERS : 
                            ROMAN_UPPER_CASE_LETTERS);

        for (int i = 0; i < ROMAN_SPECIAL_NUMBERS.length; ++i) {

            while (n >= ROMAN_SPECIAL_NUMBERS[i]) {
                n -= ROMAN_SPECIAL_NUMBERS[i];
                roman.append(letters[i]);
            }
        }
    }
}
