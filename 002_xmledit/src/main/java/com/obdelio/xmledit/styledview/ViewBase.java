package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.GadgetListImpl;

/**
 * Partial implementation of {@link StyledElementView}.
 */
public abstract class ViewBase implements StyledElementView
{
    protected Element element;
    protected Style style;

    protected ViewBase(Element element, Style style)
    {
        this.element = element;
        this.style = style;
    }

    public Style getStyle()
    {
        return style;
    }

    public Node getModel()
    {
        return element;
    }

    public Element getElement()
    {
        return element;
    }

    /**
     * Tells the parts of this view found among its gadgets, and inside those parts, that the view
     * is being detached.
     */
    public void detachingFromModel(Document document, int viewIndex)
    {
        GadgetListImpl list = new GadgetListImpl();
        getGadgets(list, viewIndex);

        for (int i = 0; i < list.size; ++i) {
            detachParts(list.list[i], document, viewIndex);
        }
    }

    private void detachParts(Gadget gadget, Document document, int viewIndex)
    {
        // The gadgets of other views are left to their own views.
        if (!(gadget instanceof StyledElementViewPart) ||
            ((StyledElementViewPart) gadget).getView() != this) {
            return;
        }

        ((StyledElementViewPart) gadget).detachingViewFromModel(document, viewIndex);

        if (gadget instanceof GadgetContainer) {
            Gadget[] children = ((GadgetContainer) gadget).getChildren();
            for (int i = 0; i < children.length; ++i) {
                detachParts(children[i], document, viewIndex);
            }
        }
    }

    /**
     * Turns content into one gadget with role. A single part is used as is, restyled with
     * contentStyle, unless it is a text label and noWrap is false. Otherwise the parts go into a
     * paragraph, text labels becoming paragraph texts; noWrap keeps that paragraph on one line.
     */
    protected Gadget contentToGadget(StyledElementViewPart[] content,
                                     Style contentStyle, int role, boolean noWrap,
                                     StyledViewFactory viewFactory)
    {
        if (content.length == 1) {
            StyledElementViewPart part = content[0];
            if (noWrap || !(part instanceof TextLabelVP)) {
                part.setStyle(contentStyle);
                return (Gadget) part;
            }
        }

        Style paragraphStyle = contentStyle;
        // contentStyle may be shared, so it is copied before whiteSpace changes.
        if (noWrap && contentStyle.whiteSpace != 2) {
            paragraphStyle = contentStyle.copy();
            paragraphStyle.whiteSpace = 2;
            paragraphStyle = viewFactory.shareStyle(paragraphStyle);
        }

        ParagraphVP paragraph = new ParagraphVP(paragraphStyle, this, role);

        for (int i = 0; i < content.length; ++i) {
            Gadget child;

            if (content[i] instanceof TextLabelVP) {
                TextLabelVP textLabel = (TextLabelVP) content[i];
                child = new ParagraphTextVP(textLabel.getStyle(), textLabel.getText(),
                                            this, role);
            } else {
                child = (Gadget) content[i];
            }

            paragraph.addChild(child);
        }

        return paragraph;
    }

    /**
     * Returns the factory of the DocumentView which is the document listener at viewIndex.
     */
    protected StyledViewFactory getViewFactory(int viewIndex)
    {
        DocumentView docView = (DocumentView)
            element.getDocument().getDocumentListener(viewIndex, true);
        return (StyledViewFactory) docView.getViewFactory();
    }
}
