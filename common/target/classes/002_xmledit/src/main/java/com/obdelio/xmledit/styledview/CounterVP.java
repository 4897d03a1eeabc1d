package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TextLabel;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.util.Map;

public final class CounterVP
    extends TextLabel
    implements StyledElementViewPart, CustomViewManager.Counter
{
    private StyledElementView view;
    private byte role;

    private String counterName;    
    private boolean multiple;    
    private int counterStyle;    
    private String countersSeparator;
    
    /**
     * Maps each Element to its CounterAction array. It must be set through
     * initElementToCounterActions before updateCounter runs. For each element, only the first
     * action whose counter name matches is used.
     */
    private Map elementToCounterActions;

    public CounterVP(Style style, 
                     String counterName, boolean multiple,     
                     int counterStyle, String countersSeparator,
                     StyledElementView view, int role)
    {
        super(style);
        
        this.view = view;
        this.role = (byte) role;

        this.counterName = counterName;    
        this.multiple = multiple;    
        this.counterStyle = counterStyle;    
        // A null separator defaults to ".".
        this.countersSeparator = (countersSeparator == null) ? "." :
            countersSeparator;
    }

    public NodeView getView()
    {
        return view;
    }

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

    /**
     * Unregisters this counter from the CustomViewManager of the DocumentView found at position.
     */
    public void detachingViewFromModel(Document document, int position)
    {
        DocumentView documentView = (DocumentView)
            document.getDocumentListener(position, true);

        StyledViewFactory factory = (StyledViewFactory)
            documentView.getViewFactory();

        factory.getCustomViewManager().remove(this, view.getElement());
    }

    // ---------------------------------------------------------------------

    public void initElementToCounterActions(Map elementToCounterActions)
    {
        this.elementToCounterActions = elementToCounterActions;
    }

    public void customViewAdded()
    {
        // The label is computed as soon as the manager adds this counter.
        updateCounter();
    }
    
    public void customViewRemoved()
    {
        // Do nothing.
    }

    public void updateCounter()
    {
        String label = getLabel();
        // The text is replaced and refreshed only when the label has changed.
        if (!label.equals(getText())) {
            setText(label);
            refresh();
        }
    }

    // ---------------------------------------------------------------------
    // Non-inherited stuff
    // ---------------------------------------------------------------------

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(view.getElement());
        buf.append(" { ");
        buf.append(multiple ? "counters(" : "counter(");
        buf.append(counterName);
        if (multiple) {
            buf.append(", '");
            buf.append(countersSeparator);
            buf.append('\'');
        }
        buf.append(", '");
        buf.append(StyleValue.keywordToIdentifier(counterStyle));
        buf.append("') }");
        
        return buf.toString();
    }

    /**
     * Walks back in reverse document order. It checks this element's own actions, then each
     * previous sibling (the sibling's descendant increments first, then its own action), then the
     * parent, and so on up to the root. A reset ends the current level: the reset value plus the
     * increments collected since then is formatted. Example for counter(): the parent resets to 0,
     * and three previous siblings and this element each increment by 1, which gives "4".
     */
    private String getLabel()
    {
        StringBuffer buf = new StringBuffer();
        
        Element element = view.getElement();
        
        int counterValue = 0;
        boolean counterReset = false;
        
        loop: while (true) {
            CounterAction[] actions = (CounterAction[])
                elementToCounterActions.get(element);                       
        
            if (actions != null) {
                for (int i = 0; i < actions.length; ++i) {
                    CounterAction action = actions[i];
                    if (action.counterName.equals(counterName)) {                     
                        if (action.incrementValue != CounterAction.NO_VALUE)
                            counterValue += action.incrementValue;
                        
                        counterReset = (action.resetValue != 
                                        CounterAction.NO_VALUE);
                        // For counters(), the walk goes on upward after an ancestor reset, so each
                        // outer level is prepended.
                        if (counterReset) {
                            formatValue(action.resetValue + counterValue, buf);
                            counterValue = 0;
                            if (!multiple)
                                break loop;
                        }
                        break;
                    }
                }
            }
            
            // Not found on current Element: search among Element ancestors
            // and Element siblings.
            
            Element parentElement = element.getParentElement();                  
            if (parentElement == null)
                // It's the root element.
                break;
            
            Node n = element.getPreviousSibling();
            loop_1: while (true) {
                if (n == null) {
                    // Not found among previous siblings: search among
                    // parent element previous siblings.
                    element = parentElement;
                    continue loop;
                }

                if (n instanceof Element) {                                 
                    Element elem = (Element) n;
                        
                    counterValue = addIncrements(elem, counterValue);
                    
                    actions = (CounterAction[]) elementToCounterActions.get(elem);                   
                    if (actions != null) {
                        for (int i = 0; i < actions.length; ++i) {
                            CounterAction action = actions[i];
                            if (action.counterName.equals(counterName)) {                            
                                if (action.incrementValue != 
                                    CounterAction.NO_VALUE)
                                    counterValue += action.incrementValue;

                                if (action.resetValue != 
                                    CounterAction.NO_VALUE) {
                                    // A sibling reset always ends the walk. For counters(), the
                                    // sibling's value is not formatted when the last element
                                    // checked on the ancestor path had already reset.
                                    if (!multiple || !counterReset)
                                        formatValue(action.resetValue + 
                                                    counterValue, buf);
                                    counterValue = 0;
                                    break loop_1;
                                }
                                break;
                            }
                        }
                    }
                }

                // Search among previous siblings.
                n = n.getPreviousSibling();  
            }             
            
            // A counter reset was found among previous siblings.
            break;
        }
        
        // Increments left over when no reset was met before the root are counted from 0.
        if (counterValue != 0)
            formatValue(counterValue, buf);
        
        // An empty result is shown as 0.
        if (buf.length() == 0)
            formatValue(0, buf);
        
        return buf.toString();
    }

    private void formatValue(int value, StringBuffer buf)
    {
        // Values are prepended, so outer levels come first. For example, inner 3 followed by outer
        // 2 gives "2.3" with separator ".".
        if (buf.length() > 0)
            buf.insert(0, countersSeparator);

        // Styles 71 and 72 select alphabetic numbering and 73 and 74 select roman numbering; any
        // other style prints the decimal value.
        switch (counterStyle) {
        case 71:
            buf.insert(0, StyledViewFactoryUtil.numberToAlpha(value, true));
            break;
                
        case 72:
            buf.insert(0, StyledViewFactoryUtil.numberToAlpha(value, false));
            break;
                
        case 73:
            buf.insert(0, StyledViewFactoryUtil.numberToRoman(value, true));
            break;
                   
        case 74:
            buf.insert(0, StyledViewFactoryUtil.numberToRoman(value, false));
            break;
            
        default:
            buf.insert(0, Integer.toString(value));
            break;
        }
    }

    /**
     * Sums increments over element's descendants in document order. A child that resets the
     * counter contributes nothing: neither its own increment nor anything from its subtree.
     * Example: child A (+1, with its own child +2) and child B (reset) add 3.
     */
    private int addIncrements(Element element, int value)
    {
        for (Node n = element.getFirstChild(); n != null; 
             n = n.getNextSibling()) {
        
            if (n instanceof Element) {
                // The children of an element resetting the counter are
                // skipped.
                Element elem = (Element) n;

                boolean counterReset = false;
               
                CounterAction[] actions = (CounterAction[])
                    elementToCounterActions.get(elem);                                     
                 
                if (actions != null) {
                    for (int i = 0; i < actions.length; ++i) {
                        CounterAction action = actions[i];
                        if (action.counterName.equals(counterName)) { 
                            if (action.resetValue != CounterAction.NO_VALUE) {
                                counterReset = true;
                                break;
                            }
                            
                            if (action.incrementValue != CounterAction.NO_VALUE)
                                value += action.incrementValue;

                            break;
                        }
                    }
                }

                if (!counterReset)
                    value = addIncrements(elem, value);
            }
        }
        
        return value;
    }
}
