package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Box;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.GadgetList;

/**
 * Implementation of an Element View whose Gadget is a GadgetContainer.
 */
public abstract class ContainerView extends ViewBase
{
    /**
     * Bit flags combined in flags: CUSTOM_VIEW is bit 0 and INLINE_VIEW is bit 1.
     */
    static final protected byte CUSTOM_VIEW = 1;
    static final protected byte INLINE_VIEW = 1 << 1;

    protected byte flags = 0;
    /**
     * Null while no label has been added; getGadget and getGadgets then fall back to the view
     * gadget.
     */
    private Gadget decorGadget = null;

    /**
     * Creates a ContainerView for the specified Element and Style.
     *
     * @param element The Element for which a ViewBase should be created.
     * @param style The Style used by this ViewBase.
     */
    protected ContainerView(Element element, Style style)
    {
        super(element, style);
    }

    /**
     * Returns the top-level Gadget of this ContainerView: the Gadget
     * containing the start and / or end labels if any, otherwise the
     * view Gadget.
     */
    public Gadget getGadget()
    {
        return (decorGadget == null) ? getViewGadget() : decorGadget;
    }

    public void getGadgets(GadgetList gadgets, int offset)
    {
        gadgets.appendGadget(decorGadget == null ?
                             getViewGadget() : decorGadget);
    }

    protected abstract Gadget getViewGadget();

    /**
     * Returns <tt>true</tt> if this ContainerView is a custom view.
     *
     * @return <tt>true</tt> if this ContainerView is a custom view.
     */
    public boolean isCustomView()
    {
        return ((flags & CUSTOM_VIEW) != 0);
    }

    // At this stage ViewBase contains the Gadget GadgetContainer(, Gadget...).
    // We just need to add the start label Gadget and / or the end label
    // Gadget.
    //
    public void initView(
        ViewParameters customViewParameters,
        ViewParameters startLabelParameters, Style startLabelStyle,
        ViewParameters endLabelParameters, Style endLabelStyle,
        StyledViewFactory factory)
    {
        // Some default stuff.

        boolean displayStartLabelAsMarker =  false;
        StyledElementViewPart startLabel = null;

        boolean displayEndLabelAsMarker =  false;
        StyledElementViewPart endLabel = null;

        if (startLabelParameters != null &&
            startLabelParameters.content != null) {

            displayStartLabelAsMarker = 
                (startLabelParameters.display == DisplayedView.MARKER);

            // Role 2 marks start labels and role 4 marks end labels. A label is built as a marker
            // when its display is MARKER.
            startLabel = (StyledElementViewPart)
                contentToGadget(startLabelParameters.content,
                                startLabelStyle,
                                2,
                                displayStartLabelAsMarker,
                                factory);
        }


        if (endLabelParameters != null &&
            endLabelParameters.content != null) {

            displayEndLabelAsMarker =
                (endLabelParameters.display == DisplayedView.MARKER);

            endLabel = (StyledElementViewPart)
                contentToGadget(endLabelParameters.content,
                                endLabelStyle,
                                4,
                                displayEndLabelAsMarker, factory);
        }

        // Without labels, the view gadget stays the top-level gadget.
        if (startLabel == null && endLabel == null)
            return;

        // getViewGadget must return a StyledElementViewPart, or this cast fails. Its role is
        // reused so that the wrappers report the same role as the gadget they wrap.
        StyledElementViewPart viewGadget = (StyledElementViewPart)
            getViewGadget();
        int role = viewGadget.getRole();

        // Marker labels go beside the item in a LabeledItemVP. They are then cleared so the
        // division below does not add them a second time.
        if (displayStartLabelAsMarker || displayEndLabelAsMarker) {
            // This stuff only serves as a layout manager.
            //
            LabeledItemVP box = new LabeledItemVP(
                factory.shareStyle(Box.DEFAULT_STYLE), this, role
            );
            box.setItem((Gadget) viewGadget);

            if (displayStartLabelAsMarker) {
                box.setStartLabel((Gadget) startLabel, 
                                  startLabelParameters.markerOffset);
                startLabel = null;
            }
            if (displayEndLabelAsMarker) {
                box.setEndLabel((Gadget) endLabel,
                                endLabelParameters.markerOffset);
                endLabel = null;
            }

            viewGadget = box;
            decorGadget = box;
        }

        // Any remaining non-marker labels are stacked around the view gadget, or around the
        // LabeledItemVP when markers exist, in the order start label, item, end label.
        if (startLabel != null || endLabel != null) {
            // This stuff only serves as a layout manager.
            //
            DivisionVP box = new DivisionVP(
                factory.shareStyle(Box.DEFAULT_STYLE), this, role
            );

            if (startLabel != null) 
                box.addChild((Gadget) startLabel);
            box.addChild((Gadget) viewGadget);
            if (endLabel != null) 
                box.addChild((Gadget) endLabel);

            decorGadget = box;
        }
    }
}
