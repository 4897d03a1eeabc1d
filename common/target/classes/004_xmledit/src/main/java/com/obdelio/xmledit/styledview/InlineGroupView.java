package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.TextAccess;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.GadgetList;

/**
 * {@link com.obdelio.xmledit.styledview.GroupView} which represents an
 * inline {@link Element}.
 */
public class InlineGroupView
    extends GroupView
{
    private Gadget[] 	startLabelGadgets;
    private Gadget[]	customViewGadgets;
    private Gadget[] 	endLabelGadgets;

    public InlineGroupView(Element element, Style style)
    {
        super(element, style);
    	startLabelGadgets = null;
        customViewGadgets = null;
        endLabelGadgets = null;
    }

    public void initView(
        ViewParameters parameters, ViewParameters startParameters,
        Style startStyle, ViewParameters endParameters, Style endStyle,
        StyledViewFactory viewFactory)
    {
        // Roles 2, 3 and 4 mark start label, custom view and end label parts. parameters itself
        // must not be null.
        if (startParameters != null && startParameters.content != null) {
            startLabelGadgets = convertTextLabels(
                startParameters.content, 2);
        }

        // Having content is exactly what makes isCustomView true.
        if (parameters.content != null) {
            customViewGadgets = convertTextLabels(
                parameters.content, 3);
        }

        if (endParameters != null && endParameters.content != null) {
            endLabelGadgets = convertTextLabels(
                endParameters.content, 4);
        }
    }

    /**
     * Text labels become ParagraphTextVPs so they can flow inside a paragraph; other parts are
     * kept as they are. The result has the same length as parts.
     */
    protected Gadget[] convertTextLabels(
        StyledElementViewPart[] parts, int roleType)
    {
        Gadget[] gadgets = new Gadget[parts.length];

        for (int i = 0; i < parts.length; ++i) {
            StyledElementViewPart part = parts[i];

            if (part instanceof TextLabelVP) {
                TextLabelVP textLabel = (TextLabelVP) part;
                part = new ParagraphTextVP(textLabel.getStyle(),
                    textLabel.getText(), this, roleType);
            }

            gadgets[i] = (Gadget) part;
        }

        return gadgets;
    }

    public boolean isCustomView()
    {
        return (customViewGadgets != null);
    }

    /**
     * Get {@link Gadget}s which display this view's {@link Element}'s start
     * label.
     *
     * @return <code>Gadget</code>s which display this view's <code>Element</code>'s
     * start label or <code>null</code> if there is none.
     */
    public Gadget[] getStartLabelGadgets()
    {
        return startLabelGadgets;
    }

    /**
     * Get {@link Gadget}s which display this view's {@link Element}'s custom
     * view.
     *
     * @return <code>Gadget</code>s which display this view's <code>Element</code>'s
     * custom view or <code>null</code> if this <code>Element</code> doesn't
     * have one.
     */
    public Gadget[] getCustomViewGadgets()
    {
        return customViewGadgets;
    }

    /**
     * Get {@link Gadget}s which display this view's {@link Element}'s end label.
     *
     * @return <code>Gadget</code>s which display this view's <code>Element</code>'s
     * end label or <code>null</code> if there is none.
     */
    public Gadget[] getEndLabelGadgets()
    {
        return endLabelGadgets;
    }

    public void getStartLabelGadgets(GadgetList gadgetList)
    {
        if (startLabelGadgets != null) {
            appendGadgets(startLabelGadgets, gadgetList);
        }
    }

    public void getCustomViewGadgets(GadgetList gadgetList)
    {
        if (customViewGadgets != null) {
            appendGadgets(customViewGadgets, gadgetList);
        }
    }

    public void getEndLabelGadgets(GadgetList gadgetList)
    {
        if (endLabelGadgets != null) {
            appendGadgets(endLabelGadgets, gadgetList);
        }
    }

    // A ParagraphText already placed in a paragraph is replaced by all the
    // paragraph texts which share its TextAccess.
    private static final void appendGadgets(
	Gadget[] gadgets, GadgetList gadgetList)
    {
        for (int i = 0; i < gadgets.length; ++i) {
            Gadget gadget = gadgets[i];

            // A ParagraphText without a parent is appended as is.
            if (gadget instanceof ParagraphText &&
                gadget.parent != null) {
                TextAccess textAccess =
		    ((ParagraphText) gadget).getTextAccess();
                ((Paragraph) gadget.parent).getParagraphTexts(
		    textAccess, gadgetList);
            } else {
                gadgetList.appendGadget(gadget);
            }
        }
    }

    public int getDisplay()
    {
        // Constant: this view is always inline, whatever the parameters.
        return 46;
    }

    public boolean isInlineDisplay()
    {
        return true;
    }
}
