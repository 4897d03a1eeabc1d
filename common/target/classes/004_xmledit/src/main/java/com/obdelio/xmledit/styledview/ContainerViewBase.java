package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Box;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.GadgetList;

/**
 * Base class for {@link com.obdelio.xmledit.view.ElementView}s which
 * implement {@link com.obdelio.xmledit.styledview.ContainerView}.
 */
public abstract class ContainerViewBase
    extends ViewBase
    implements ContainerView
{
    protected static final byte CUSTOM_VIEW = 0x01;
    protected static final byte INLINE_VIEW = 0x02;
    /**
     * Bit set of CUSTOM_VIEW and INLINE_VIEW.
     */
    protected byte 		flags;

    private Gadget		decorGadget;

    protected ContainerViewBase(Element element, Style style)
    {
    	super(element, style);
    	flags = 0;
    	decorGadget = null;
    }

    public Gadget getGadget()
    {
        // Once initView has wrapped labels around the view gadget, the wrapper stands for the
        // whole view.
        return (decorGadget == null) ? getViewGadget() : decorGadget;
    }

    public void getGadgets(GadgetList gadgetList, int nodeListenerId)
    {
        gadgetList.appendGadget((decorGadget == null) ?
            getViewGadget() : decorGadget);
    }

    protected abstract Gadget getViewGadget();

    public boolean isCustomView()
    {
        return (flags & CUSTOM_VIEW) != 0;
    }

    public void initView(
        ViewParameters parameters, ViewParameters startParameters,
        Style startStyle, ViewParameters endParameters, Style endStyle,
        StyledViewFactory viewFactory)
    {
        StyledElementViewPart start = null;
	boolean isInlineStartLabel = false;
	StyledElementViewPart end = null;
	boolean isInlineEndLabel = false;

        if (startParameters != null && startParameters.content != null) {
            isInlineStartLabel = (startParameters.display == 48);
	    start = (StyledElementViewPart) contentToGadget(
                startParameters.content, startStyle, 2, isInlineStartLabel,
                viewFactory);
        }

        if (endParameters != null && endParameters.content != null) {
            isInlineEndLabel = (endParameters.display == 48);
	    end = (StyledElementViewPart) contentToGadget(
                endParameters.content, endStyle, 4, isInlineEndLabel,
                viewFactory);
        }

	StyledElementViewPart gadget;

	// No label to show: decorGadget stays null and getGadget returns the view gadget itself.
	if (start == null && end == null) {
	    return;
	} else {
	    gadget = (StyledElementViewPart) getViewGadget();

	    // Both wrappers take the role of the view gadget, which must be a StyledElementViewPart.
	    int roleType = gadget.getRole();

	    // Inline labels go beside the item in a LabeledItemVP; clearing start or end afterwards
	    // keeps the same label from also being added to the DivisionVP below.
	    if (isInlineStartLabel || isInlineEndLabel) {
		LabeledItemVP t = new LabeledItemVP(
		    viewFactory.shareStyle(Box.DEFAULT_STYLE), this, roleType);

		t.setItem((Gadget) gadget);
		gadget = t;

		if (isInlineStartLabel) {
		    t.setStartLabel((Gadget) start, startParameters.markerOffset);
		    start = null;
		}

		if (isInlineEndLabel) {
		    t.setEndLabel((Gadget) end, endParameters.markerOffset);
		    end = null;
		}

		decorGadget = t;
	    }

	    // The remaining, non-inline labels are stacked above and below in a DivisionVP. If a
	    // LabeledItemVP was just built, it becomes the middle child, since gadget now refers to
	    // it.
	    if (start != null || end != null) {
		DivisionVP t = new DivisionVP(
		    viewFactory.shareStyle(Box.DEFAULT_STYLE), this, roleType);

		if (start != null) {
		    t.addChild((Gadget) start);
		}

		t.addChild((Gadget) gadget);

		if (end != null) {
		    t.addChild((Gadget) end);
		}

		decorGadget = t;
	    }
	}
    }
}
