package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.GadgetList;
import com.obdelio.xmledit.view.NodeView;

/**
 * Base class for {@link com.obdelio.xmledit.view.ElementView}s shown by
 * {@link com.obdelio.xmledit.styledview.StyledDocumentView} as a group
 * of labels and contents.
 */
public abstract class GroupView
    extends ViewBase
{
    protected GroupView(Element element, Style style)
    {
        super(element, style);
    }

    /**
     * Gadgets come in display order: start labels, then either the gadgets of each child view in
     * document order or the custom view, then end labels.
     */
    public void getGadgets(GadgetList gadgetList, int nodeListenerId)
    {
        // Start label gadgets.
        getStartLabelGadgets(gadgetList);

        if (! isCustomView()) {
            // Contents.
            Node child = element.getFirstChild();

            while (child != null) {
                NodeView childView = (NodeView) child.getDocumentListenerData(
                    nodeListenerId);

                // A child with no view under this listener id adds nothing.
                if (childView != null) {
                    childView.getGadgets(gadgetList, nodeListenerId);
                }

                child = child.getNextSibling();
            }
        } else {
            // Custom view gadgets.
            getCustomViewGadgets(gadgetList);
        }

        // End label gadgets.
        getEndLabelGadgets(gadgetList);
    }

    /**
     * Get {@link Gadget}s which together display this view's {@link Element}'s
     * start label.
     *
     * @param gadgetList the list where Gadget(s) should be appended.
     */
    public abstract void getStartLabelGadgets(GadgetList gadgetList);

    /**
     * Get {@link Gadget}s which together display this view's {@link Element}'s
     * custom view.
     *
     * @param gadgetList the list where Gadget(s) should be appended.
     */
    public abstract void getCustomViewGadgets(GadgetList gadgetList);

    /**
     * Get {@link Gadget}s which together display this view's {@link Element}'s
     * end label.
     *
     * @param gadgetList the list where Gadget(s) should be appended.
     */
    public abstract void getEndLabelGadgets(GadgetList gadgetList);

    /**
     * Delegates to the nearest ContainerView, starting with this element's own view. Returns null
     * when nothing was found, without changing any gadget.
     */
    public Gadget addChildViewGadgets(NodeView childView, int nodeListenerId)
    {
        StyledElementView view = findContainerView(element, nodeListenerId);
        if (view == null) {
            return null;
        }

        return view.addChildViewGadgets(childView, nodeListenerId);
    }

    public Gadget removeChildViewGadgets(NodeView childView, int nodeListenerId)
    {
        StyledElementView view = findContainerView(element, nodeListenerId);
        if (view == null) {
            return null;
        }

        return view.removeChildViewGadgets(childView, nodeListenerId);
    }

    private static final StyledElementView findContainerView(
        Element element, int nodeListenerId)
    {
        while (element != null) {
            ElementView view = (ElementView)
                element.getDocumentListenerData(nodeListenerId);
            // An element with no view under this listener id stops the search up the ancestors.
            if (view == null) {
                return null;
            }

            if (view instanceof ContainerView) {
                return (StyledElementView) view;
            }

            element = element.getParentElement();
        }

        return null;
    }
}
