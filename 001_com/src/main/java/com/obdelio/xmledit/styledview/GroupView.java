package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.ElementView;
import com.obdelio.xmledit.view.GadgetList;
import com.obdelio.xmledit.SubelementView;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * A view whose gadgets are those of its start label, of its children
 * (or of its custom view) and of its end label. Adding and removing child
 * gadgets is delegated to the nearest ancestor {@link ContainerView}.
 */
public abstract class GroupView
    extends ViewBase
{
    protected GroupView(ElementModel element, Style style)
    {
        super(element, style);
    }

    /**
     * <em>(Advanced)</em>
     * Appends the gadgets of this view to <code>gadgetList</code>.
     */
    public void getGadgets(GadgetList gadgetList, int viewIndex)
    {
        // Order matters: start label, then the children or the custom view, then the end label.
        getStartLabelGadgets(gadgetList);

        // A custom view replaces the children's gadgets entirely.
        if (!isCustomView()) {
            // For each of this GroupView's children, append the gadgets 
            // of its view to the GadgetList.
            
            for (SubelementModel sub = element.getFirstSubelement();
                 sub != null; sub = sub.getNextSubelement()) {

                SubelementView subView = (SubelementView) 
                    sub.getDocumentListenerData(viewIndex);

                // A child with no view for this viewIndex adds no gadgets.
                if (subView != null) {
                    subView.getGadgets(gadgetList, viewIndex);
                }
            }
        } else {
            getCustomViewGadgets(gadgetList);
        }

        getEndLabelGadgets(gadgetList);
    }

    /**
     * <em>(Advanced)</em>
     * Appends the gadgets of this <code>GroupView</code>'s start label
     * to <code>gadgetList</code>.
     *
     * @param gadgetList a GadgetList 
     */
    public abstract void getStartLabelGadgets(GadgetList gadgetList);
    
    /**
     * <em>(Advanced)</em>
     * Appends the gadgets of this <code>GroupView</code>'s custom view
     * to <code>gadgetList</code>.
     *
     * @param gadgetList a GadgetList 
     */
    public abstract void getCustomViewGadgets(GadgetList gadgetList);
    
    /**
     * <em>(Advanced)</em>
     * Appends the gadgets of this <code>GroupView</code>'s end label
     * to <code>gadgetList</code>.
     *
     * @param gadgetList a GadgetList 
     */
    public abstract void getEndLabelGadgets(GadgetList gadgetList);

    /**
     * <em>(Advanced)</em>
     * Delegates to the nearest ancestor ContainerView.
     */
    public Gadget addChildViewGadgets(SubelementView childView, int viewIndex)
    {
        // When no ContainerView is reached, nothing is added and null is returned.
        ContainerView containerView = findContainerView(
            element, viewIndex);
        
        if (containerView == null) {
            return null;
        }

        return containerView.addChildViewGadgets(childView, viewIndex);
    }

    /**
     * <em>(Advanced)</em>
     * Delegates to the nearest ancestor ContainerView.
     */
    public Gadget removeChildViewGadgets(SubelementView childView, int viewIndex)
    {
        ContainerView containerView = findContainerView(
            element, viewIndex);
        
        if (containerView == null) {
            return null;
        }

        return containerView.removeChildViewGadgets(childView, viewIndex);
    }

    /**
     * Returns the view of the nearest element, starting at
     * <code>element</code>, which is a ContainerView, or <code>null</code>
     * if an element without a view is found first.
     */
    private static final ContainerView findContainerView(
        ElementModel element, int viewIndex)
    {
        // The search starts at element itself. It stops at the first element that has no view for
        // viewIndex instead of skipping past it.
        while (element != null) {
            ElementView view = (ElementView) 
                element.getDocumentListenerData(viewIndex);

            if (view == null) {
                return null;
            } else if (view instanceof ContainerView) {
                return (ContainerView) view;
            }

            element = element.getParentElement();
        }

        return null;
    }
}
