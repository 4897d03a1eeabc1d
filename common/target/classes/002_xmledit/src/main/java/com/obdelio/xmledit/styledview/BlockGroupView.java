package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.GadgetList;

/**
 * Implementation of a block Element rendered as a group, possibly with a
 * custom view and start and end labels.
 */
public abstract class BlockGroupView extends GroupView
{
    /**
     * Each of the three gadgets stays null when initView found no content for it; the getters then
     * return null and the get...Gadgets methods append nothing.
     */
    private Gadget startLabelGadget = null;
    private Gadget customViewGadget = null;
    private Gadget endLabelGadget = null;

    /**
     * Creates a BlockGroupView for the specified Element and Style.
     *
     * @param element The Element for which a BlockGroupView should be created.
     * @param style The Style used by this BlockGroupView.
     */
    public BlockGroupView(Element element, Style style)
    {
        super(element, style);
    }

    /**
     * Customizes this BlockGroupView.
     *
     * @param customViewParameters The parameters of the custom view.
     * @param startLabelParameters The parameters of the start label.
     * @param startLabelStyle The Style of the start label.
     * @param endLabelParameters The parameters of the end label.
     * @param endLabelStyle The Style of the end label.
     * @param factory The StyledViewFactory with which this BlockGroupView was
     * created.
     */
    public void initView(
        ViewParameters customViewParameters,
        ViewParameters startLabelParameters, Style startLabelStyle,
        ViewParameters endLabelParameters, Style endLabelStyle,
        StyledViewFactory factory)
    {
        // customViewParameters must not be null, since only the label parameters are null-checked.
        // Roles passed to contentToGadget are 3 for the custom view, 2 for the start label and 4
        // for the end label.
        if (customViewParameters.content != null) {
            customViewGadget = contentToGadget(
                customViewParameters.content,
                style, 3, false, factory
            );
        }

        if (startLabelParameters != null &&
            startLabelParameters.content != null) {

            startLabelGadget = contentToGadget(
                startLabelParameters.content,
                startLabelStyle, 2, false, factory
            );
        }

        if (endLabelParameters != null &&
            endLabelParameters.content != null) {

            endLabelGadget = contentToGadget(
                endLabelParameters.content,
                endLabelStyle, 4, false, factory
            );
        }
    }

    /**
     * Returns <code>true</code> if this BlockGroupView is a custom view.
     *
     * @return <code>true</code> if this BlockGroupView is a custom view.
     */
    public boolean isCustomView()
    {
        // True only after initView has built a custom view gadget, so it is false before initView
        // runs.
        return (customViewGadget != null);
    }

    /**
     * Returns the Gadget of the start label (of this BlockGroupView) or
     * <code>null</code> if this BlockGroupView does not have one.
     *
     * @return the Gadget of the start label or <code>null</code>.
     */
    public Gadget getStartLabelGadget()
    {
        return startLabelGadget;
    }

    /**
     * Returns the custom view Gadget of this BlockGroupView or
     * <code>null</code> if this BlockGroupView is not a custom view.
     *
     * @return the custom view Gadget or <code>null</code>.
     */
    public Gadget getCustomViewGadget()
    {
        return customViewGadget;
    }

    /**
     * Returns the Gadget of the end label (of this BlockGroupView) or
     * <code>null</code> if this BlockGroupView does not have one.
     *
     * @return the Gadget of the end label or <code>null</code>.
     */
    public Gadget getEndLabelGadget()
    {
        return endLabelGadget;
    }

    public void getStartLabelGadgets(GadgetList gadgets)
    {
        // Appends at most one gadget and leaves the list unchanged when there is no start label;
        // the two methods below behave the same way.
        if (startLabelGadget != null)
            gadgets.appendGadget(startLabelGadget);
    }

    public void getCustomViewGadgets(GadgetList gadgets)
    {
        if (customViewGadget != null)
            gadgets.appendGadget(customViewGadget);
    }

    public void getEndLabelGadgets(GadgetList gadgets)
    {
        if (endLabelGadget != null)
            gadgets.appendGadget(endLabelGadget);
    }

    /**
     * Returns <code>false</code>.
     *
     * @return <tt>false</tt>.
     */
    public boolean isInlineDisplay()
    {
        // A block group is never inline-level, whatever its children are.
        return false;
    }
}
