package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.GadgetList;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.doc.TextAccess;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * <em>(Advanced)</em>
 * An inline {@link GroupView GroupView} whose text labels are
 * {@link ParagraphTextVP ParagraphTextVPs}.
 */
public class InlineGroupView
    extends GroupView
{   
    /**
     * The gadgets of the start label, or <code>null</code>.
     */
    private Gadget[] startLabelGadgets = null;

    /**
     * The gadgets of the custom view, or <code>null</code>.
     */
    private Gadget[] customViewGadgets = null;

    /**
     * The gadgets of the end label, or <code>null</code>.
     */
    private Gadget[] endLabelGadgets = null;

    /**
     * Creates an InlineGroupView for the specified <code>element</code>.
     *
     * @param element element for which an InlineGroupView is created
     *
     * @param style Style
     */
    public InlineGroupView(ElementModel element, Style style)
    {
        super(element, style);
    }

    // ----------------------------------------------------------
    // ViewBase

    /**
     * <em>(Advanced)</em>
     * Initializes the labels and the custom view of this GroupView from
     * the {@link ViewParameters#content contents} of the parameters.
     */
    public void initView(
        ViewParameters param,
        ViewParameters paramBefore, Style styleBefore, 
        ViewParameters paramAfter, Style styleAfter, 
        StyledViewFactory viewFactory)
    {
        // Each TextLabelVP of the contents is converted to a ParagraphTextVP.
        if (paramBefore != null && paramBefore.content != null) {
            // paramBefore and paramAfter may be null, but param must not be. Each content list is
            // converted with its own role number.
            startLabelGadgets = convertTextLabels(paramBefore.content, 2);
        }

        if (param.content != null) {
            // A null content leaves customViewGadgets null, so getGadgets() falls back to the
            // children's views. An empty array still counts as a custom view.
            customViewGadgets = convertTextLabels(param.content, 3);
        }

        if (paramAfter != null && paramAfter.content != null) {
            endLabelGadgets = convertTextLabels(paramAfter.content, 4);
        }
    }

    /*
     * Converts the specified content StyledElementViewParts to gadgets.
     *
     * All TextLabelVPs in content are converted to ParagraphTextVPs.
     */
    private Gadget[] convertTextLabels(StyledElementViewPart[] content, int role)
    {
        // The result has the same length and order as content. Only the style and text of a
        // TextLabelVP are kept, and the replacement belongs to this view. Any other part must
        // already be a Gadget or the cast fails.
        Gadget[] gadgets = new Gadget[content.length];

        for (int i = 0; i < content.length; ++i) {
            StyledElementViewPart part = content[i];

            if (part instanceof TextLabelVP) {
                TextLabelVP textLabel = (TextLabelVP) part;
                part = new ParagraphTextVP(textLabel.getStyle(), 
                                           textLabel.getText(), this, role);
            } 

            gadgets[i] = (Gadget) part;
        }
        
        return gadgets;
    }

    /**
     * Returns <code>true</code> if this GroupView has a custom view. 
     *
     * @return whether a custom view exists for this GroupView
     */
    public boolean isCustomView()
    {
        return (customViewGadgets != null);
    }

    /**
     * Returns <code>true</code>: this GroupView is an inline view.
     */
    public boolean isInlineView()
    {
        return true;
    }

    // ----------------------------------------------------------
    // GroupView 

    /**
     * <em>(Advanced)</em>
     * Returns the gadgets of this GroupView's start label.
     *
     * @return the gadgets of this GroupView's start label. May be
     * <code>null</code>.
     */
    public Gadget[] getStartLabelGadgets()
    {
        // Returns the field itself, not a copy.
        return startLabelGadgets;
    }

    /**
     * <em>(Advanced)</em>
     * Returns the gadgets of this GroupView's custom view.
     *
     * @return the gadgets of this GroupView's custom view. May be
     * <code>null</code>.
     */
    public Gadget[] getCustomViewGadgets()
    {
        return customViewGadgets;
    }

    /**
     * <em>(Advanced)</em>
     * Returns the gadgets of this GroupView's end label.
     *
     * @return the gadgets of this GroupView's end label. May be
     * <code>null</code>.
     */
    public Gadget[] getEndLabelGadgets()
    {
        return endLabelGadgets;
    }

    /**
     * <em>(Advanced)</em>
     * Appends the gadgets of the start label to <code>gadgetList</code>.
     */
    public void getStartLabelGadgets(GadgetList gadgetList)
    {
        if (startLabelGadgets != null) {
            appendGadgets(startLabelGadgets, gadgetList);
        }
    }

    /**
     * <em>(Advanced)</em>
     * Appends the gadgets of the custom view to <code>gadgetList</code>.
     */
    public void getCustomViewGadgets(GadgetList gadgetList)
    {
        if (customViewGadgets != null) {
            appendGadgets(customViewGadgets, gadgetList);
        }
    }

    /**
     * <em>(Advanced)</em>
     * Appends the gadgets of the end label to <code>gadgetList</code>.
     */
    public void getEndLabelGadgets(GadgetList gadgetList)
    {
        if (endLabelGadgets != null) {
            appendGadgets(endLabelGadgets, gadgetList);
        }
    }

    /**
     * Appends the specified gadgets to a gadgetList.
     */
    private static final void appendGadgets(
        Gadget[] gadgets, GadgetList gadgetList)
    {
        for (int i = 0; i < gadgets.length; ++i) {
            Gadget gadget = gadgets[i];

            // An attached ParagraphText is replaced by the gadgets its parent Paragraph gives for
            // the same text, which requires that parent to be a Paragraph. A detached one is
            // appended as is.
            if (gadget instanceof ParagraphText && gadget.parent != null) {
                ParagraphText paragraphText = (ParagraphText) gadget;
                TextAccess text = paragraphText.getTextAccess();

                ((Paragraph) gadget.parent).getParagraphTexts(
                    text, gadgetList);

            } else {
                gadgetList.appendGadget(gadget);
            }
        }
    }
}
