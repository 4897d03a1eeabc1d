/*
 * Holds up to three gadgets built separately for an element: its own custom content and the before
 * and after labels. Each is made in initView only when the matching parameters carry content. The
 * get...Gadgets methods append whichever of them exist to a GadgetList, and isCustomView is true
 * only once custom content was built.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.GadgetList;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.styledgadget.Style;

public class BlockGroupView extends GroupView {

    private Gadget startLabelGadget = null;
    private Gadget customViewGadget = null;
    private Gadget endLabelGadget   = null;

    public BlockGroupView(ElementModel model, Style style) {
        super(model, style);
    }

    @Override
    public void initView(ViewParameters param,
			 ViewParameters beforeParam, Style beforeStyle,
			 ViewParameters afterParam,  Style afterStyle,
			 StyledViewFactory factory) {

	// Role 3 goes with the element's own content, next to 2 and 4 for the start and end labels;
	// false means none is built as an inside marker.
	if (param.content != null) {
	    customViewGadget =
		contentToGadget(param.content, style, 3, false, factory);
	}

	if (beforeParam != null && beforeParam.content != null) {
	    startLabelGadget =
		contentToGadget(beforeParam.content, beforeStyle, 
				2, false, factory);
	}

	if (afterParam != null && afterParam.content != null) {
	    endLabelGadget =
		contentToGadget(afterParam.content, afterStyle, 
				4, false, factory);
	}
    }

    @Override
    public boolean isCustomView() {
        return (customViewGadget != null);
    }

    /**
     * Always false, so this view is never inline whatever its content.
     */
    @Override
    public boolean isInlineView() {
        return false;
    }

    public Gadget getStartLabelGadget() { return startLabelGadget; }

    public Gadget getCustomViewGadget() { return customViewGadget; }

    public Gadget getEndLabelGadget() { return endLabelGadget; }

    @Override
    public void getStartLabelGadgets(GadgetList gadgets) {
        if (startLabelGadget != null)
            gadgets.appendGadget(startLabelGadget);
    }

    @Override
    public void getCustomViewGadgets(GadgetList gadgets) { 
        if (customViewGadget != null)
            gadgets.appendGadget(customViewGadget);
    }

    @Override
    public void getEndLabelGadgets(GadgetList gadgets) {
            if (endLabelGadget != null)
                gadgets.appendGadget(endLabelGadget);
    }

}
