package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.GadgetList;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * Base class for views which can be associated with before/after labels.
 */
public abstract class ContainerView extends ViewBase {
    
    // See flags.
    protected static final byte CUSTOM_VIEW = 1;
    /**
     * The flags are bit values and can be combined in flags.
     */
    protected static final byte INLINE_VIEW = 2;
    
    protected byte flags = 0;

    /** 
     * Labeled item or division wrapping the view gadget together with its
     * before/after content, if any.
     */
    private Gadget decorGadget = null;
    
    /**
     * Creates a new ContainerView object.
     */
    protected ContainerView(ElementModel element, Style style) {
        super(element, style);
    }
    
    public Gadget getGadget() {
        // When there is no before/after content, decorGadget stays null and the bare view gadget
        // is used.
        return (decorGadget == null) ? getViewGadget() : decorGadget;
    }
    
    /**
     * This always appends exactly one gadget, whatever allowedFlags holds.
     */
    public void getGadgets(GadgetList gadgets, int allowedFlags) {
        gadgets.appendGadget(decorGadget == null ? getViewGadget() : decorGadget);
    }
    
    /**
     * Returns the main gadget of this view, without its decoration.
     */
    protected abstract Gadget getViewGadget();
    
    public boolean isCustomView() {
        return (flags & CUSTOM_VIEW) != 0;
    }
    
    public boolean isInlineView() {
        return (flags & INLINE_VIEW) != 0;
    }
    
    public void initView(ViewParameters param, 
            ViewParameters beforeParam, Style beforeStyle,
            ViewParameters afterParam, Style afterStyle,
            StyledViewFactory factory) {
        
        // Check for labels
        StyledElementViewPart beforeVP = null, afterVP = null;
        boolean beforeInsideMarker = false;
        boolean afterInsideMarker  = false;
        
        if ((beforeParam != null) && (beforeParam.content != null)) {
            // Content with display 75 is placed in a labeled item rather than being stacked in the
            // division below.
            beforeInsideMarker = (beforeParam.display == 75);
            beforeVP = (StyledElementViewPart) contentToGadget(
                    beforeParam.content, beforeStyle, 2, beforeInsideMarker, 
                    factory);
        }
        
        if ((afterParam != null) && (afterParam.content != null)) {
            afterInsideMarker  = (afterParam.display == 75);
            afterVP = (StyledElementViewPart) contentToGadget(
                    afterParam.content, afterStyle, 4, afterInsideMarker, 
                    factory);
        } 
        
        // With nothing to decorate, decorGadget stays null.
        if (beforeVP == null && afterVP == null) return;
        
        // The view gadget must implement StyledElementViewPart. Its role is reused for the wrapper
        // gadgets.
        StyledElementViewPart viewPart = (StyledElementViewPart) getViewGadget();
        int role = viewPart.getRole();

	if (beforeInsideMarker || afterInsideMarker) {
	    // Markers are laid out by a labeled item which takes over the
	    // vertical margins of the view

	    Style marginsStyle = new Style();
	    marginsStyle.marginTop = style.marginTop;
	    marginsStyle.marginBottom = style.marginBottom;
	    
	    // The style is copied before its margins are zeroed, so the style being replaced is never
	    // modified. The vertical margins then apply once, on the labeled item.
	    Style viewPartStyle = style.duplicate();
	    viewPartStyle.marginBottom = 0;
	    viewPartStyle.marginTop = 0;
	    viewPart.setStyle(factory.shareStyle(viewPartStyle));
	    
	    LabeledItemVP labeledItem = new LabeledItemVP(factory.shareStyle (marginsStyle), this, role);
	    labeledItem.setItem((Gadget) viewPart);
	    if (beforeInsideMarker) {
		labeledItem.setStartLabel((Gadget) beforeVP, beforeParam.markerOffset);
		// Clearing the label marks it as consumed, so the division step below does not add it
		// again.
		beforeVP = null;
	    }
	    if (afterInsideMarker) {
		labeledItem.setEndLabel((Gadget) afterVP, afterParam.markerOffset);
		afterVP = null;
	    }
	    // From here on, the labeled item stands in for the view, so any division built next wraps
	    // it.
	    viewPart = labeledItem;
	    decorGadget = labeledItem;
	}

	// Remaining before/after content is stacked with the view in a
	// division which takes over the outer vertical margins
	if (beforeVP != null || afterVP != null) {
	    Style marginsStyle = new Style();
	    
	    // First part: its top margin moves to the division
	    StyledElementViewPart labelpart = (beforeVP == null) ? 
		viewPart : beforeVP;
	    Style vStyle = labelpart.getStyle();
	    marginsStyle.marginTop = vStyle.marginTop;

	    vStyle = vStyle.duplicate();
	    vStyle.marginTop = 0;
	    labelpart.setStyle(factory.shareStyle(vStyle));
	    
	    // Last part: its bottom margin moves to the division
	    labelpart = (afterVP == null) ? viewPart : afterVP;
	    vStyle = labelpart.getStyle();
	    marginsStyle.marginBottom = vStyle.marginBottom;
	    
	    vStyle = vStyle.duplicate();
	    vStyle.marginBottom = 0;
	    labelpart.setStyle(factory.shareStyle(vStyle));
	    
	    DivisionVP vp = new DivisionVP(factory.shareStyle(marginsStyle), this, role);
	    // Children are stacked in the order before, view, after.
	    if (beforeVP != null) vp.addChild((Gadget) beforeVP);
	    vp.addChild((Gadget) viewPart);
	    if (afterVP != null) vp.addChild((Gadget) afterVP);
	    
	    decorGadget = vp;
	}
    }
}
