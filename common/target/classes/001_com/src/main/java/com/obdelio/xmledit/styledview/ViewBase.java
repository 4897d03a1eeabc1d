package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.DocumentView;
import com.obdelio.xmledit.view.GadgetList;
import com.obdelio.xmledit.SubelementView;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.styledgadget.Style;

// Partial implementation of the StyledElementView interface.

public abstract class ViewBase implements StyledElementView
{
    protected ElementModel element;
    protected Style style;

    protected ViewBase(ElementModel element, Style style) {
        this.element = element;
        this.style = style;
    }

    // ---------------------------------------------------------------------
    // StyledElementView
    // ---------------------------------------------------------------------

    public Style getStyle() {
        return style;
    }

    // ---------------------------------------------------------------------
    // SubelementView
    // ---------------------------------------------------------------------

    public SubelementModel getModel() {
        return element;
    }

    public ElementModel getElement() {
        return element;
    }

    // ---------------------------------------------------------------------
    // ViewBase
    // ---------------------------------------------------------------------

    protected Gadget contentToGadget(StyledElementViewPart[] content,
                                     Style contentStyle, int role, boolean noWrap,
                                     StyledViewFactory viewFactory) {
        // A single part is used as is, with contentStyle, unless it is a TextLabelVP and noWrap is
        // false. Several parts, or a wrapped label, go into a ParagraphVP. An empty array yields
        // an empty paragraph; a null array throws NullPointerException.
        if (content.length == 1) {
            StyledElementViewPart part = content[0];
            if (noWrap || !(part instanceof TextLabelVP)) {
                part.setStyle(contentStyle);
                return (Gadget) part;
            }
        }

        Style paragraphStyle;
        // noWrap forces whiteSpace 2 through a shared copy, so contentStyle itself is never
        // modified.
        if (noWrap) {
            if (contentStyle.whiteSpace == 2) {
                paragraphStyle = contentStyle;
            } else {
                paragraphStyle = contentStyle.duplicate();
                paragraphStyle.whiteSpace = 2;
                paragraphStyle = viewFactory.shareStyle(paragraphStyle);
            }
        } else {
            paragraphStyle = contentStyle;
        }

        ParagraphVP paragraph = new ParagraphVP(paragraphStyle, this, role);

        for (int i = 0; i < content.length; ++i) {
            Gadget child;

            // Text labels are re-created as ParagraphTextVP with the same style and text, owned by
            // this view and role.
            if (content[i] instanceof TextLabelVP) {
                TextLabelVP textLabel = (TextLabelVP) content[i];
                child = new ParagraphTextVP(textLabel.getStyle(),
                                            textLabel.getText(), this, role);
            } else {
                child = (Gadget) content[i];
            }

            paragraph.addChild(child);
        }

        return paragraph;
    }

    protected StyledViewFactory getViewFactory(int viewIndex) {
        // Assumes the listener at viewIndex is a DocumentView whose factory is a
        // StyledViewFactory. Otherwise the casts throw.
        DocumentView docView = (DocumentView)
            element.getDocument().getDocumentListener(viewIndex, true);
        return (StyledViewFactory) docView.getViewFactory();
    }

    // ---------------------------------------------------------------------
    // Abstract methods
    // ---------------------------------------------------------------------

    public abstract boolean isInlineView();

    public abstract boolean isCustomView();

    public abstract void initView(ViewParameters param,
                                  ViewParameters paramBefore, Style styleBefore,
                                  ViewParameters paramAfter, Style styleAfter,
                                  StyledViewFactory viewFactory);

    public abstract Gadget removeChildViewGadgets(SubelementView childView,
                                                  int viewIndex);

    public abstract Gadget addChildViewGadgets(SubelementView childView,
                                               int viewIndex);

    public abstract void getGadgets(GadgetList list, int viewIndex);
}
