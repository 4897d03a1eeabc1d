package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.styledgadget.ComponentBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.Component;

/**
 * View part wrapping a Component.
 */
public class ComponentBoxVP
    extends ComponentBox implements StyledElementViewPart
{
    private StyledElementView view;
    private byte role;

    /**
     * Creates a ComponentBoxVP for the Component component.
     */
    public ComponentBoxVP(Style style, Component component,
                          StyledElementView view, int role)
    {
        super(style, component);
        this.view = view;
        this.role = (byte) role;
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

    public void detachingViewFromModel(Document document, int position)
    {
        // Only components registered as custom views need unregistering. The DocumentView is the
        // document listener at position, and its factory must be a StyledViewFactory, or the casts
        // fail.
        if (component instanceof CustomViewManager.CustomView) {
            // Unregister the custom view from the CustomViewManager.

            DocumentView documentView = (DocumentView)
                document.getDocumentListener(position, true);

            StyledViewFactory factory = (StyledViewFactory)
                documentView.getViewFactory();

            CustomViewManager manager = factory.getCustomViewManager();
            manager.remove((CustomViewManager.CustomView) component, 
                           view.getElement());
        }
    }

    // ---------------------------------------------------------------------
    // Non-inherited stuff
    // ---------------------------------------------------------------------

    public String toString()
    {
        return "ComponentBoxVP_"+ view.getElement();
    }
}
